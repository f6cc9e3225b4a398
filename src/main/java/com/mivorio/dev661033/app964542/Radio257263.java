/*
 * Drives a playlist screen that controls playback through a bound AudioService and shows the
 * service's state in a control bar and a RecyclerView. onCreate inflates the controls and either
 * builds the playlist from resource arrays or asks Radio257263_PlaylistManager to load or expand
 * it. onStart binds the player and registers three local broadcast receivers, and onStop unbinds
 * them and unregisters them again. Manager replies install the new list, realign it with whatever
 * the service is playing, and refresh the rows. Context menu groups route a row to playback, the
 * track info dialogs, cache downloads, ringtone assignment or sharing, with permission and
 * write-settings prompts chained in front of ringtone changes.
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

public class Radio257263 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    // This is used to help find the child's parent activity
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev661033.app964542.R.string.Radio257263_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Return true if this activity has a toolbar
        return true;
    }

    /**
     * Delegates to the static ParentChecker, which is shared by every instance of this class, and
     * passes it the fixed tag "material" together with this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev661033.app964542.R.array.activity_000_classes);
    }

    /**
     * onCreate looks up the music_controls stub, the buttons and the recycler right after
     * super.onCreate returns, so this layout has to be in place by then.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev661033.app964542.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Mirrors the service's broadcasts into the control bar. Every action is dropped unless the
     * service's playlist is the same as this screen's playlist, so playback of another list never
     * changes the title, time, buttons or rows shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of an enum constant. A missing extra (null) throws
                // NullPointerException and an unknown name throws IllegalArgumentException;
                // neither is caught here.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(statusString);
                switch (newState) {
                    // A new track is loading. The title comes from the service, the pause button
                    // shows, and the time is reset to 0:00. Stopping the blinker alone could leave
                    // the time hidden in its off phase, so the time is also forced visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.mivorio.dev661033.app964542.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it does not already show the no_track
                        // text, so that placeholder stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlayerUi also starts the once-per-second progressUpdater, which
                        // keeps the time moving while playback continues.
                        syncPlayerUi();
                        updatePlayButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and makes the elapsed time blink until the
                        // Preparing, Stopped or Playing branch stops the blinker.
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
                // Rows are rebound after every state change so the adapter can redraw per-track
                // playing or paused markers. recyclerView is assumed to be set, which onCreate
                // does before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same position. Only the seek bar update depends on the
                // bar still being held, because onStop clears seekBar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // A null or empty text is replaced by the no_track string, so the title is never
                // left blank by this broadcast alone.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // No text
                    nowPlayingText = getString(com.mivorio.dev661033.app964542.R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        // When the service is stopped and the title is not already the
                        // placeholder, a blank title is kept, which matches what the Stopped
                        // branch does.
                        if (state == AudioService.PlaybackState.Stopped
                                && null != statusText && !statusText.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged. Any other message replaces
                // the title and is also stored in statusText.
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

            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Radio257263_PlaylistManager. A load reply installs the list, a
     * not-loaded reply falls back to expanding from resources, and an expand reply installs the
     * list and hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the playlist held before the reply is installed. It is true
                // when the service has no list or is already on this screen's list, and false when
                // no service is bound.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is always reset to OFF on load, while shuffle comes from getPlaylistMode,
                // which reads the saved preference first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list is read from a static holder in the manager rather than from the
                // intent. A null there leaves the screen and the service untouched.
                Playlist list = Radio257263_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Realigns the new list's current index with the track the service is on
                    // before the adapter sees the list.
                    setPlaylistFromService(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is written straight back to the backup file through
                    // the manager's SAVE action.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();

                    // A reply that arrives while playback of this list is paused must restart the
                    // blinking time, since the UI sync above does not do that.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable backup exists, so the list is rebuilt from resources. The expand run
                // later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as for a load, but without a save here, because
                // expandPlaylist already asks the manager to save after expanding. The spinner is
                // hidden even when no list came back.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio257263_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIndicator();
            } else if ("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant, and an unknown name makes valueOf
                // throw. Only an expansion error hides the spinner; load and save errors leave the
                // screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                    }
                }
            }
        }

        /**
         * Hands newPlaylist to the service, keeping the service on the track it is playing. If the
         * service's list does not match playlist and is not the same as newPlaylist, it returns
         * early and the service keeps its own list. Otherwise it finds the playing item in
         * newPlaylist first by item and then by URI. For example, if the service's list has
         * current index 4 and that item is the service's current item, index 4 is kept and is
         * applied only when newPlaylist has at least five items.
         */
        private void setPlaylistFromService(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.ensureInitialized();
                    if (!audioPlaylist.matches(playlist)) {
                        if (!audioPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        int currentIndex = audioPlaylist.getCurrentIndex();
                        if (currentIndex == -1
                                || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem trackInfo = audioService.getCurrentItem();
                            if (trackInfo != null) {
                                currentIndex = newPlaylist.indexOf(trackInfo);
                                if (currentIndex == -1) {
                                    // Try the URL
                                    currentIndex = newPlaylist.indexOfUri(trackInfo.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The service's playback state is copied onto the list, so savePlaybackState
                    // later stores the state the service is actually in.
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which savePlaybackState and refreshPlaylistView use for the scroll row and
     * track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set only by the Stopped branch of AudioServiceReceiver and cleared in onStop, so every use
     * of it checks for null and falls back to updating only the time text.
     */
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and restored in
     * onCreate, so the title survives a rotation.
     */
    private String statusText;

    /**
     * Cached title view. onStop and playTrack clear it, and syncPlayerUi sets the title only while
     * it is null, so a cleared cache makes the next sync pull a fresh title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private View trackInfoView;
    /**
     * Scroll offset and text fields of the track info dialog. They are filled by showTrackInfo or
     * the asset failure path, read by onPrepareDialog, and carried across recreation through the
     * saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog starts the lookup from it. It is cleared when results arrive or the
     * progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Restored from the saved state and compared with item URIs in isNewHtml; a live stream whose
     * URI equals it skips the metadata lookup.
     */
    volatile String lastBadHtml;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private int toolbarColor;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it in once.
     */
    int appNameRes = -1;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that was not started from a notification. It is consumed once, either
     * in playerConnection or in refreshPlaylistView, whichever first finds both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * The list this screen shows. When the service already holds the same list, the service's
     * instance replaces this one so both share one current index.
     */
    private Playlist playlist;



    private CacheLoader pendingLoader =
            null;

    /**
     * Request code and row index carried across the permission and write-settings dialogs. -1
     * means nothing is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Set when the player binding connects and cleared only in onDestroy, so it can still be set
     * after onStop unbinds; each use checks for null.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;

    private int themeColor = -536870913;
    private int themeAccent = -536870913;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSyncTask cacheTask;

    /**
     * playerBinding stays true from bindService until onStop. It stops onStart and playTrack from
     * binding a second time before the connection callback arrives.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /**
     * Starts the manager's LOAD action on the backup file. onCreate passes 0 as the age limit
     * while the info dialog is showing or being fetched, and PLAYLIST_EXPIRY_MILLISECS otherwise;
     * onRestart always passes the expiry.
     */
    private void startPlaylistLoad(long intentMaxLife) {
        // Start the service
        Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.action.LOAD", null,
                this, Radio257263_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_BACKUP_FILENAME);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", intentMaxLife);
        startService(i);
    }


    /**
     * ringtoneType carries the playlist row index here, because callers pass the context-menu
     * index, and it becomes setRingtone's trackIndex. Without storage permission, either a
     * rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult, which reads the stored pendingRingtoneType. With permission, the
     * request code is mapped to a RingtoneManager type and applied right away.
     */
    private void requestRingtoneAccess(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read here rather than requestCode,
                                        // so the callback uses whatever is pending when the user
                                        // taps OK.
                                        ActivityCompat.requestPermissions(Radio257263.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal, or any button other than OK, drops the
                                        // pending request so a later result cannot act on a stale
                                        // row.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission, so handle as normal
            switch (requestCode) {
                case RC_HANDLE_RINGTONE_PERM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_HANDLE_NOTIFICATION_SOUND_PERM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_HANDLE_ALARM_SOUND_PERM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * grantResults is empty when the request was interrupted, and then nothing is set. The pending
     * values are cleared after every request code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RC_HANDLE_RINGTONE_PERM:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_HANDLE_NOTIFICATION_SOUND_PERM:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_HANDLE_ALARM_SOUND_PERM:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Called by the lookup listeners. All dialog work is posted to handler, which was created with
     * the activity, so it runs on that looper. For a song "Live" on item "Radio One", the title
     * becomes "Radio One", two line separators, then "Live". Without a song title it is the item
     * title alone.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastString = "";
                    // The result is compared by reference with what StreamInfo.empty() returns, so
                    // only that instance counts as having no stream data.
                    if (result != null && result != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // Five lines built from resource formats: online or offline status,
                        // current and unique listeners, peak listeners, max listeners and bitrate.
                        shoutcastString =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh info dialog always opens scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True while the track info dialog is open. The OK button and cancel clear it, it is saved
     * across recreation, and onCreate uses it to choose a 0 load age.
     */
    boolean showingTrackInfo;

    /**
     * A null URI counts as not new. Any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    private final Handler handler = new Handler();
    /**
     * Reads the service position once per run and schedules itself again after 1000 ms only while
     * the service reports playing, so the loop ends on its own at pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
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

    /**
     * On connect, the binder's service reference becomes audioService and the controls are synced,
     * with blinking started if playback is paused. If the service holds a non-empty list that is
     * the same as ours, its instance is adopted and given to the adapter; if it holds none or an
     * empty one, ours is handed over. Then a pending auto-play runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;

            syncPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list != null && list.size() != 0) {
                    if (playlist.isSameAs(list)) {
                        playlist = list;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list. For example, AutoPlayTrack 2 with the
                // service paused on this same list does not restart it, yet both auto-play flags
                // are cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            playerBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service switches to the shared audio cache file and then
            // prefetches this screen's backup cache file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache(AUDIO_CACHE_FILENAME);
            audioCacheService.prefetchCache(CACHE_BACKUP_FILENAME);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache connection also drops any pending loader.
            cacheBound = false;
            pendingLoader =
                    null;

        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Every path that stops the
     * blinker also sets the view to VISIBLE, because stopping may happen in the off phase.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;


    /**
     * Remembers a request to show the refresh progress that came before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and it is saved across
     * recreation.
     */
    private boolean startProgressPending;
    // When true, there should be a refresh action on the action bar, and it may be animated
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only sets the
     * pending flag for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if the menu is present and always clears the pending flag,
     * so a later menu build does not show the progress again.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * The backup file name is shared by the load, expand, save and download intents, so they all
     * read and write the same saved playlist.
     */
    private static final String PLAYLIST_BACKUP_FILENAME = "Radio257263_playlist.json";

    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_BACKUP_FILENAME = "Radio257263_cache.dat";

    private static final int RC_HANDLE_RINGTONE_PERM = 1;
    private static final int RC_HANDLE_NOTIFICATION_SOUND_PERM = 2;
    private static final int RC_HANDLE_ALARM_SOUND_PERM = 3;

    private static final int COMPLETE_WRITE_SETTINGS_ACTION = 50;
    /**
     * 86400000 ms is 24 hours, the age limit given to the manager when loading the backup in
     * onCreate and onRestart.
     */
    private static final long PLAYLIST_EXPIRY_MILLISECS = 86400000L;
    /**
     * Intent extras read in onCreate. The first picks a track to play at launch, and the second
     * suppresses auto-play when the screen is opened from a notification.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_IS_FROM_NOTIFICATION = "fromNotification";


    /**
     * These flags gate both the entries that onCreateItemContextMenu adds for groups 1 to 4 and
     * the handling of those groups in onContextItemSelected. With these initial values only
     * sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int lastRotation = -1;
    /**
     * Index from EXTRA_AUTOPLAY_TRACK, or -1 when none. It is read only when there is no saved
     * state, so a rotation does not start the same track again.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257263_activity_title);

        // The control bar comes from inflating the radio_controls layout into the stub. NO_ID
        // makes the inflated root keep its own id, and the stub is hidden if inflation returns
        // nothing.
        ViewStub audioControlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlViewStub != null) {
            audioControlViewStub.setLayoutResource(R.layout.radio_controls);
            audioControlViewStub.setInflatedId(View.NO_ID);
            View audioControlsView = audioControlViewStub.inflate();
            if (audioControlsView == null) {
                audioControlViewStub.setVisibility(View.GONE);
            }
        }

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

        // The recycler must exist in the layout; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        // Restores the dialog, title and refresh state. A saved pendingItem means an info lookup
        // was running, which later forces a 0 load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean autoResumeSuppressed = false;
        if (intent != null) {
            // Look for parameter indicating which track should play automatically, if any
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            autoResumeSuppressed = intent.getBooleanExtra(EXTRA_IS_FROM_NOTIFICATION, false);
        }
        autoPlayPending = savedInstanceState == null && !autoResumeSuppressed;

        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // will deliver the list. The spinner is shown only when the manager is expanding, and
        // expandability is recomputed only on a fresh start because otherwise it was restored.
        if (Radio257263_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257263_track_types, R.array.Radio257263_track_files);
            }
            if (Radio257263_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257263_track_types,
                    R.array.Radio257263_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists always go through the manager first. A not-loaded reply then
                // triggers expandPlaylist.
                startPlaylistLoad(showingTrackInfo || showingInfo ? 0 : PLAYLIST_EXPIRY_MILLISECS);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // This path must stay equal to the one in expandPlaylist, since both build the same
                // playlist.
                pe.path = "Radio257263/radio_playlist_964542_661033_257263";

                    pe = pe.withResources(this, R.array.Radio257263_track_files,
                            R.array.Radio257263_track_titles,
                            R.array.Radio257263_track_descriptions,
                            R.array.Radio257263_track_types);

                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = this.getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, l);


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the primary color of the toolbar theme.
        applyThemeColor(-1);
    }


    /**
     * -1 means use the toolbar theme's primary color, and any other value is used directly. The
     * chosen color tints the play, pause and stop icons and colors the title and time text; any of
     * these views may be missing.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int appBarPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
                themeColor = appBarPrimaryColor;
            }
        } else {
            themeColor = color;
        }
        themeAccent = themeColor;
        int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme), themeColor);
        }

        ImageView i = (ImageView) findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        i = (ImageView) findViewById(R.id.stop);
        if (i != null) {
            i.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Loads the content ad into the same layout that onCreate used, when the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, l);
    }

    /**
     * Builds the two managed dialogs. The progress dialog's cancel stops the running lookup and
     * clears pendingItem. The info dialog's view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            // The progress dialog is removed rather than dismissed, so the next
                            // showDialog creates a fresh one.
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time showDialog is called for a managed dialog. Showing DIALOG_PROGRESS is what
     * starts the metadata lookup for pendingItem, and showing DIALOG_TRACK_INFO refills the
     * dialog from the trackInfo* fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections follows the same rule: its heading, rule line and text
                // show only when the matching field is non-empty, and otherwise all three are
                // GONE. A missing title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling right away would be clamped to the old content
                            // height.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // pendingItem must be set before showDialog(DIALOG_PROGRESS). With no item, the
                // progress dialog is just removed again.
                final AudioItem info = pendingItem;
                if (info != null) {
                    // Live streams fetch stream metadata unless their URI equals lastBadHtml, in
                    // which case the dialog opens at once with empty stream data.
                    boolean gettingMetadata = info.type.isLiveStream();
                    if (gettingMetadata) {
                        if (isNewHtml(info.uri)) {
                            pendingItem = info;
                            StreamInfoTask metadataTask = new StreamInfoTask(new TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfo(StreamInfo result) {
                                    showTrackInfo(info, result);
                                }
                            });
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{info.uri});
                        } else {
                            showTrackInfo(info, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = info;
                        final TrackInfoTaskListener taskListener = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                showTrackInfo(info, result);
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when there is one;
                        // folder "music" and URI "a.mp3" give "music/a.mp3". openFd throws
                        // IOException for a missing asset or one stored compressed.
                        if (info.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
                            currentTask = assetTask;
                            try {
                                String assetFilePath = info.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilePath = folder + "/" + assetFilePath;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(assetFilePath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                // On failure the lookup is abandoned and the basic info dialog is
                                // shown from the item's own title and description.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = info.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = info.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(taskListener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{info.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }


    /**
     * The saved preference wins. Without it, the current playlist's mode is used, then the
     * service's mode, then SEQUENTIAL. A saved name that is not an enum constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistMode =
                savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Updates both this screen's list and the service's list, because they can be separate
     * objects, then persists the mode with a synchronous commit. The toast shows only for
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on this playlist and stores it as REPEAT_MODE in getPrefs;
     * the toast shows only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev661033.app964542.R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar when visible and removed from the menu otherwise.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev661033.app964542.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev661033.app964542.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev661033.app964542.R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference lets
        // updateRefreshMenu and hideRefreshIndicator drive the progress view, and a spinner
        // requested earlier is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev661033.app964542.R.id.refresh);
            if (startProgressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev661033.app964542.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so after the mode changes the base class
            // still sees the item and its result is returned.
            case com.mivorio.dev661033.app964542.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev661033.app964542.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev661033.app964542.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev661033.app964542.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev661033.app964542.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll row is saved before the list is rebuilt, so refreshPlaylistView can
            // scroll back to it when the expanded list arrives.
            case com.mivorio.dev661033.app964542.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev661033.app964542.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case com.mivorio.dev661033.app964542.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev661033.app964542.R.id.share:
                // Share text comes from the service's now-playing text, unless it is the no_track
                // placeholder, with a shareable URI appended after a space. Without a service
                // track, it comes from the playlist's current item, and an empty result falls back
                // to the listening_to text with the app name.
                String playingText;
                if (audioService != null && audioService.hasTrack()) {
                    String baseString = audioService.getNowPlayingText();
                    if (baseString != null && baseString.length() > 0) {
                        if (!baseString.equals(getString(R.string.no_track))) {
                            playingText = getString(R.string.listening_to, baseString);
                        } else {
                            playingText = "";
                        }
                    } else {
                        playingText = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.hasShareableUri()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                } else {
                    int list = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (list != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        playingText = buildNowPlayingText(currentItem);
                    } else {
                        playingText = "";
                    }
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(Radio257263.this, appNameRes));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * One Toast is reused, so quick successive calls replace the visible text instead of queueing
     * separate toasts.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Only expandable lists react. An EXPANDED status rebuilds from resources, SAVED reloads the
     * backup with the 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257263_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_EXPIRY_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no
        // offset is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and playback state are written on every pause, so they are stored before
        // the activity can be stopped or killed.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * True only when a service is bound and it holds a list that is the same as this screen's
     * list. Most UI updates and the prev and next routing depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Wraps the item text in the listening_to format. Title "T" with album "A" and year "Y" gives
     * "T (A, Y)"; with only artist "R" it gives "T (R)". A shareable URI is appended after a
     * space. An item without a title falls back to its URI, and a null item gives an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String artistString = "";
        if (item != null) {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0) {
                String albumString = item.album;
                String artistExtra = item.artist;
                String yearString = item.year;
                boolean hasAlbum = false;
                if (albumString != null && albumString.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artistExtra != null && artistExtra.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (yearString != null && yearString.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    String extraString = titleString + " (";
                    if (hasAlbum) {
                        extraString += albumString;
                        if (hasArtist) {
                            extraString += ", " + artistExtra;
                        }
                        if (hasYear) {
                            extraString += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        extraString += artistExtra;
                        if (hasYear) {
                            extraString += ", " + yearString;
                        }
                    } else {
                        extraString += yearString;
                    }
                    extraString = extraString + ")";
                    titleString = extraString;
                }
                artistString = item.hasShareableUri() ? (titleString.length() > 0 ? titleString + " " : titleString) + item.uri : titleString;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    artistString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, artistString);
    }


    /**
     * The current index is set first, even if nothing plays. The item comes from the adapter, and
     * without a service no play request is sent. The play action carries the index. If the player
     * is not bound yet, it is bound with the same intent; otherwise the controls are synced.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes the next syncPlayerUi reload the title from the
                // service.
                trackTitleView = null;

                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws, and the callers
     * only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
     * Refuses when external storage is not mounted, when there is no playlist or valid item, for
     * live streams, and for ringtones on a device without a phone radio. Otherwise it passes the
     * item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean fAvailable = false;
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            fAvailable = true;
        }

        if (fAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, writing system settings needed no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Radio257263.this);
        }
        return result;
    }

    /**
     * Stores the request and, after confirmation, opens the system write-settings screen for this
     * package. The result comes back through onActivityResult with COMPLETE_WRITE_SETTINGS_ACTION,
     * which resumes with requestRingtoneAccess.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionRequest.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(permissionRequest, COMPLETE_WRITE_SETTINGS_ACTION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, so listeners must tell OK from Cancel by the which
     * argument; back presses and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)    // Catches back and click outside dialog
                .create()
                .show();
    }


    /**
     * Stores a placeholder list built with the same path, modes and id as onCreate in the
     * manager's static holder. It then sends the four resource array ids so the manager expands
     * and saves the list, and shows the refresh spinner until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257263_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio257263/radio_playlist_964542_661033_257263";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = this.getClass().getName();
        Radio257263_PlaylistManager.setCurrentPlaylist(pe.build());
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257263_track_files);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257263_track_titles);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257263_track_descriptions);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257263_track_types);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_BACKUP_FILENAME);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        updateRefreshMenu();
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no view exists yet, so onSaveInstanceState still keeps
        // the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev661033.app964542.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.mivorio.dev661033.app964542.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when state is true and the
     * service is on this screen's list, so playback of another list leaves the play button
     * showing.
     */
    private void updatePlayButtons(boolean state) {
        boolean isPlaying = state && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * The list is placed in the manager's static holder before the SAVE action starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.action.SAVE", null,
                this, Radio257263_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_BACKUP_FILENAME);
        Radio257263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3 and binds with auto-create. The two flags stop a
        // second bind while one is still pending or active.
        if (!playerBound && !playerBinding) {
            playerBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so every start registers exactly once.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerUi();
    }

    /**
     * Acts only when the service is on this screen's list. It shows the elapsed time, starts the
     * progress loop while playing and sets the buttons from isPlaying. The title is refreshed only
     * when no title view is cached.
     */
    private void syncPlayerUi() {
        if (audioService != null
                && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Show elapsed time for current track
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible,
     * together with the playlist's playback state and current index. These go to the activity's
     * own preferences, not getPrefs.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == -1) {
                lastVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisible);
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
     * The adapter is created once with this activity as its click and context-menu listener; later
     * calls only swap the list. The saved row is scrolled to, then any pending auto-play runs
     * under the same rule as in playerConnection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    com.mivorio.dev661033.app964542.R.layout.audio_list_row_radio257263));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }


        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the grant was given and a request is pending,
        // the storage permission step runs next; otherwise the pending request is dropped.
        if (requestCode == COMPLETE_WRITE_SETTINGS_ACTION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestRingtoneAccess(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE disables
        // ringtones.
        boolean isPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // so two writes of the backup file do not overlap.
        if (playlistExpandable && !Radio257263_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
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
        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its listener does not try to show a dialog on a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // Play resumes at the playlist's current index, or at 0 when there is no
                        // list.
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                // Prev and next go to the service only while it is on this list; otherwise they
                // move this list's current index and redraw the rows without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two modes, with SEQUENTIAL as the current mode giving
                    // SHUFFLE and any other mode giving SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or
                    // mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index and the group id selects the action.
        // onCreateItemContextMenu adds groups 1 to 4 and 6; any group not handled here goes to the
        // base class.
        final int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            boolean trackEvent = false;
            switch (group) {
                case 16: {
                    // Pause (16) and stop (17) act only on the row that is current in the
                    // service's copy of this list; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Group 18 rewinds the row. For the current row of this list, the service
                    // position is reset as well; otherwise only the cached progress is set to 0.
                    // Rows are redrawn only when something changed.
                    boolean sync = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            sync = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                sync = true;
                            }
                        }
                    }
                    if (sync) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(index);
                    trackEvent = true;
                    break;
                // pendingItem is set first because showing DIALOG_PROGRESS starts the lookup in
                // onPrepareDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are queued. Two request codes from
                        // IdGenerator keep the play and load PendingIntents apart, because
                        // PendingIntents with the same request code and an equal intent are reused
                        // even when their extras differ.
                        if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            final int requestCode = IdGenerator.next();

                            Playlist currentList = playlist;
                            AudioItem currentItem = audioItem;
                            Intent i = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentList.id);
                            }
                            i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257263_PlaylistManager.getActionPrefix());
                            String currentTitle = currentItem.title;
                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                i.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", currentTitle);
                            }
                            Intent activityIntent = Radio257263_PlaylistManager.getLoadIntent(this, PLAYLIST_BACKUP_FILENAME);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), activityIntent, 0));

                            // The play intent is started by the cache service when the download
                            // finishes. It carries the row index, the list id, the manager prefix,
                            // the title and a PendingIntent that reloads the backup playlist.
                            PendingIntent pending = PendingIntent.getService(this, requestCode, i, 0);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pending);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pending);
                                    startService(cacheIntent);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads directly through the bound cache service, or through a
                        // DOWNLOAD intent with auto-play off when the cache service is not bound.
                        if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it, the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case 1:
                    // Each sound type first needs the write-settings grant and then storage
                    // permission, and the row index travels through both steps as the pending
                    // type.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(RC_HANDLE_RINGTONE_PERM, index);
                        }
                        else {
                            requestWriteSettingsAccess(RC_HANDLE_RINGTONE_PERM, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(RC_HANDLE_NOTIFICATION_SOUND_PERM, index);
                        }
                        else {
                            requestWriteSettingsAccess(RC_HANDLE_NOTIFICATION_SOUND_PERM, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(RC_HANDLE_ALARM_SOUND_PERM, index);
                        }
                        else {
                            requestWriteSettingsAccess(RC_HANDLE_ALARM_SOUND_PERM, index);
                        }
                    }
                    break;
                case 4: {
                    // Shares the chosen row's text as plain text; a missing list or item shows an
                    // error toast instead.
                    if (shareAllowed) {
                        Intent emailIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String playingText = buildNowPlayingText(audioItem);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppInfo.getAppName(Radio257263.this, appNameRes));
                                }
                                emailIntent = new Intent("android.intent.action.SEND");
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (emailIntent != null) {
                            startActivity(emailIntent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            if (trackEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Always gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id, so onContextItemSelected can read the row
     * back. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev661033.app964542.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the control bar background unchanged. textColor is passed on, where
        // -1 again means the toolbar theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the cache
     * path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, an empty item is used, so no track
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged
                            // otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and download states are reconciled;
                    // the playback marks are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the sync changed an entry and was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
