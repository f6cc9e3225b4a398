/*
 * Shows a list of radio stations in a RecyclerView and controls playback through a bound audio
 * service, keeping the play, pause, time and title views in step with local broadcasts from that
 * service. The playlist is built straight from resource arrays, or, when it is expandable, comes
 * from a separate playlist manager service that loads, expands and saves a JSON file and returns
 * the result through a static holder plus a broadcast. onStart binds the audio service and
 * registers three local receivers, and onStop unbinds, unregisters them and saves the playlist
 * file, so the two calls must stay paired. The fields playlist and audioService are shared by many
 * methods, and the service's playlist counts as this screen's only when isSameAs matches.
 * Context-menu and options-menu items lead to setting sounds, sharing, cache downloads and a
 * track-info dialog that background tasks fill in.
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

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter, which refreshPlaylistView builds with this activity passed
 * three times.
 */
public class Radio257257 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background color from the last toolbar swatch that was not -1; onToolbarSwatchReady paints
     * the music-controls bar with it.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so onCreate can
     * restore it from the StatusText key; the Stopped handling compares it with the no_track
     * string before blanking the title.
     */
    private String statusText;
    /**
     * Cached title view. playTrack and onStop reset it to null, and refreshPlaybackUi writes the
     * service's now-playing text only while it is null, so a reset marks the title as needing a
     * rewrite.
     */
    private TextView trackTitleView;
    /**
     * True when the playlist goes through Radio257257_PlaylistManager instead of being built
     * directly from resource arrays; onRestart reloads and onStop saves the file only when it is
     * set. Saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate on a fresh launch that did not come from a notification; whichever of
     * refreshPlaylistView and onServiceConnected first sees both a playlist and a service clears
     * it, starting track 0 when the service state allows.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Created once in the static initializer; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker themeHelper;
    private AudioService audioService;
    /**
     * Set when the audio connection reports connected, cleared on disconnect or in onStop; onStop
     * unbinds only while it is true.
     */
    private boolean serviceBound;
    /**
     * Mirrors the cache connection's connected state.
     */
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set just before each bindService call so onStart does not issue a second bind before
     * onServiceConnected runs; onStop clears it after unbinding.
     */
    private boolean serviceBindRequested;
    /**
     * The ringtone, notification and alarm flags start false and the share flags true in the
     * constructor; onCreateItemContextMenu adds an entry only for a set flag and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean shareAsAction;
    /**
     * Created in the constructor without a looper argument, so it is bound to the thread that
     * constructs the activity; showTrackInfo and the track-info fetch post their dialog work
     * through it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track index to start once playlist and service are both present; -1 means none. Read from
     * the AutoPlayTrack extra on a fresh start only and reset to -1 once used.
     */
    private int autoPlayTrack;
    /**
     * Item whose details the progress dialog (id 3) fetches. Context menu group 6 sets it,
     * showTrackInfo and a cancelled dialog clear it, and it survives recreation under the
     * GettingTrackInfo key.
     */
    AudioItem pendingTrack;
    /**
     * The task fetching track details; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * A live-stream uri equal to this value skips the network fetch and shows empty stream info at
     * once; it is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private static boolean enabledFlag;
    /**
     * Visibility the blinker gives the time view on its next tick; each tick flips it.
     */
    private boolean timeBlinkVisible;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu expands the item once it does. Saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it. Saved
     * as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be on screen; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description, read from the live view in onSaveInstanceState
     * and reapplied after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are built by showTrackInfo, rendered by onPrepareDialog for dialog 2
     * and saved in instance state; an empty one hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The playlist this screen shows. It is replaced by a loaded or expanded playlist, or by the
     * service's own instance when onServiceConnected finds isSameAs true.
     */
    private Playlist playlist;
    /**
     * Play and pause are looked up lazily and toggled by updatePlayButtons so that exactly one of
     * them is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * One Toast instance reused by showToast.
     */
    private Toast toast;
    /**
     * Tint for the control icons and texts. It keeps the constructor's starting value until
     * applyToolbarColor replaces it with a theme or swatch color.
     */
    private int themeColor;
    private int themeColorAlt;
    /**
     * String resource of the app name, -1 until onCreate looks it up; sharing falls back to it
     * when no track text is available.
     */
    int appNameRes;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Pending permission request: 1, 2 or 3 for ringtone, notification or alarm, or -1 for none.
     * It survives the settings screen and the permission dialogs so the action can resume
     * afterwards.
     */
    private int permissionRequestCode;
    /**
     * Playlist index that the pending request acts on, passed to setRingtoneOrSound as its index
     * argument; -1 when nothing is pending.
     */
    private int permissionSoundType;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private CacheLoader pendingLoader;
    /**
     * Connected cache service, or null; download and delete actions fall back to intents sent to
     * AudioCacheService while it is null, and cancel then does nothing.
     */
    private AudioCacheService cacheService;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Toggles the time view's visibility while playback is paused on this playlist; it starts when
     * that paused state is seen and stops on Preparing, Playing and Stopped, each time leaving the
     * view visible.
     */
    private BlinkTimer blinker;
    /**
     * Updates the time text and seek bar from the service once a second; it reposts itself only
     * while the service reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater;

    /**
     * Sets starting values; the ServiceConnections and Runnables are built here as inner objects
     * that reach back into this instance.
     */
    public Radio257257() {
        this.timeBlinkVisible = false;
        this.appNameRes = -1;
        this.permissionRequestCode = -1;
        this.permissionSoundType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.themeColorAlt = -536870913;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareAsAction = true;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect this stores the service, refreshes the controls and reconciles playlists: a
        // service with no playlist receives this one, and one that isSameAs this one replaces the
        // local object so both sides share a single instance.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                // The binder carries a reference to the service; if it yields null, the checks
                // below skip all playlist work.
                Radio257257.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Radio257257.this.serviceBound = true;
                // Runs before the playlist reconciliation, so it updates the controls only when
                // the service already held this screen's playlist.
                Radio257257.this.refreshPlaybackUi();
                // Resumes the time blinking when the service is paused on this playlist.
                if (Radio257257.this.audioService != null && Radio257257.this.isCurrentPlaylistPlaying() && Radio257257.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio257257.this.blinker != null) {
                    Radio257257.this.blinker.start();
                }
                if (Radio257257.this.playlist != null && Radio257257.this.audioService != null) {
                    final Playlist servicePlaylist = Radio257257.this.audioService.getPlaylist();
                    // Example: a service whose playlist is null or has size 0 adopts this one with
                    // auto-play off and waits for an explicit play.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio257257.this.audioService.setPlaylist(Radio257257.this.playlist);
                        Radio257257.this.audioService.playerType = 3;
                        Radio257257.this.audioService.setAutoPlay(false);
                    } else if (Radio257257.this.playlist.isSameAs(servicePlaylist)) {
                        // Takes the service's instance so its current index and playback state
                        // show in the list, then points the adapter at it.
                        Radio257257.this.playlist = servicePlaylist;
                        Radio257257.this.audioService.playerType = 3;
                        Radio257257.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio257257.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Whichever of this callback and refreshPlaylistView first has both a playlist
                    // and a service performs the auto-play. The precedence is the same: the
                    // explicit index first, then track 0. As in refreshPlaylistView, it plays only
                    // when the service is stopped, or paused on another playlist. Clearing the
                    // flags keeps a later rebind or playlist refresh from starting playback again.
                    final boolean canAutoPlay = Radio257257.this.audioService.isStopped() || (Radio257257.this.audioService.isPaused() && !Radio257257.this.playlist.isSameAs(Radio257257.this.audioService.getPlaylist()));
                    if (Radio257257.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio257257.this.playTrack(Radio257257.this.autoPlayTrack);
                        }
                        Radio257257.this.autoPlayTrack = -1;
                        Radio257257.this.autoPlayPending = false;
                    } else if (Radio257257.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio257257.this.playTrack(0);
                        }
                        Radio257257.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared here; audioService keeps its last value.
                Radio257257.this.serviceBound = false;
            }
        };
        // Once connected the cache service is switched to one cache file and asked to prefetch
        // another, both given by fixed names.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                Radio257257.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Radio257257.this.cacheBound = true;
                Radio257257.this.cacheService.switchCache("audio_cache.dat");
                Radio257257.this.cacheService.prefetchCache("Radio257257_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio257257.this.cacheBound = false;
                Radio257257.this.pendingLoader = null;
            }
        };
        // Each tick flips visibility. Starting with timeBlinkVisible false, the first tick hides
        // the time text and sets the flag, the second shows it again, and so on; nothing happens
        // while the time view has not been found.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio257257.this.currentTimeView != null) {
                    TextView currentTimeView;
                    int visibility;
                    if (Radio257257.this.timeBlinkVisible) {
                        currentTimeView = Radio257257.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        currentTimeView = Radio257257.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    Radio257257.this.timeBlinkVisible = !Radio257257.this.timeBlinkVisible;
                }
            }
        });
        // A position of -1 means the service has none, and the time then reads 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio257257.this.audioService != null) {
                    if (Radio257257.this.seekBar != null) {
                        // With a seek bar present the bar follows the position too, and the repost
                        // goes through the seek bar's message queue.
                        final int position = Radio257257.this.audioService.getPosition();
                        if (position != -1) {
                            Radio257257.this.seekBar.setProgress(position);
                            Radio257257.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio257257.this.seekBar.setProgress(position);
                            Radio257257.this.setTimeText("0:00");
                        }
                        if (Radio257257.this.audioService.isPlaying()) {
                            Radio257257.this.seekBar.postDelayed(Radio257257.this.progressUpdater, 1000L);
                        }
                    } else {
                        // Without a seek bar only the time text changes and the repost goes
                        // through the time view.
                        final int position = Radio257257.this.audioService.getPosition();
                        if (position != -1) {
                            Radio257257.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio257257.this.setTimeText("0:00");
                        }
                        if (Radio257257.this.audioService.isPlaying()) {
                            Radio257257.this.currentTimeView.postDelayed(Radio257257.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.statusText = null;
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. Before
     * onCreateOptionsMenu has found the item it only records progressPending, so the menu can
     * start the spinner later.
     */
    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * Collapses the spinner if the item exists and in any case clears the pending start, so a
     * later menu creation does not show it.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays and
     * save it to the JSON file afterwards; the result arrives as the PLAYLIST_EXPANDED broadcast
     * or as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257257_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Path, modes and id match the resource-built playlist in onCreate: repeat always starts
        // OFF and shuffle follows getPlaylistMode.
        playlistExpander.path = "Radio257257/radio_playlist_964542_661033_257257";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        // The base playlist goes into the manager's static holder before the service is started;
        // the intent itself carries only resource ids, the file name and the save flag.
        Radio257257_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257257_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257257_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257257_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257257_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257257_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Refreshes title, time and play/pause only while the service holds this screen's playlist;
     * otherwise the controls stay as they are.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                // The title is rewritten only after playTrack or onStop reset the cached view, so
                // titles set by broadcasts in between are kept.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                // -1 means the service has no position and shows as 0:00.
                final int position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                this.setTimeText(timeText);
                // Starts the per-second updater only while playing and only once the time view is
                // known.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Sends the LOAD action for the JSON playlist file with a maximum age. onCreate passes 0 when
     * track info is showing and 86400000 ms, one day, otherwise, and onRestart always passes one
     * day; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.action.LOAD", null, this, Radio257257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257257_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Puts the current playlist into the manager's static holder, then sends SAVE for the same
     * JSON file that LOAD reads.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.action.SAVE", null, this, Radio257257_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257257_playlist.json");
        Radio257257_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shuffle and repeat modes live in this fixed-name file (MODE_PRIVATE), apart from the
     * listIndex preferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order: the stored PLAYLIST_MODE preference, the local
     * playlist's mode, the service's mode, and SEQUENTIAL when none of these exist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences prefs = this.getPrefs();
        final String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a stored string that is not a ShuffleMode
        // name.
        Playlist.ShuffleMode playlistMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Records the scroll position and, when a playlist exists, its playback state name and current
     * index in this activity's own preferences file, not the shared file from getPrefs. It does
     * nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // RecyclerView reports -1 when no row is fully visible, for example with an empty
            // list; 0 is stored instead so the saved position is always valid for
            // scrollToPosition.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be separate
     * objects, then persists it so getPlaylistMode returns it from now on.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu items pass null and the indicator toggles pass a string, so only the toggles show a
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service first, then the local playlist, and persists the mode under REPEAT_MODE.
     * A loaded or expanded playlist is set to RepeatMode.OFF by the playlist receiver, whatever
     * this method stored.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, then performs any
     * pending auto-play. The playlist may still be null here, and the adapter receives it as it
     * is.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as item-click and context-menu listener;
        // later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257257));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex comes from savePlaybackState and defaults to 0.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a service the auto-play flags stay set for
        // onServiceConnected to use.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // Example: a service paused on this same playlist stays paused, yet the flags are still
        // cleared.
        boolean samePlaylist = false;
        // An explicit track index takes precedence over the default of track 0.
        if (this.autoPlayTrack < 0) {
            if (this.autoPlayPending) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
            return;
        }
        samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
            this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.autoPlayPending = false;
    }

    /**
     * Makes index current, then asks the service to play it with auto-play off. Nothing more
     * happens when the adapter is missing, the index has no item or the service is not connected;
     * recyclerView must already exist because it is dereferenced.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action name and service class both come from the connected service object,
            // and the index travels as the TRACK_INDEX extra.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached view lets refreshPlaybackUi write the new track's now-playing
            // text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // serviceBindRequested keeps onStart from binding a second time before the
                // connection arrives.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * False for a null uri, true for any other uri that differs from lastBadHtml; onPrepareDialog
     * uses it to choose between fetching stream info and showing empty info.
     */
    private boolean differsFromLastBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Builds share text wrapped in the listening_to string. With a title, the non-empty artist,
     * album and year follow in parentheses, separated by commas, and a shareable uri is appended
     * after a space. Without a title only the uri is used.
     */
    private String formatNowPlaying(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Jazz", empty artist, album "Live" and year "1999" give "Jazz
                // (Live, 1999)"; with all three empty the title stays "Jazz".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable uri yields "Jazz (Live, 1999) " followed by the uri; the space is
                // left out only when the title text is empty.
                if (audioItem.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // No usable title: the raw uri is used, or the text stays empty when the uri is
                // missing too.
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Maps the sound type codes 1, 2 and 4 to display names; any other value throws, so
     * setRingtoneOrSound cannot build a message for an unknown type.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and isPhoneUnsupported for a ringtone (type 1). The first failing check shows a long toast
     * and stops. Only types 1, 2 and 4 are allowed, as getSoundTypeName throws for
     * any other.
     */
    private void setRingtoneOrSound(final int index, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!this.isPhoneUnsupported() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The service receives the item, the playlist's folder and the type code; its
                // outcome arrives as the RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver
                // listens for.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        }
    }

    /**
     * True when there is no TelephonyManager, or when the phone type is not PHONE_TYPE_NONE.
     */
    private boolean isPhoneUnsupported() {
        // "phone" is the telephony service name; a missing manager makes the result true.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores null or empty text. The single Toast is created on first use and then reused with
     * new text, so a new message replaces the text of the one already showing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the request so later callbacks can finish it. Request codes 1, 2 and 3 become sound
     * types 1, 2 and 4. With WRITE_EXTERNAL_STORAGE granted the action runs now and both fields
     * reset to -1; otherwise a rationale dialog or the system request follows and
     * onRequestPermissionsResult completes the action.
     */
    private void runStorageAction(final int permissionRequestCode, final int permissionSoundType) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionSoundType = permissionSoundType;
        // The permission is already held, so the action runs at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequestCode) {
                case 1: {
                    this.setRingtoneOrSound(permissionSoundType, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneOrSound(permissionSoundType, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneOrSound(permissionSoundType, 4);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.permissionSoundType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Rationale dialog: OK asks the system using the stored request code; Cancel, any
            // other button or dismissing the dialog clears the pending request.
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Radio257257.this.permissionRequestCode = -1;
                            Radio257257.this.permissionSoundType = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Radio257257.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio257257.this.permissionRequestCode);
                            return;
                        }
                        default: {
                            Radio257257.this.permissionRequestCode = -1;
                            Radio257257.this.permissionSoundType = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Radio257257.this.permissionRequestCode = -1;
                    Radio257257.this.permissionSoundType = -1;
                }
            });
        } else {
            // The action's code doubles as the permission request code, so
            // onRequestPermissionsResult can tell the three actions apart.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
        }
    }

    /**
     * Before API 23 there is no per-app grant for writing system settings, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Used when setting a sound while the write-settings grant is missing: it explains the need
     * and, on OK, opens the system screen for this package with request code 50. The stored code
     * and index let onActivityResult continue to the storage-permission step afterwards.
     */
    private void requestWriteSettingsAction(final int permissionRequestCode, final int permissionSoundType) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionSoundType = permissionSoundType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio257257.this.permissionRequestCode = -1;
                        Radio257257.this.permissionSoundType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package data uri makes the settings screen open on this app's entry.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        Radio257257.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio257257.this.permissionRequestCode = -1;
                        Radio257257.this.permissionSoundType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio257257.this.permissionRequestCode = -1;
                Radio257257.this.permissionSoundType = -1;
            }
        });
    }

    /**
     * Builds an OK/Cancel dialog; both buttons report to the same listener, which tells them apart
     * by its which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing with the service holding
     * this activity's playlist. A missing button is looked
     * up again on each call.
     */
    private void updatePlayButtons(final boolean playing) {
        // Example: playing true while the service holds another playlist gives showPause false, so
        // play is shown.
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service's playlist isSameAs this screen's, whatever the playback state;
     * audio broadcasts and control updates are ignored otherwise.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /** Aligns the given playlist's current track and state with what the audio service is playing. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Needs both a service and a playlist; when the service has no playlist the new one is
        // simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist already matches the current one, only the playback
                // state is copied before the handover; if it is not the same as the new playlist
                // either, the method returns and the service keeps its playlist.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used only when its item equals what the
                    // service is actually playing; otherwise the new playlist is searched for that
                    // item, first with indexOf, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays an item but reports index -1; if the new
                            // playlist holds that item at position 2, index becomes 2.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still at -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // The service ends up holding the new playlist instance.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Runs when a fetch finishes or fails. It clears the task fields at once, then posts the
     * dialog work to the handler: remove the progress dialog, fill the track-info fields from the
     * item and the stream info, and show dialog 2.
     */
    private void showTrackInfo(final AudioItem pendingTrack, final StreamInfo streamInfo) {
        this.currentTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio257257.this.removeDialog(3);
                    // A null value or the empty() instance, compared by reference, means no stream
                    // details: the title is the item's own and the stream section stays empty.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        String trackInfoTitle;
                        // Example: item title "Station" and song title "Song" become "Station",
                        // two line separators, then "Song".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingTrack.title + property + property + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = pendingTrack.title;
                        }
                        Radio257257.this.trackInfoTitle = trackInfoTitle;
                        // Five lines: online or offline from status, current and unique listeners,
                        // peak, maximum and bitrate.
                        Radio257257.this.trackInfoShoutcast = Radio257257.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + property + Radio257257.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + property + Radio257257.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + property + Radio257257.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + property + Radio257257.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Radio257257.this.trackInfoTitle = pendingTrack.title;
                        Radio257257.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden for fetched info.
                    Radio257257.this.trackInfoArtist = "";
                    Radio257257.this.trackInfoAlbum = "";
                    Radio257257.this.trackInfoYear = "";
                    Radio257257.this.trackInfoDescription = pendingTrack.description;
                    // The description starts at the top; a saved offset applies only when a dialog
                    // is restored.
                    Radio257257.this.trackInfoScrollY = 0;
                    Radio257257.this.showingTrackInfo = true;
                    Radio257257.this.showDialog(2);
                    Radio257257.this.differsFromLastBadHtml(pendingTrack.uri);
                }
            });
        }
    }

    /**
     * Picks the tint: -1 means read the primary color of the theme named by the toolbar_theme
     * attribute, any other value is used as it is. The alternate color starts equal to it and
     * becomes the theme's accent when the attribute gives a theme. Play, pause and stop icons and
     * the title and time texts receive the tint.
     */
    private void applyToolbarColor(final int color) {
        // When the attribute gives 0, themeColor keeps its previous value.
        if (color == -1) {
            final int themeRes = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeRes));
            }
        } else {
            this.themeColor = color;
        }
        this.themeColorAlt = this.themeColor;
        final int toolbarThemeRes = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarThemeRes), this.themeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Finds the time view on first use; calls before the controls exist have no effect.
     */
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text before touching the view, so it can be saved and restored even when the view
     * is missing.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257257_activity_title);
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
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is now present and a request
     * is still pending, the flow continues to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionSoundType != -1) {
                    this.runStorageAction(this.permissionRequestCode, this.permissionSoundType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionSoundType = -1;
            }
        }
        // The superclass also sees every result, request 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators; views with other ids are
     * ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this playlist to the service and resumes at its current index, or at
                // 0 when there is no playlist; nothing happens before the service connects.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent whenever the service is connected, whichever playlist it
            // holds.
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // local current index moves and the list redraws, without starting playback.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads getPlaylistMode, so a stored preference decides the current state
            // even when the local playlist says otherwise.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist position that
     * onCreateItemContextMenu set. Every group handled here returns true, even when its checks
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                // Groups 1 to 3 check their enabled flag again, then go through the write-settings
                // step when that grant is missing and straight to the storage-permission step
                // otherwise.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.runStorageAction(1, itemId);
                    } else {
                        this.requestWriteSettingsAction(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.runStorageAction(2, itemId);
                    } else {
                        this.requestWriteSettingsAction(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.runStorageAction(3, itemId);
                    } else {
                        this.requestWriteSettingsAction(3, itemId);
                    }
                }
                return true;
            }
            // Sharing a row uses formatNowPlaying on that item and falls back to the app name when
            // the result is empty.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem sharedItem = this.playlist.getItem(itemId);
                        if (sharedItem != null) {
                            String text;
                            if ((text = this.formatNowPlaying(sharedItem)).length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // id 3 starts the matching fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.pendingTrack = infoItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download and play: builds a PendingIntent that later plays this position, with the
            // playlist id, the manager's action prefix, the title and a pending LOAD of the JSON
            // file, then passes it with the download request. Live streams and items that are not
            // downloadable are skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from IdGenerator.next();
                        // Android treats PendingIntents with equal intents and equal request codes
                        // as one.
                        final int requestId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = downloadItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257257_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio257257_PlaylistManager.createLoadIntent(this, "Radio257257_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service receives the download directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download only: the same checks as group 11, but the intent path sets AUTOPLAY false
            // and carries no play intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem queueItem = this.playlist.getItem(itemId);
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(queueItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", queueItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a connected cache service; without one nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause (16) and stop (17) apply only to the row that is current in the playlist the
            // service holds.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Resets progress: for the current row of the service's playlist the service position
            // is reset, plus the cache progress when a cache service exists; for other rows only
            // the cache progress, and only with a cache service. The list redraws when anything
            // was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean removed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not connected.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(deleteItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", deleteItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Builds the screen in order: controls, list, restored state, auto-play flags, then the
     * playlist. A non-expandable playlist is built from resources here; an expandable one is
     * requested with LOAD unless the manager is already loading or expanding, in which case the
     * receiver takes the result.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257257_activity_title);
        // The music_controls stub is filled with the radio_controls layout.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // The list uses fixed-size rows in a vertical linear layout; savePlaybackState and
        // refreshPlaylistView read and set its scroll position.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameRes(this);
        }
        boolean showingTrackInfo;
        // Restores what onSaveInstanceState wrote; a restored pending track counts as showing
        // track info for the load decision below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Only a saved non-null status text is put back into the title.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        boolean booleanExtra = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreating the
            // activity, for example on rotation, does not restart the track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Default auto-play of track 0 also needs a fresh start, and the launch must not come from
        // the notification.
        boolean autoPlayPending = false;
        if (bundle == null && !booleanExtra) {
            autoPlayPending = true;
        }
        this.autoPlayPending = autoPlayPending;
        // When the manager is idle the expandability check runs here; when it is busy no new
        // request is sent and only the flags and spinner are set up.
        if (!Radio257257_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257257_track_types, R.array.Radio257257_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // A showing or pending track-info dialog passes 0 as maximum age instead of one
                // day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built here from the four track resource
                // arrays, with the same path, id and modes as expandPlaylist, and bound to the
                // list at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio257257/radio_playlist_964542_661033_257257";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Radio257257_track_files, R.array.Radio257257_track_titles, R.array.Radio257257_track_descriptions, R.array.Radio257257_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start computes
            // expandability here.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257257_track_types, R.array.Radio257257_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio257257_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a content ad into the contentAdLayout container; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means use the theme's color until a toolbar swatch arrives.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: 3 is the progress shown during a fetch, 2 the track-info dialog; other
        // ids go to the superclass.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears the pending item;
                // nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio257257.this.currentTask != null) {
                            Radio257257.this.currentTask.cancel(true);
                            Radio257257.this.currentTask = null;
                            Radio257257.this.pendingTrack = null;
                            Radio257257.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The content view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so the next save does not
                        // mark the dialog as showing.
                        Radio257257.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio257257.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Adjusts the inflated menu: share is pinned or removed according to shareAsAction, refresh is
     * kept only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (this.progressPending) {
                this.updateRefreshItem();
            }
        } else {
            // Clearing refreshItem makes updateRefreshItem only record requests from now on.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Adds context entries for a valid row. The group ids here are the ones onContextItemSelected
     * switches on, and the row position becomes the item id.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the row has an item.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when isPhoneUnsupported is true, the same condition
        // setRingtoneOrSound requires for type 1.
        if (this.ringtoneEnabled && this.isPhoneUnsupported()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the pending item and service reference before the
        // superclass tears down.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Items that set handled return true; the rest, including the shuffle items after changing
        // the mode, also reach the superclass.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track string, plus the current item's shareable uri. Without a service track
                // it uses the playlist's current item, and with nothing at all the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, then starts expansion and the spinner.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll and playback state every time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it is being fetched.
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while it is marked showing and its
        // content view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // A null or empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text = this.getString(R.string.track_has_no_title);
                    } else {
                        text = this.trackInfoTitle;
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section shows heading, divider and text only for non-empty text and hides
                // all three otherwise; album, year, stream and description follow the same
                // pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio257257.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrack: live streams get stream info unless the
            // uri equals lastBadHtml, assets are read through a file descriptor, and other items
            // are fetched remotely. Each path ends in showTrackInfo.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                if (pendingTrack.type.isLiveStream()) {
                    if (this.differsFromLastBadHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        final StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(final StreamInfo streamInfo) {
                                Radio257257.this.showTrackInfo(pendingTrack, streamInfo);
                            }
                        });
                        this.currentTask = streamTask;
                        streamTask.execute(new String[] { pendingTrack.uri });
                        return;
                    }
                    // A known bad stream uri skips the network and shows the item's own title and
                    // description.
                    this.showTrackInfo(pendingTrack, StreamInfo.empty());
                    return;
                }
                this.pendingTrack = pendingTrack;
                final TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                    @Override
                    public void onTrackInfo(final StreamInfo streamInfo) {
                        Radio257257.this.showTrackInfo(pendingTrack, streamInfo);
                    }
                };
                // An asset is opened from the app's assets, relative to the playlist folder when
                // there is one.
                if (pendingTrack.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.currentTask = assetTask;
                    try {
                        final String fileName = pendingTrack.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder, or no playlist, opens "a.mp3".
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException ex) {
                        // If opening fails the dialog still completes: the fields are cleared and
                        // empty info is shown through the handler.
                        ex.printStackTrace();
                        this.currentTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio257257.this.showTrackInfo(pendingTrack, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets have their uri sent to the remote
                // metadata task.
                final RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                this.currentTask = remoteTask;
                remoteTask.execute(new String[] { pendingTrack.uri });
                return;
            }
            // With no pending item the progress dialog is removed on a later handler turn, after
            // onPrepareDialog returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio257257.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones runStorageAction and its rationale dialog use; a
        // grant runs sound type 1, 2 or 4 on the stored index, and a denial does nothing.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionSoundType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionSoundType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionSoundType, 4);
                }
                break;
            }
        }
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        this.permissionRequestCode = -1;
        this.permissionSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's last status decides: EXPANDED expands again,
        // SAVED reloads the file with a one-day maximum age, and any other status changes nothing
        // beyond the ad refresh.
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        final PlaylistStatus status = Radio257257_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change retains the instance; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Writes the keys onCreate reads back. The description scroll offset is read from the live
        // view only while the track-info dialog is showing; otherwise the TrackInfoScrollY key is
        // not written.
        super.onSaveInstanceState(bundle);
        // A pending fetch is saved as its item so the restored activity treats track info as
        // pending.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service, registers the three local receivers and refreshes the controls;
        // onStop undoes each of these.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already waiting for a connection; the START intent
        // carries PLAYER_TYPE 3 like the play paths.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so repeated start-stop cycles never register a receiver twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Updates the controls from a service that is already bound; after a fresh bind
        // onServiceConnected does this instead.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirror of onStart: saves the playlist unless the manager is busy, cancels cache sync,
        // unbinds, unregisters the receivers, drops cached views and stops the spinner.
        super.onStop();
        // Saving is skipped while the manager is saving or expanding.
        if (this.playlistExpandable && !Radio257257_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again and rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // A swatch background other than -1 colours the controls bar; the foreground is passed on
        // as the tint, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        Radio257257.themeHelper = new ParentChecker();
        Radio257257.enabledFlag = true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace the local one with
     * repeat OFF and the stored shuffle mode, are synced with the service and bound to the list; a
     * missing file triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service held
                // nothing or the previous local playlist.
                final boolean updateService = Radio257257.this.audioService != null && (Radio257257.this.audioService.getPlaylist() == null || Radio257257.this.audioService.getPlaylist().isSameAs(Radio257257.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio257257.this.getPlaylistMode();
                // The result is read from the manager's static holder; the broadcast does not
                // carry it.
                final Playlist loadedPlaylist = Radio257257_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio257257.this.playlist = loadedPlaylist;
                    Radio257257.this.playlist.repeatMode = repeatMode;
                    Radio257257.this.playlist.shuffleMode = playlistMode;
                    Radio257257.this.syncServicePlaylist(Radio257257.this.playlist);
                    Radio257257.this.refreshPlaylistView();
                    // A loaded playlist is saved back right away; the expanded branch below does
                    // not save, since the expand request set SAVE_AFTER_EXPANDING.
                    Radio257257.this.savePlaylistFile();
                    if (updateService) {
                        Radio257257.this.audioService.setPlaylist(Radio257257.this.playlist);
                        Radio257257.this.audioService.playerType = 3;
                    }
                    Radio257257.this.refreshPlaybackUi();
                    // Restarts the blinking if the service is paused on the new playlist.
                    if (Radio257257.this.audioService != null && Radio257257.this.isCurrentPlaylistPlaying() && Radio257257.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio257257.this.blinker != null) {
                        Radio257257.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded again.
                Radio257257.this.expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Radio257257.this.audioService != null && (Radio257257.this.audioService.getPlaylist() == null || Radio257257.this.audioService.getPlaylist().isSameAs(Radio257257.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio257257.this.getPlaylistMode();
                final Playlist expandedPlaylist = Radio257257_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Radio257257.this.playlist = expandedPlaylist;
                    Radio257257.this.playlist.repeatMode = repeatMode;
                    Radio257257.this.playlist.shuffleMode = playlistMode;
                    Radio257257.this.syncServicePlaylist(Radio257257.this.playlist);
                    Radio257257.this.refreshPlaylistView();
                    if (updateService) {
                        Radio257257.this.audioService.setPlaylist(Radio257257.this.playlist);
                        Radio257257.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                Radio257257.this.hideRefreshSpinner();
            } else if ("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio257257.this.hideRefreshSpinner();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio257257.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a missing or unknown value throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, resets time and seek bar to zero and stops the
                    // blinking with the time left visible.
                    case Preparing: {
                        if (Radio257257.this.audioService != null) {
                            Radio257257.this.setTrackTitle(Radio257257.this.audioService.getNowPlayingText());
                        }
                        Radio257257.this.updatePlayButtons(true);
                        if (Radio257257.this.blinker != null && Radio257257.this.currentTimeView != null) {
                            Radio257257.this.blinker.stop();
                            Radio257257.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio257257.this.seekBar != null) {
                            Radio257257.this.seekBar.setProgress(0);
                        }
                        Radio257257.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped shows play, resets to 0:00 and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (Radio257257.this.seekBar == null) {
                            Radio257257.this.seekBar = (SeekBar) Radio257257.this.findViewById(R.id.seekbar);
                        }
                        if (Radio257257.this.seekBar != null) {
                            Radio257257.this.seekBar.setProgress(0);
                        }
                        Radio257257.this.setTimeText("0:00");
                        Radio257257.this.updatePlayButtons(false);
                        if (Radio257257.this.blinker != null && Radio257257.this.currentTimeView != null) {
                            Radio257257.this.blinker.stop();
                            Radio257257.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio257257.this.statusText != null && !Radio257257.this.statusText.equals(Radio257257.this.getString(R.string.no_track))) {
                            Radio257257.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes title and time through refreshPlaybackUi, which starts the
                    // per-second updater when the time view exists.
                    case Playing: {
                        Radio257257.this.refreshPlaybackUi();
                        Radio257257.this.updatePlayButtons(true);
                        if (Radio257257.this.blinker != null && Radio257257.this.currentTimeView != null) {
                            Radio257257.this.blinker.stop();
                            Radio257257.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts the time blinking.
                    case Paused: {
                        Radio257257.this.updatePlayButtons(false);
                        if (Radio257257.this.blinker != null) {
                            Radio257257.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the rows follow the service.
                final RecyclerView.Adapter adapter = Radio257257.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is missing.
                if (Radio257257.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    Radio257257.this.seekBar.setProgress(intExtra);
                    Radio257257.this.setTimeText(TimeFormatter.format(intExtra));
                } else {
                    Radio257257.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0)));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio257257.this.getString(R.string.no_track);
                } else if (Radio257257.this.audioService != null && Radio257257.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio257257.this.statusText != null && !Radio257257.this.statusText.equals(Radio257257.this.getString(R.string.no_track))) {
                    // A non-empty text while stopped is blanked unless the title already reads
                    // no_track.
                    nowPlaying = "";
                }
                Radio257257.this.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a missing message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio257257.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-item state in line with the files on
     * disk, the cache settings and what the audio service is playing. owner must be set before
     * execute; the result says whether anything changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; the creator assigns it.
         */
        Radio257257 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                // Both settings are read once before the loop.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // With another playlist in the service no item is current, so comparisons run
                    // against AudioItem.empty().
                    final AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancel such as the one in
                    // onStop stops the pass between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A cached flag survives only with caching enabled and the file
                                // present; a DOWNLOADED item without the flag gets it when the
                                // file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.owner.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.cacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on, except
                                // live streams and items that are not downloadable; a PLAYING or
                                // STREAMING state on any item other than the current one becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is left unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playingState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setStatus(uri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the cached flag and the DOWNLOADED
                    // state are reconciled.
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.cacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged state leaves the list alone.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
