/*
 * Shows a list of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, which reports state, position, now-playing text and errors back as local
 * broadcasts handled by AudioServiceReceiver. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio257318_PlaylistManager. That service hands the result over
 * through its static loaded-playlist slot and announces it with broadcasts that
 * PlaylistManagerReceiver turns into UI and service updates. onStart binds the audio service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so every
 * service-driven update happens between those two calls. Context menu choices are routed by menu
 * group id to playback, caching, sharing, a track info dialog and setting system sounds. Setting a
 * sound runs a two-step permission flow that keeps its target in pendingRequestCode and
 * pendingTrackIndex.
 */
package com.mivorio.dev661033.app964542;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is itself the click listener for the control buttons and the item click and context
 * menu listener of the PlaylistAdapter; refreshPlaylistView passes this for all three roles.
 */
public class Radio257318 extends com.mivorio.dev661033.app964542.MivorioActivity
        implements View.OnClickListener,
        com.mivorio.dev661033.app964542.PlaylistAdapter.ItemClickListener,
        com.mivorio.dev661033.app964542.PlaylistAdapter.ContextMenuListener {

    /**
     * -1 until onCreate fills in the string resource of the app name.
     */
    int appNameRes = -1;
    /**
     * Background color of the control bar, written by onToolbarSwatchReady only when a real swatch
     * (not -1) arrives.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop images and text color for the title and time views;
     * applyToolbarTheme replaces this starting value with the theme or swatch color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Accent color that applyToolbarTheme derives from the toolbar theme, falling back to
     * primaryColor when the theme attribute is missing.
     */
    private int secondaryColor = 0xdfffffff;

    static private boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, with the tag "material".
     */
    static private ParentChecker helper = new ParentChecker();

    /**
     * Inner receiver, so it reads and writes this activity's views and fields directly; onStart
     * registers it for the five AudioService actions and onStop unregisters it.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts are dropped unless the service is playing this activity's own playlist,
            // so playback started from another screen does not move these controls or this title.
            if (!isPlaybackActive())
                return;

            // The state travels as an enum name; valueOf throws NullPointerException if the extra
            // is missing and IllegalArgumentException if the name is not a PlaybackState constant.
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is starting: show its title, switch to the pause button, stop
                    // the paused blinking and reset the seek bar and time to zero.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        // Stopping the blink timer leaves the time view in whatever visibility the
                        // last tick set, possibly INVISIBLE, so it is forced back to VISIBLE.
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackUi copies position and title from the service and starts the
                    // once-a-second progress ticker while the service reports playing.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updateControlVisibility(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // While paused the pause button gives way to play and the time text starts
                    // blinking through blinkTimer.
                    case Paused:
                    {
                        updateControlVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track placeholder,
                        // which is then kept as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows show each track's state, so the whole list is redrawn after any state
                // change; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing; the same number drives
                    // both the seek bar and the formatted time text.
                    int trackPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setTimeText(getTimeText(trackPosition));
                } else {
                    int trackPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(getTimeText(trackPosition));
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder; a non-empty text is
                // replaced by an empty title when the service has stopped and the placeholder is
                // not already shown, matching what the Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing to do
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                // An error message replaces the track title; an error without a message leaves the
                // title untouched.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE commands sent by loadPlaylist,
     * expandPlaylist and savePlaylist; the playlist itself is not in the intent but is fetched
     * from Radio257318_PlaylistManager.getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String intentAction = intent.getAction();
            Playlist playlist;
            boolean addIfNeeded;

            if ("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the previous one: true when the service has none or plays the same
                // playlist, meaning it should be handed the new one.
                addIfNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio257318.this.playlist));
                // A loaded playlist always starts with repeat off, while the shuffle mode comes
                // from the stored preference through getPlaylistOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                playlist = Radio257318_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio257318.this.playlist = playlist;
                    Radio257318.this.playlist.repeatMode = repeatMode;
                    Radio257318.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track pointing at the same
                    // item inside the newly loaded playlist before the list is redrawn.
                    syncServicePlaylist(Radio257318.this.playlist);
                    refreshPlaylistView();
                    // The loaded copy is written back so the current shuffle and repeat modes are
                    // stored with it.
                    savePlaylist();
                    if (addIfNeeded) {
                        audioService.setPlaylist(Radio257318.this.playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this playlist the time text resumes blinking,
                    // since the earlier STATE_CHANGED may have arrived while the receiver ignored
                    // it.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources; the
                // manager answers that request with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same hand-over as PLAYLIST_LOADED, without the explicit save, since
                // expandPlaylist already asks the manager to save after expanding.
                addIfNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio257318.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                playlist = Radio257318_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio257318.this.playlist = playlist;
                    Radio257318.this.playlist.repeatMode = repeatMode;
                    Radio257318.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio257318.this.playlist);
                    refreshPlaylistView();
                    if (addIfNeeded) {
                        audioService.setPlaylist(Radio257318.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is collapsed even when no playlist came back, so it never
                // stays spinning after an expansion result.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status is an enum name; only ERROR_EXPANDING needs UI work, stopping the
                    // refresh spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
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
     * Local (in-process) broadcast manager used to register and unregister all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onStart and onStop; onStart creates the receiver only when this is
     * null, so it is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Pending action between requesting permission and authorizing it
    private int pendingRequestCode = -1;
    /**
     * -1 means nothing is pending; both pending fields are set together and reset to -1 together
     * once the request ends in any way.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set when playerConnection connects and cleared in onDestroy; unbinding in onStop only clears
     * serviceBound, so this reference can outlive the binding.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until unbinding or disconnection.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been requested but may not be connected yet, so onStart does not bind
     * a second time; onStop resets it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance so both share current index and state.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart; the service itself is given player type 3 by each
     * call in this class.
     */
    private com.mivorio.dev661033.app964542.PlayerType playerType = com.mivorio.dev661033.app964542.PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Compared with an item's uri by hasNewHtml to decide whether a live stream's info must be
     * fetched; kept across recreation under the key "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Metadata task behind the track info progress dialog; cancelled when that dialog is cancelled
     * or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info is being fetched; saved as "GettingTrackInfo" so a recreated activity can
     * restart the fetch.
     */
    AudioItem pendingItem;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Created when the activity is instantiated, so it posts to the main thread's looper;
     * showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Cached title view; onStop and playTrackAt set it to null, and refreshPlaybackUi takes null
     * as the cue to reload the now-playing text.
     */
    private TextView titleView;
    private TextView timeView;
    /**
     * Visibility the next blink tick applies to the time view; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Looked up lazily and nulled in onStop; the receiver and progressRunnable also work without
     * it, updating only the time text.
     */
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing, and saved as
     * "StatusText" so the title survives recreation.
     */
    private String statusText;

    // Track information
    View trackInfoView;
    /**
     * The track* fields are the contents of the track info dialog (id 2), filled by showTrackInfo,
     * read by onPrepareDialog and saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState only while
     * the dialog is showing and reapplied after layout.
     */
    int trackInfoScrollY;

    /**
     * Set when cacheConnection connects; the download and delete actions fall back to
     * AudioCacheService intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The ringtone, notification and alarm flags gate both the context menu entries and their
     * handlers; with false they add no menu entries and their groups do nothing when selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry in the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuShown = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while the info dialog should show; onCreate passes a max age of 0 instead of a day to
     * loadPlaylist when this is restored as true.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;
    /**
     * True only on a fresh launch not opened from a notification; consumed once by whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service.
     */
    private boolean autoStart;
    /**
     * True when the playlist goes through the manager (load, expand, save) instead of being built
     * directly; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track to start from the "AutoPlayTrack" launch extra, read only on a fresh create; -1 means
     * none, and it takes precedence over autoStart.
     */
    private int autoPlayTrack = -1;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.action.SAVE", null, this, Radio257318_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257318_playlist.json");
        // The manager takes the playlist from this static slot, so it must be set before
        // startService sends the SAVE command.
        Radio257318_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences loadPlayerPrefs() {
        // Player preferences shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE; the
        // list scroll position lives separately in getPreferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * lastLoadLimit is passed as the manager's maximum age in milliseconds; onCreate and onRestart
     * pass one day, and onCreate passes 0 when a track info dialog or fetch is being restored.
     */
    private void loadPlaylist(long lastLoadLimit) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.action.LOAD", null, this, Radio257318_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257318_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", lastLoadLimit);
        startService(intent);
    }

    /**
     * Builds a bare playlist carrying path, modes and id, leaves it in the manager's static slot,
     * and sends the resource array ids so the manager can expand it and save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257318_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257318/radio_playlist_964542_661033_257318";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the playlist id, the same as in the direct build in onCreate.
        expander.id = getClass().getName();
        Radio257318_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257318_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257318_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257318_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257318_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257318_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner now, or records that it should show once the options menu
        // exists.
        updateRefreshItem();
    }

    /**
     * At most one of play and pause is visible: pause only when playing is true and this
     * activity's playlist is the one the service plays, play in every other case.
     */
    private void updateControlVisibility(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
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

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, then appends the uri when
     * shareable. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * With no title the uri alone is used. A null item or one with neither title nor uri gives an
     * empty string. The result always passes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                boolean hasItemExtras = hasArtist || hasAlbum || hasYear;
                if (hasItemExtras) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
                statusText = trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                statusText = item.uri;
            }
        }
        statusText = getString(R.string.listening_to, statusText);
        return statusText;
    }

    /**
     * True only when the bound service plays a playlist that isSameAs this activity's playlist;
     * most receiver and control logic is gated on this.
     */
    private boolean isPlaybackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise true only
     * when the path the cache service maps it to exists as a file. CacheSyncTask calls it with a
     * cache item's file name.
     */
    static boolean isCachedFile(Radio257318 activity, String fromUri) {
        if (activity.cacheService != null && fromUri != null && fromUri.length() > 0) {
            String cachePath = activity.cacheService.getCachePath(fromUri);
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * plays some other playlist that neither matches the current one nor isSameAs the new one, the
     * method returns without touching the service. Otherwise the service's index is kept if it
     * still points at the item the service is playing; if not, that item is looked up in the new
     * list first by item and then by uri. Example: index 3 no longer holds the current item, which
     * is found at 5, so 5 becomes current. An index that is not valid in the new list is left
     * unapplied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Replacing the playlist could make the track index invalid, so check
                    // the current item by index or uri in the new playlist
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceTrackIndex = newPlaylist.indexOf(item);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the service is playing. Its activity field must be set before execute. The
     * Boolean result says whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257318 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updatedUI = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepAudioCacheFiles = CacheSettings.isCacheEnabled();
                boolean downloadAudioCache = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is an empty item so no
                    // track of this list counts as current.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop tests isCancelled on each track so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A record flagged as cached keeps its flag only if caching is
                                // enabled and its file still exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    boolean deleteFile = true;
                                    if (keepAudioCacheFiles && activity.isCachedFile(activity, cacheItem.fileName)) {
                                        deleteFile = false;
                                    }
                                    if (deleteFile) {
                                        activity.cacheService.setFlag(fromUri, false);
                                        updatedUI = true;
                                    }
                                } else {
                                    // A downloaded record that is not flagged as cached is flagged
                                    // when its file exists and caching is enabled, and reset to
                                    // NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExist = false;
                                        if (keepAudioCacheFiles && activity.isCachedFile(activity, cacheItem.fileName)) {
                                            cacheFileExist = true;
                                        }
                                        if (cacheFileExist) {
                                            activity.cacheService.setFlag(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updatedUI = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued downloads are restarted only when downloading is enabled
                                // and the item is downloadable and not a live stream.
                                if (downloadAudioCache
                                        && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Restart download
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) {
                                    // Reset to stopped if not playing the track.
                                    if (!playing || !isCurrentItem) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updatedUI = true;
                                    }
                                }
                            }

                            // The current track's record then takes the live state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // left unchanged when stopped.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updatedUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-versus-flag reconciliation runs
                    // and playback states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (keepAudioCacheFiles && activity.isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepAudioCacheFiles && activity.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedUI = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updatedUI);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updatedUI = (Boolean)result;
            // The list is redrawn only if the task was not cancelled and some record changed.
            if (!isCancelled() && updatedUI) {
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
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row (-1 when no row is fully visible becomes 0), and, with a
     * playlist, its playback state name and current index. Nothing is written before layoutManager
     * exists. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Created once with this activity as click and context menu listener; later calls only
            // swap the playlist into the existing adapter.
            recyclerView.setAdapter(new com.mivorio.dev661033.app964542.PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio257318));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Consumes the pending automatic start once both playlist and service exist. Playback
        // starts only when the service is stopped, or paused on a different playlist, so a track
        // already playing or paused here is not restarted. The flags are cleared whether or not
        // playback started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStart = false;
            } else if (autoStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoStart = false;
            }
        }
    }

    /**
     * Marks trackIndex as current, then, if the adapter has an item there and the service is
     * bound, hands the playlist to the service with autoplay off and sends the play action with
     * the index. recyclerView must already exist. With no item or no service only the current
     * index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null; // re-read the title view on the next refresh
            // Without a binding the service is bound here with the same intent and serviceStarted
            // records the pending bind; a bound service only needs the UI refreshed.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. setRingtone passes it only the type it was given.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resid = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resid = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resid = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resid);
    }

    /**
     * Records the pending sound request, then explains why write-settings access is needed. OK
     * opens the system screen for this package with request code 50, which onActivityResult picks
     * up; cancel, back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        Radio257318.this.pendingRequestCode = requestCode;
        Radio257318.this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio257318.this.pendingRequestCode = -1;
                                Radio257318.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Radio257318.this.pendingRequestCode = -1;
                                Radio257318.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio257318.this.pendingRequestCode = -1;
                        Radio257318.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the sound once storage permission is held, and asks for it otherwise. requestCode 1, 2
     * and 3 select ringtone, notification and alarm. They are the same numbers used as context
     * menu groups and as permission request codes. The trackIndex argument is the track index,
     * which setRingtone receives as trackPosition.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        Radio257318.this.pendingRequestCode = requestCode;
        Radio257318.this.pendingTrackIndex = trackIndex;
        // Storage permission already granted: the sound is set at once and the pending values are
        // cleared.
        if (ContextCompat.checkSelfPermission(Radio257318.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            int type;
            switch (requestCode) {
                case 1: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, type);
                    break;
                }
                case 2: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, type);
                    break;
                }
                case 3: {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, type);
                    break;
                }
                default:
                    break;
            }
            Radio257318.this.pendingRequestCode = -1;
            Radio257318.this.pendingTrackIndex = -1;
        } else {
            // The rationale dialog's OK requests the permission with pendingRequestCode as the
            // request code, so onRequestPermissionsResult can tell which sound type was meant.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] permissions = new String[1];
                                        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(Radio257318.this, permissions, Radio257318.this.pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Radio257318.this.pendingRequestCode = -1;
                                        Radio257318.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        Radio257318.this.pendingRequestCode = -1;
                                        Radio257318.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio257318.this.pendingRequestCode = -1;
                                Radio257318.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: ask directly, using the sound type number 1 to 3 as the
                // request code.
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio257318.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Below API 23 (M) there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.provider.Settings.System.canWrite(Radio257318.this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257318_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The write-settings check is
     * repeated because the result code of that system screen is not used. If access is now granted
     * and a request is pending, the flow continues into the storage permission step; otherwise the
     * pending values are cleared. super is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * -1 means "use the toolbar theme's primary color"; if the theme attribute is missing as well,
     * primaryColor keeps its previous value, at first 0xdfffffff. The accent is then derived from
     * the theme and the three control images and two text views are tinted.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeTagId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeTagId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeTagId));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int themeTagId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeTagId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeTagId), primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A stored PLAYLIST_MODE wins; without one, the playlist's own mode is used, then the
     * service's, then SEQUENTIAL. The stored string must be a ShuffleMode name, which
     * setPlaylistMode writes with name(); any other string makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        SharedPreferences prefs = loadPlayerPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistOrder = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (playlistOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistOrder;
    }

    /**
     * Acts only while this playlist is the service's. A null titleView means no title has been set
     * since onStop or playTrackAt, so the now-playing text is read again. A position of -1 shows
     * 0:00. While playing, the progress ticker is scheduled one second ahead.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setTimeText(time != -1 ? getTimeText(time) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Formats a position for the time view and is also used by the receiver and the progress
     * ticker.
     */
    static String getTimeText(int time) {
        return TimeFormatter.format(time);
    }

    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass null to skip the toast.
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
     * Copies the service position to the seek bar and time text, then reposts itself every 1000 ms
     * while the service reports playing, stopping as soon as it pauses or stops. A position of -1
     * sets the bar to -1 and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) { // can be null
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(getTimeText(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(getTimeText(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binding callback for AudioService; the binder is a ServiceBinder whose serviceRef points at
     * the service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioService audioService = (AudioService) binder.serviceRef.get();
            Radio257318.this.audioService = audioService;
            serviceBound = true;

            refreshPlaybackUi();
            // If the service is already paused on this playlist, the time text starts blinking, as
            // the Paused broadcast would have done.
            if (Radio257318.this.audioService != null && isPlaybackActive()
                    && Radio257318.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && Radio257318.this.audioService != null) {
                Playlist servicePlaylist = Radio257318.this.audioService.getPlaylist();
                // A service with no or an empty playlist is given this one. If it already plays
                // the same playlist, its instance is adopted here and in the adapter so both show
                // one current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio257318.this.audioService.setPlaylist(playlist);
                    Radio257318.this.audioService.playerType = 3;
                    Radio257318.this.audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    Radio257318.this.audioService.playerType = 3;
                    Radio257318.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The pending automatic start runs as soon as the service connects, with the
                // stopped-or-paused test made in refreshPlaylistView. Both flags are cleared so
                // that method does not start it again.
                boolean canAutoPlay = Radio257318.this.audioService.isStopped() || (Radio257318.this.audioService.isPaused() && !playlist.isSameAs(Radio257318.this.audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService stays set, so later calls still reach the old
            // reference.
            serviceBound = false;
        }

    };

    /**
     * Binding callback for AudioCacheService; switchCache is called before prefetchCache, and both
     * are given fixed cache file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService cacheService = (AudioCacheService) binder.serviceRef.get();
            Radio257318.this.cacheService = cacheService;
            cacheBound = true;

            Radio257318.this.cacheService.switchCache("audio_cache.dat");
            Radio257318.this.cacheService.prefetchCache("Radio257318_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }

    };

    /**
     * Each tick flips the time view between visible and invisible; started on pause and stopped on
     * prepare, play and stop, which also force the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track through
        // playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Lower-cases the type name and appends "_event", giving "radio_event".
     */
    static private String getEventName() {
        String result = "Radio";
        result = result.toLowerCase() + "_event";
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();
            // Play resends the whole playlist and its current index, 0 without a playlist, with
            // player type 3.
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (vId == R.id.prev) {
                // With this playlist playing, previous is left to the service; otherwise only the
                // selection moves and the rows are redrawn, without starting playback.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio257318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio257318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored or effective mode;
                // any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist and stores its name under
     * PLAYLIST_MODE, where getPlaylistOrder reads it; the options menu passes a null message to
     * skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistOrder, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistOrder;
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistOrder;
        }
        SharedPreferences prefs = loadPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = loadPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even when the title view cannot be found, so onSaveInstanceState
        // still keeps the latest title.
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when shareMenuShown
        // is false.
        if (shareMenuShown) {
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

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Null until the options menu is built, and whenever the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested with no menu item yet; onCreateOptionsMenu applies it
     * later, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean showProgress;
    /**
     * True for expandable playlists, which offer the refresh item; saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * Expands the refresh item's action view; without an item it records showProgress so the menu
     * can do it once built.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Collapses the refresh action view when present and clears any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each context menu entry carries the track index as its item id and the action as its group
     * id. Groups: 6 info, 1 to 3 sounds, 4 share, 14 and 15 play, 11 download then play, 12
     * download, 13 cancel, 19 delete, 16 pause, 17 stop, 18 reset position. Handled groups return
     * true and unknown ones go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An entry without an item id is not one of this activity's track entries and goes to
        // super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            AudioItem playlistItem;
            Intent intent;
            switch (item.getGroupId()) {

                case 6:
                    if (playlist != null) {
                        // The item is kept in pendingItem and the progress dialog (id 3) is shown;
                        // onPrepareDialog then starts the matching metadata fetch.
                        playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            boolean isLiveAudio = playlistItem.type.isLiveStream();
                            if (isLiveAudio) {
                                pendingItem = playlistItem;
                                showDialog(3);
                            } else {
                                pendingItem = playlistItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                case 14:
                case 15: {
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null) {
                                String statusText;
                                // Share text comes from buildNowPlayingText for the chosen track,
                                // falling back to the app name.
                                statusText = buildNowPlayingText(playlistItem);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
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

                case 1:
                    // The sound groups first need write-settings access; when it is missing the
                    // system settings screen is offered, and the storage permission step follows
                    // on return.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null && playlistItem.isDownloadable()) {
                            if (!playlistItem.type.isLiveStream()) {
                                // requestCode and the second IdGenerator value give the two
                                // PendingIntents distinct request codes, so equal intents built
                                // for other downloads do not reuse one PendingIntent.
                                int requestCode = IdGenerator.next();

                                Playlist playlistToCache = playlist;
                                String statusText = playlistItem.title;
                                int trackIndex = itemId;
                                // Play intent fired when the download completes; it carries the
                                // track index, player type 3, playlist id, manager action prefix,
                                // title and a PendingIntent that reloads the saved playlist file.
                                intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                                if (playlistToCache != null) {
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlistToCache.id);
                                }
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257318_PlaylistManager.getActionPrefix());
                                if (statusText != null && !statusText.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", statusText);
                                }
                                Intent loadIntent = Radio257318_PlaylistManager.createLoadIntent(this, "Radio257318_playlist.json");
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service queues the download with the autoplay
                                    // intent; otherwise a DOWNLOAD intent with AUTOPLAY true is
                                    // sent to AudioCacheService.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(playlistItem.uri, false, true, pendingIntent);
                                    } else {
                                        // Fall back to a service intent when the cache service is not bound.
                                        Intent intent2 = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", playlistItem.uri);
                                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent2);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    // When no PendingIntent can be created, a toast is shown and
                                    // the selection still counts as handled.
                                    return true;
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null && playlistItem.isDownloadable()) {
                            if (!playlistItem.type.isLiveStream()) {
                                // Plain download without autoplay, for downloadable non-live items
                                // only.
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.uri);
                                } else {
                                    // Fall back to a service intent when the cache service is not bound.
                                    Intent intent2 = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", playlistItem.uri);
                                    intent2.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                    startService(intent2);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; nothing happens while it is
                    // unbound.
                    if (playlist != null && cacheService != null) {
                        playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            // Deletion goes to the bound cache service, or to a DELETE intent
                            // while it is unbound.
                            if (cacheService != null) {
                                cacheService.deleteCache(playlistItem.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", playlistItem.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only on the track that is current in the playlist the
                        // service plays; other entries are ignored.
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // For the playing track the service position is reset as well; for any
                        // track the cached progress is set to 0 when the cache service is bound,
                        // and rows are redrawn if either happened.
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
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
        }

        return true;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched; dialog 2
     * shows the info in an inflated layout kept in trackInfoView so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so it is
                        // rebuilt next time; with no running task the dialog is only dismissed.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag keeps a later recreation from showing the
                                // dialog again.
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
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            // Chooses the fetch by item kind. Live streams run StreamInfoTask only when
            // hasNewHtml(uri) is true, and otherwise go straight to empty info. Assets run
            // AssetMetadataTask on a descriptor opened under playlist.folder. Any other item runs
            // RemoteMetadataTask on its uri. Each callback ends in showTrackInfo.
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            currentTask = assetTask;
                            try {
                                String filename = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                // With a folder "music" and uri "a.mp3" the asset opened is
                                // "music/a.mp3"; with no or an empty folder the uri is used alone.
                                if (assetPath != null && !"".equals(assetPath)) {
                                    filename = assetPath + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] {fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example when the dialog is restored after
                    // recreation, the dialog is removed from a posted runnable that runs after the
                    // current prepare and show return.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            case 2:
            {
                // Fills the info dialog only while showingTrackInfo is true. The title falls back
                // to track_has_no_title. Artist, album, year, shoutcast and description each show
                // their heading, divider and text only when non-empty, and are GONE otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoArtist);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoAlbum);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoYear);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoShoutcast);
                                trackInfoTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }

                        trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setText(trackInfoDescription);
                                trackInfoTextView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, after
                                // the description text has been laid out.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoTextView != null) {
                                trackInfoTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastHtml; with lastHtml null any non-null uri
     * gives true.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Clears the fetch state, then posts the dialog work to the main thread, since task callbacks
     * may arrive off it.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio257318.this.removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only the shared empty
                    // instance counts as having no info.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after two line
                        // separators. Example: "Station" and "Song" give "Station", a blank line,
                        // then "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + separator + separator + info.getSongTitle() : item.title;

                        String status;
                        // A non-zero status reads as online and zero as offline; listener counts
                        // and bitrate follow, one per line.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        String description = status + separator;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values from an earlier dialog are not
                    // shown again.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257318_activity_title);

        boolean scheduledStart = false;

        // The control bar is inflated into the music_controls stub, and a null result hides the
        // stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the methods that touch recyclerView use it from
        // here on.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Restores the info dialog contents, the pending fetch, the title and the refresh flags; a
        // restored pendingItem counts as a scheduled start, which changes the playlist max age
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                scheduledStart = true;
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
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play extras are read only on a fresh create, so recreating the activity does
            // not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoStart = savedInstanceState == null && !fromNotification;

        // When the manager is not busy, an expandable playlist is loaded (max age one day, or 0
        // when restoring the info dialog or a fetch) and a fixed one is built from resources at
        // once; when it is busy, its later broadcast delivers the playlist.
        if (!Radio257318_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257318_track_types, R.array.Radio257318_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || scheduledStart) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257318/radio_playlist_964542_661033_257318";
                expander = expander.withResources(this,
                                R.array.Radio257318_track_files,
                                R.array.Radio257318_track_titles,
                                R.array.Radio257318_track_descriptions,
                                R.array.Radio257318_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh create; after recreation both flags were restored
                // from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257318_track_types,
                    R.array.Radio257318_track_files);
            }
            // An expansion already running shows the refresh spinner now, or as soon as the menu
            // exists.
            if (Radio257318_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        com.mivorio.dev661033.app964542.AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors the controls from the toolbar theme before any palette swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * A swatch other than -1 colors the control bar. textColor then drives the control tint.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteSwatchColor, int textColor)
    {
        if (paletteSwatchColor != -1) {
            this.toolbarColor = paletteSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable playlist refreshes the ad and resynchronizes with the
        // manager: EXPANDED status expands again, SAVED reloads with a one-day max age, and any
        // other status is left alone.
        if (playlistExpandable) {
            com.mivorio.dev661033.app964542.AdManager.refresh();

            PlaylistStatus status = Radio257318_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving one.
        if (playlistExpandable && !Radio257318_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets serviceStarted so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Dropping the cached views makes refreshPlaybackUi reload the title and the receivers
        // look up the seek bar again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binding happens only when neither bound nor a bind is pending; BIND_AUTO_CREATE creates
        // the service if needed, and the START action carries player type 3.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has cleared it, so a second
        // onStart without onStop does not register it twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects for the first time audioService is null and this does
        // nothing; onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position and playback state on every pause, ahead of any stop or
        // recreation.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled so its callback does not act on a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // Refresh saves the list position, then re-expands the playlist from resources.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else if (itemId == R.id.share) {
            String statusText = "";
            // Share text is built from the service's now-playing text (unless it is the no_track
            // placeholder) plus a shareable uri; without a loaded track it comes from the
            // playlist's current item, and otherwise from the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    statusText = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri()) {
                    if (statusText.length() > 0) {
                        statusText = statusText + " ";
                    }
                    statusText = statusText + item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                statusText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (statusText.length() == 0) {
                statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
            startActivity(intent);
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The info dialog's scroll offset is captured only while it is showing; otherwise the
            // previous trackInfoScrollY is not written.
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Finishes a storage permission request. Codes 1 to 3 match setSoundWithPermission. The
     * pending values are cleared whatever the outcome. If pendingTrackIndex is already -1,
     * setRingtone finds no valid track and shows an error toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, type);
                }
                break;

            case 2:
                if (grantResults.length> 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, type);
                }
                break;

            case 3:
                if (grantResults.length> 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and, for ringtones, telephony. Each failure shows its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    boolean isLiveAudio = item.type.isLiveStream();
                    if (!isLiveAudio) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio257318.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio257318.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(Radio257318.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio257318.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio257318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio257318.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a track's context menu with the track index as item id and the group numbers that
     * onContextItemSelected expects. Invalid indices get no entries. The ringtone entry also
     * requires telephony, and the info entry requires an item at the index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
