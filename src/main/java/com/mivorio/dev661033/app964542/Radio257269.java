/*
 * Shows a playlist of audio tracks, some of them live streams, and drives an audio playback
 * service from it, mirroring the service's state in a play/pause/stop bar, a time readout and the
 * list rows. onCreate either builds the playlist straight from resource arrays or asks a playlist
 * manager service to load or expand it. Results come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the new playlist and offers it to the playback service.
 * onStart binds the playback service and registers the receivers, and onStop unbinds and
 * unregisters them. Commands go to the service as startService intents, and its state changes
 * return through AudioServiceReceiver. Context-menu actions cover setting sounds behind permission
 * prompts, sharing, cache downloads and a track-info dialog whose data is fetched by background
 * tasks.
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

public class Radio257269 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugLogging = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable only
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady, and only when that callback gets a real color rather than
     * -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setStatusText. It is saved under "StatusText" and restored in onCreate,
     * and the Stopped and now-playing handlers compare it against the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only cancelled and cleared here, in onStop; cancelling with true may interrupt a running
     * doInBackground, which checks isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills its children, and
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is restored after recreation and reset
     * to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending, or null. It is saved as "GettingTrackInfo", and a
     * non-null restored value makes onCreate treat the info dialog as open.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup returned null. It is written from a task
     * callback, hence volatile, and isNewHtml compares against it so the same failing stream is
     * not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from the playlist manager (load, expand, save) rather than
     * being built in place from resources. It gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * One-shot request to start track 0 once both playlist and service are ready. Whichever of
     * onServiceConnected or refreshPlaylistView gets there first consumes it.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Lets startRefreshAnimation be called before the options menu exists; onCreateOptionsMenu
     * starts the animation once it finds the refresh item.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be showing. The dialog's OK and cancel handlers clear it, and it
     * is saved so the dialog's contents are refilled after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not looked up yet; onCreate resolves it once, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * Pending sound request kept across permission dialogs and results, with -1 meaning none. The
     * type is 1, 2 or 3 and doubles as the storage-permission request code. Every outcome path
     * resets both fields to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyToolbarTheme, which onCreate calls, overwrites it and
     * derives controlsSecondaryColor from it.
     */
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * Tracks the bind so onStop unbinds only what was bound. onServiceDisconnected also clears it.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is issued and before the connection arrives, so onStart and playTrack
     * don't bind a second time. It is cleared only in onStop.
     */
    private boolean audioServiceBinding = false;
    /**
     * Each flag gates both the context-menu entry and its handler in onContextItemSelected; with a
     * flag false the entry is never added and a matching selection does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink; the blink runnable applies it and then flips it, so successive
     * ticks alternate visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing, taken from the launch intent's "AutoPlayTrack" extra only on a fresh
     * create (no saved bundle); -1 means none. It is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service from the binder, refreshes the controls and reconciles the
     * playlist. If the service is empty it receives ours, and if it holds an equal playlist we
     * adopt its instance so both share one object and current index. Pending auto-play requests
     * are then honoured.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The reference may yield null; the null checks below then skip all playlist work, and
            // the service stays unusable until the next connect.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistActive())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no or an empty playlist gets ours without auto-play, so
                    // nothing starts until playTrack or the auto-play block below sends a play
                    // intent.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Computed after the reconciliation above. Auto-play starts only if the
                    // service is stopped, or paused on a different playlist; paused on this
                    // playlist is left for the user to resume. Example: autoPlayTrack 2 with the
                    // service paused on this playlist plays nothing, but the request is still
                    // consumed.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(autoPlayTrack);
                        }
                        // Both requests are cleared so refreshPlaylistView won't start playback
                        // again later.
                        autoPlayTrack = -1;
                        autoPlayFirstTrack = false;
                    } else if (autoPlayFirstTrack) {
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                        autoPlayFirstTrack = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its old reference, which is why later
            // code checks the flag or the playlist match rather than just for null.
            audioServiceBound = false;
        }
    };

    /**
     * On connect the service switches to "audio_cache.dat" before prefetching this screen's own
     * cache file; disconnect drops cacheLoader along with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257269_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeText is looked up lazily by setTimeText, so ticks before that lookup do nothing.
            if (timeText != null) {
                timeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * While the service is playing, the runnable re-posts itself every 1000 ms on the seek bar, or
     * on the time text when there is no seek bar. The chain ends on the first tick that finds the
     * service not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the text then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and it carries the next
                    // tick.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", skipping empty details, then appends the uri for
     * downloadable items. With no title it uses the bare uri, and with no item an empty string;
     * the result always goes through the listening_to format. Example: title "Song", artist "A",
     * album "", year "1999", downloadable at uri U gives "Song (A, 1999) U".
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String[] details = {item.artist, item.album, item.year};
                StringBuilder builder = new StringBuilder();
                for (String detail : details) {
                    if (detail != null && detail.length() > 0) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(detail);
                    }
                }
                if (builder.length() > 0) {
                    title = title + " (" + builder + ")";
                }
                // title is non-empty here, so a downloadable item gets a space between title and
                // uri.
                text = item.isDownloadable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then makes sure storage write permission is granted before setting the
     * sound. If a rationale is due, a dialog asks first; otherwise the system prompt is raised
     * with soundType as the request code, and onRequestPermissionsResult finishes the job. With
     * permission already held, the menu type maps straight to setRingtone's type: 1 to 1, 2 to 2,
     * 3 to 4.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // OK raises the system prompt, while Cancel or dismissing the dialog drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio257269.this,
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                        } else {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set because the result callback needs pendingTrackIndex to
            // know which row to use.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch (soundType) {
        case 1:
            setRingtone(index, 1);
            break;
        case 2:
            setRingtone(index, 2);
            break;
        case 3:
            setRingtone(index, 4);
            break;
        default:
            break;
        }
        // Cleared after the synchronous path so a later permission or settings result can't replay
        // this request.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; onCreate and onRestart pass 86400000, one day, and onCreate passes 0 while the
     * info dialog is up. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.action.LOAD", null,
                this, Radio257269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257269_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Used for live streams and failed asset reads. It clears the pending lookup at once, then on
     * the handler closes progress dialog 3, fills the dialog fields through setTrackInfo, resets
     * the scroll and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the screen's and the service's playlist, which may be the same
     * object, then stores its name under PLAYLIST_MODE. getShuffleMode reads that key first, so
     * the choice outlives this playlist. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        // commit writes synchronously, so the stored mode is in place before any reload reads it.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the screen's playlist and stores it under REPEAT_MODE.
     * The load and expand handlers in this class set loaded playlists back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info-dialog fields for a live stream. With real stream info, the station title
     * gets the current song after a blank line, for example "Station", then an empty line, then
     * "Song". The stream section gets five lines: online or offline, current and unique listeners,
     * peak, maximum and bitrate. Without info only the item's title is kept. Artist, album and
     * year are always emptied, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The empty sentinel is compared by reference, so it and null both take the title-only
        // branch.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Set to empty strings rather than left stale, so dialog 2 hides these sections instead of
        // showing a previous track's values.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, and the which argument tells OK from Cancel. Back or
     * tapping outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause shows only while playing and only when the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        // Looked up lazily here as well as in onCreate, so the method also works if called before
        // the buttons were cached.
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the name through the bound cache service's path; without the service, or with a
     * null or empty name, it reports false instead of touching the disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null url and for the uri recorded as the last failed stream lookup; true
     * otherwise.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used on API levels where writing system settings needs the user's approval. OK opens the
     * system screen for this package with request code 50, and onActivityResult rechecks and
     * continues to the storage step. Cancel or dismiss drops the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                    startActivityForResult(intent, 50);
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void selectLoadedPlaylist(Playlist loaded) {
        // A service playlist that is neither the screen's current one nor the same as the loaded
        // one returns early, so an unrelated playlist in the service is left untouched. With no
        // service playlist, the loaded one is simply handed over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds a playlist other than the one on screen but the same as
                // the loaded one, the service's current track is carried across to the new
                // instance.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the item is searched in the loaded list, first as an
                    // item and then by uri. No current item gives -1, and an invalid index leaves
                    // the loaded selection unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service holds a playlist that wasn't rejected above; copies
                // the service's playback state so row indicators match what is actually playing.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses a single Toast, so a quick run of messages replaces the text on screen instead of
     * queueing one toast per message.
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
     * -1 means no explicit color: the primary color of the toolbar theme attribute is used, or the
     * previous tint if there is no such theme. The secondary color starts equal to it and takes
     * the theme's accent when a theme exists. Play, pause and stop icons are tinted with SRC_IN,
     * and the title and time text are recoloured.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlsColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
            }
        } else {
            controlsColor = color;
        }
        controlsSecondaryColor = controlsColor;
        int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlsSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), controlsColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and telephony when the type is 1 (ringtone). The first failure shows a long toast and stops.
     * On success SetRingtoneService receives the item, the playlist folder and the type; its
     * result comes back as the RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily, because updates can arrive before onCreate's controls are cached;
     * a layout without the view makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Sets the local current index first, then acts only if the adapter has an item at that row
     * and the service is known. It hands over the playlist, sends the play action with TRACK_INDEX
     * and clears trackTitleText. Clearing it makes updatePlaybackUi fetch fresh now-playing text.
     * If the service isn't bound, the same intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // After binding, the UI update happens in onServiceConnected.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Turns setRingtone's type into a display name: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException, so menu type 3 must already have
     * been mapped to 4.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Builds "radio_event"; the callers here discard the result.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager service. A template carrying path,
     * automatic expansion, the stored shuffle mode, repeat OFF and this class's name as id is
     * published in the manager's shared slot before the EXPAND intent goes out. The intent names
     * the file, title, description and type arrays and asks for the result to be saved. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257269_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257269/radio_playlist_964542_661033_257269";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257269_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257269_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257269_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257269_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257269_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257269_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState, 0 if none. Pending auto-play is then honoured under the same
     * rule as onServiceConnected. Both requests are consumed, but only when both playlist and
     * service exist; otherwise they wait for the service connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257269));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so return before consuming flags.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Shared preferences file, unlike the per-activity getPreferences file that holds list
     * position and player state. PLAYLIST_MODE and REPEAT_MODE live here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The starting mode is the one stored under PLAYLIST_MODE; the playlist and then the service
     * are consulted only if none is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored text isn't a constant name; only
        // setShuffleMode writes this key, and it writes mode.name().
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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

    /**
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's playback state and current index, to per-activity preferences.
     * refreshPlaylistView scrolls back to the saved row. Called from onPause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the service holds a playlist the same as the one on screen; most control
     * updates and every AudioServiceReceiver action are gated on it, so another screen's playback
     * doesn't move these controls.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Restores visibility because the blink may have stopped on its hidden phase.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runtime approval for writing system settings exists from API 23 (M); older devices are
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists it
     * only raises startProgressWhenActionReady for onCreateOptionsMenu to act on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Used when playback stops: the seek bar goes to 0 and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The deferred-start flag is cleared as well, so a later menu creation won't restart a
     * finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Works only while the service holds this screen's playlist. Fresh now-playing text is fetched
     * only when trackTitleText is null, which playTrack and onStop arrange. While playing, a
     * progress tick is posted after 1000 ms, and the play/pause buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist in the manager's shared slot, then sends SAVE for the JSON
     * file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.action.SAVE", null,
                this, Radio257269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257269_playlist.json");
        Radio257269_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Sets up the controls, list and restored state. The playlist is obtained in one of three
     * ways: loaded through the manager, built in place from resources, or left to a manager job
     * already running. The last steps are ads, the display rotation and the control colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        boolean showingInfo;
        Intent intent;

        Display display;

        // Local (in-process) broadcasts; onStart registers all three receivers on this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257269_activity_title);

        // The controls come from a stub swapped in at runtime; the play, pause and stop lookups
        // below depend on it having been inflated.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        // All three buttons share this activity's onClick, which dispatches on view id.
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
        // No null check: the layout must contain the recycler, since it is used straight away.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameRes(this);
        }
        // True when the track info dialog is showing or about to be shown again.
        showingInfo = false;
        if (bundle != null) {
            showingInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was still pending also counts as showing info; it only changes the
            // load's maximum age below.
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restored text is pushed into the title view now, before any service broadcast
            // updates it.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These restore the refresh-menu state, needed if a manager job is still running and
            // the branch below doesn't recompute it.
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read only on a fresh create, so a rotation doesn't start the track again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Launches from the notification skip auto-play of track 0, and so does any recreation.
        autoPlayFirstTrack = bundle == null && !fromNotification;
        // If the manager is idle: an expandable playlist is loaded from its saved JSON, accepting
        // a day-old copy unless the info dialog was up, in which case 0 is passed. Otherwise the
        // playlist is built here from the resource arrays and shown at once. If the manager is
        // busy, its broadcast will bring the playlist.
        if (!Radio257269_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257269_track_types, R.array.Radio257269_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257269/radio_playlist_964542_661033_257269";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio257269_track_files,
                        R.array.Radio257269_track_titles, R.array.Radio257269_track_descriptions,
                        R.array.Radio257269_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // With a job already running, flags are recomputed only on a fresh create; after
            // recreation the restored values stand.
            if (bundle == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257269_track_types, R.array.Radio257269_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio257269_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Reads the window service's default display; "window" is the window service name.
        display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the tint from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyToolbarTheme(-1);
    }

    /**
     * Delegates to the shared checker, passing "material" as its second argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets retainingInstance when the activity is recreated for a configuration change; onPause
     * resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves list position and player state on every pause, so the next refreshPlaylistView can
     * scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the playback service with START and player type 3 unless a bind is done or under way.
     * It registers the service, ringtone and playlist-manager receivers with the local manager;
     * each is null-checked so a repeated start doesn't double-register. The final updatePlaybackUi
     * does nothing until the service is known and holds this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentfilter;
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are created and registered together; onStop unregisters and nulls each
        // one, which lets the next onStart register a fresh instance.
        if (audioServiceReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
            }
        }
        if (playlistManagerReceiver == null) {
            intentfilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
            }
        }
        // Covers a service reference kept from before a stop; a fresh connection refreshes again
        // in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync and unbinds. It also unregisters all three receivers and drops cached views.
     * Clearing trackTitleText makes the next updatePlaybackUi fetch fresh now-playing text.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Radio257269_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // Cancelled with interruption so it won't touch the list after the screen is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are cleared, so onStart will bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        // seekBar is dropped too; the progress code then falls back to the time text until
        // resetProgress looks it up again.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls background as it was. The text color is passed to
     * applyToolbarTheme, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info lookup is cancelled so its callback won't try to show dialogs on a destroyed
     * activity; the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists react, based on the manager's last recorded status: EXPANDED
     * triggers a fresh expansion, SAVED a load that accepts a copy up to one day old. Any other
     * status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            // The status is read after the ads refresh and decides between re-expanding and
            // loading.
            PlaylistStatus status = Radio257269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate restores. The scroll offset is taken from the live dialog view
     * only while the info dialog is showing, so otherwise the key is absent and onCreate's default
     * of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only when a lookup is pending; onCreate then counts it as an open info dialog.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that setSoundWithPermission used, mapped to
        // setRingtone types 1, 2 and 4. Example: choosing alarm on row 5 asks with code 3 and, if
        // granted, calls setRingtone(5, 4). A denial does nothing, and any other code goes to the
        // base class.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingTrackIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after every result, including codes handled by the base class, so a stale
        // request never lingers.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used by requestWriteSettingsPermission. The grant is checked with
        // canWriteSettings rather than resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Approval of write settings leads on to the storage-permission step with the
                // saved type and row; both fields must still be set.
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Each entry uses the row position as item id and the action as group id: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. Invalid rows get no entries. A null item at a valid row
     * gets a generic header and no info entry, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position and the group id picks the action; id -1 goes to the
     * base class. Groups 1 to 4 and 6 match onCreateItemContextMenu's entries, and other groups
     * run download, cache and playback actions for the row. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int position = menuitem.getItemId();
        if (position != -1) {
            int groupId = menuitem.getGroupId();
            // Group 6 is the info lookup, handled after the switch.
            if (groupId != 6) {
                Intent intent = null;
                AudioItem audioitem;
                switch (groupId) {
                case 1:
                    // Setting a sound first needs write-settings approval, then storage
                    // permission. A disabled flag breaks out and the event is still reported
                    // handled at the end.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, position);
                        else requestWriteSettingsPermission(1, position);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, position);
                        else requestWriteSettingsPermission(2, position);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, position);
                        else requestWriteSettingsPermission(3, position);
                        return true;
                    }
                    break;

                // Shares text for the selected row through the system chooser; without a playlist
                // or item it shows a toast instead and starts no activity.
                case 4:
                    if (contextShareEnabled) {
                        if (playlist != null) {
                            audioitem = playlist.getItem(position);
                            if (audioitem != null) {
                                String text = getShareText(audioitem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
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
                            return true;
                        }
                    }
                    break;

                // Downloads the row and then plays it. It applies only to downloadable, non-live
                // items. The play action becomes a PendingIntent carrying the row, player type 3,
                // playlist id, the manager's action prefix, the title, and a second PendingIntent
                // that reloads the playlist JSON.
                case 11:
                    if (playlist != null) {
                        audioitem = playlist.getItem(position);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents whose intents differ only in extras otherwise count
                            // as the same one, and a repeated code could return one made earlier
                            // with stale extras.
                            int requestCode = IdGenerator.next();
                            Playlist itemPlaylist = playlist;
                            String title = audioitem.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", itemPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257269_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                            Intent loadIntent = Radio257269_PlaylistManager.createLoadIntent(this, "Radio257269_playlist.json");
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingintent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service takes the queue request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent is
                            // sent to start the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Plain download of a downloadable, non-live row, through the bound service or
                // else a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        audioitem = playlist.getItem(position);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it the event falls
                // through unhandled.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioitem = playlist.getItem(position);
                        if (audioitem != null) {
                            audioCacheService.cancelDownload(audioitem.uri);
                            return true;
                        }
                    }
                    break;

                // Both groups start the row through playTrack.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; for any other row nothing is sent.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                // Resets saved progress for the row. On the service's current track it also resets
                // the live position; otherwise only the cache service's stored progress is zeroed.
                // The rows are redrawn when anything was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent that starts it.
                case 19:
                    if (playlist != null) {
                        audioitem = playlist.getItem(position);
                        if (audioitem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioitem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuitem);
                }
            } else if (playlist != null) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    audioitem.type.isLiveStream();
                    trackInfoItem = audioitem;
                    showDialog(3);
                }
            }
            // Reached for group 6 and for any case that broke out, so the event counts as handled
            // even when nothing was done.
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and its reference is cached so a deferred animation
     * can start now. Without it the reference is cleared, so later animation calls only set the
     * flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The list position is saved first so refreshPlaylistView can scroll back once the
        // expanded playlist arrives.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat items need a playlist; without one the item is left to the base class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        // Prefers the service's now-playing text, unless it is empty or equal to no_track, and
        // appends the current uri for downloadable items. With no service track it uses the
        // playlist's current item through getShareText. If the text is still empty, the app name
        // goes into listening_to.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isDownloadable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getShareText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        // Shuffle changes are stored at once with no toast.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Sends the service's stop action if the service is known; otherwise nothing happens.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Dispatches the controls by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and sends the play action with the current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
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
            } else
            if (id == R.id.prev) {
                // Previous and next go through the service when it holds this playlist. Otherwise
                // only the local index moves and the rows are redrawn, without starting playback;
                // with no playlist a toast is shown.
                if (isPlaylistActive()) {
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
            } else
            if (id == R.id.next) {
                if (isPlaylistActive()) {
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
            } else
            if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or mode counts as OFF, so the first tap sets ONE_TRACK.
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

                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows track info. Each section's heading, divider and text appear only when
        // that text is non-empty. Dialog 3 is the progress dialog and
        // starts the fetch.
        switch (id) {
        case 2:
            // Filled only while showingTrackInfo is set and the dialog view exists, which
            // onCreateDialog(2) guarantees.
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only in the description branch, and is posted so
                        // it runs after the new text has been laid out.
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
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        // Starts the lookup for the item stored by the context menu. Live streams query stream
        // status unless the uri last failed, in which case dialog 2 opens with the title only.
        // Asset tracks read tags from the asset file, and other tracks from their uri. With no
        // item the progress dialog is removed.
        case 3:
            final AudioItem requestItem = trackInfoItem;
            if (requestItem != null) {
                if (requestItem.type.isLiveStream()) {
                    // A null result records the uri as failed, so the next request for it skips
                    // the network lookup.
                    if (isNewHtml(requestItem.uri)) {
                        trackInfoItem = requestItem;
                        TrackInfoTaskListener streamListener = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo streaminfo) {
                                if (streaminfo == null) {
                                    lastBadHtml = requestItem.uri;
                                }
                                showTrackInfo(requestItem, streaminfo);
                            }
                        };
                        StreamInfoTask streaminfotask = new StreamInfoTask(streamListener);
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            requestItem.uri
                        });
                        return;
                    }
                    showTrackInfo(requestItem, StreamInfo.empty());
                    return;
                }
                // Re-stored so the pending lookup is saved if the activity is recreated before the
                // task answers.
                trackInfoItem = requestItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    // The tasks report one TrackInfo, null when the track can't be read.
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result passes four nulls, and the four-string overload then falls
                        // back to the item's title.
                        onTrackInfo(info != null ? info.title : null, info != null ? info.album : null, info != null ? info.artist : null, info != null ? info.year : null);
                    }

                    // Ends the lookup and fills the dialog fields. The title falls back to the
                    // item's title, the stream section is emptied, and the description comes from
                    // the item. The progress dialog is replaced by dialog 2.
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : requestItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = requestItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (requestItem.isAsset()) {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetmetadatatask;
                    try {
                        String uri = requestItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder becomes a prefix. Example: folder
                        // "Radio257269" and uri "a.mp3" give "Radio257269/a.mp3"; an empty or
                        // missing folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                    }
                    catch (IOException ioexception) {
                        // An unreadable asset still shows dialog 2, with the title only, because
                        // showTrackInfo accepts null info; it is posted so it runs after the
                        // current prepare call returns.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(requestItem, null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other track has its tags read from its uri by a background task.
                RemoteMetadataTask remotemetadatatask = new RemoteMetadataTask(metadataListener);
                trackInfoTask = remotemetadatatask;
                remotemetadatatask.execute(new String[] {
                    requestItem.uri
                });
                return;
            }
            // With nothing to look up, the dialog is removed on the next handler turn rather than
            // from inside its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;

        default:
            break;
        }
    }

    /**
     * Dialog 2 is created once with the inflated info view, and dialog 3 is an indeterminate
     * progress dialog. Both are cached by the platform until removeDialog, while onPrepareDialog
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int which) {
                    // Clearing the flag on OK and on cancel keeps the dialog from being refilled
                    // after a later recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface) {
                    // Cancelling the progress dialog stops a running lookup, forgets the item and
                    // discards the dialog, so a later request starts clean.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {

        /**
         * Must be set before execute. The background pass reads the activity's playlist and
         * service fields directly, off the main thread.
         */
        Radio257269 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // The cache and auto-download settings are read once and used for the whole pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service doesn't hold this playlist, the empty item stands in for
                    // its current item so no row counts as current.
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row, so cancelling from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem == null)
                            continue;
                        String uri = audioitem.uri;
                        boolean isCurrent = audioitem.isSameAs(currentItem);
                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                            // A row marked cached whose file is gone, or with caching off, loses
                            // the flag. A DOWNLOADED row without the flag gains it if its file
                            // exists; otherwise it goes back to NONE.
                            if (cacheitem.cached)
                            {
                                if (!(cacheEnabled && activity.cacheFileExists(cacheitem.fileName)))
                                {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else
                            if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cacheFileExists(cacheitem.fileName))
                                    activity.audioCacheService.setFlag(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // Taken from the item read before the updates above, so the checks
                            // below see the state as it was at the start of this row.
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // With auto-download on, queued downloadable non-live rows start
                            // downloading. Rows still marked PLAYING or STREAMING that aren't the
                            // service's current track become STOPPED.
                            if (autoDownload && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    activity.audioCacheService.download(audioitem.uri);
                            } else
                            if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                    && (!isActive || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if (isActive && isCurrent)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    playState = CacheItem.CacheState.STREAMING;
                                else
                                    playState = CacheItem.CacheState.PLAYING;
                            } else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, playState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without the playback service only the cached flags are reconciled; play
                    // states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem == null)
                            continue;
                        String uri = audioitem.uri;
                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheitem.cached)
                            {
                                if (cacheEnabled && activity.cacheFileExists(cacheitem.fileName))
                                    continue;
                                activity.audioCacheService.setFlag(uri, false);
                            } else
                            {
                                if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && activity.cacheFileExists(cacheitem.fileName))
                                    activity.audioCacheService.setFlag(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True if any row's cache state was changed, which tells onPostExecute to redraw.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread and redraws the rows only when something changed and the task
            // wasn't cancelled.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
     * Handles the playlist manager's results: load and expand install the new playlist, not-loaded
     * falls back to expanding, and errors may stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            // Whether the service should receive the new playlist is decided before playlist is
            // replaced: yes if it has none, or if it holds one the same as the old playlist on
            // screen.
            if ("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null)
                        updateService = true;
                    else
                    if (audioService.getPlaylist().isSameAs(playlist))
                        updateService = true;
                }
                // Loaded playlists start with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257269_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Offers the playlist to the service first, keeping its current track, and
                    // then shows it; the auto-play flags are honoured inside refreshPlaylistView.
                    selectLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back to the JSON file after the mode changes
                    // above.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist resumes the time blink.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startTimeBlink();
                    }
                }
                return;
            }
            // With no usable saved copy, the playlist is rebuilt from resources.
            if ("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as a load, except the expansion was already saved through SAVE_AFTER_EXPANDING;
            // the refresh animation stops even if no playlist came back.
            if ("com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null)
                        updateService = true;
                    else
                    if (audioService.getPlaylist().isSameAs(playlist))
                        updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257269_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. ERROR carries a status name, and only
            // ERROR_EXPANDING changes the screen by stopping the animation. valueOf throws on an
            // unknown name.
            if (!"com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
                    switch (playliststatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors the playback service's broadcasts in the controls. Each is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            String nowPlayingText;
            if (!isPlaylistActive())
                return;
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The state string is turned into the enum. Preparing shows pause and resets the
                // time, Stopped resets progress and clears the title unless it reads no_track, and
                // Playing refreshes the controls. Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null)
                        setStatusText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setStatusText("");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                // The rows are redrawn after every state change so their indicators follow the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // A missing extra counts as position 0; the seek bar moves only if it is cached.
            if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty or missing text becomes no_track. Non-empty text is blanked while the service
            // is stopped, unless the title already reads no_track. Example: stopped with title
            // "Song A" and new text "Song B" leaves the title empty.
            if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setStatusText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is ignored. ERROR shows its message as the title when one is present.
            if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

}
