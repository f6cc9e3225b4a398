/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService. onStart binds the service through playerConnection and registers local
 * broadcast receivers, and onStop saves the playlist, unbinds the service and unregisters the
 * receivers. The playlist is either built straight from resource arrays in onCreate or loaded and
 * expanded by the Radio257321_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Button taps, menu items and row context menus become action intents for
 * AudioService, AudioCacheService or SetRingtoneService. Track details are fetched by background
 * tasks, and a dialog shows them once the task reports back.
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
 * Implements the view click listener for the transport buttons and the adapter's row click and row
 * context menu callbacks, so PlaylistAdapter routes taps and long presses on rows back into this
 * activity.
 */
public class Radio257321 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs: onCreateDialog builds them, onPrepareDialog fills them each
     * time showDialog is called, and removeDialog discards them so the next showDialog builds a
     * fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a pending ringtone request.
     */
    private static final int ChangeWritePermission = 50;

    /**
     * Ringtone request types. Each value is also used as the requestPermissions request code, so
     * onRequestPermissionsResult can tell from the code alone which ringtone type to set.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;

    /**
     * Context menu group ids. Row menu items carry the row position as their item id, and
     * onContextItemSelected dispatches on the group to decide what to do with that row.
     */
    private static final int RingtoneGroupId = 1;
    private static final int NotificationGroupId = 2;
    private static final int AlarmGroupId = 3;
    private static final int ShareGroupId = 4;
    private static final int TrackInfoGroupId = 6;
    private static final int CacheGroupId = 11;
    private static final int DownloadGroupId = 12;
    private static final int RemoveFromCacheGroupId = 13;
    private static final int PlayNowGroupId = 14;
    private static final int PlayGroupId = 15;
    private static final int PauseGroupId = 16;
    private static final int StopGroupId = 17;
    private static final int RestartGroupId = 18;
    private static final int DeleteFromCacheGroupId = 19;

    /**
     * Text shown in DIALOG_TRACK_INFO. Each field is filled before showDialog, read in
     * onPrepareDialog, and saved and restored across recreation so a reopened dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up. onPrepareDialog reads
     * it to start the fetch, and if it survives in the saved state, onCreate treats the track info
     * as still pending.
     */
    AudioItem gettingTrackItem;
    /**
     * Running details fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isNewHtml: a live stream whose uri equals this value gets an empty
     * StreamInfo instead of a new fetch. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private static boolean initialized = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Resource id of the app name; -1 means not looked up yet, and onCreate resolves it once.
     */
    int appNameRes = -1;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog so rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than being
     * built directly. It decides whether the refresh menu exists, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that didn't come from a notification. The first of onServiceConnected
     * or refreshPlaylistView that has both a service and a playlist starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain a non-configuration instance, and reset in onPause.
     */
    private boolean retainingConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refresh action item. It is null before the menu exists or when refresh was removed, which is
     * why startRefreshAnimation falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Remembers that a refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is available. It is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * permissionRequestCode and pendingTrackIndex carry the ringtone type and row across the
     * permission dialogs and the settings screen round trip; -1 in either means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private String statusText;

    private Toast toast = null;
    /**
     * Tint for the controls and text; applyToolbarTheme replaces both colors from the theme or the
     * toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBound is set once the connection arrives; serviceBindRequested stops onStart from
     * calling bindService again while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches that gate the matching row context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu pins the share action to the toolbar with an icon; when false
     * the share item is removed.
     */
    private boolean shareIconVisible = true;
    /**
     * Visibility the next blink tick applies to the time view; blinkTask flips it on every tick.
     */
    private boolean blinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Display rotation captured in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Row to auto-play, taken from the AutoPlayTrack launch extra on a fresh start only. It takes
     * priority over autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True while the track info dialog is open; both close paths clear it, so a recreated activity
     * reopens the dialog only when it was actually showing.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService. On connect it aligns the service's playlist with this screen's,
     * refreshes the controls and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. The null checks below cover the case
            // where the reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused session of this playlist resumes the blinking time display, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();

                // If the service holds no tracks, it takes this playlist without auto-play. If it
                // already plays a playlist that isSameAs ours, the screen adopts the service's
                // instance instead, so the current index and state shown by the adapter are the
                // service's.
                if (curPlaylist == null || curPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(curPlaylist)) {
                    playlist = curPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(curPlaylist);
                    }
                }
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. For example, if the service is paused on this same playlist,
                // canAutoPlay is false and the user's paused position is kept.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit launch index wins over the generic auto-play. Both flags are
                // consumed after one attempt whether or not playback started, so a later reconnect
                // doesn't restart playback.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected, it switches to the audio cache file and
     * prefetches this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257321_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping cacheLoader together with the binding keeps it from outliving the
            // connection it came from.
            cacheLoader = null;
        }
    };

    /**
     * A negative position means the adapter had no row for the tap, so nothing plays.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
        } else {
            return;
        }
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for a missing playlist or an out-of-range position. Every item added
        // below carries the position as its item id for onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        // A null item still gets a menu under a generic title, but without the track info entry.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TrackInfoGroupId, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check setRingtone makes before
        // sending a ringtone request.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(RingtoneGroupId, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NotificationGroupId, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(AlarmGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(ShareGroupId, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257321_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the permission is now granted, the stored
        // type and row go on to the storage permission stage. Otherwise the pending request is
        // dropped.
        if (requestCode == ChangeWritePermission) {
            if (canWriteSettings()) {
                // The settings screen can be reached with nothing pending, for example after the
                // cancel listener already cleared the fields; then there is nothing to resume.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this screen's playlist to the service before starting it, so the
                // service plays these tracks. The start index is the playlist's current index, or
                // 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist, previous and next go to the service.
                    // Otherwise only the local cursor moves and the rows are redrawn so the
                    // highlight follows. With no playlist a toast reports it.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio257321.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two shuffle modes, applying the change to both playlists
                    // and persisting it through setPlaylistMode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
                    // playlist or unset mode counts as OFF. For example, two taps starting from
                    // OFF leave ALL_TRACKS.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row items carry the row position as their id, so -1 marks an item that did not come from
        // a row menu, and it goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case RingtoneGroupId: {
                if (ringtoneEnabled) {
                    // Ringtone types need two permissions in sequence: write settings first
                    // (requestWriteSettingsPermission or onActivityResult), then storage inside
                    // setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;
            }
            case NotificationGroupId: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;
            }
            case AlarmGroupId: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION, trackIndex);
                    }
                }
                break;
            }
            case ShareGroupId: {
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Shares a text describing the chosen row. A zero-length description
                            // falls back to a listening_to text with the app name.
                            String trackAsString = describeItem(audioItem);
                            if (trackAsString.length() == 0) {
                                trackAsString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackAsString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(Radio257321.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            }
            case TrackInfoGroupId: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Only records the item and opens the progress dialog. onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO starts the actual fetch based on
                        // gettingTrackItem.
                        gettingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CacheGroupId: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Download with auto-play applies only to downloadable tracks that aren't live
                    // streams.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh id is used as the PendingIntent request code, so each download
                        // gets a distinct PendingIntent rather than one shared by earlier
                        // requests.
                        int cookie = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;
                        // The play intent carries everything the service needs to play the track
                        // after the download: the row, player type, playlist id, manager prefix
                        // and optional title.
                        Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257321_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the receiver reload the playlist from the
                        // JSON file through the manager, since the service may start this later
                        // from outside the activity.
                        Intent loadIntent = Radio257321_PlaylistManager.createLoadIntent(this, "Radio257321_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, cookie, intent, 0);
                        if (pendingIntent != null) {
                            // If the cache service is bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same
                            // auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DownloadGroupId: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A plain download uses the same route as above but without auto-play,
                        // falling back to a DOWNLOAD intent with AUTOPLAY false when the cache
                        // service isn't bound.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case RemoveFromCacheGroupId: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case PlayNowGroupId:
            case PlayGroupId: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case PauseGroupId: {
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist. For other rows the item does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case StopGroupId: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case RestartGroupId: {
                boolean updateAdapter = false;
                // For the service's current row, restart rewinds the player and zeroes the cached
                // progress. For any other row it only zeroes the cached progress, which needs the
                // cache service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DeleteFromCacheGroupId: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when the service isn't bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, including those skipped because a
        // feature flag or precondition was false.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used to register and unregister the receivers in onStart and
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257321_activity_title);

        ViewStub stub;

        // The controls layout is put in place through a stub; if inflation produced no view, the
        // stub is hidden so no empty area remains.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled lazily, both here and in updateControls, so whichever runs
        // first looks the buttons up.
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
        // Fixed size lets RecyclerView skip relayout of the list itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a details fetch was in progress at save time, so the playlist load
        // below can tell that a dialog is pending.
        boolean showingTrackInfoTrack = false;

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Restores the dialog text, the fetch in progress, the spinner and refresh flags and the
        // last status line saved in onSaveInstanceState; the keys must match those written there.
        if (savedInstanceState != null) {
            showingTrackInfoTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoTrack;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showingTrackInfoTrack = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play extras apply only on a fresh start, so a rotation doesn't replay the
            // launch track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from a notification returns to whatever is playing instead of starting track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, the playlist is either requested from it (expandable) or built
        // right here. While the manager is busy, its result arrives later through
        // PlaylistManagerReceiver.
        if (!Radio257321_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257321_track_types, R.array.Radio257321_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when a track info dialog is open or pending, and 86400000 ms, which
                // is 24 hours, otherwise.
                loadPlaylist(showingTrackInfo || showingTrackInfoTrack ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays, with
                // the id set to the class name so isSameAs can recognise this list in the service
                // later.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257321/radio_playlist_964542_661033_257321";
                expander = expander.withResources(this, R.array.Radio257321_track_files, R.array.Radio257321_track_titles, R.array.Radio257321_track_descriptions, R.array.Radio257321_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the expandable and refresh flags come from the saved state; only a
            // fresh start recomputes them. The spinner is restarted if an expansion is still
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257321_track_types, R.array.Radio257321_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257321_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so colors come from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the managed dialogs once per id; their contents are filled in onPrepareDialog
        // each time showDialog runs.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(Radio257321.this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait aborts the fetch and removes the dialog, so the next
                        // request builds a fresh one and onPrepareDialog starts a new task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Pins share to the toolbar with an icon, or removes it entirely.
        if (shareIconVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only for manager-backed playlists. A spinner requested before the
        // menu existed starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running details fetch so its callback doesn't post a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text and current item when the
                // service has a track; otherwise it describes the playlist's current row. For
                // example, now-playing text "Station A" with no shareable uri gives
                // listening_to("Station A").
                String s = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // An empty now-playing text or the no_track placeholder is not shared as a
                    // title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = describeItem(playlist.getCurrentItem());
                    }
                }

                // If nothing could be described, the text falls back to listening_to with the app
                // name.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                // Launch the intent to send the content to others.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sharingIntent);

                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast.
                Toast.makeText(Radio257321.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_single: {
                // Without a playlist the repeat items report not handled, so the superclass gets a
                // chance.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                // Shuffle is applied here, but the item is reported as not handled, so the
                // superclass handler also runs.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and playback state before expanding, so
                // refreshPlaylistView can scroll back once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        // Unhandled items, and those deliberately reported as not handled, fall through to the
        // superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the first visible row and playback state each time the screen is paused.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the dialog from the trackInfo fields. Each optional section shows its
                // heading, divider and text together only when its value is non-empty, and hides
                // all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    final ScrollView scrollView;

                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View headingView;
                    View lineView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once could be clamped to the old content height.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // post a runnable to scroll the view
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Picks one of three fetches: live streams use StreamInfoTask, assets use
                // AssetMetadataTask on a file descriptor, and other tracks use RemoteMetadataTask.
                // Each ends in a posted runnable that removes the progress dialog and shows the
                // track info dialog.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml shows an empty StreamInfo at once
                        // instead of being fetched again.
                        if (!isNewHtml(audioItem.uri)) {
                            StreamInfo streamInfo = StreamInfo.empty();
                            showTrackInfo(audioItem, streamInfo);
                        } else {
                            gettingTrackItem = audioItem;
                            TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfo(final StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            trackInfoTask = infoTask;
                            String[] request = new String[1];
                            request[0] = audioItem.uri;

                            infoTask.execute(request);
                        }
                    } else {
                        gettingTrackItem = audioItem;
                        // For files, the task's result is not used for the text: title and
                        // description come from the item. The UI work is posted to the handler
                        // because the task calls back on its own thread.
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(final StreamInfo streamInfo) {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                AssetFileDescriptor descriptor;
                                String assetPath = audioItem.uri;
                                String assetRoot = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when it has one.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (assetRoot == null || "".equals(assetRoot)) {
                                    descriptor = Radio257321.this.getAssets().openFd(assetPath);
                                } else {
                                    assetPath = assetRoot + "/" + assetPath;
                                    descriptor = Radio257321.this.getAssets().openFd(assetPath);
                                }
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioItem.uri;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteTask;

                            String[] request = new String[1];
                            request[0] = audioItem.uri;
                            remoteTask.execute(request);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore where the fetch had
                    // finished, the empty progress dialog is removed. This is posted so it runs
                    // after the current prepare returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type code, so a grant calls setRingtone with the
        // matching RingtoneManager type for the stored row. The pending state is cleared whatever
        // the outcome, including denials and codes handled by the superclass.
        int trackIndex;
        switch (permissionRequestCode) {
            case RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a manager-backed screen refreshes ads and re-syncs the playlist: an
        // expanded list is expanded again, and a saved one is reloaded with the 24 hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257321_PlaylistManager.readStatus(Radio257321.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch target is saved only while a fetch is pending; its presence makes onCreate
        // treat track info as pending.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog, so a rotated dialog reopens at the
        // same place.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already waiting for a bind. The START intent carries
        // the player type the service is created with.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered on each start and unregistered in onStop, so
        // updates arrive only while the screen is visible. The null checks keep a second onStart
        // from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date with whatever the bound service knew before this start.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-backed playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio257321_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping the cached views makes later code look them up again. A null trackTitleView
        // also makes refreshPlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // -1 means no swatch color; then only the text colors are recomputed, from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows play, stops blinking with the
                    // time visible, and blanks the title unless it already shows the no_track
                    // text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the time, the same cue
                    // onServiceConnected gives a session that is already paused.
                    case Paused: {
                        updateControls(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    // Preparing shows the new track's now-playing text and resets the position
                    // display before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions update the seek bar when it has been looked up, and the time text
                // either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text that arrives while the
                // service is stopped blanks the title instead, unless the title already shows
                // no_track.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    }
                }
                setTrackTitle(trackName);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change.
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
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
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace this screen's
     * playlist and are handed on to the service, and a missing saved playlist triggers an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // usePlaylist is computed before the field is replaced, so it compares the
                // service's playlist with the old one: true when the service has none or plays the
                // previous version.
                boolean usePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio257321_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A reloaded playlist always starts with repeat off and the stored shuffle
                    // mode, whatever was saved with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back to the file at once through savePlaylist.
                    savePlaylist();
                    if (usePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resources; expandPlaylist
                // asks the manager to save the result.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio257321_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (usePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when the manager had no playlist to return.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error needs a reaction here, stopping the spinner; load
                    // and save errors are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records for every playlist row with the files on disk and with the live
     * playback state, and returns whether anything changed so onPostExecute can redraw. It reads
     * the owner's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask /*<Void, Void, Boolean>*/ {
        Radio257321 owner;

        public CacheSyncTask(Radio257321 radio) {
            super();
            this.owner = radio;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service plays another list, an empty item stands in for the current
                    // item so no row matches it.
                    boolean playingThisList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisList) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int nTracks = owner.playlist.size();
                    for (int i = 0; i < nTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        boolean match = item.isSameAs(currentItem);

                        // A cached record whose file is missing, or whose cache is disabled, loses
                        // its cached flag. A DOWNLOADED record without the flag gets it back when
                        // the file exists, or falls back to NONE.
                        if (owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean valid = cacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!valid) {
                                    owner.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cacheEnabled
                                            && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (valid) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are restarted when downloads are enabled, but only
                            // for downloadable tracks that aren't live streams.
                            if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // Reset cache state after a crash since we don't resume streaming at restart.
                                if (!playingThisList || !match) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Rows of a playlist the service isn't playing get no live state.
                        if (!playingThisList) {
                            continue;
                        }

                        // The row matching the service's current item records STREAMING or PLAYING
                        // while playing, or PAUSED while paused.
                        if (match) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the record and file reconciliation runs.
                    int nTracks = owner.playlist.size();
                    for (int i = 0; i < nTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (owner.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean valid = cacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!valid) {
                                    owner.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cacheEnabled
                                            && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (valid) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            // Boxed because the task is declared with raw types; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task doesn't touch the list.
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds a share line: the title plus the non-empty parts of album, artist and year in
     * brackets, then the uri if it can be shared. For example, title "T", album "A" and year "Y"
     * give "T (A, Y)". Without a title the uri stands alone, and a null item gives listening_to
     * with an empty text.
     */
    private String describeItem(AudioItem item) {
        String txt = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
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
                txt = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    txt = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, txt);
    }

    private SharedPreferences getAppPreferences() {
        // Preferences shared by the audio screens, holding the PLAYLIST_MODE and REPEAT_MODE
        // values written by setPlaylistMode and setRepeatMode.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored preference wins. Otherwise the mode comes from the playlist, then from the service,
     * and finally defaults to SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257321_PlaylistManager.class);

        // Gives the manager a starting playlist with the same path, id and modes as the one built
        // in onCreate, then asks it to expand from the resource arrays. It saves the result to the
        // JSON file and broadcasts PLAYLIST_EXPANDED, which stops the spinner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257321/radio_playlist_964542_661033_257321";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257321_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257321_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257321_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257321_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257321_track_types);

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257321_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257321));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored by savePlaybackState, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int defaultIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(defaultIndex);
            }
        }

        // Auto-play needs both a playlist and a service. Whichever of this method and
        // onServiceConnected runs second with both available performs it, using the same stopped,
        // or paused on another list, rule.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean inContext = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !inContext) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
            return;
        }
        if (autoPlayPending) {
            boolean inContext = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !inContext) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list doesn't match ours but is the same list as the new one,
                // the current track carries over. The service's index is kept if it still points
                // at the service's current item; otherwise the current item is looked up in the
                // new list, first by equality and then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // For example, if the service index 4 no longer points at its current item Y
                    // and Y sits at 2 in the new list, the new index becomes 2. If Y isn't found
                    // the position is -1, which is not a valid index, so the new list keeps its
                    // own index.
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state before the service is given
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    private void setTrackTitle(String txt) {
        // The text is remembered so it can be saved and compared against the no_track placeholder
        // by the broadcast handlers.
        statusText = txt;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(txt);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when nothing can play; the item itself is looked up through
            // the adapter, so there is no playback without an adapter.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi load the new now-playing
                // text from the service.
                trackTitleView = null;
                // If not bound yet, the play intent is also used to bind, and onServiceConnected
                // refreshes the controls when the connection arrives.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists it as REPEAT_MODE, and
     * shows the message if there is one; menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String playlistName = repeatMode.name();
                editor.putString("REPEAT_MODE", playlistName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand from the resources instead.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.action.LOAD", null, Radio257321.this, Radio257321_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257321_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.action.SAVE", null, Radio257321.this, Radio257321_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257321_playlist.json");
        // The playlist is handed to the manager before the service starts, so the SAVE action
        // writes this instance.
        Radio257321_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Write-settings permission is checked at runtime only from API 23 (M); older versions
        // count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        boolean hasPhone;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager, the device is treated as having a phone.
        if (manager == null) {
            hasPhone = true;
        } else {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private void requestWriteSettingsPermission(final int permissionRequestType, final int trackIndex) {
        // Stores the type and row before asking, so onActivityResult can resume them after the
        // system settings screen. Declining or cancelling the dialog clears them.
        permissionRequestCode = permissionRequestType;
        pendingTrackIndex = trackIndex;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's package; its result returns
                        // under ChangeWritePermission.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        startActivityForResult(intent, ChangeWritePermission);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(title, clickListener, cancelListener);
    }

    private void setRingtoneWithPermission(final int permissionRequestType, final int trackIndex) {
        permissionRequestCode = permissionRequestType;
        pendingTrackIndex = trackIndex;

        // If storage access is missing, either a rationale dialog comes first or permission is
        // requested right away, using the type as request code. If it is present, the ringtone is
        // set at once and the pending state cleared.
        if (ContextCompat.checkSelfPermission(Radio257321.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio257321.this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio257321.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(title, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio257321.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
            }
        } else {
            switch (permissionRequestType) {
                case RINGTONE_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setRingtone(int trackIndex, final int ringtoneType) {
        // Checks in order: storage mounted, a playlist, a valid row, not a live stream, and a
        // phone for the ringtone type. Each failure ends with its own toast. Then the item, folder
        // and type go to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(Radio257321.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;
            boolean valid = playlist.isValidIndex(trackIndex);
            if (valid) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(Radio257321.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(Radio257321.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Writes the mode to both this playlist and the service's playlist, which can be a
        // different object, and persists it so getShuffleMode returns it later.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String playlistName = mode.name();
                editor.putString("PLAYLIST_MODE", playlistName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateControls(boolean playing) {
        // Pause is shown only while playing this screen's playlist; play is shown in every other
        // case. The stop button is left as it is.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String path) {
        // A null path is never treated as new.
        boolean result = path != null && !path.equals(lastBadHtml);
        return result;
    }

    private void applyToolbarTheme(int swatchTitleTextColor) {
        // -1 takes the text color from the toolbar theme, otherwise from the swatch. The secondary
        // color starts equal to the text color and is replaced by the theme accent when a theme
        // exists.
        if (swatchTitleTextColor == -1) {
            int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
            }
        } else {
            textColor = swatchTitleTextColor;
        }
        secondaryColor = textColor;
        int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme), textColor);
        }

        // Tints the play, pause and stop icons and colors the title and time texts.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        ImageView stopTrack = (ImageView) findViewById(R.id.stop);
        if (stopTrack != null) {
            stopTrack.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Called from the fetch tasks; the UI changes are posted to the handler to run on the main
        // thread.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio257321.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamInfo.empty() is compared by reference, so only that exact placeholder
                    // means no stream data. With data, the station title and the song title are
                    // separated by two line separators, and the stream section lists status,
                    // listeners and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio257321.this.trackInfoTitle = audioItem.title + nl + nl + streamInfo.getSongTitle();
                        } else {
                            Radio257321.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status shows the online text, zero the offline text.
                        String status = Radio257321.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        Radio257321.this.trackInfoShoutcast = status + nl +
                                Radio257321.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                                Radio257321.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                                Radio257321.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                                Radio257321.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        Radio257321.this.trackInfoTitle = audioItem.title;
                        Radio257321.this.trackInfoShoutcast = "";
                    }
                    Radio257321.this.trackInfoArtist = "";
                    Radio257321.this.trackInfoAlbum = "";
                    Radio257321.this.trackInfoYear = "";
                    Radio257321.this.trackInfoDescription = audioItem.description;
                    Radio257321.this.trackInfoScrollY = 0;
                    Radio257321.this.showingTrackInfo = true;
                    Radio257321.this.showDialog(DIALOG_TRACK_INFO);
                    Radio257321.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isPlayingPlaylist() {
        // The service is playing this screen's list when both exist and the service's playlist
        // isSameAs this one; most UI updates depend on this check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, for example with an empty list, is stored as row 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // listIndex is read back by refreshPlaylistView; the playback state name and
                // current row are stored alongside it.
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    String queueName = playlist.playbackState.name();
                    editor.putString("playerState", queueName);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void refreshPlaybackUi() {
        // Updates only for this screen's playlist. The title is loaded only when the title view
        // isn't cached yet, which playTrack and onStop arrange by clearing it.
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                setCurrentTime("0:00");
            }
            // While playing, the progress ticker is started a second from now.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }

        updateControls(audioService.isPlaying());
    }

    /**
     * Each tick applies blinkVisible to the time view and then flips it, so the time alternates
     * between shown and hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position once a second and reposts itself only while the service keeps playing.
     * It posts through the seek bar when that has been looked up and through the time view
     * otherwise, and a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void startRefreshAnimation() {
        // If the refresh item doesn't exist yet, the request is remembered in
        // startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Collapses the spinner if the item exists and clears any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

}
