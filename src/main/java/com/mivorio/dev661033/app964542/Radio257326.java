/*
 * Shows a radio playlist in a list and controls playback through a bound AudioService;
 * AudioCacheService, when connected, handles downloads and cache state. The playlist is built
 * straight from resource arrays. When it is expandable, the Radio257326_PlaylistManager service
 * loads or expands it instead and hands it back through a static holder plus a local broadcast,
 * which PlaylistManagerReceiver turns into adapter and service updates. onStart binds the playback
 * service and registers the local receivers; onStop saves the playlist, unbinds and unregisters.
 * Context menu actions set ringtones after permission checks, share text, manage cached files and
 * open a track info dialog filled by background metadata tasks.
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

public class Radio257326 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Sentinel for applyThemeColor: this value means "use the primary color of the toolbar_theme
     * attribute" instead of a literal color. Because -1 is also the int value of opaque white
     * (0xFFFFFFFF), a white color passed in takes the theme path too, for example a white text
     * color from onToolbarSwatchReady.
     */
    private static final int ACCENT_COLOR = -1;
    /**
     * Cache file name given to AudioCacheService.prefetchCache right after the service switches to
     * its shared cache file in cacheConnection.
     */
    private static final String FILE_CACHE = "Radio257326_cache.dat";
    /**
     * Playlist file name sent with every load, expand and save request to
     * Radio257326_PlaylistManager, and used to build the load intent attached to queued downloads.
     */
    private static final String FILE_PLAYLIST = "Radio257326_playlist.json";
    /**
     * Used as the expander path when building the playlist, both from resources in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio257326/radio_playlist_964542_661033_257326";
    /**
     * Name of the shared preferences file that keeps shuffle and repeat modes. It is separate from
     * getPreferences(), the activity-private file that keeps list scroll index, player state and
     * current track.
     */
    private static final String PLAYLIST_PREFS = "com.mivorio.dev661033.app964542.AudioActivity";
    /**
     * The files, titles, descriptions and types arrays are read together as parallel resource
     * arrays: the expander and the playlist manager receive all four, and Playlist.isExpandable
     * checks the types and files arrays.
     */
    private static final int PLAYLIST_FILES_ID = com.mivorio.dev661033.app964542.R.array.Radio257326_track_files;
    private static final int PLAYLIST_TITLES_ID = com.mivorio.dev661033.app964542.R.array.Radio257326_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_ID = com.mivorio.dev661033.app964542.R.array.Radio257326_track_descriptions;
    private static final int PLAYLIST_TYPES_ID = com.mivorio.dev661033.app964542.R.array.Radio257326_track_types;
    /**
     * Keys in the activity-private preferences written by savePlaybackState; only LIST_INDEX_PREF
     * is read back, by refreshPlaylistAdapter to restore the scroll position.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    /**
     * Keys in the PLAYLIST_PREFS file; the stored value is the enum name(), so a renamed enum
     * constant makes valueOf throw when getPlaylistMode reads it back.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    // Player type this activity hands to the audio service
    private static final int PLAYER_TYPE = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the permission request codes 1 to 3, which are the ringtone types themselves.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Age limit in milliseconds (86400000 ms, 24 hours) passed to loadPlaylist on a normal start
     * and on restart after a save; onCreate passes 0 instead while track info is showing or being
     * fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    private static boolean sEnabled = true;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: the info
     * dialog shows gathered metadata, and the progress dialog starts the fetch in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The activity's current list. It is replaced by the service's instance when both are the same
     * list, and by the manager's list after a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;

    /**
     * Set only while the refresh action is wanted; showRefreshAction expands it at once if it
     * exists, or else sets startProgressWhenReady so onCreateOptionsMenu expands it once the menu
     * is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Start values, replaced by applyThemeColor in onCreate and again when the toolbar swatch is
     * ready.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * Resolved once in onCreate through AppInfo and used for the fallback share text built from
     * the app name.
     */
    int appNameRes = -1;
    private AudioService audioService;
    /**
     * serviceBound is set by onServiceConnected; serviceBinding is set before each bindService so
     * onStart does not bind twice while a connection is still pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Restored from and saved to instance state. needRefreshAction decides whether the refresh
     * item stays in the options menu; playlistExpandable decides whether onStop saves and
     * onRestart reloads or expands.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; it asks the first service
     * connection or playlist refresh to start track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfig;

    /**
     * Pending ringtone request: pendingRequestCode holds the type 1, 2 or 3, and pendingTrackIndex
     * holds the list position. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate the ringtone, notification, alarm and share entries both when the context menu is built
     * and when its items are handled; shareMenuEnabled gates the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    /**
     * Created and registered in onStart only when null, then unregistered and set to null in
     * onStop, so each start registers a fresh instance exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private CacheLoader cacheLoader;
    /**
     * Last text given to setTrackTitle, saved as "StatusText" so the title survives recreation,
     * and compared with the no_track string before the title is cleared on stop.
     */
    private String statusText;

    /**
     * Item whose info dialog is being prepared. It is saved as "GettingTrackInfo", and a non-null
     * value on restore makes onCreate treat info as not ready.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Uri of the last live stream whose info fetch gave null or the empty StreamInfo. isNewHtml
     * compares against it so that stream is not fetched again. Volatile makes writes from a
     * callback thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Fields that onPrepareDialog copies into the info dialog. An empty or null value hides that
     * section. They are saved in instance state so a recreated dialog shows the same data.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * showingTrackInfo is cleared when the info dialog is dismissed or cancelled. trackInfoScrollY
     * is captured in onSaveInstanceState and reapplied by a posted scroll.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible. The
     * blinker is started on Paused and stopped on the other states, which also force the view
     * visible again.
     */
    private boolean timeBlinkVisible = false;
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Bound to the looper of the thread that builds the activity, and used to move task callbacks
     * back onto that thread before dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the time text, and the seek bar when one is known, from the service position, then
     * reschedules itself 1000 ms later only while the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The delay is posted on whichever view exists, so the callback runs on
                        // that view's UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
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

    /**
     * Rotation read in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", read only when there is no saved
     * state; -1 means none. It takes precedence over autoPlayPending and is reset to -1 after one
     * try.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by every instance of this activity and used only for the parent reachability check.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Runs when the playback service binds. It syncs the UI, then either hands this list to an
     * empty service or adopts the service's own copy when it is the same list, and finally applies
     * any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceRef holder; its get() can yield
            // null, which the checks below allow for.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            // A paused service playing this list restarts the blinking time display so the paused
            // state is visible after rebinding.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Without a list or a service there is nothing to hand over or auto-play;
            // autoPlayTrack and autoPlayPending stay set for refreshPlaylistAdapter.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist svcPlaylist = audioService.getPlaylist();
            // An empty service gets this list with auto-play off. When the service already has the
            // same list, its instance becomes the shared playlist, so index and state changes are
            // seen on both sides, and the adapter is pointed at it.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(svcPlaylist)) {
                playlist = svcPlaylist;
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(svcPlaylist);
                }
            }

            // Auto-play starts only when the service is stopped, or is paused on a different list;
            // a paused copy of this list keeps its position. The flags are cleared whether or not
            // playback starts, so a later connection never replays the request.
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file before the activity's own
     * cache file is prefetched. On disconnect, cacheLoader is dropped with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache(FILE_CACHE);
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds share text for one item: the title, then any album, artist and year in brackets with
     * commas, then the uri when the item has a shareable one. An item with no title uses only its
     * uri, and a null item gives empty text. The result is always wrapped in the listening_to
     * string. Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
     * title "Song" with only artist "B" gives "Song (B)".
     */
    private String buildTrackDescription(AudioItem trk) {
        String trackName = "";
        if (trk != null && trk.title != null && trk.title.length() > 0) {
            String album = trk.album;
            String artist = trk.artist;
            String year = trk.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            trackName = trk.title;
            if (hasAlbum || hasArtist || hasYear) {
                trackName += " (";
                if (hasAlbum) {
                    trackName += album;

                    if (hasArtist) {
                        trackName += ", " + artist;
                    }

                    if (hasYear) {
                        trackName += ", " + year;
                    }
                }
                else if (hasArtist) {
                    trackName += artist;

                    if (hasYear) {
                        trackName += ", " + year;
                    }
                }
                else {
                    // Reached only when year alone is present, since the branch above required at
                    // least one of the three.
                    trackName += year;
                }

                trackName += ")";
            }

            if (trk.hasShareableUri()) {
                if (trackName.length() > 0) {
                    trackName += " ";
                }

                trackName += trk.uri;
            }
        }
        else if (trk != null && trk.uri != null && trk.uri.length() > 0) {
            trackName = trk.uri;
        }

        return getString(com.mivorio.dev661033.app964542.R.string.listening_to, trackName);
    }

    /**
     * Stores the ringtone type (1 ringtone, 2 notification, 3 alarm) and position as the pending
     * request, then asks for write storage permission if it is missing, with a confirm dialog
     * first when the platform suggests a rationale. When permission is already granted it sets the
     * sound at once and clears the pending request. On a permission request,
     * onRequestPermissionsResult later uses the stored index and clears both fields.
     */
    private void requestRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(
                                com.mivorio.dev661033.app964542.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the permission request code,
                                        // which is how onRequestPermissionsResult knows which
                                        // sound type to set.
                                        ActivityCompat.requestPermissions(Radio257326.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // A negative button or cancel drops the pending request so
                                        // a later write-settings result cannot replay it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Types other than 1, 2 or 3 set nothing, but the pending fields are still cleared.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit.
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.action.LOAD",
                null,
                this,
                Radio257326_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                FILE_PLAYLIST);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Clears the pending fetch state at once, then on the handler thread closes the progress
     * dialog, fills the track info fields from the stream metadata and shows the info dialog. Null
     * metadata or the shared empty instance gives just the item title and an empty listener
     * section.
     */
    private void showTrackInfo(final AudioItem trk, final StreamInfo metadata) {
        currentTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String listener = null;
                    String newline = System.getProperty("line.separator");
                    // The check against StreamInfo.empty() is by reference, so only that shared
                    // instance counts as empty.
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        // A non-empty song title is shown under the item title after a blank line;
                        // for example item "Radio X" and song "Tune" give "Radio X", an empty
                        // line, then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? trk.title + newline + newline + metadata.getSongTitle()
                                : trk.title;
                        // Builds the listener section line by line: online or offline by a
                        // non-zero status, current and unique listeners, peak, max and bitrate,
                        // each joined by the platform line separator.
                        listener = getString(metadata.status != 0
                                ? com.mivorio.dev661033.app964542.R.string.metadata_status_online
                                : com.mivorio.dev661033.app964542.R.string.metadata_status_offline) + newline
                                + getString(
                                    com.mivorio.dev661033.app964542.R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(
                                    com.mivorio.dev661033.app964542.R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline
                                + getString(
                                    com.mivorio.dev661033.app964542.R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline
                                + getString(
                                    com.mivorio.dev661033.app964542.R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = trk.title;
                        listener = "";
                    }

                    trackInfoShoutcast = listener;
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trk.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trk.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity list and to the service's list, which may be a
     * different object, then persists the mode name so getPlaylistMode returns it next time. A
     * non-empty toast text is shown afterwards.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                // commit() writes synchronously, so the value is stored before any later read of
                // the preferences.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode through the service API and on the activity list, persists its name,
     * and shows the toast when given. The service is updated first, so it takes the mode even when
     * there is no activity list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString(PLAYLIST_REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The pause button shows, and play hides, only when the service is playing this activity's
     * list; playback of another list leaves the play button shown. Buttons are looked up lazily
     * and cached in fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isForThisActivity = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev661033.app964542.R.id.play);
        }
        if (playButton != null) {
            if (isForThisActivity) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev661033.app964542.R.id.pause);
        }
        if (pauseButton != null) {
            if (isForThisActivity) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last stream whose info came back empty; a null
     * uri always counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the button id; a back press
     * or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending ringtone request, then asks the user to open the system write-settings
     * screen for this package. onActivityResult resumes the request with the stored type and
     * position if the permission was granted.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int pos) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = pos;

        showConfirmDialog(getString(com.mivorio.dev661033.app964542.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the service while keeping the playing track selected. If the
     * service list is a different list, the new one is still given to the service when isSameAs
     * matches it, positioned at the service's current item. If it is neither the same nor
     * matching, nothing changes. The service playback state is copied onto the new list before the
     * handover.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // Callers pass the activity's own playlist field here, so this compares the
                // service list with the new list itself.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the new list is searched by item and
                    // then by uri, so a reordered list still selects the playing track; an index
                    // that is still invalid leaves the new list's own selection.
                    int newPos = svcPlaylist.getCurrentIndex();
                    if (newPos == -1 || !AudioItem.areSame(svcPlaylist.getItem(newPos), audioService.getCurrentItem())) {
                        AudioItem trk = audioService.getCurrentItem();
                        if (trk != null) {
                            newPos = newPlaylist.indexOf(trk);
                            if (newPos == -1) {
                                newPos = newPlaylist.indexOfUri(trk.uri);
                            }
                        }
                        else {
                            newPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPos)) {
                        newPlaylist.setCurrentIndex(newPos);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Reuses one Toast object, so a quick series of messages replaces the shown text rather than
     * queuing several toasts. Empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view lazily, so calls made before the controls are inflated or after they
     * vanish do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.mivorio.dev661033.app964542.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev661033.app964542.R.string.Radio257326_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev661033.app964542.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev661033.app964542.R.layout.audio_main);
    }

    /**
     * Resolves the theme color, taking the toolbar theme's primary color for the sentinel, then
     * derives the accent color from the same theme, and tints the play, pause and stop icons and
     * colors the title and time text. Without a toolbar_theme attribute, the sentinel leaves the
     * previous theme color in place.
     */
    private void applyThemeColor(int color) {
        if (color == ACCENT_COLOR) {
            int attrId = ThemeUtils.getThemeAttribute(this, com.mivorio.dev661033.app964542.R.attr.toolbar_theme);
            if (attrId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, attrId));
            }
        }
        else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        int attrId = ThemeUtils.getThemeAttribute(this, com.mivorio.dev661033.app964542.R.attr.toolbar_theme);
        if (attrId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, attrId), themeColor);
        }

        ImageView play = (ImageView)findViewById(com.mivorio.dev661033.app964542.R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(com.mivorio.dev661033.app964542.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(com.mivorio.dev661033.app964542.R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView)findViewById(com.mivorio.dev661033.app964542.R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stop = (ImageView)findViewById(com.mivorio.dev661033.app964542.R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks that external storage is mounted, that the item exists and is not a live stream, and
     * that a device without telephony does not set a ringtone. Only then does it pass the item,
     * the playlist folder and the type to SetRingtoneService; each failure shows a long toast
     * naming the sound type.
     */
    private void setRingtoneFromItem(int pos, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(com.mivorio.dev661033.app964542.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem trk = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (trk != null) {
                if (trk.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(com.mivorio.dev661033.app964542.R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            com.mivorio.dev661033.app964542.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", trk);
                intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this,
                        com.mivorio.dev661033.app964542.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText even when no title view exists yet, so onSaveInstanceState
     * keeps it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev661033.app964542.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Selects the position on the activity list and, once the adapter has that item and the
     * service is known, hands the list to the service and starts its play action for that index.
     * The title view is cleared and then either the service is bound or the UI is synced at once.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            // The index is set before the early return, so the selection moves even when the
            // service is not yet connected.
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trk = adapter != null ? adapter.getItem(pos) : null;
        if (adapter == null || trk == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
                pos);

        startService(intent);

        // Clearing the cached view makes syncPlaybackUi refresh the title from the service's
        // now-playing text, since it only sets the title while this field is null.
        trackTitleView = null;

        // Binding with the play intent creates the service if needed; onServiceConnected then
        // syncs the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncPlaybackUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev661033.app964542.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev661033.app964542.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev661033.app964542.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with the current shuffle mode and repeat off, places it in
     * the manager's static holder, then asks the manager to fill it from the four resource arrays
     * and save it afterwards. The PLAYLIST_EXPANDED broadcast delivers the result, and the refresh
     * action shows progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257326_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The shell must be in the holder before startService, because the manager works on the
        // holder's playlist.
        Radio257326_PlaylistManager.setLastPlaylist(
                expander.build());

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                PLAYLIST_FILES_ID);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                PLAYLIST_TITLES_ID);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                PLAYLIST_DESCRIPTIONS_ID);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                PLAYLIST_TYPES_ID);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                FILE_PLAYLIST);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or points it at the current list, restores the saved scroll
     * position and, when the service is bound, runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as the context, the click listener and the context menu listener
            // of the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev661033.app964542.R.layout.audio_list_row_radio257326));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored index is the first fully visible row saved by savePlaybackState; 0
            // scrolls to the top when nothing was saved.
            int top = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        if (playlist != null && audioService != null) {
            // A pending auto-play starts only when the service is stopped, or paused on another
            // list; a paused copy of this same list is left alone. Both flags are cleared after
            // the check whether or not playback started. Without a bound service they stay set for
            // onServiceConnected().
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Opens the PLAYLIST_PREFS file each call; mode changes are committed there synchronously.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order: the stored preference name, then the activity list's
     * mode, then the service's mode, else SEQUENTIAL. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString(PLAYLIST_MODE_PREF, null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
        }

        return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row (0 if none), plus the list's playback state and current
     * index, to the activity-private preferences. Without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION is returned when no row is fully visible, for example with an empty list or
        // a row taller than the screen.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }

        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_PREF, pos);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds the same list as this activity, whether playing, paused or
     * stopped; most UI updates and broadcasts are ignored otherwise.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 system settings need no runtime grant, so this reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Reports a phone when no TelephonyManager is available, and otherwise when the phone type is
     * not PHONE_TYPE_NONE; ringtone entries depend on it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item shows its progress view; without the menu yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any remembered request, so a later menu build does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons only when the service holds this list. The title is
     * refreshed only when trackTitleView is null, and the 1000 ms position loop starts only while
     * playing. Without a track the time shows "0:00".
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current list in the manager's static holder and asks the manager to write it to the
     * playlist file; the holder must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257326_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                FILE_PLAYLIST);

        Radio257326_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }

        playTrack(pos);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. The group id is the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id is the row position, and
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem trk = playlist.getItem(pos);
            if (trk != null) {
                menu.setHeaderTitle(trk.title);
                menu.add(6,
                        pos,
                        0,
                        com.mivorio.dev661033.app964542.R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share entries under a generic header; only
                // the info entry needs a real item.
                menu.setHeaderTitle(com.mivorio.dev661033.app964542.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1,
                        pos,
                        0,
                        com.mivorio.dev661033.app964542.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        pos,
                        0,
                        com.mivorio.dev661033.app964542.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        pos,
                        0,
                        com.mivorio.dev661033.app964542.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        pos,
                        0,
                        com.mivorio.dev661033.app964542.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the controls and list, restores saved dialog and menu state, reads the auto-play
     * extras, and obtains the playlist. It asks the manager to load when the list is expandable
     * and no load is running, or builds it from resources at once otherwise. It then sets the
     * music volume stream, loads the ad and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every local receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev661033.app964542.R.string.Radio257326_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev661033.app964542.R.id.music_controls);
        // The stub swaps in the radio controls layout before inflation; if inflation yields
        // nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev661033.app964542.R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id it has in radio_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev661033.app964542.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev661033.app964542.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(com.mivorio.dev661033.app964542.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev661033.app964542.R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not change the list's own size, so it
        // can skip full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet resolved, so it is fetched once.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True when a saved pending track shows an info fetch was in progress at recreation.
        boolean infoNotReady = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState; the same holds for every
            // key restored below.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            infoNotReady = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied at once, before any service connection, so the screen
            // does not flash empty text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean appInfoShown = false;
        if (intent != null) {
            // Auto-play by track is honoured only on a fresh start, so rotation does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            appInfoShown = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification does not auto-play, since the service is already handling
        // playback.
        autoPlayPending = savedInstanceState == null && !appInfoShown;

        // Starting another load is skipped while the manager is already loading; the pending
        // result still arrives by broadcast to the receiver registered in onStart.
        if (!Radio257326_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    PLAYLIST_TYPES_ID,
                    PLAYLIST_FILES_ID);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 instead of the normal age limit when the info dialog is showing or
                // being fetched.
                loadPlaylist(showingTrackInfo || infoNotReady
                        ? 0
                        : PLAYLIST_MAX_AGE_MILLIS);
            }
            else {
                // Non-expandable lists come straight from the resource arrays, with the stored
                // shuffle mode and repeat off, so the list exists before the service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        PLAYLIST_FILES_ID,
                        PLAYLIST_TITLES_ID,
                        PLAYLIST_DESCRIPTIONS_ID,
                        PLAYLIST_TYPES_ID);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // During a running load, expandability is recomputed only on a fresh start; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        PLAYLIST_TYPES_ID,
                        PLAYLIST_FILES_ID);

                needRefreshAction = playlistExpandable;
            }

            // An expand still in progress keeps the refresh progress visible after recreation.
            if (Radio257326_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The sentinel asks for the toolbar theme colors until the toolbar reports its swatch.
        applyThemeColor(ACCENT_COLOR);
    }

    /**
     * Inflates the options menu, keeps or removes the share action, and keeps the refresh item
     * only when needRefreshAction is set. A deferred progress request is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev661033.app964542.R.menu.radio_list_options_menu, menu);

        MenuItem item;
        if (shareMenuEnabled) {
            item = menu.findItem(com.mivorio.dev661033.app964542.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev661033.app964542.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev661033.app964542.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev661033.app964542.R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the field keeps showRefreshAction from expanding an item no longer in the
            // menu.
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev661033.app964542.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.contentAdLayout));
    }

    /**
     * Cancels the running metadata task and drops the pending track and service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sends stop, repeat, shuffle, refresh and share actions to the service or the list. Repeat
     * items are handled only with a list. The shuffle items set the mode but leave handled false,
     * so the base class also sees them. Unhandled items fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case com.mivorio.dev661033.app964542.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case com.mivorio.dev661033.app964542.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev661033.app964542.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev661033.app964542.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev661033.app964542.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case com.mivorio.dev661033.app964542.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case com.mivorio.dev661033.app964542.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll and track state are saved before the manager replaces the list, so
            // refreshPlaylistAdapter can restore them.
            case com.mivorio.dev661033.app964542.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the service's now-playing text plus the playing item's
            // shareable uri. Without a service track, it comes from the activity list's current
            // item. When both give nothing, it is the listening_to string with the app name. The
            // no_track placeholder is never shared as a title.
            case com.mivorio.dev661033.app964542.R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track))) {
                        shareText = getString(com.mivorio.dev661033.app964542.R.string.listening_to, currentTitle);
                    }

                    AudioItem trk = audioService.getCurrentItem();
                    if (trk != null && trk.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += trk.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(
                            com.mivorio.dev661033.app964542.R.string.listening_to,
                            AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }

        // Returns true when handled here, otherwise whatever the base class returns.
        return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so a later refreshPlaylistAdapter scrolls
        // back to it.
        savePlaybackState();

        retainedForConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the info dialog each time it is shown: title, then artist, album, year, listener and
     * description sections, each with heading, rule and text shown only when the value is
     * non-empty. For the progress dialog it starts the right metadata fetch for the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.title_text);
                if (tv != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    String dlgTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(com.mivorio.dev661033.app964542.R.string.track_has_no_title);

                    tv.setText(dlgTitle);
                }

                View headingView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_heading);
                ruleView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_heading);
                ruleView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_heading);
                ruleView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text; done
                        // at once it would scroll a view with no height yet.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable(){
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams get stream status from StreamInfoTask. Asset files are read with
            // AssetMetadataTask and other files with RemoteMetadataTask. Each result ends in the
            // info dialog with the progress dialog removed.
            final AudioItem trk = pendingTrack;
            if (trk != null) {
                if (trk.type.isLiveStream()) {
                    // A stream whose last fetch came back empty is not fetched again; it shows the
                    // empty info at once.
                    if (isNewHtml(trk.uri)) {
                        pendingTrack = trk;
                        TrackInfoTaskListener receiver = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                // An empty result records the uri so isNewHtml blocks the next
                                // fetch of the same stream; the info dialog is shown either way.
                                if (result == null || result == StreamInfo.empty()) {
                                    lastBadHtml = trk.uri;
                                }

                                showTrackInfo(trk, result);
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(receiver);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{trk.uri});
                    }
                    else {
                        showTrackInfo(trk, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrack = trk;
                    TrackInfoCallback metadataReceiver = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result is split into four null fields, so the dialog still
                            // opens with only the item title and description.
                            onMetadataAvailable(info != null ? info.title : null, info != null ? info.album : null,
                                    info != null ? info.artist : null, info != null ? info.year : null);
                        }

                        public void onMetadataAvailable(final String title, final String album,
                                                        final String artist, final String year) {
                            // Clearing the task and pending track here, before the posted UI work,
                            // means a save in between no longer restores an unfinished fetch.
                            currentTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        // A tag title replaces the item title only when non-empty;
                                        // null album, artist or year hide those sections.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : trk.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trk.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set; for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (trk.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataReceiver);
                        currentTask = assetTask;
                        try {
                            String fileName = trk.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trk, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataReceiver);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[]{trk.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        Toast.makeText(Radio257326.this,
                                com.mivorio.dev661033.app964542.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Creates the info dialog around an inflated view kept in trackInfoView for onPrepareDialog,
     * and an indeterminate progress dialog whose cancel stops the fetch. Any other id goes to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.mivorio.dev661033.app964542.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK and cancel both clear the flag, so a later save does not restore
                            // the info dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(com.mivorio.dev661033.app964542.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling removes the dialog so the next request recreates it and runs
                        // onPrepareDialog's fetch again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Saves the fetch, dialog, menu and title state under the same keys onCreate reads. The
     * dialog's live scroll offset is read first so the restored dialog reopens at that spot.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * The request codes are the ringtone types passed by requestRingtoneWithPermission; a grant
     * sets that sound for the stored row. The pending fields are cleared in every case, including
     * denials and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen, a granted permission resumes the pending ringtone request,
     * which then checks storage permission. A refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dispatches a context menu choice by group id, with the row position carried as the item id.
     * Sound choices go through the write-settings and storage checks. Other groups share, show
     * info, download, queue, delete, play, pause, stop or reset the chosen row. Unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        // NO_POSITION marks an item that does not carry a row, so it goes to the base class.
        if (pos == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        AudioItem trk;
        switch (type) {
            case 2:
                if (notificationEnabled) {
                    // Without the system write-settings grant the user is first sent to the
                    // settings screen; the storage permission check follows in onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(2, pos);
                    }
                    else {
                        requestWriteSettingsAndSet(2, pos);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(3, pos);
                    }
                    else {
                        requestWriteSettingsAndSet(3, pos);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(1, pos);
                    }
                    else {
                        requestWriteSettingsAndSet(1, pos);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        trk = playlist.getItem(pos);
                        if (trk != null) {
                            String shareText = buildTrackDescription(trk);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        com.mivorio.dev661033.app964542.R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                    com.mivorio.dev661033.app964542.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    trk = playlist.getItem(pos);
                    if (trk != null) {
                        trk.type.isLiveStream();
                        // The info flow starts by storing the item and showing the progress
                        // dialog, whose onPrepareDialog picks the fetch type.
                        pendingTrack = trk;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Starts a download of a downloadable non-stream item, through the bound cache service
            // when available and otherwise through a DOWNLOAD intent with auto-play off.
            case 12:
                if (playlist != null) {
                    trk = playlist.getItem(pos);

                    if (trk != null && trk.isDownloadable() && !trk.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trk.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
                                    trk.uri);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }

                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    trk = playlist.getItem(pos);

                    if (trk != null) {
                        audioCacheService.cancelDownload(trk.uri);
                    }
                }
                break;
            // Queues a download that, when done, starts playback of this row through a
            // PendingIntent to AudioService carrying the index, player type, playlist id, manager
            // prefix and title. A nested PendingIntent reloads the playlist file first.
            case 11:
                if (playlist != null) {
                    trk = playlist.getItem(pos);

                    if (trk != null && trk.isDownloadable() && !trk.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because PendingIntents that
                        // differ only in extras would otherwise be treated as the same intent and
                        // reuse the older extras.
                        int requestCode = IdGenerator.next();
                        Playlist trackList = playlist;
                        String title = trk.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", pos);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (trackList != null) {
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", trackList.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257326_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio257326_PlaylistManager.createLoadIntent(this, FILE_PLAYLIST);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trk.uri,
                                        false,
                                        true,
                                        pi);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
                                        trk.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    com.mivorio.dev661033.app964542.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound cache service or a DELETE intent
            // when not bound.
            case 19:
                if (playlist != null) {
                    trk = playlist.getItem(pos);

                    if (trk != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trk.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
                                    trk.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrack(pos);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this list and the row is the current
            // track, so other rows cannot stop unrelated playback.
            case 16:
                if (audioService != null && isPlaylistPlaying()) {
                    boolean samePos = playlist != null && playlist.isCurrentIndex(pos);
                    if (samePos
                            && playlist.isSameAs(audioService.getPlaylist())) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && isPlaylistPlaying()) {
                    boolean samePos = playlist != null && playlist.isCurrentIndex(pos);
                    if (samePos
                            && playlist.isSameAs(audioService.getPlaylist())) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the saved progress of a row. For the row the service is playing from this
            // list, the service position is also reset. The list is redrawn only when something
            // was reset, which for other rows needs the bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean resetUi = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos)) {
                        resetUi = true;
                    }

                    boolean clearedCache = false;
                    if (resetUi) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                        }

                        clearedCache = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            clearedCache = true;
                        }
                    }
                    if (clearedCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Reads the player type, binds the playback service unless bound or binding, registers the
     * playback, ringtone and playlist manager receivers, then syncs the controls with whatever the
     * service is doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START intent carries this activity's player type so the service can set itself
            // up for it on bind.
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from the service: state, now-playing text, position, track and
            // error; all go to AudioServiceReceiver.
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results for this activity's own action prefix, so broadcasts for
            // other playlists do not reach this receiver.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
     * the service, unregisters all three receivers, and drops cached views and the refresh
     * progress. onStart undoes each step.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio257326_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }


        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            // Clearing serviceBinding too lets the next onStart bind again.
            serviceBound = serviceBinding = false;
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

        // Cached views are dropped so the next lookups find the current views.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged; the text color tints the
     * controls through applyThemeColor, with -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * After the app returns, an expandable list is expanded again if the manager's last status was
     * EXPANDED, or reloaded with the normal age limit if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257326_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Routes the control buttons. Play hands this list to the service and plays its current index,
     * or 0 without a list. Pause and stop go to the service. Previous and next go to the service
     * when it holds this list, or else only move the list's selection. The shuffle and repeat
     * indicators toggle and persist the modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == com.mivorio.dev661033.app964542.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                if (playlist != null) {
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist.getCurrentIndex());
                }
                else {
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", 0);
                }

                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", PLAYER_TYPE);

                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.mivorio.dev661033.app964542.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.mivorio.dev661033.app964542.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.mivorio.dev661033.app964542.R.id.prev) {
            // When the service holds this list, isPlaylistPlaying guarantees audioService is
            // non-null here.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == com.mivorio.dev661033.app964542.R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == com.mivorio.dev661033.app964542.R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other stored mode
            // becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev661033.app964542.R.string.audio_shuffle_is_on));

            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev661033.app964542.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.mivorio.dev661033.app964542.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list the cycle
            // starts from OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev661033.app964542.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev661033.app964542.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev661033.app964542.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * activity's list, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.mivorio.dev661033.app964542.R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only when one was found earlier; the time text is always
                // updated from the same position.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped, unless the current title is already the placeholder, so
                // stale titles do not reappear after stop.
                String trackText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (trackText != null && trackText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track))) {
                        trackText = "";
                    }
                }
                else {
                    trackText = getString(com.mivorio.dev661033.app964542.R.string.no_track);
                }

                setTrackTitle(trackText);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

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

    /**
     * Applies playlist manager results. A loaded or expanded list from the static holder becomes
     * the activity list, with repeat off and the current shuffle mode, and is passed to the
     * service. A failed load starts an expand, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service counts as on the same list when
                // it has none or holds the old activity list.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist lastPlaylist = Radio257326_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // A service on the old list, or on none, is switched to the new one even when
                    // applyLoadedPlaylist returned early.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist lastPlaylist = Radio257326_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // Hidden even when the holder is empty, so a finished expand never leaves progress
                // spinning.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status extra names no constant; a null extra is
                    // skipped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the list in the background: it drops cached flags whose files
     * are gone, fixes DOWNLOADED entries, starts queued auto downloads, and marks the current
     * track as playing, streaming or paused. The activity field must be set before execute. The
     * result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio257326 activity;

        @Override
        protected Object doInBackground(Object[] param) {
            boolean anyChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A record is kept as cached only when this setting is on and its file name is
                // non-empty and exists under the cache path; otherwise its flag is cleared.
                boolean deleteInvalid = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isDownloadEnabled();
                AudioItem curTrk = null;
                boolean sameList = false;
                if (activity.audioService != null) {
                    sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item is used for the
                    // comparison, which keeps currentTrack false for every row.
                    curTrk = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size; pos++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trk = activity.playlist.getItem(pos);
                        if (trk != null) {
                            String url = trk.uri;
                            boolean currentTrack = trk.isSameAs(curTrk);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                if (cache.cached) {
                                    boolean retainLocal = deleteInvalid
                                            && activity.audioCacheService != null
                                            && cache.fileName != null && cache.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cache.fileName)).exists();
                                    if (!retainLocal) {
                                        activity.audioCacheService.setFlag(url, false);
                                        anyChanges = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED entry without the cached flag is either flagged
                                    // again, when its file exists, or reset to NONE.
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean retainLocal = deleteInvalid
                                                && activity.audioCacheService != null
                                                && cache.fileName != null && cache.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cache.fileName)).exists();
                                        anyChanges = true;
                                        if (retainLocal) {
                                            activity.audioCacheService.setFlag(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }

                                CacheItem.CacheState state = cache.state;
                                // QUEUED entries start downloading only when auto download is on
                                // and the item is downloadable and not a live stream.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trk.isDownloadable() && !trk.type.isLiveStream()) {
                                        activity.audioCacheService.download(trk.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !currentTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (sameList && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only file checks run; entries that are neither
                    // flagged nor DOWNLOADED are skipped.
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size; pos++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trk = activity.playlist.getItem(pos);
                        if (trk != null) {
                            String url = trk.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                boolean valid;
                                if (cache.cached) {
                                    valid = deleteInvalid
                                            && activity.audioCacheService != null
                                            && cache.fileName != null && cache.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cache.fileName)).exists();
                                    if (!valid) {
                                        activity.audioCacheService.setFlag(url, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                else {
                                    valid = deleteInvalid
                                            && activity.audioCacheService != null
                                            && cache.fileName != null && cache.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cache.fileName)).exists();
                                    anyChanges = true;
                                    if (valid) {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed as the Object result and unboxed in onPostExecute.
            return anyChanges;
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean anyChanges = (Boolean)value;

            // Skipped after cancellation, and when nothing changed, so the list is redrawn only
            // once per sync that changed records.
            if (!isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
