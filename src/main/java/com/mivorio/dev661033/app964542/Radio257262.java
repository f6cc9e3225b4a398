/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it action intents and following its state through local broadcasts. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio257262_PlaylistManager.
 * Those results arrive in PlaylistManagerReceiver and replace the playlist field, and refreshList
 * and syncPlaylists then hand it to the list and the service. Row context menus can show track or
 * stream info through two dialogs backed by background tasks, share a track, set it as a ringtone,
 * notification or alarm sound once permissions are granted, and manage cached downloads through
 * AudioCacheService. Binding and receiver registration happen in onStart and are undone in onStop,
 * and shuffle, repeat, list position and playback state are kept in SharedPreferences.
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

public class Radio257262 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region Activity Members
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Evaluates to 0xDFFFFFFF, every bit set except bit 29: the complement clears only that bit,
     * and masking an int with 0xFFFFFFFF leaves it unchanged. applyThemeColor overwrites it once a
     * theme color is found.
     */
    private int themeColor = ~0x20000000 & 0xFFFFFFFF;
    /**
     * Starts at the same value as themeColor; applyThemeColor sets it to themeColor and then to
     * the toolbar theme's accent color when that theme exists.
     */
    private int themeTextColor = ~0x20000000 & 0xFFFFFFFF;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo.getAppNameRes, and both share paths
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Set in onCreate from the default display's rotation; stays -1 when no Display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once both service and playlist are ready, read from the AutoPlayTrack
     * extra only on a fresh start; -1 means none, and onServiceConnected and refreshList reset it
     * to -1 after use.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;        // If true, autoplay after opening playlist
    /**
     * Set true when the system asks to retain a non-configuration instance, and cleared again in
     * each onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling of the
     * matching groups in onContextItemSelected; ringtone, notification and alarm start disabled,
     * sharing enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share action, pinned with a share icon, or
     * removes it.
     */
    private boolean shareMenuEnabled = true;
    private boolean startProgressPending;   // If true, start progress when menu item is created
    private boolean needRefreshAction;      // If true, include refresh action in the options menu
    private boolean playlistExpandable;     // If true, this playlist can be expanded and saved so we need to save it
                                            // in onStop and expand/reload it in onRestart

    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText; the blink timer and progress updater touch it only
     * after that lookup.
     */
    private TextView timeCurrentView;
    /**
     * Not looked up in onCreate; the Stopped state handler finds it by id, and onStop clears it so
     * it is found again after a restart.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Expected to be non-null after onCreate, since several handlers call
     * recyclerView.getAdapter() without checking it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while needRefreshAction is true; updateRefreshAction and
     * stopRefreshAction expand or collapse its action view to show loading progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last toolbar swatch color, applied as the background of the music controls.
     */
    private int toolbarColor;
    //endregion Activity Members

    //region AudioActivity Members
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver is created and registered in onStart only while null and is unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection; while it is null the cache menu actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader cacheServiceClient;
    private boolean cacheServiceBound;
    /**
     * Last text passed to setTrackTitle; saved in onSaveInstanceState and shown again in onCreate,
     * so the title survives recreation.
     */
    private String statusText;
    /**
     * Keep a set-sound request across a permission prompt: pendingRequestCode holds media type 1,
     * 2 or 3, and pendingTrackType holds the playlist position. Both return to -1 once the request
     * is done or declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of stacking a new toast.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Bound to the looper of the thread that constructs the activity, so posted runnables such as
     * the track info display run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect.
     * serviceBindRequested stops onStart from calling bindService a second time while a bind is in
     * flight, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Content of track info dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be visible; saved across recreation and cleared when the dialog
     * is closed by OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; each fresh info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill dialog 2, and in onPrepareDialog each null or empty field hides
     * its heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set from StreamInfoResultListener.onError for codes -1 and -3; isNewBadHtml compares a
     * stream uri against it so that stream is not fetched again. Volatile, so a write from a task
     * callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched: set by the context menu choice and cleared by the result,
     * a failure or a cancel. It is saved so a recreated activity can resume the request.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, kept so that cancelling dialog 3 and onDestroy can stop it.
     */
    TrackInfoTask infoTask;

    /**
     * Flips on each blinkTimer tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Copies the service position into the seek bar and time text, then reposts itself 1000 ms
     * later only while the service still plays, so the loop ends by itself on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //endregion AudioActivity Members

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses to open the system
        // write-settings screen. If the grant is now present and a set-sound request is pending,
        // that request is retried; otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    handleSetSound(pendingRequestCode, pendingTrackType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Routes the control and indicator buttons. Play, pause and stop send the service's own
        // action intents. Previous and next go to the service only when it holds this playlist;
        // otherwise they just move the playlist's current index and redraw the list.
        if (v == null) {
            return;
        }

        int id = v.getId();
        Intent intent;

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // The service gets this playlist first, so the play action starts this list at its
            // current index, or at 0 when there is no playlist yet.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            // When the service holds another playlist or none, moving the local index leaves
            // playback untouched.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on,
            // so the press switches it to SEQUENTIAL.
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first press sets ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 means no swatch color, so only the text color is passed on; a textColor
        // of -1 makes applyThemeColor read the toolbar theme itself.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist position and the group id carries the action, as set in
        // onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        // Group 6 shows progress dialog 3, whose onPrepareDialog starts the info task for
        // gettingTrackInfo.
        if (group == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    gettingTrackInfo = item;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set the item as a ringtone, notification sound or alarm sound. Without
        // write-settings permission the user is first sent to the system screen, and
        // onActivityResult resumes the request.
        switch (group) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSetSound(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSetSound(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSetSound(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4: {
                // Shares the item's listening text as plain text; a missing playlist or item shows
                // a toast and starts nothing.
                if (!shareEnabled) {
                    return true;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String text = getListeningText(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                return true;
            }

            // -- Download and play afterwards --
            case 11: {
                // Queues a download that fires playAfterDownload when done. That PendingIntent
                // plays this position through AudioService and carries the playlist id, the
                // manager prefix, the title and a nested PendingIntent that reloads the saved
                // playlist file. Live streams and items that can't be downloaded are ignored.
                if (playlist == null) {
                    return true;
                }
                AudioItem item = playlist.getItem(position);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    return true;
                }
                // Each request gets a new id because PendingIntents with equal intents and request
                // codes are shared, and extras don't count toward that equality.
                int notificationID = IdGenerator.next();
                Playlist pl = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                if (pl != null) {
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", pl.id);
                }
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257262_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                }

                Intent load = Radio257262_PlaylistManager.createLoadIntent(this, "Radio257262_playlist.json");
                PendingIntent loadIntent = PendingIntent.getService(this,
                        IdGenerator.next(),
                        load,
                        0);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                PendingIntent playAfterDownload = PendingIntent.getService(this,
                        notificationID,
                        playIntent,
                        0);
                // With the cache service bound, the download is queued directly; otherwise an
                // intent starts AudioCacheService with the uri, the autoplay flag and the
                // PendingIntent.
                if (playAfterDownload != null) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(item.uri, false, true, playAfterDownload);
                    }
                    else {
                        Intent dl = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        dl.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                        dl.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                        dl.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playAfterDownload);
                        startService(dl);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                return true;
            }

            // -- Cache management --
            case 12: {
                // Downloads without autoplay; items qualify on the same terms as in group 11.
                if (playlist == null) {
                    return true;
                }

                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    }
                    else {
                        Intent dl = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        dl.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                        dl.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                        startService(dl);
                    }
                }
                return true;
            }

            case 13: {
                // Cancelling needs the bound cache service; while it is unbound the choice does
                // nothing.
                if (playlist == null || audioCacheService == null) {
                    return true;
                }

                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
                return true;
            }

            // -- Play track/stream (any type) --
            case 14:
            case 15:
                // Both groups start the track at this position through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause here acts only when the service holds this playlist and the chosen
                // position is its current track; otherwise the choice is consumed with no effect.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                // Stop follows the same rule as pause: only the current track of the playlist the
                // service holds is affected.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18: {
                // Resets the saved play position to 0. For the current track of the active
                // playlist the service position is reset too; otherwise only the cache's stored
                // progress is cleared, which needs the cache service. The list redraws only when
                // something changed.
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case 19: {
                // Deletes the item's cached file, through the bound cache service when available
                // or else by an intent to AudioCacheService.
                if (playlist == null) {
                    return true;
                }

                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(item.uri);
                    }
                    else {
                        Intent dl = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        dl.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                        startService(dl);
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the context menu for a row: each entry uses the row position as item id and a
        // group id naming the action, which onContextItemSelected reads back. An invalid position
        // gives an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when isPhoneCapable reports a phone radio.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257262_activity_title);

        // The music controls are inflated from a stub. An inflated id of View.NO_ID keeps the
        // id the inflated layout already has.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated controls, and onClick routes them by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size doesn't depend on its contents, so adapter
        // changes need no relayout of the list's bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet read.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean startRefreshIfNotExpanding = false;
        // Restores the dialog, title and menu state written by onSaveInstanceState; a pending info
        // request sets startRefreshIfNotExpanding, which selects a max age of 0 for the load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                startRefreshIfNotExpanding = true;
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

            // Restore menu item state
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent refreshIntent = getIntent();
        boolean cameFromNotification = false;
        if (refreshIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a rotation doesn't restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? refreshIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            cameFromNotification = refreshIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is armed only on a fresh launch that didn't come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !cameFromNotification;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file.
        // A fixed playlist is built at once from the resource arrays, with shuffle from the prefs
        // and repeat off, and then shown.
        if (!Radio257262_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257262_track_types,
                    R.array.Radio257262_track_files);
            // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the max age used when no dialog or
            // info request is being restored.
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // Don't let a cached playlist expire while restoring the track info dialog
                requestPlaylistLoad(!showingTrackInfo && !startRefreshIfNotExpanding ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio257262/radio_playlist_964542_661033_257262";
                builder = builder.withResources(this,
                        R.array.Radio257262_track_files,
                        R.array.Radio257262_track_titles,
                        R.array.Radio257262_track_descriptions,
                        R.array.Radio257262_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        else {
            // When the manager is busy, its result arrives by broadcast; on a fresh start the
            // flags are still computed so the refresh action is offered.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257262_track_types,
                        R.array.Radio257262_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio257262_PlaylistManager.isExpanding(this)) {
                // The playlist arrives with the playlist manager's broadcast; show progress until then
                updateRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and written only while dialog 2 is showing; otherwise onCreate
        // reads the default of 0.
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

        // Menu item state
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then fills
        // audioService and restores the UI.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio257262.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio257262.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls at once when the service is still bound; before binding completes
        // it returns without change.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: a manager status of EXPANDED expands
        // it again, and SAVED reloads it with a 24 hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257262_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, playback state and current track, so refreshList can scroll
        // back later.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding, so onRestart can reload it.
        if (playlistExpandable) {
            // Only save playlist if it isn't already saving
            if (!Radio257262_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding and clearing both flags lets the next onStart bind again.
            unbindService(audioServiceConnection);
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

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and cancels any progress request still waiting for the
        // menu.
        stopRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the AsyncTask means onPostExecute won't deliver its result to this finished
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; progress requested before
        // the menu existed is replayed here through startProgressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start progress for refresh, if we need to
            if (startProgressPending) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Saves the list position and re-expands the playlist from its sources; progress shows
            // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
                // When the service has a track, its now playing text X becomes the listening_to
                // string for X, followed by a space and the item's uri when that uri can be
                // shared; the no_track text counts as empty. Otherwise the playlist's current item
                // supplies the text, and empty text falls back to the app name.
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    else {
                        trackTitle = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = getListeningText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // The shuffle choices leave consumed false, so after the mode is set the superclass
            // also receives the item.
            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            // The repeat choices count as handled only when a playlist exists; otherwise they pass
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
        }

        if (!consumed) {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the media types handleSetSound passed in. On a grant, the sound
        // is set for pendingTrackType with ringtone type 1, 2 or 4, and the pending values are
        // cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in the inflated trackInfoView and clears showingTrackInfo when
        // closed; dialog 3 is an indeterminate progress dialog, and cancelling it stops the info
        // task.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed dialog, so a later showDialog(3)
                        // builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each info field drives a heading, a divider line and a text view together: all
                // three show with the text when it is non-empty and all three hide otherwise. The
                // title instead falls back to the track_has_no_title string.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its new
                            // text; ScrollView clamps scrollTo to the content size, so an earlier
                            // call could stop short.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch that fits the item. A live stream gets StreamInfoTask, or empty
                // info at once if its uri is the last failed one. An asset goes to
                // AssetMetadataTask through a descriptor from the playlist folder, and any other
                // item goes to RemoteMetadataTask.
                if (gettingTrackInfo != null) {
                    final AudioItem item = gettingTrackInfo;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;
                            StreamInfoTask.ResultListener listener = new StreamInfoResultListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        gettingTrackInfo = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            this.infoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set,
                                // so uri a.mp3 in folder radio opens radio/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ioex) {
                                // A missing asset clears the task and the request, then posts
                                // MissingPathRunnable for the item.
                                ioex.printStackTrace();
                                this.infoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new MissingPathRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, NullItemRunnable is posted instead.
                    if (handler != null) {
                        handler.post(new NullItemRunnable(this));
                    }
                }
                break;
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null url that differs from the last failed one; a null url counts as not
        // new, so no stream fetch starts.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean canWriteSettings() {
        // From API 23 (M), writing system settings needs the user's grant, which
        // Settings.System.canWrite reports; earlier versions need no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as a phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void applyThemeColor(int color) {
        // A color of -1 asks for the toolbar theme's primary color; without that theme attribute,
        // themeColor keeps its last value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        // themeTextColor starts as themeColor and becomes the theme's accent color, computed with
        // themeColor passed in, when the theme exists.
        themeTextColor = themeColor;
        int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeResId), themeColor);
        }

        // The play, pause and stop icons are tinted with themeColor in SRC_IN mode, which keeps
        // each icon's shape and replaces its color; both text views take the same color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void handleSetSound(int mediaType, int position) {
        // The request is stored first so it survives the permission prompt. Without storage
        // permission, either a rationale dialog or the system prompt asks for it, with mediaType
        // as the request code so onRequestPermissionsResult can finish the job.
        pendingRequestCode = mediaType;
        pendingTrackType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Positive button clicked
                                        ActivityCompat.requestPermissions(Radio257262.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Negative button clicked
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mediaType);
            }
        }
        else {
            // Request codes 1, 2, 3 map to ringtone types 1, 2, 4
            switch (mediaType) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Sends LOAD for the saved playlist file with maxAgeMillis as the MAX_AGE_MILLISECS extra;
        // the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.LOAD",
            null,
            this,
            Radio257262_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257262_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private String getListeningText(AudioItem item) {
        // Builds "title (artist, album, year)" from only the parts present, with no brackets when
        // all three are empty, then adds a space and the uri when the item has a shareable uri.
        // For title Song, artist A, no album and year 1999, the part before the uri is "Song (A,
        // 1999)". An untitled item uses its uri or an empty string, and the result is always
        // wrapped in listening_to.
        String desc = "";
        if (item != null) {
            desc = item.title;
            if (desc != null && desc.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
            else {
                desc = item.uri;
                if (desc == null || desc.length() <= 0) {
                    desc = "";
                }
            }
        }
        String text = getString(R.string.listening_to, desc);
        return text;
    }

    private static String getEventName() {
        // Lowercases Radio and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void showTrackInfo(AudioItem item, StreamInfo si) {
        // Clears the task state at once, then posts the dialog work to handler so it runs on the
        // handler's thread.
        infoTask = null;
        gettingTrackInfo = null;
        if (handler == null) {
            return;
        }

        final AudioItem infoItem = item;
        final StreamInfo streamInfo = si;

        handler.post(new Runnable() {
            @Override
            public void run() {
                AudioItem item = infoItem;
                StreamInfo info = streamInfo;

                removeDialog(3);

                // Real stream info gives a title of the item title, two line breaks and the song
                // title, plus status, listener, peak, max and bitrate lines. Null or the
                // StreamInfo.empty() instance leaves only the item title.
                if (info != null && info != StreamInfo.empty()) {
                    String desc = info.getSongTitle();
                    String LF = System.getProperty("line.separator");
                    String title = desc.length() > 0 ? item.title + LF + LF + desc : item.title;
                    String html = "";
                    // The status line reads online for any non-zero status and offline for 0.
                    html += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LF;
                    html += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LF;
                    html += getString(R.string.metadata_peak_listeners, info.peakListeners) + LF;
                    html += getString(R.string.metadata_max_listeners, info.maxListeners) + LF;
                    html += getString(R.string.metadata_bitrate, info.bitrate);

                    // Save data for onPrepareDialog()
                    trackInfoTitle = title;
                    trackInfoShoutcast = html;
                }
                else {
                    // Save data for onPrepareDialog()
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // For streams, the description shown is the stream uri.
                trackInfoDescription = item.uri;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // showingTrackInfo is set before showDialog so that onPrepareDialog fills the
                // views.
                showDialog(2);
                isNewBadHtml(infoItem.uri);
            }
        });
    }

    //region AudioActivity
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service on this playlist restarts the blinking time text as soon as the
            // connection is made.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A non-empty service playlist wins when it is the same list, so both sides share one
            // object and the adapter redraws from it; a missing or empty service playlist is
            // replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads stopped, or paused on a different
                // playlist, so a service paused on this list is left alone. An explicit
                // autoPlayTrack takes priority and returns before first-track autoplay.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    //endregion AudioActivity

    //region AudioActivity
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get service instance
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            // Switches the service to the shared audio_cache.dat and prefetches this activity's
            // own cache file.
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257262_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceClient = null;
        }
    };
    //endregion AudioActivity

    //region AudioActivity
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Radio257262 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Both settings are read once per pass, so a change during the loop takes effect on
            // the next pass.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isDownloadEnabled();

            if (activity.audioService != null) {
                // If we're playing this playlist, then match CacheItem status
                boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, curItem is AudioItem.empty(), so no item here
                // matches as the playing one.
                AudioItem curItem = playing
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                // Checking isCancelled before each item lets onStop's cancel end the pass early.
                for (int i = 0, count = activity.playlist.size();
                     i < count && !isCancelled();
                     i++)
                {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String uri = playlistItem.uri;

                        boolean playingItem = playlistItem.isSameAs(curItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A flagged item keeps its flag only while caching is on and its file
                            // exists under the cache path. A DOWNLOADED item without the flag is
                            // flagged when that file is valid and reset to NONE otherwise.
                            if (cacheItem.cached) {
                                // Item should be flagged. Make sure that's correct
                                boolean validFlag = cacheEnabled &&
                                        (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!validFlag) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFlag = cacheEnabled &&
                                        (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (validFlag) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED item is downloaded when auto download is on, unless it is a
                            // live stream or can't be downloaded.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Make sure item is downloadable
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // If we're not playing the item, but the status
                                // is still set to playing, update it to stopped
                                boolean stillPlaying = playing && playingItem;
                                if (!stillPlaying) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The playing item takes STREAMING or PLAYING from the service, or PAUSED;
                        // a stopped service leaves its state unchanged.
                        if (playing && playingItem) {
                            // If we're playing the playlist item for this cache item, update it too
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Without the audio service there's no playback status to match,
            // so just make sure each item is still downloaded. If it isn't, reset it
            else  {
                // Without the audio service only the flag and DOWNLOADED checks run; the playing
                // and queued states are not touched.
                for (int i = 0, count = activity.playlist.size();
                     i < count && !isCancelled();
                     i++)
                {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String uri = playlistItem.uri;

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // Item should be flagged. Make sure that's correct
                                boolean validFlag = cacheEnabled &&
                                        (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!validFlag) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFlag = cacheEnabled &&
                                        (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (validFlag) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path; a cancelled task or an unchanged
            // cache skips the redraw.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void refreshList() {
        // Gives the adapter the current playlist, creating the adapter on first use, and scrolls
        // to the index savePosition stored. While the service is bound it then applies the
        // autoplay rules of onServiceConnected; without the service the flags stay set for
        // onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio257262);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
                Playlist pl = audioService.getPlaylist();
                boolean same = playlist.isSameAs(pl);
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Once autoPlayPending is consumed, later refreshes after playlist broadcasts
                // don't restart playback.
                if (!autoPlayPending) {
                    return;
                }
                Playlist pl = audioService.getPlaylist();
                boolean same = playlist.isSameAs(pl);
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    //endregion

    //region AudioActivity
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is true when the bound service has no playlist or the same one, so the
                // loaded list may be handed to it; without a bound service it stays false.
                boolean isCurrent = false;
                if (audioService != null) {
                    Playlist aPlaylist = audioService.getPlaylist();
                    if (aPlaylist == null || aPlaylist.isSameAs(playlist)) {
                        isCurrent = true;
                    }
                }
                // The loaded list takes repeat OFF and the preferred shuffle mode, replacing
                // whatever modes the loaded object held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Playlist was loaded, which means it doesn't need expanding
                Playlist pl = Radio257262_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists();
                    refreshList();
                    savePlaylist();
                    // Attach audio service to the loaded list
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from its sources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the load path except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding; the refresh progress stops whether or
                // not a playlist came back.
                boolean isCurrent = false;
                if (audioService != null) {
                    Playlist aPlaylist = audioService.getPlaylist();
                    if (aPlaylist == null || aPlaylist.isSameAs(playlist)) {
                        isCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Playlist was expanded
                Playlist pl = Radio257262_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists();
                    refreshList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the progress view
                stopRefreshAction();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and only ERROR_EXPANDING needs
                // action; PlaylistStatus.valueOf throws IllegalArgumentException for a name
                // matching no constant.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another list leaves these controls alone.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // stateName must name an AudioService.PlaybackState constant, otherwise valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing and Playing stop the blink and force the time text visible, since
                    // a blink may have left it hidden.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopped blanks the title only when it shows something other than
                        // no_track, so no_track stays when no track was loaded.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink that marks paused
                        // playback.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Each state change rebinds the rows against the new playback state.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from SEEK_POSITION, 0 when absent, and is formatted with
                    // TimeFormatter.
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
                String trackTitle = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text arriving while the service is stopped
                // is blanked unless no_track is showing, matching the Stopped case.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                // The error message replaces the track title; a null message is ignored.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion AudioActivity

    //region AudioActivity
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
    //endregion AudioActivity

    //region AudioActivity
    private void syncPlaylists() {
        // Hands the activity's playlist to the service while keeping the service's current track
        // selected. When matches reports false and the two are not the same list, the service
        // keeps its own list and nothing changes.
        Playlist newList = playlist;
        if (audioService == null || newList == null) {
            return;
        }
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            Playlist.ensureInitialized();
            if (!oldList.matches(playlist)) {
                if (!oldList.isSameAs(newList)) {
                    return;
                }
                // Keep the service's current track selected in the new list
                int pos = oldList.getCurrentIndex();
                // An index of -1, or one whose item differs from the service's item, can't be
                // trusted, so the service item is looked up in the new list by item and then by
                // uri.
                if (pos == -1 || !AudioItem.areSame(oldList.getItem(pos), audioService.getCurrentItem())) {
                    AudioItem newItem = audioService.getCurrentItem();
                    if (newItem != null) {
                        pos = newList.indexOf(newItem);
                        if (pos == -1) {
                            pos = newList.indexOfUri(newItem.uri);
                        }
                    }
                    else {
                        pos = -1;
                    }
                }
                // An index not valid in the new list leaves its current index as it was.
                if (newList.isValidIndex(pos)) {
                    newList.setCurrentIndex(pos);
                }
            }
            // The playback state is copied so the new list reports what the service is doing.
            newList.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }
    //endregion AudioActivity

    //region AudioActivity
    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so onSaveInstanceState still saves the
        // title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void playTrack(int index) {
        // The index is set on the playlist before the service is checked, so a click with no
        // service still moves the selection; a null adapter item or a missing service ends the
        // call.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // The play intent carries only the index; the service reads the playlist it was given just
        // before.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing trackTitleView makes refreshPlaybackUi set the title from the service again.
        trackTitleView = null;
        // If the service is not bound yet, the same play intent is used to bind, and
        // onServiceConnected refreshes the UI.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private String getRingtoneTypeName(int type) {
        // Maps the type setRingtone uses to its display name: 1 is ringtone, 2 notification sound
        // and 4 alarm sound; any other value throws IllegalArgumentException.
        int nameRes = -1;
        switch (type) {
            case 4:
                nameRes = R.string.alarm_sound;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 1:
                nameRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(nameRes);
        return name;
    }
    //endregion AudioActivity

    //region AudioActivity
    private void setRingtone(int index, int type) {
        // Needs mounted external storage, a valid index, an item that is not a live stream and,
        // for type 1, a phone-capable device; each failed check shows its own toast. When all
        // pass, SetRingtoneService gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean isPhone = isPhoneCapable();
                        if (!isPhone && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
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
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void expandPlaylist() {
        // Builds an expander playlist with this activity's path, automatic expansion, the
        // preferred shuffle mode, repeat off and the class name as id, and stores it as the
        // manager's current playlist. It then sends EXPAND with the four resource array ids and
        // the file name, asking for a save afterwards, and starts the refresh progress.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257262_PlaylistManager.class);
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Radio257262/radio_playlist_964542_661033_257262";
        expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.id = getClass().getName();
        Radio257262_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257262_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257262_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257262_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257262_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257262_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }
    //endregion AudioActivity

    //region AudioActivity
    private Playlist.ShuffleMode getShuffleMode() {
        // Resolves the mode in order: the PLAYLIST_MODE pref, then the playlist's mode, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        SharedPreferences prefs = getPrefs();
        String shuffleName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = shuffleName != null ? Playlist.ShuffleMode.valueOf(shuffleName) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }
    //endregion AudioActivity

    //region AudioActivity
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257262_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257262_playlist.json");
        // The manager reads the playlist from its static current playlist, so it is set before the
        // SAVE intent starts.
        Radio257262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion AudioActivity

    //region AudioActivity
    private void setCurrentTimeText(String text) {
        // Looked up once and cached; onStop doesn't clear it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void requestWriteSettingsPermission(int mediaType, int position) {
        // Ask for permission, and retry when we get it
        pendingRequestCode = mediaType;
        pendingTrackType = position;
        // The positive button opens the system write-settings screen for this package with request
        // code 50, which onActivityResult handles; the negative button or a cancel drops the
        // pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Positive button clicked
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative button clicked
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
    }
    //endregion AudioActivity

    //region AudioActivity
    private void setRepeat(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the playlist, stores it as REPEAT_MODE with a
        // synchronous commit, and toasts only when given a message; the menu callers pass null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void setShuffle(Playlist.ShuffleMode mode, String message) {
        // Writes the mode into this playlist and into the service's playlist, which may be a
        // different object, and stores it as PLAYLIST_MODE, which getShuffleMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
        }

        // Save prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void savePosition() {
        // Writes to this activity's own preferences, separate from the file getPrefs uses: the
        // first fully visible row, or 0 when none is fully visible, plus the playback state name
        // and current index when a playlist exists.
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", index);

                if (playlist != null) {
                    e.putString("playerState", playlist.playbackState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void updateRefreshAction() {
        // When the menu item exists, its action view is expanded to show progress; until then the
        // request waits in startProgressPending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            // If onCreateOptionsMenu hasn't been called yet, we'll call this from there
            startProgressPending = true;
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }
    //endregion AudioActivity

    //region AudioActivity
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service holds this playlist, and play shows
        // in every other case, so the two are never visible together.
        boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(currentPlaylistPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(currentPlaylistPlaying ? View.VISIBLE : View.GONE);
        }
    }
    //endregion AudioActivity

    //region AudioActivity
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        boolean contextPlaying = audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return contextPlaying;
    }
    //endregion AudioActivity

    //region AudioActivity
    private SharedPreferences getPrefs() {
        // Named file shared by the shuffle and repeat settings.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    //endregion AudioActivity

    //region AudioActivity
    private void refreshPlaybackUi() {
        // Does nothing unless the service holds this playlist. With a track it sets the title only
        // when the title view is not cached, shows the position, and starts progressUpdater 1000
        // ms later while playing. Without a track the time shows 0:00, and the buttons then follow
        // isPlaying.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            return;
        }

        boolean hasCurrentTrack = audioService.hasTrack();
        if (hasCurrentTrack) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }
    //endregion AudioActivity

    @Override
    public void onItemClick( int index ) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if( index < 0 ) {
            return;
        }
        playTrack( index );
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Same resource the toolbar title uses in onCreate.
        return getString( R.string.Radio257262_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Connects a StreamInfoTask back to the activity: a result shows the info dialog for the item.
     * An error with code -1 or -3 stores its first argument in lastBadHtml, which isNewBadHtml
     * compares with stream uris, and other codes are ignored.
     */
    static final class StreamInfoResultListener implements StreamInfoTask.ResultListener
    {
        final Radio257262 radio;
        final AudioItem item;

        StreamInfoResultListener(final Radio257262 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(final StreamInfo loadResult) {
            this.radio.showTrackInfo(this.item, loadResult);
        }

        @Override
        public final void onError(final String lastBadHtml, final int code) {
            switch (code) {
                case -3:
                case -1: {
                    this.radio.lastBadHtml = lastBadHtml;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Receives asset or remote metadata: it removes progress dialog 3 and fills the dialog 2
     * fields from the TrackInfo, or with empty strings when it is null. It takes the description
     * from the item and then shows dialog 2.
     */
    static final class TrackInfoCallback implements com.mivorio.dev661033.app964542.TrackInfoCallback
    {
        final Radio257262 radio;
        final AudioItem item;

        TrackInfoCallback(final Radio257262 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.radio.removeDialog(3);
            this.radio.infoTask = null;
            this.radio.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.radio.trackInfoArtist = trackInfo.artist;
                this.radio.trackInfoAlbum = trackInfo.album;
                this.radio.trackInfoYear = trackInfo.year;
            }
            else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            // The scroll position is reset and showingTrackInfo is set before dialog 2 is shown.
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.gettingTrackInfo = null;
            this.radio.showDialog(2);
        }
    }
}
