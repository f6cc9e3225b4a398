/*
 * Screen that lists a radio playlist built from string-array resources, drives playback through a
 * bound AudioService and reflects the service's local broadcasts in a title, a time label, a seek
 * bar and play/pause buttons. An expandable playlist is loaded, expanded and saved by
 * Radio257256_PlaylistManager, and PlaylistManagerReceiver puts the result back into the playlist
 * field and the adapter. Otherwise the playlist is built directly in onCreate. onStart binds the
 * service and registers three local receivers, and onStop unbinds and unregisters them. Most
 * playback UI updates apply only when the service holds a playlist that isSameAs this activity's,
 * which isPlaylistPlaying checks. Per-track context menu entries cover track info dialogs,
 * sharing, system sounds and cache downloads.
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
import android.support.v4.media.MediaMetadataCompat;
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

public class Radio257256 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created once in the static initializer at the end of the class and shared by every instance;
     * isParentReachable depends on it.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Background colour for the music controls bar, set from onToolbarSwatchReady whenever the
     * swatch colour is not -1.
     */
    private int toolbarColor;

    /**
     * Handles the playlist manager's local broadcasts between onStart and onStop. LOADED and
     * EXPANDED both adopt the manager's static current playlist, with repeat forced to OFF and
     * shuffle taken from getShuffleMode. LOADED also saves the playlist and refreshes the playback
     * UI. NOT_LOADED falls back to an expand. EXPANDED, or an ERROR carrying ERROR_EXPANDING,
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the old instance. It is true when the service has no playlist yet
                // or already plays this one, and false when it plays some other playlist, which is
                // then left alone.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF on each load. Shuffle goes through getShuffleMode, which
                // reads the saved preference before falling back to the playlist or service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // getCurrentPlaylist may return null. In that case nothing in this branch changes,
                // including the UI.
                Playlist loaded = Radio257256_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before the adapter switches to the new instance. If the service is
                    // playing another instance of the same playlist, its current track is carried
                    // over into the new one.
                    setAudioServicePlaylist(playlist);

                    setupPlaylistView();

                    // Save the loaded playlist.
                    savePlaylist();

                    // Pushes the new instance into the service and sets playerType to 3, the same
                    // value every playback path in this class sets before handing over a playlist.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // This matches the Paused branch of AudioServiceReceiver: the blink timer runs
                    // while paused.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the manager rebuilds it from the resource arrays.
                // Its EXPANDED broadcast then comes back to the next branch.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, but with no explicit save, because expandPlaylist
                // asks the manager to save after expanding, and with no playback UI refresh.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio257256_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAudioServicePlaylist(playlist);

                    setupPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no playlist, so a failed expand still ends the
                // spinning refresh action.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do, playlist is already saved.
            } else if ("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for a name that is not a constant, and a missing extra
                // skips the switch.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expand failure changes the UI. Save and load errors fall through
                    // with no visible effect.
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies AudioService's local broadcasts into the controls. Every broadcast is dropped at the
     * top unless the service currently holds this activity's playlist, so events about another
     * screen's playlist cannot touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // Playlist is not playing in service.
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: shows the service's now-playing text, switches to the pause
                    // button, ends any paused blink and resets progress to 0:00 while the new
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        // The label is forced VISIBLE after stopping the timer because a blink
                        // cycle may have left it INVISIBLE.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so the view is looked up again here before it is reset
                    // to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears a real track title but keeps the no_track placeholder. For
                        // example, statusText "Song" becomes "", while the placeholder text stays
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reposts progressUpdater and rewrites the time label, then
                    // the blink from a previous pause is stopped.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the blink timer flashes the time label on and off, and the
                    // play button is shown again.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw for every state change so each row can show the new playback state;
                // recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in the SEEK_POSITION extra (default 0) and is formatted the
                // same way whether or not the seek bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text shows the no_track placeholder. Non-empty text while the
                // service is stopped blanks the title unless the placeholder is on screen. For
                // example, statusText "Song" with state Stopped gives ""; statusText equal to
                // no_track lets the new text through.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; an ERROR broadcast without the extra
                // is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Restored from saved state and otherwise computed by Playlist.isExpandable in onCreate. It
     * decides whether onStop saves through the manager and whether onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable; // If true, more tracks will be downloaded and added to the playlist.

    // Used to update the time text with blinking effect.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Blink the time text.
                int newVisibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                // titleBlinkVisible starts false, so the first tick hides the label, the second
                // shows it, and so on until the timer is stopped and the label is forced visible.
                timeCurrentView.setVisibility(newVisibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Blink phase shared with the timer runnable above; it is not reset when the timer stops, so
     * the next pause may begin on either phase.
     */
    private boolean titleBlinkVisible = false;
    private String statusText; // Current status message.

    /**
     * Nothing in this class reassigns these flags or shareMenuEnabled after initialisation. Each
     * one gates both whether onCreateItemContextMenu adds an entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it from
     * the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set in onCreate only for a fresh launch that did not come from the notification.
     * onServiceConnected or setupPlaylistView consumes it, whichever first sees both a playlist
     * and a connected service.
     */
    private boolean autoPlayPending; // If a track should be automatically played back when it is loaded.
    /**
     * Persisted across recreation. When false, onCreateOptionsMenu removes the refresh item and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction; // If refresh action item should be displayed or not.
    /**
     * Lets startRefreshAnimation be called before the options menu exists; onCreateOptionsMenu
     * replays the request once refreshMenuItem is found.
     */
    private boolean startProgressPending; // If refresh progress animation should be started when the action item is ready.

    private boolean configurationRetained;

    /**
     * Read from the AutoPlayTrack intent extra only when savedInstanceState is null, so a rotation
     * does not replay the track.
     */
    private int autoPlayTrack = -1; // The playlist track index to be automatically played back or -1 if none.

    // Playlist:
    private Playlist playlist;
    /**
     * Assigned in onCreate, and many handlers call getAdapter on it without a null check, so it
     * must be set before any receiver or click can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * metadata callbacks update dialogs on that thread.
     */
    private final Handler handler = new Handler(); // Used for UI updates.

    // Playlist manager service:
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Set ringtone service:
    private SetRingtoneReceiver setRingtoneReceiver;

    // Audio service:
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cleared by onServiceDisconnected and by onStop; playTrack checks it to decide whether to
     * bind again.
     */
    private boolean serviceBound = false; // True if service is connected.
    /**
     * Stops onStart from calling bindService a second time while a bind is still waiting for
     * onServiceConnected. onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false; // True if service bind is in progress.
    /**
     * Cleared only in onDestroy. After onStop unbinds, the reference is kept, so code that checks
     * it for null can still reach the service object.
     */
    private AudioService audioService; // Set in onServiceConnected

    /**
     * The connection reconciles the two playlists on connect. The service is given this activity's
     * playlist if it has none. If it holds the same playlist, the activity adopts the service's
     * instance. Any pending autoplay request is then consumed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result is null-checked below
            // before any playlist work.
            ServiceBinder binder = (ServiceBinder) service;
            // Gets an instance of the AudioService
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update UI elements as per current state.
            refreshPlaybackUi();

            // Restarts the blink when reconnecting to a service that is paused on this playlist,
            // matching the Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist is replaced by this activity's playlist
                // without starting playback, because autoplay is switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist, the activity switches to the service's instance so
                    // both sides share one current index and playback state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must point at the adopted instance as well, or rows would
                        // keep showing the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay is allowed when the service is stopped, or paused on a different
                // playlist. For example, paused on this same playlist gives false, so a pending
                // request does not override the paused track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index takes priority over autoPlayPending. Both are cleared
                // whether or not playback started, so each request is used at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared on disconnect. audioService keeps its reference until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Remove service reference.
            serviceBound = false;
        }
    };

    // Audio cache service:
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheServiceConnection. onContextItemSelected and CacheSyncTask fall back to
     * startService intents when the cache service is not connected.
     */
    private boolean cacheServiceBound; // True if service is connected.
    private CacheLoader pendingLoader;
    private CacheSyncTask cacheSyncTask;

    /**
     * On connect it selects the audio_cache.dat cache and prefetches this activity's own cache
     * file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Gets an instance of the AudioCacheService
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.prefetchCache("Radio257256_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Remove service reference.
            cacheServiceBound = false;
            // Any pending loader is dropped with the connection because it was tied to the old
            // service instance.
            pendingLoader = null;
        }
    };

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so that the next
     * refreshPlaybackUi rewrites the title from the service.
     */
    private TextView trackTitleView; // Displays the track title.

    /**
     * Found in onCreate after the controls stub is inflated, and looked up again in
     * updatePlayButtons if still null.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog. They are filled by showTrackInfo or
     * the local metadata callback, saved and restored across recreation, and read in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Playlist item context menu group IDs:
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Group IDs 1 to 3 also serve as runtime permission request codes, so
     * onRequestPermissionsResult can map a result back to a sound type. Each menu entry's item ID
     * carries the playlist position.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * -1 until onCreate resolves it through AppInfo. It is used in the generic share text when no
     * track text is available.
     */
    int appNameRes = -1;

    // Dialog IDs:
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog IDs for showDialog and removeDialog. Preparing the progress dialog is what
     * starts the metadata fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Non-null while a metadata fetch is pending. It is saved as a Parcelable, and when restored
     * it marks track info as pending in onCreate.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose status request returned null; isNotLastBadHtml uses it to skip
     * a repeat request. Marked volatile so a write from a callback is visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * These fields hold a system-sound request across the write-settings screen and the storage
     * permission prompt. pendingTrackType carries a playlist position, and -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * True while the info dialog is open or about to open; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    // The player in use.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so repeated mode toggles update the same toast text instead of
     * creating new ones.
     */
    private Toast toast = null;
    private MenuItem refreshMenuItem; // If not null, action to be enabled when all preconditions are met.

    private static boolean enabled = true;

    /**
     * Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode pass null
     * from the options menu to stay silent.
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

    private int themeColor = -536870913;
    private int themeTextColor = -536870913;

    /**
     * A value of -1 means derive the colour from the toolbar_theme attribute's primary colour. If
     * that attribute is absent, the previous themeColor is kept. Play, pause and stop icons are
     * tinted with SRC_IN, and the title and time text get this.themeColor.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int attribute = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, attribute));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // The text colour starts as the theme colour and is replaced by the theme's accent colour,
        // resolved against it, when toolbar_theme is defined.
        themeTextColor = this.themeColor;
        int attribute = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, attribute), this.themeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }

        playIcon = (ImageView) findViewById(R.id.stop);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    // Updates the seek bar and time text while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means there is no position; the label then shows 0:00, and
                    // the bar receives -1 unchanged.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms while the service reports playing.
                    // The chain ends on the first tick after playback stops and is restarted by
                    // refreshPlaybackUi.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped; many UI paths use it as a gate.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Transport clicks go to the service as startService intents built from the service's own
     * action strings. Previous and next fall back to moving the local index when the service holds
     * another playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play always hands this activity's playlist to the service, even if the service was
        // playing another one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the playlist's current index, or 0 when there is no playlist; the
                // index travels in the TRACK_INDEX extra.
                int startAt = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", startAt);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop act on whatever the service is playing, not only this playlist.
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track itself. Otherwise only the
            // local current index moves, and the list is redrawn to show it.
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A null playlist or null mode counts as
            // OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * The mode is written into both the local and the service playlist instances, because they may
     * be separate objects, and is then persisted for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Unlike shuffle, repeat goes through a service method and is then stored on the local
     * playlist and in preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The order is: saved PLAYLIST_MODE preference, then the playlist's own mode, then the
     * service's, then SEQUENTIAL. For example, no saved value, no playlist and no service gives
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                // A stored name that is not a ShuffleMode constant makes valueOf throw
                // IllegalArgumentException.
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named file rather than getPreferences, which setupPlaylistView and savePosition use for
     * scroll data. The modes therefore live apart from the activity-scoped scroll and track keys.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is stored
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Evaluates to "radio_event": "Radio" lower-cased plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shuffle items leave handled false and so also reach the superclass. The repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so that setupPlaylistView restores it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The share text prefers the service's now-playing text plus any shareable URI of its
            // current item, then the local current item, then a generic line with the app name.
            case R.id.share: {
                String nowPlaying = "";
                // This checks only that the service has a track; the service may be playing
                // another screen's playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For example, text "Song A" with a shareable item becomes the listening_to
                    // string for "Song A", then a space and the item URI.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track and the local playlist has a current
                    // index.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : nowPlaying;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, adds the URI when it
     * is shareable, and wraps the result in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", artist "X", no album, year "1999" gives "Song (X,
                // 1999)". With only a year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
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
                trackName = title;
            } else {
                // Without a title the URI alone is used. A null item or an item with no title and
                // no URI formats listening_to with an empty string.
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Sets the local current index first, so the playlist handed to the service already points at
     * the chosen track. It then starts the play action with that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is looked up through the adapter; if the adapter has no item at the position,
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling the view reference makes the refreshPlaybackUi below, or the one in
            // onServiceConnected, reload the title from the service.
            trackTitleView = null;
            // When unbound, the same play intent is used to bind, and onServiceConnected later
            // refreshes the UI.
            if (!serviceBound) {
                // The service is not bound yet. Bind to it now.
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257256_activity_title);
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so this check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then explains why access is needed. OK opens the system screen
     * for this package with request code 50, and onActivityResult resumes the flow. Cancel or back
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int playlistPosition) {
        pendingRequestCode = type;
        pendingTrackType = playlistPosition;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                }
        );
    }

    /**
     * One click listener serves both buttons and branches on the which argument. A cancel goes to
     * the separate cancel listener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null URL and for the URL whose last status request failed, which sends
     * the caller to the empty-info path.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Displays track information from a multi-line metadata string.
     *
     * @param item the item to display information for.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clear the task data.
        infoTask = null;
        // The task fields are cleared before the post, so a cancel from the progress dialog after
        // this point has no task to cancel.
        gettingTrackInfo = null;
        if (handler != null) {
            // Posted to the main thread because the fetch callback that calls this method may run
            // on another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compares against the StreamInfo.empty() object itself, as well as null, to
                    // detect that no metadata was available.
                    if (info == null || info == StreamInfo.empty()) {
                        // No stream metadata.
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    } else {
                        // Got stream metadata.
                        String lineSep = System.getProperty("line.separator");

                        // For example, item title "Station" with song "Track" gives "Station", two
                        // line separators, then "Track". An empty song title keeps the item title
                        // alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + info.getSongTitle() :
                                item.title;

                        // Get stream information.
                        String shoutcastInfo =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                        // Five lines, each ended except the last with the system line separator:
                        // online or offline depending on status being nonzero, current and unique
                        // listeners, peak, max and bitrate.
                        trackInfoShoutcast = shoutcastInfo;
                    }
                    // Streams supply no artist, album or year here, so those sections are hidden
                    // in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top; the saved offset applies only when
                    // restoring.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the request, then makes sure storage permission is granted. If it is missing, a
     * rationale dialog or a direct request follows, and the result returns through
     * onRequestPermissionsResult with the same code (1 to 3). If it is granted, the sound is set
     * at once.
     */
    private void setSoundAfterPermission(int requestCode, int playlistPosition) {
        pendingRequestCode = requestCode;
        pendingTrackType = playlistPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257256.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
            } else {
                // The request code is the context menu group ID, which onRequestPermissionsResult
                // maps back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setSystemSound(playlistPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setSystemSound(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setSystemSound(playlistPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here only on the granted path; the asynchronous paths clear it in their own
            // callbacks.
            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * Accepts the three RingtoneManager types used here and throws IllegalArgumentException for
     * any other value.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Sets a system sound to the specified track in the current playlist.
     *
     * @param ringtoneType specifies what system sound to target.
     */
    private void setSystemSound(int index, int ringtoneType) {
        // Requires mounted external storage, a valid index and a non-stream item. A ringtone also
        // requires telephony. Otherwise the item, its playlist folder and the sound type go to
        // SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Copies the field once so the null check and the later reads of items and folder use
            // the same instance.
            final Playlist playlistCopy = playlist;
            if (playlistCopy != null) {
                AudioItem selectedItem = playlistCopy.isValidIndex(index) ? playlistCopy.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone radio cannot use a ringtone, while notification
                        // and alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        // Set the audio folder name for local files.
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlistCopy.folder);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of parent activity classes, read from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setupPlaylistView() {
        // Show playlist.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context-menu listener. Later
        // calls only swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            // Sets the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio257256));
        } else {
            // Updates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the row saved by savePosition under listIndex; 0 when nothing was saved.
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Pending autoplay is consumed here only when the service is already connected. Otherwise
        // onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                // A pending autoplay starts only while the service is stopped, or while it is
                // paused on a different playlist. In every other case the request is dropped by
                // clearing the flags below.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request it returns early; autoPlayPending is already false in
                // that case.
                if (!autoPlayPending) {
                    return;
                }
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). It also saves the
     * playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so a setupPlaylistView that runs soon after
                    // reads the new listIndex.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, so the service finds it when it handles the action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.action.SAVE",
                null, this, Radio257256_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257256_playlist.json");
        Radio257256_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257256_PlaylistManager.class);

        // Create a playlist expander from the current state of this activity.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Builds a fresh playlist description (path, shuffle, repeat OFF, class name as id),
        // publishes it as the manager's current playlist, and passes the four resource array IDs
        // for the manager to fill it.
        playlistExpander.path = "Radio257256/radio_playlist_964542_661033_257256";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        // Hands the playlist to the manager.
        Radio257256_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // These four resource arrays are also what onCreate uses when it builds a non-expandable
        // playlist directly.
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257256_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257256_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257256_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257256_track_types);

        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257256_playlist.json");
        // The manager writes the JSON file after expanding, which is why the EXPANDED branch does
        // not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // If the menu is not ready yet, this only sets startProgressPending.
        startRefreshAnimation();
    }

    /**
     * Callers pass either one day in milliseconds (86400000) or 0 as the maximum age, and the
     * manager replies with LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.action.LOAD",
                null, this, Radio257256_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257256_playlist.json");
        // The age limit travels as a long extra named in milliseconds.
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Sets the audio service playlist to the specified playlist, keeping the service's current track
     * when the service plays another version of the same playlist.
     *
     * @param newPlaylist the new playlist to set
     */
    private void setAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds a playlist that matches the current field, the
                // index matching below is skipped and only the player state is copied. Otherwise,
                // a service playing a different playlist is left untouched. A service playing
                // another instance of the same playlist keeps its current track in the new
                // instance.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index still points at the item it is playing, that index is
                    // reused. Otherwise the item is looked up in the new playlist by identity and
                    // then by URI. For example, a service at index 3 whose item is now at index 5
                    // gives 5.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                // Searches by URL.
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An invalid position such as -1 leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Reached when the service's playlist matches the current field or is the same
                // playlist as newPlaylist; the service's state is copied into the new instance.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case nothing is copied
            // first.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the placeholder
     * comparisons in AudioServiceReceiver stay accurate.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks up the label lazily because setTimeText can be called from a receiver before any other
     * code has found it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Does nothing unless the service holds this playlist. It sets the title only when
     * trackTitleView is null, rewrites the time label, and starts progressUpdater one second later
     * if playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means no position and shows 0:00. For example, 75000 would be
                // passed to TimeFormatter instead.
                int currentPosition = audioService.getPosition();
                final String timeText = currentPosition != -1 ?
                        TimeFormatter.format(currentPosition)
                        : "0:00";
                setTimeText(timeText);

                // Each call while playing posts another progressUpdater run.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // updatePlayButtons repeats the isPlaylistPlaying check, so the button state follows
            // only this playlist.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed when the share menu is
        // off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only when the refresh action is wanted; a request stored before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers, and before any code path here that
        // reaches stopRefreshAnimation or broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257256_activity_title);

        // Inflate music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio_controls layout replaces the stub; if inflation returns null the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons become available only after the stub is inflated, which is why they are
        // looked up here.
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

        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks it as not yet resolved.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True if track info is shown or being fetched in the restored state.
        boolean trackInfoPending;
        // Restores track info, title and menu flags. Track info counts as pending when the dialog
        // was showing or when a fetch item was saved.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is written straight into the view so it shows before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These two flags let the refresh item and its animation come back after recreation
            // before the manager reports again.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh creation reads the AutoPlayTrack extra; a recreation gets -1 so the
            // track is not replayed.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from a shortcut gives true. A launch from the notification
        // or any recreation gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent. The refresh
        // flags are recomputed only on a fresh creation, and the animation resumes if an expand is
        // running.
        if (!Radio257256_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257256_track_types, R.array.Radio257256_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved file up to one day old (86400000 ms). While track info
                // is showing or pending it passes 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257256/radio_playlist_964542_661033_257256";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio257256_track_files,
                        R.array.Radio257256_track_titles,
                        R.array.Radio257256_track_descriptions,
                        R.array.Radio257256_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257256_track_types, R.array.Radio257256_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257256_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onStart() {
        super.onStart();
        // Gets the player type to use from shared preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with its START action and player type 3. BIND_AUTO_CREATE creates
        // it if needed, and serviceBindRequested prevents a second bind during a restart.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev661033.app964542.audio.action.START",
                    null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for broadcasts from the service.
        if (audioServiceReceiver == null) {
            // Each receiver is registered with LocalBroadcastManager only when its field is null.
            // onStop unregisters it and nulls the field, so there is one registration per
            // start/stop cycle.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this does nothing until
        // onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // value is saved.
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
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set just before a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // On restart the playlist is rebuilt again if the manager last reported EXPANDED, or
            // reloaded with a one-day age limit if SAVED; any other status changes nothing.
            PlaylistStatus status = Radio257256_PlaylistManager.readStatus(this);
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
    protected void onPause() {
        super.onPause();
        savePosition();
        configurationRetained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters the receivers, and drops view references so
     * they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio257256_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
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

        // Dropped so the next refreshPlaybackUi rewrites the title from the service.
        trackTitleView = null;

        // Free View resources.
        seekBar = null;
        // Collapses the refresh action and clears the pending flag; onRestart or onCreate restart
        // it as needed.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancel and release resources for long-running tasks.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // The pending item is dropped with the task so a later prepare cannot restart the fetch.
        gettingTrackInfo = null;

        // Make sure the reference to the audio service is freed.
        audioService = null;
        // The task is cancelled and the service reference cleared before the superclass tears
        // down.
        super.onDestroy();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // A playing service counts only when it holds this playlist. For example, a service
        // playing another screen's playlist leaves the play button visible here.
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                // Hide the button.
                playButton.setVisibility(View.GONE);
            } else {
                // Show the button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                // Show the button.
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide the button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, the flow continues to the storage permission
     * step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    setSoundAfterPermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the context menu group IDs used as request codes. A cancelled request
     * arrives with empty arrays and is ignored. The pending pair is cleared on every path,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] perms,
                                           int[] results) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, perms, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Scrollable metadata.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and back both clear the flag, so the dialog is not reopened
                                // on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // A user cancel cancels the running fetch and clears its item; with no task
                // running the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clean up tasks when the dialog is cancelled by the user.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider line and text are shown only when its string is
            // non-empty and hidden otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingOrNull = trackInfoView.findViewById(R.id.artist_heading);
                View lineOrNull = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.VISIBLE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.GONE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingOrNull = trackInfoView.findViewById(R.id.album_heading);
                lineOrNull = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.VISIBLE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.GONE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingOrNull = trackInfoView.findViewById(R.id.year_heading);
                lineOrNull = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.VISIBLE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.GONE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingOrNull = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineOrNull = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.VISIBLE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.GONE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingOrNull = trackInfoView.findViewById(R.id.description_heading);
                lineOrNull = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.VISIBLE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. It happens only when a
                        // description exists, since the other sections leave the view short.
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
                    if (headingOrNull != null) {
                        headingOrNull.setVisibility(View.GONE);
                    }
                    if (lineOrNull != null) {
                        lineOrNull.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing this dialog starts the fetch. Streams get a status request, or an empty
            // result when the URL failed before. Assets and other files get a metadata task. A
            // null item produces an error toast.
            final AudioItem currentItem = gettingTrackInfo;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // Stream item. Asynchronously gets detailed status.
                    if (isNotLastBadHtml(currentItem.uri)) {
                        this.gettingTrackInfo = currentItem;
                        TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                // A null result records the URL, so the next request for this
                                // stream skips the network and shows the title alone.
                                if (result == null) {
                                    // Request failed. Show only the default title.
                                    lastBadHtml = currentItem.uri;
                                    showTrackInfo(currentItem, StreamInfo.empty());
                                } else {
                                    // Show the default title and status details.
                                    showTrackInfo(currentItem, result);
                                }
                            }
                        };
                        // infoTask is set before execute so a cancel from the dialog can reach the
                        // running task.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currentItem.uri});
                        return;
                    }
                    showTrackInfo(currentItem, StreamInfo.empty());
                    return;
                }

                // Local file.
                gettingTrackInfo = currentItem;

                // Get audio file metadata asynchronously.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        // A null result falls back to the item title and leaves artist, album and
                        // year empty. For example, metadata with an empty title shows
                        // currentItem.title.
                        infoTask = null;
                        if (result == null) {
                            gettingTrackInfo = null;
                        }

                        String title = result == null ? "" : result.title;
                        trackInfoTitle = title == null || title.length() == 0 ? currentItem.title : title;
                        trackInfoArtist = result == null ? "" : result.artist;
                        trackInfoAlbum = result == null ? "" : result.album;
                        trackInfoYear = result == null ? "" : result.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = currentItem.description;

                        showingTrackInfo = true;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened through AssetManager and the descriptor is handed to the task;
                // the IOException path below covers a missing asset.
                if (currentItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                    infoTask = assetMetadataTask;
                    try {
                        // Make sure the file name includes the audio folder.
                        String fileName = currentItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" with URI "a.mp3" opens "music/a.mp3"; a null
                        // or empty folder opens the URI alone.
                        String assetPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + fileName : fileName;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // On failure both dialogs are removed on the main thread and the error
                        // names the item title.
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    removeDialog(DIALOG_TRACK_INFO);
                                    Toast.makeText(
                                            Radio257256.this,
                                            getString(R.string.error_fetching_track_info,
                                                    currentItem.title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a stream nor an asset is read by URI with the remote
                // metadata task.
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                infoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{currentItem.uri});
                return;
            }
            // Reached when no item is pending; both dialogs are removed and an error toast is
            // shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO);
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(
                                Radio257256.this,
                                R.string.error_selected_item_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item ID is the playlist position and the group ID selects the action. View.NO_ID goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == View.NO_ID) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the selected item and shows the progress dialog; its onPrepareDialog starts the
        // fetch.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    gettingTrackInfo = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type is flag-gated, then passes the write-settings check and after that
            // the storage permission check.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(CONTEXT_MENU_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(CONTEXT_MENU_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            // Same fallback as the toolbar share: an empty text falls back to the
                            // generic line with the app name.
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : nowPlaying;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            // For a downloadable non-stream item, this builds a play intent (track index, playlist
            // id, manager prefix, title, and a pending reload of the saved JSON playlist). The
            // cache service fires it when the download finishes.
            case 11: // Download, then play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate IdGenerator request codes keep these PendingIntents distinct
                        // from each other, so one does not replace another with equal intents.
                        int requestCode = IdGenerator.next();
                        Playlist playbackPlaylist = playlist;
                        String nowPlaying = audioItem.title;
                        Intent audioIntent = new Intent(
                                "com.mivorio.dev661033.app964542.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (playbackPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                    playbackPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257256_PlaylistManager.getActionPrefix());
                        if (nowPlaying != null && !nowPlaying.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", nowPlaying);
                        }

                        Intent loadIntent = Radio257256_PlaylistManager.createLoadIntent(this, "Radio257256_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                        if (playIntent != null) {
                            // A connected cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same play PendingIntent as AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                                break;
                            }
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                            // The intent to be executed when the download completes.
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12: // Download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download with autoplay off; the direct call and the intent
                        // fallback mirror the download-then-play case.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs a connected cache service; without one the entry does nothing.
            case 13: // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // IDs 14 and 15 both start playback through playTrack and then break to the analytics
            // calls after the switch.
            case 14:
            case 15: // Play.
                playTrack(position);
                break;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds.
            case 16: // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;

            case 17: // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;

            case 18: // Reset playback progress.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track, the player position resets too. For any
                    // other row, only the cached progress is zeroed, and that requires a connected
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19: // Delete from cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through break: download-then-play with a created PendingIntent, and play
        // (14 or 15).
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    // The info entry is added only when the item exists. Every entry uses its
                    // action as group ID and the position as item ID for onContextItemSelected.
                    menu.setHeaderTitle(selectedItem.title);

                    // Add track information.
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add ringtone:
                if (ringtoneEnabled && hasTelephony()) {
                    // Hidden on devices without telephony, matching the refusal in setSystemSound.
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                // Add notification sound:
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // Add alarm sound:
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Add share:
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contentTextColor) {
        // A colour of -1 leaves the controls background unchanged. contentTextColor still goes to
        // applyThemeColor, where -1 means derive from the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(contentTextColor);
    }

    /**
     * Checks the "material" variant through the shared checker created in the static block.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the service's playback state. It returns whether anything changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257256 activity;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // True when the service holds this playlist; only then is any row's cache
                    // state made to follow playback.
                    boolean audioServicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // The empty sentinel item makes isSameAs false for every row when the service
                    // plays another playlist.
                    AudioItem currentItem = audioServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each row so onStop's cancel ends it early.
                    for (int n = 0, count = activity.playlist.size(); n < count && !isCancelled(); n++) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(path)) {
                                boolean exists;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A record marked cached whose file is missing, or whose cache is
                                // disabled, loses its cached flag.
                                if (cacheItem.cached) {
                                    String fileName = cacheItem.fileName;
                                    exists = cacheable && activity.audioCacheService != null && fileName != null &&
                                            fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(fileName)).exists();
                                    if (!exists) {
                                        // The local file is gone.
                                        activity.audioCacheService.setFlag(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the flag regains it if the file
                                    // exists. Otherwise its state falls back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String fileName = cacheItem.fileName;
                                        exists = cacheable && activity.audioCacheService != null && fileName != null &&
                                                fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(fileName)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setFlag(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when auto-download is on. A record
                                // still marked PLAYING or STREAMING for a row the service is not
                                // playing is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!audioServicePlaying || !isCurrentItem)) {
                                    // The status is still set to playing but the item isn't.
                                    activity.audioCacheService.setStatus(
                                            path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state is set to STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service leaves it unchanged.
                            if (audioServicePlaying && isCurrentItem) {
                                // Adjust the cache state to match the audio service playback state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as
                    // stored.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(path)) {
                                boolean exists;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    String fileName = cacheItem.fileName;
                                    exists = cacheable && activity.audioCacheService != null && fileName != null &&
                                            fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String fileName = cacheItem.fileName;
                                    exists = cacheable && activity.audioCacheService != null && fileName != null &&
                                            fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
