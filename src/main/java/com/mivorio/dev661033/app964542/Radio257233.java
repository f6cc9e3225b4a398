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

/**
 * Acts as the click listener for the play, pause and stop buttons, and as the adapter's row-click
 * and row-context-menu listener, so one instance handles every control on the screen.
 */
public class Radio257233 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

// ------ Constants ------

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog, and
     * onPrepareDialog runs again on every show, which is where the lookup starts and where the
     * track info views are filled.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Permission request codes
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Codes 1 to 3 are sent to the system permission request and come back in
     * onRequestPermissionsResult. The same values also choose the ringtone type in
     * requestRingtonePermission: 1 is ringtone, 2 is notification sound and 3 is alarm sound.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is checked in onActivityResult and is
     * kept distinct from codes 1 to 3, which return through onRequestPermissionsResult instead.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

// ------ Fields ------

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. onStart registers all three receivers on it and onStop unregisters
     * them, so they only hear app-local broadcasts while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its child views
     * and onSaveInstanceState reads its scroll offset, so both need it to be non-null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved from the live view in
     * onSaveInstanceState, restored in onCreate and reset to 0 by showTrackInfo. onPrepareDialog
     * applies it after layout.
     */
    int scrollY;
    /**
     * The track* strings are filled by setTrackInfo and survive recreation through the saved state
     * bundle. setTrackInfo always sets artist, album and year to empty, so after a fresh lookup
     * those dialog rows stay hidden.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), and
     * cleared by showTrackInfo, by a cancel, by an asset open failure and by onDestroy. If it is
     * non-null at recreation, onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The background lookup that is running, if any. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption and then null it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared in isNewHtml to decide whether a live stream needs a new stream-info query. It is
     * saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtmlUrl;
    /**
     * True when the resource arrays mark the playlist as expandable. It decides between the
     * manager path and the direct resource path in onCreate, controls saving in onStop and
     * reloading in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It lets track 0 start
     * once, either in refreshList or in the service connection callback, whichever finds both a
     * playlist and a service first.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. Its action view serves as the spinner. It is null before the menu
     * exists and whenever refresh was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner later. It is saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the refresh item stays in the options menu. It is set together with
     * playlistExpandable and is restored from saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should show data. onPrepareDialog fills the views only when
     * it is set, and both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. The connection callback and PlaylistManagerReceiver may replace
     * it with the service's instance or with the manager's newly loaded instance.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. It is null until then and again after
     * onDestroy. Most actions check it and do nothing when it is absent.
     */
    private AudioService audioService;

    // The color of the toolbar, if available.
    private int toolbarColor;
    private CacheLoader loader;
    /**
     * Set only by cacheConnection. The download, cancel, delete and reset actions check it.
     * Download and delete fall back to start intents for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Cancelled and cleared in onStop. CacheSyncTask's loop checks isCancelled per item, so a
     * cancel ends the walk early.
     */
    private Radio257233.CacheSyncTask syncTask;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity. It is queried by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means unset; onCreate fills it with the string resource of the app's name.
     */
    int appNameRes = -1;
    /**
     * The pending permission code (1 to 3) or -1. Together with pendingRingtoneType it carries a
     * ringtone request across the rationale dialog, the write-settings screen and the permission
     * result. Every one of those paths resets both fields to -1 when it finishes.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist row index of the track to set, not a RingtoneManager type. The type is
     * derived from permissionRequestCode when setRingtone is finally called.
     */
    private int pendingRingtoneType = -1;



    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of the one
     * on screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * The bitwise result is 0xDFFFFFFF. applyThemeColor replaces it when it is given a colour or
     * when the toolbar theme supplies a primary colour. Otherwise this starting value is used for
     * the icon filters and text.
     */
    private int textColor = -1 & ~0x20000000;

    /**
     * Derived in applyThemeColor from the theme's accent colour, with textColor as the fallback.
     */
    private int tintColor = -1 & ~0x20000000;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * marks a bindService call already issued, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Indicates whether the Set Ringtone action is enabled.
    private boolean ringtoneAllowed = false;

    // Indicates whether the Set Notification Sound action is enabled.
    private boolean notificationAllowed = false;

    // Indicates whether the Set Alarm Sound action is enabled.
    private boolean alarmAllowed = false;

    // Indicates whether the Share Track action is enabled.
    private boolean shareAllowed = true;

    // Indicates whether the Share Menu Item is shown.
    private boolean shareMenuShown = true;

    /**
     * Cached lookups of the title view. playTrack and onStop set it back to null, which is how
     * updateActionButtons knows to rewrite the title from the service's now-playing text on its
     * next call.
     */
    private TextView titleView;

    /**
     * Lazily found by setCurrentTimeText. The blinker and progressRunnable also use it, but only
     * after that lookup has run.
     */
    private TextView currentTimeView;

    /**
     * Assigned only lazily by resetProgress and cleared in onStop. While it is null,
     * progressRunnable and the position broadcast update only the time text.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTitleText, stored even when the view is missing. It is saved with
     * the instance state and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    // Blinker/progress bar variables

    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread whatever thread queued them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1. When set, it takes priority
     * over autoPlayPending and is cleared after its first use.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks for the playback service binding. onStart and playTrack bind with this connection,
     * and onStop unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService, or the
            // casts throw. The later null checks on audioService allow serviceRef.get() to return
            // null.
            Radio257233.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio257233.this.serviceBound = true;
            // Brings the title, time text and play/pause buttons up to date now that the service
            // can be queried.
            Radio257233.this.updateActionButtons();

            // After recreation the blinker is not running, so a service that is paused on this
            // playlist restarts it here.
            if (Radio257233.this.audioService != null && Radio257233.this.isPlayingOurPlaylist()
                    && Radio257233.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio257233.this.startBlinking();
            }

            // Syncing needs both sides. Without a local playlist the flags are left for
            // refreshList to handle once the playlist arrives.
            if (Radio257233.this.playlist != null && Radio257233.this.audioService != null) {
                Playlist p = Radio257233.this.audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // The playback service already has a playlist. Use it if it's the same
                    // playlist.
                    if (Radio257233.this.playlist.isSameAs(p)) {
                        // Adopts the service's own playlist object, so the current index and
                        // playback state are shared and the adapter redraws from it.
                        Radio257233.this.playlist = p;
                        // Every handoff to the service in this class sets playerType to 3 and
                        // turns autoplay off together.
                        Radio257233.this.audioService.playerType = 3;
                        Radio257233.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio257233.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The playback service doesn't have a playlist yet, so send ours over.
                    Radio257233.this.audioService.setPlaylist(Radio257233.this.playlist);
                    // The service had an empty or missing playlist, so it now plays from this
                    // activity's playlist object.
                    Radio257233.this.audioService.playerType = 3;
                    Radio257233.this.audioService.setAutoPlay(false);
                }

                // An explicit launch track wins over the default first-track autoplay. Both flags
                // are cleared so playback starts only once per launch. As in refreshList, it
                // starts only if the service is stopped, or paused on another playlist.
                boolean samePlaylist = Radio257233.this.playlist.isSameAs(Radio257233.this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false and the user's paused position is not replaced by a new track.
                boolean canAutoPlay = Radio257233.this.audioService.isStopped() || Radio257233.this.audioService.isPaused() && !samePlaylist;
                if (Radio257233.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio257233.this.playTrack(Radio257233.this.autoPlayTrack);
                    }
                    // Both flags are cleared even when canAutoPlay is false, so a later reconnect
                    // does not start playback.
                    Radio257233.this.autoPlayTrack = -1;
                    Radio257233.this.autoPlayPending = false;
                } else if (Radio257233.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio257233.this.playTrack(0);
                    }
                    Radio257233.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioService is kept here. Only serviceBound drops, which lets the next onStart bind
            // again.
            Radio257233.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder contract as the playback connection: the binder must be a ServiceBinder
            // holding an AudioCacheService.
            Radio257233.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio257233.this.cacheBound = true;

            // Calls switchCache first and then prefetchCache, each with a fixed file name, as soon
            // as the cache service is reached.
            Radio257233.this.cacheService.switchCache("audio_cache.dat");
            Radio257233.this.cacheService.prefetchCache("Radio257233_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio257233.this.cacheBound = false;
            // The loader is dropped together with the cache binding.
            Radio257233.this.loader = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible, so a paused track shows a
     * blinking time. stopBlinking leaves the text visible whatever phase the blink was in.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // The time view may not have been looked up yet, and then a tick does nothing.
            if (Radio257233.this.currentTimeView != null) {
                Radio257233.this.currentTimeView.setVisibility(Radio257233.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio257233.this.blinkVisible = !Radio257233.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself only while isPlaying() is true,
     * so pausing or stopping ends the loop with no explicit removal. The delay is posted on the
     * seek bar if there is one, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (Radio257233.this.audioService != null) {
                if (Radio257233.this.seekBar != null) {
                    int pos = Radio257233.this.audioService.getPosition();
                    // A position of -1 means the service has no position yet, and the time shows
                    // "0:00".
                    if (pos != -1) {
                        Radio257233.this.seekBar.setProgress(pos);
                        Radio257233.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio257233.this.seekBar.setProgress(pos);
                        Radio257233.this.setCurrentTimeText("0:00");
                    }
                    // This reschedule is what keeps the seek bar moving. updateActionButtons
                    // starts the first run.
                    if (Radio257233.this.audioService.isPlaying())
                        Radio257233.this.seekBar.postDelayed(Radio257233.this.progressRunnable, 1000);
                } else {
                    int pos = Radio257233.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio257233.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio257233.this.setCurrentTimeText("0:00");
                    }
                    if (Radio257233.this.audioService.isPlaying())
                        Radio257233.this.currentTimeView.postDelayed(Radio257233.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with empty parts left out and the parentheses only when
     * one part exists. It appends " uri" for shareable items and wraps the result in the
     * listening_to format. A null item gives listening_to of an empty string.
     */
    private String buildShareText(AudioItem item) {
        StringBuilder builder = new StringBuilder();

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Worked example: title "T", artist empty, album "B", year "Y" gives "T (B, Y)".
                // Title "T" with only year "Y" gives "T (Y)". With artist "A" and year "Y" the
                // result is "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Add additional track info
                    builder.append(title).append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum)
                            builder.append(", ").append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    } else {
                        if (hasAlbum) {
                            builder.append(album);
                            if (hasYear)
                                builder.append(", ").append(year);
                        } else {
                            if (hasYear)
                                builder.append(year);
                        }
                    }
                    builder.append(')');
                } else {
                    builder.append(title);
                }

                // Shareable items get a space and uri appended, e.g. "T (A) " followed by that
                // value.
                if (item.hasShareableUri()) {
                    if (builder.length() > 0)
                        builder.append(' ');
                    builder.append(item.uri);
                }
            } else {
                // No item title -- use the URI if we have one, otherwise nothing
                String uri = item.uri;
                // With no title, uri is used alone if non-empty; a null item leaves the builder
                // empty.
                if (uri != null && uri.length() > 0)
                    builder.append(item.uri);
            }
        }

        // Add "listening to" and return
        return getString(R.string.listening_to, builder.toString());
    }

    /**
     * Stores the code and row index before anything else, because the dialog, the system prompt
     * and onRequestPermissionsResult all finish later and read them back. There are three
     * outcomes: a rationale dialog, a direct system prompt, or an immediate setRingtone when
     * storage access is already granted.
     */
    private void requestRingtonePermission(int permissionRequestCode, int index) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here after an earlier denial that was not marked as final,
            // so an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored code as the request code, so
                                        // onRequestPermissionsResult can tell which ringtone type
                                        // was wanted.
                                        ActivityCompat.requestPermissions(Radio257233.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Radio257233.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending request, so a later
                                        // permission result cannot act on a stale row index.
                                        Radio257233.this.permissionRequestCode = -1;
                                        Radio257233.this.pendingRingtoneType = -1;
                                        break;
                                    default:
                                        Radio257233.this.permissionRequestCode = -1;
                                        Radio257233.this.pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling with back or an outside tap clears the state the same
                                // way the negative button does.
                                Radio257233.this.permissionRequestCode = -1;
                                Radio257233.this.pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt is shown directly. Its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
        } else {
            // Permission is granted. Do the setRingtone operation.
            switch (permissionRequestCode) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request completed synchronously, so the pending fields are reset right away.
            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist file. The answer arrives
     * asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistReceiver. maxAge is
     * passed through in milliseconds; callers use 0 or 86,400,000, which is 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        // Ask the playlist manager to load the playlist
        Intent intent = new Intent(
                "com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.LOAD",
                null, this, Radio257233_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257233_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Clears the task and pendingItem at once on the calling thread, then posts the UI work to the
     * main-thread handler. This makes it safe to call from a lookup callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        Radio257233.this.metadataTask = null;
        Radio257233.this.pendingItem = null;
        if (Radio257233.this.handler != null) {
            Radio257233.this.handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismiss progress spinner when info is ready
                    Radio257233.this.removeDialog(Radio257233.DIALOG_PROGRESS);

                    // The fields must be filled before the dialog is shown, because
                    // onPrepareDialog copies them into the views.
                    Radio257233.this.setTrackInfo(item, streamInfo);
                    Radio257233.this.scrollY = 0;
                    // Must be true before showDialog, since onPrepareDialog fills the track info
                    // views only while this flag is set.
                    Radio257233.this.showingTrackInfo = true;

                    // Show the final track info
                    Radio257233.this.showDialog(DIALOG_TRACK_INFO);

                    Radio257233.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object or two separate ones. It then persists the mode as PLAYLIST_MODE, which
     * getPlaylistMode reads first. A toast appears only when a non-empty message is given, and the
     * menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getPlaylistMode call already sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field. The
     * mode is persisted under REPEAT_MODE, and a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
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
     * With stream info, the title gets two line separators and the song title appended. Example:
     * title "Station" and song "Blue" give "Station", a blank line, then "Blue". The stats block
     * lists online or offline status, then current and unique listeners, peak, max and bitrate,
     * one per line.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // A null or empty result means no stream statistics. The title stays plain and the stats
        // section is hidden.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // We were able to query Shoutcast. Display the info
            String newline = System.getProperty("line.separator");
            this.trackTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + streamInfo.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            // We were unable to query Shoutcast
            this.trackTitle = item.title;
            // An empty string hides the stream section in onPrepareDialog.
            shoutcast = "";
        }
        this.trackShoutcast = shoutcast;
        // Cleared so values from a previously shown track never carry over into this one.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * The same listener serves OK and Cancel and branches on which button was pressed. The cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist. Example:
     * the service plays another playlist, so on is false and the play button stays visible. The
     * buttons are looked up lazily, and a missing one is skipped.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean on = playing && isPlayingOurPlaylist();

        if (Radio257233.this.playButton == null) {
            Radio257233.this.playButton = (ImageButton) Radio257233.this.findViewById(R.id.play);
        }
        if (Radio257233.this.playButton != null) {
            Radio257233.this.playButton.setVisibility(on ? View.GONE : View.VISIBLE);
        }

        if (Radio257233.this.pauseButton == null) {
            Radio257233.this.pauseButton = (ImageButton) Radio257233.this.findViewById(R.id.pause);
        }
        if (Radio257233.this.pauseButton != null) {
            Radio257233.this.pauseButton.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    // Returns true if the cached file for the given key exists.
    private boolean isCached(String key) {
        // False whenever the cache service is unbound or the key is null or empty. Otherwise it
        // checks that the file at the service's cache path for the key exists.
        return this.cacheService != null && key != null && key.length() > 0
                && new File(this.cacheService.getCachePath(key)).exists();
    }

    /**
     * Null gives false, and any other URL differing from lastHtmlUrl gives true. Example:
     * lastHtmlUrl is null and url is "x", so the result is true. onPrepareDialog uses it to decide
     * whether a live stream is queried.
     */
    private boolean isNewHtml(String url) {
        // Return true if the URL is not null and not the same as the one we already have
        return !(url == null || url.equals(lastHtmlUrl));

    }

    /**
     * Stores the code and row index, then offers the system write-settings screen for this
     * package. The result comes back in onActivityResult with PERMISSION_WRITE_SETTINGS, which
     * continues into the storage step with the stored values.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int index) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name is fixed in this URI, so it must match the
                                // app's application id for the settings screen to show this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                Radio257233.this.startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio257233.this.permissionRequestCode = -1;
                                Radio257233.this.pendingRingtoneType = -1;
                                break;
                            default:
                                Radio257233.this.permissionRequestCode = -1;
                                Radio257233.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio257233.this.permissionRequestCode = -1;
                        Radio257233.this.pendingRingtoneType = -1;
                    }
                });
        return;
    }

    // Hands the given playlist to the audio service, keeping the current track if the service
    // already plays a matching playlist.
    private void setPlaylist(Playlist newPlaylist) {
        // Three cases. If the service has no playlist, newPlaylist is handed over as is. If the
        // service's playlist matches the old local one, newPlaylist keeps its own index and only
        // copies the state. If it matches neither the old nor the new playlist, the method returns
        // and the service keeps its own playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item there equals the
                    // service's current item. Otherwise the current item is looked up in
                    // newPlaylist, first as an item, then by its uri value.
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only if its item there is still the service's
                    // current item. Example: the index says 2, but the current item now sits at 4
                    // in newPlaylist. indexOf finds 4, and indexOfUri is tried when there is no
                    // item match.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets savePlaybackState store the service's real state from the
                // local playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached whenever the service has no playlist, or its playlist matches the old or new
            // local one. The handoff then always sets playerType 3.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was given. It takes the primary colour of the toolbar theme when
     * one is set, otherwise it keeps the previous textColor. SRC_IN paints the colour only where
     * the icon has pixels, so the icon shapes are kept.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.tintColor = this.textColor;
        int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // Uses the accent colour from the same theme, with textColor as the fallback, and
            // keeps textColor when no theme attribute exists.
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), this.textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row with a non-null
     * item, not a live stream, and telephony for the ringtone type. Each failure shows a long
     * toast and returns. Success starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no finite file to install, so it is refused.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone. Notification and alarm sounds are
                    // still allowed on devices without telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the view on first use. A missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local index first, so the playlist handed to the service already points at the
     * chosen row. It does nothing unless the adapter has an item there and the service is
     * connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The service decides its own play action string. TRACK_INDEX tells it which row to
            // start.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateActionButtons rewrite the title
            // for the new track.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binds with the same intent when not bound. updateActionButtons is skipped here
                // because the connection callback calls it once the service is reached.
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateActionButtons();
        }
    }

    /**
     * Stores the text even when the view is missing, so it can be saved in the instance state and
     * shown again after recreation.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. The callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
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
     * Lower-casing the literal gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stages a fresh playlist built from the fixed path, the persisted shuffle mode, repeat OFF
     * and this class name as id as the manager's current playlist. It then sends EXPAND with the
     * four resource arrays and the save-after-expanding flag. The spinner starts at once;
     * PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257233_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257233/radio_playlist_964542_661033_257233";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257233_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257233_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257233_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257233_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257233_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257233_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter and later calls swap its playlist. It restores the scroll
     * row saved as listIndex and then runs the same one-shot autoplay rule as the service
     * connection callback. An explicit launch track wins over autoPlayPending.
     */
    private void refreshList() {
        // recyclerView is only null before onCreate assigns it.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio257233));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // This is the activity's private preferences file, separate from getAudioPreferences. It
        // holds listIndex, playerState and currentTrack written by savePlaybackState, and defaults
        // to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Without both a playlist and a service the flags stay set, so the connection callback can
        // consume them later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no launch track and no pending autoplay there is nothing to start, and the
                // flag needs no clearing.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from this activity's getPreferences file. It holds the
     * PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The persisted name wins. Without one, the local playlist's mode is used, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible, for example an empty list)
     * stored as 0, plus the playlist's state name and current index. refreshList later scrolls
     * back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Returns true if the audio service is playing this activity's playlist.
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Needs the time view, and without it the blinker is left alone. Forcing VISIBLE keeps the
     * time from getting stuck hidden after a blink.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * WRITE_SETTINGS became a special access setting from API 23. On older versions the manifest
     * grant is enough, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony-capable. Only an explicit PHONE_TYPE_NONE, as
     * on a device with no phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
     * the request is kept in refreshSpinnerPending for onCreateOptionsMenu to honour.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            // The menu item isn't available yet; start the spinner once it is.
            pending = true;
        }
        this.refreshSpinnerPending = pending;
    }

    /**
     * Finds the seek bar on first use, then zeroes both the bar and the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag as well, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinnerPending = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is rewritten only when titleView
     * is null, which happens after playTrack or onStop. While the service is playing,
     * progressRunnable is posted with a 1000 ms delay to start the once-a-second polling loop.
     */
    private void updateActionButtons() {
        if (this.audioService != null && isPlayingOurPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Stages this.playlist as the manager's current playlist and then asks the manager to save it
     * to the JSON file. The PLAYLIST_SAVED broadcast reaches playlistReceiver but triggers no
     * action there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.SAVE", null,
                this, Radio257233_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257233_playlist.json");
        Radio257233_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id picks the action in onContextItemSelected, and its item id is the row
     * position, so the handler knows which track was chosen. With the flags as initialised, only
     * the track info entry (when the item exists) and the share entry are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257233_activity_title);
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
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen's result code is not used. Instead canWriteSettings is checked
     * again, and if access is now granted the stored request continues into the storage permission
     * step. If it is not, both pending fields are cleared.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // We have permission now; continue with the pending ringtone operation.
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // The base class receives every result, including PERMISSION_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes by view id. Play, pause and stop send the service's own action intents, and prev and
     * next go to the service only while it plays this playlist. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again, and the shuffle indicator toggles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (this.audioService != null) {
                    // Set the playlist and playerType, and send the play intent
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    // Without a local playlist the play request uses row 0.
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is busy with another playlist, only the local current row
                // moves. The list is redrawn and nothing starts playing.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_repeat:
                // A missing playlist or repeat mode counts as OFF. Example: OFF becomes ONE_TRACK
                // with the repeating_current_song toast.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
            case R.id.indicator_shuffle:
                // Toggle SHUFFLE/SEQUENTIAL
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The decision reads the persisted mode through getPlaylistMode, so the toggle
                    // follows the last saved value.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
        }
    }

    /**
     * The menu item id is the row position set in onCreateItemContextMenu, and the group id
     * chooses the action. Handled groups return true, and unknown groups fall through to super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 has no row to act on, so the base class handles it.
        if (index == -1) {
            // If there is no selected context menu item, just return
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:     // Ringtone
                if (this.ringtoneAllowed) {
                    // Settings access is checked first. Only when it is already granted does the
                    // storage permission step run; otherwise the write-settings screen is offered.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                index);
                    }
                }
                break;
            case 2:     // Notification
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                index);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }
                break;
            case 3:     // Alarm
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM,
                                index);
                    }
                }
                break;
            case 4:     // Share
                if (this.shareAllowed) {
                    // The share intent is created only for a real track. Missing playlist or item
                    // shows a toast and sends nothing.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            String text = buildShareText(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this,
                                        this.appNameRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:    // Download and play
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Intents
                        // that differ only in extras would otherwise resolve to the same
                        // PendingIntent, and with flags 0 the first one's extras would be reused.
                        int requestCode = IdGenerator.next();

                        // Create the play intent
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        // The play intent is not started here. It is wrapped in a PendingIntent
                        // and handed to the cache side, which is given it as the autoplay action
                        // for this download.
                        Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257233_PlaylistManager
                                        .getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        Intent loadIntent = Radio257233_PlaylistManager.createLoadIntent(
                                this, "Radio257233_playlist.json");
                        // The load intent for the playlist file travels inside the play intent as
                        // its own PendingIntent.
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        // Package the play intent
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // Enqueue the download; fall back to starting the cache service if it
                            // isn't bound.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(track.uri, false,
                                        true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:    // Download
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    // Only downloadable, non-live tracks can be fetched. Without a bound service,
                    // a DOWNLOAD start intent with AUTOPLAY false is sent instead.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track.uri);
                        } else {
                            // Create the cache intent
                            Intent intent = new Intent(
                                    "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:    // Cancel
                // Cancelling needs the bound cache service. There is no start intent for it here.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:    // Play
            // Both entries only call playTrack for the row.
            case 15:    // Play From Beginning
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause
                if (this.audioService != null && this.playlist != null) {
                    // Pausing acts only on the row that is current in the playlist the service is
                    // playing, and rows elsewhere are ignored.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:    // Stop
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current row of the service's playlist, the service position is reset, and
            // the cache progress is zeroed when possible. Any other row only gets its cache
            // progress zeroed, which needs the cache service. The list redraws only if something
            // changed.
            case 18:    // Reset
                if (this.audioService != null && this.playlist != null) {
                    // Stop if this is the current track of the current playlist, and set the
                    // resume position to zero.
                    boolean updateRequired = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        // Stop the audio service and reset the track
                        this.audioService.resetPosition();

                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }

                        updateRequired = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        updateRequired = true;
                    }
                    if (updateRequired) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:    // Delete
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(track.uri);
                        } else {
                            // Create the delete intent
                            Intent intent = new Intent(
                                    "com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:     // Track info
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Show the progress dialog while we're waiting for metadata.
                        this.pendingItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Runs in this order: controls, buttons, list, saved state, launch intent flags, playlist
     * setup, volume stream, ads, rotation, colours. The playback service is bound later in
     * onStart, so autoplay usually happens in the connection callback rather than here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Radio257233_activity_title);

        // Music Controls
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            // Inflates the stub into the radio controls layout, and hides it if inflation returns
            // nothing.
            controlsView.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the ids defined inside the inflated layout.
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();
            if (inflated == null)
                controlsView.setVisibility(View.GONE);
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null)
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        // Build the track list
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size never depends on adapter content, so adapter changes skip a full
        // relayout of the RecyclerView.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once. The share actions use it for the app-name fallback text.
        if (this.appNameRes == -1)
            this.appNameRes = AppInfo.getAppNameRes(this);

        // Read state
        boolean needPendingIntent = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtmlUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was running when the old instance died, so the playlist load below uses a
            // max age of 0.
            if (this.pendingItem != null)
                needPendingIntent = true;

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text saved with the instance state, if there was one.
            if (this.statusText != null)
                this.setTitleText(this.statusText);

            this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent names no track, or on recreation.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from a notification gives false, and any recreation also gives
        // false because savedInstanceState is non-null.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // Set up the playlist
        if (!Radio257233_PlaylistManager.isLoading(this)) {
            // The manager is idle, so this instance decides how the playlist is obtained.
            this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio257233_track_types, R.array.Radio257233_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The max age is 0 when a track info dialog is showing or a lookup was pending,
                // and otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                this.loadPlaylist(this.showingTrackInfo || needPendingIntent ? 0
                        : 24 * 60 * 60 * 1000);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257233/radio_playlist_964542_661033_257233";
                // Builds the playlist directly from the four resource arrays, with the persisted
                // shuffle mode, repeat OFF and this class name as id. No manager round trip is
                // needed.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio257233_track_files,
                        R.array.Radio257233_track_titles,
                        R.array.Radio257233_track_descriptions,
                        R.array.Radio257233_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // Creates the adapter now. Autoplay waits here if the service is not connected
                // yet.
                this.refreshList();
            }
        } else {
            // A load is already running. A fresh launch recomputes the flags, while a recreation
            // keeps the values restored above.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio257233_track_types, R.array.Radio257233_track_files);
            }
            // An expansion in progress shows the spinner, or marks it pending until the menu
            // exists.
            if (Radio257233_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Tell the OS which audio stream to use when the user presses VolumeUp/VolumeDown
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Starts with theme colours. onToolbarSwatchReady calls it again with concrete colours.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs are built once per id and reused, so the per-show data goes in
     * onPrepareDialog and not here.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // A cancel aborts the lookup only when one is running. removeDialog discards
                    // the instance, so the next show builds a new one.
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancel the asynctask and clean up
                        if (Radio257233.this.metadataTask != null) {
                            Radio257233.this.metadataTask.cancel(true);
                            Radio257233.this.metadataTask = null;
                            Radio257233.this.pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a recreation does not show
                                // the dialog again.
                                Radio257233.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio257233.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is forced into the toolbar with its icon. The refresh item is kept only when
     * refreshNeeded, and captured so the spinner can run on it. A spinner requested earlier starts
     * now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or hide the share menu item as appropriate
        if (this.shareMenuShown) {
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

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout once the delayed ad load fires.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running lookup and drops the service reference. The binding itself was already
     * released in onStop.
     */
    @Override protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled items and items marked not handled go to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and state are saved before the expansion replaces the
                // playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Set whole-playlist repeat mode
                if (this.playlist != null) {
                    // The repeat entries require a local playlist, and without one they fall
                    // through to super.
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                // Set no repeat mode
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Set single-track repeat mode
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Priority order: the service's real track, then the local current item through
            // buildShareText, then the app name. Example: the service plays "Song" with a
            // shareable uri u, so the text is listening_to("Song") followed by " u".
            case R.id.share: {
                String text = "";
                // A real track in the service wins. Its title is used unless it equals the
                // no_track text, and uri is appended for shareable items.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    // We have an actual track -- just get the title.
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildShareText(this.playlist.getCurrentItem());
                }

                // Use "Listening to..." if nothing was found
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this,
                            appNameRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                // Returns false, so after the mode is applied the item also reaches
                // super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list position and playback state are saved on every pause, so refreshList can scroll
     * back later.
     */
    @Override protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Runs on every showDialog. For the progress dialog it picks a lookup: stream info for live
     * streams with a new URL, empty info right away for a known stream URL, asset metadata for
     * packaged files, or remote metadata by uri. Each lookup reports through onTrackInfo to
     * showTrackInfo.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS: {
                // Captured as final so the listener callbacks show info for this exact item, even
                // if pendingItem changes meanwhile.
                final AudioItem pending = this.pendingItem;
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        if (this.isNewHtml(pending.uri)) {
                            this.pendingItem = pending;
                            // Get Shoutcast info for the stream
                            TrackInfoTaskListener streamInfoHandler = new TrackInfoTaskListener() {

                                @Override
                                public final void onTrackInfo(StreamInfo info) {
                                    Radio257233.this.showTrackInfo(pending, info);
                                }
                            };
                            // The result comes back through onTrackInfo to showTrackInfo, which
                            // dismisses the spinner.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
                            this.metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { pending.uri });
                        } else {
                            // No stream info needed; show the track info right away.
                            this.showTrackInfo(pending, StreamInfo.empty());
                        }
                        break;
                    }

                    // Query the file for metadata, then show the track info.
                    this.pendingItem = pending;
                    TrackInfoTaskListener metadataHandler = new TrackInfoTaskListener() {

                        @Override
                        public final void onTrackInfo(StreamInfo info) {
                            Radio257233.this.showTrackInfo(pending, info);
                        }
                    };
                    if (pending.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
                        this.metadataTask = assetTask;
                        try {
                            String path = pending.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder leaves "a.mp3".
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. That path clears the lookup state and removes the
                            // spinner.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fullPath) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Unable to retrieve metadata. Dismiss the progress dialog.
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Posted, so the removal runs after the current show has
                                        // finished.
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Remote items are queried from their uri value.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataHandler);
                    this.metadataTask = remoteTask;
                    remoteTask.execute(new String[] { pending.uri });
                } else {
                    // Nothing to query; dismiss the progress dialog.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Fills the views only when the flag and the view are both set. Each section hides
                // its heading, divider line and text when its string is null or empty. A missing
                // title shows track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // Set the Title
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = this.trackTitle != null && this.trackTitle.length() > 0
                                ? this.trackTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Set the Artist
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the Album
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the Year
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the Shoutcast
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the Description
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll as needed
                            final ScrollView scrollView = (ScrollView) Radio257233.this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so scrollTo runs after the dialog has laid out its
                                // content. Before layout the scroll range is still empty.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                Radio257233.this.scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Handles grant or denial of a previously requested permission.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Routes by the stored code. Only the first result is checked because only one permission
        // was requested, and an empty array counts as a denial. pendingRingtoneType carries the
        // row index.
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared for every request code, granted or not.
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed. A manager status of EXPANDED triggers a new
        // expansion, SAVED reloads with a one-day max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257233_PlaylistManager.readStatus(Radio257233.this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change. onPause clears the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the reads in onCreate. The scroll offset is taken from the live view only
     * while the dialog shows, and otherwise the key is absent and restores as 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Radio257233.this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", Radio257233.this.pendingItem);
        }
        outState.putString("LastBad7Html", Radio257233.this.lastHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", Radio257233.this.showingTrackInfo);

        if (Radio257233.this.showingTrackInfo && Radio257233.this.trackInfoView != null) {
            View scrollView = Radio257233.this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", Radio257233.this.trackTitle);
        outState.putString("TrackInfoAlbum", Radio257233.this.trackAlbum);
        outState.putString("TrackInfoArtist", Radio257233.this.trackArtist);
        outState.putString("TrackInfoYear", Radio257233.this.trackYear);
        outState.putString("TrackInfoShoutcast", Radio257233.this.trackShoutcast);
        outState.putString("TrackInfoDescription", Radio257233.this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", Radio257233.this.refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", Radio257233.this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", Radio257233.this.playlistExpandable);
        outState.putString("StatusText", Radio257233.this.statusText);
    }

    @Override protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
        // needed. The guard prevents a second bind while one is pending or active.
        if (!Radio257233.this.serviceBound && !Radio257233.this.serviceBinding) {
            Radio257233.this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(startIntent, Radio257233.this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for service updates
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listen for ringtone operations
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Listen for playlist actions
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Update info
        this.updateActionButtons();
    }

    @Override protected void onStop() {
        super.onStop();

        // Save expandable playlist unless it is already being saved
        if (this.playlistExpandable && !Radio257233_PlaylistManager.isSaving(this))
            this.savePlaylist();

        // Clean up tasks
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbind service
        if (Radio257233.this.serviceBound) {
            Radio257233.this.unbindService(Radio257233.this.playbackConnection);
            Radio257233.this.serviceBound = false;
            Radio257233.this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the cached views forces fresh lookups. A null titleView also makes the next
        // updateActionButtons rewrite the title.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A background of -1 means no swatch, and the controls keep their colour. The text colour goes
     * to applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            // Set toolbar and background colors
            this.toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        this.applyThemeColor(text);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

// ------ BroadcastReceiver subclasses ------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. The state,
     * position, now-playing text and error broadcasts each update the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();
            if (!Radio257233.this.isPlayingOurPlaylist())
                return;

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant. A null or unknown
                // name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (Radio257233.this.audioService != null) {
                            Radio257233.this.setTitleText(Radio257233.this.audioService
                                    .getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, and the time stays at 0:00
                        // until positions arrive.
                        Radio257233.this.updatePlayButtons(true);
                        Radio257233.this.stopBlinking();
                        if (Radio257233.this.seekBar != null) {
                            Radio257233.this.seekBar.setProgress(0);
                        }
                        // Force the current time text to zero until we get a POSITION_CHANGED notification.
                        Radio257233.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio257233.this.resetProgress();
                        Radio257233.this.updatePlayButtons(false);
                        Radio257233.this.stopBlinking();
                        // Example: statusText is "Station" and the player stops, so the title is
                        // blanked. If it already shows no_track, it is left alone.
                        if (Radio257233.this.statusText != null &&
                                !Radio257233.this.statusText.equals(getString(R.string.no_track))) {
                            Radio257233.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        // updateActionButtons also starts the once-a-second position polling.
                        Radio257233.this.updateActionButtons();
                        Radio257233.this.updatePlayButtons(true);
                        Radio257233.this.stopBlinking();
                        break;
                    case Paused:
                        Radio257233.this.updatePlayButtons(false);
                        Radio257233.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Notify the adapter we've got a change
                RecyclerView.Adapter adapter = Radio257233.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257233.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                String effectiveText;
                // Empty text becomes no_track. Example: the service is stopped, statusText is
                // "Station" and new text "Song" arrives, so the title is blanked and no stale name
                // is shown.
                if (text != null && text.length() != 0) {
                    effectiveText = text;
                    // While stopped, keep the title empty unless it was set to "No Track".
                    if (Radio257233.this.audioService != null
                            && Radio257233.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio257233.this.statusText != null
                            && !Radio257233.this.statusText.equals(getString(R.string.no_track))) {
                        effectiveText = "";
                    }
                } else {
                    effectiveText = Radio257233.this.getString(R.string.no_track);
                }
                Radio257233.this.setTitleText(effectiveText);
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // Update the status text on error
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null)
                    Radio257233.this.setTitleText(errorMessage);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, with repeat OFF and the persisted
     * shuffle mode, and push it to the service. NOT_LOADED starts an expansion. An ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or a matching one.
                boolean keepPlaylist = Radio257233.this.audioService != null
                        && (Radio257233.this.audioService.getPlaylist() == null
                        || Radio257233.this.audioService.getPlaylist().isSameAs(Radio257233.this.playlist));
                // keepPlaylist, computed just above, compares the service's playlist with the
                // playlist this activity held before the broadcast. this.playlist is replaced only
                // below.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257233.this.getPlaylistMode();
                Playlist playlist = Radio257233_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio257233.this.playlist = playlist;
                    Radio257233.this.playlist.repeatMode = repeatMode;
                    Radio257233.this.playlist.shuffleMode = shuffleMode;
                    // setPlaylist moves the service's current track into the new object before the
                    // list is redrawn.
                    Radio257233.this.setPlaylist(Radio257233.this.playlist);

                    // Refresh UI
                    Radio257233.this.refreshList();

                    // The loaded playlist is saved straight back through the manager.
                    Radio257233.this.savePlaylist();

                    // When the service had no playlist or had the old local one, it is set again
                    // to the new object, even if setPlaylist already did so.
                    if (keepPlaylist) {
                        Radio257233.this.audioService.setPlaylist(Radio257233.this.playlist);
                        Radio257233.this.audioService.playerType = 3;
                    }

                    // Update info
                    Radio257233.this.updateActionButtons();

                    // Make sure the blinker is running when paused
                    if (Radio257233.this.audioService != null && Radio257233.this.isPlayingOurPlaylist()
                            && Radio257233.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service paused on the new playlist gets its blinking time text back.
                        Radio257233.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and save the current playlist
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service if it has none or a matching one.
                boolean keepPlaylist = Radio257233.this.audioService != null
                        && (Radio257233.this.audioService.getPlaylist() == null
                        || Radio257233.this.audioService.getPlaylist().isSameAs(Radio257233.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257233.this.getPlaylistMode();
                Playlist playlist = Radio257233_PlaylistManager.getCurrentPlaylist();
                // Even when the manager has no playlist, the spinner below is still stopped.
                if (playlist != null) {
                    Radio257233.this.playlist = playlist;
                    Radio257233.this.playlist.repeatMode = repeatMode;
                    Radio257233.this.playlist.shuffleMode = shuffleMode;
                    Radio257233.this.setPlaylist(Radio257233.this.playlist);

                    // Refresh UI
                    Radio257233.this.refreshList();

                    if (keepPlaylist) {
                        Radio257233.this.audioService.setPlaylist(Radio257233.this.playlist);
                        Radio257233.this.audioService.playerType = 3;
                    }
                }

                // Clear the refresh indicators
                Radio257233.this.stopRefreshSpinner();
            } else if (!"com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This branch runs only for the ERROR action. A missing STATUS extra is skipped,
                // and a name that is not a PlaylistStatus constant makes valueOf throw. Only
                // ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio257233.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Walks the playlist in the background and brings the cache records in line with the files and
     * playback. Flags are cleared when a file is gone or caching is off, and downloaded files gain
     * the flag. Queued downloads start, stale PLAYING or STREAMING rows become STOPPED, and the
     * current row gets the playback state. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute. Both doInBackground and onPostExecute read it.
         */
        Radio257233 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity
                            .audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead
                    // of the service's current item.
                    AudioItem song = isCurrentPlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked on each item, so a cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(song);

                            // Reset items whose cached file no longer exists.
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // Example: the flag says cached but caching is disabled or the
                                    // file is gone, so the flag is cleared and the row is marked
                                    // changed.
                                    if (!(cacheEnabled && this.activity.isCached(cacheItem.fileName))) {
                                        this.activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads, stop items that are no longer playing.
                                CacheItem.CacheState cs = cacheItem.state;
                                // Queued records start downloading only with auto-download on, and
                                // only for downloadable, non-live items.
                                if (autoDownloadEnabled && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Another row or another playlist is now playing, so this
                                    // record no longer reflects playback.
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the cache state of the current item based on the playback state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current row mirrors the service. Streaming playback is
                                // marked STREAMING, local playback PLAYING, and a pause PAUSED. A
                                // stopped service leaves the record unchanged.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service. Only clean up items that have been deleted.
                    int count = this.activity.playlist.size();
                    // Without a service only the file checks run, and no playback states are
                    // touched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCached(cacheItem.fileName)) {
                                        // A flagged record whose file is present with caching on
                                        // needs no change.
                                        continue;
                                    }

                                    this.activity.cacheService.setFlag(url, false);
                                } else {
                                    // Records that are neither flagged nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheEnabled && this.activity.isCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
            }

            // Return changed
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list redraws only if the task was
            // not cancelled, something changed and the list exists.
            Boolean changed = (Boolean) result;

            // Apply changes
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
