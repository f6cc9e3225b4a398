/*
 * Shows a list of radio stations and plays them through a bound AudioService, keeping the
 * play/pause/stop controls, the title and the elapsed time in step with that service's local
 * broadcasts. The playlist is built synchronously from resource arrays, or obtained asynchronously
 * from Radio257283_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts replace the
 * playlist field and hand it to the service. onStart binds the service and registers three local
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them. Context-menu rows
 * can become ringtone, notification or alarm sounds after storage and write-settings permission
 * steps, be shared, be queued for cache download, or have metadata fetched into numbered dialogs 2
 * and 3. Pending auto-play, pending sound requests and track-info text are kept in fields so they
 * outlive the asynchronous service connection, permission callbacks and instance-state saves.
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
 * Acts as its own click listener for the transport buttons and the shuffle and repeat indicators,
 * and as the adapter's item-click and context-menu listener, which is why refreshPlaylistAdapter
 * passes this activity three times to the PlaylistAdapter constructor.
 */
public class Radio257283 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and set to null in onStop, so a cache-status scan still running stops early once
     * the screen leaves view; its loop checks isCancelled between items.
     */
    private PlaylistCacheTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown in the list. It is replaced by the service's own object when the two are
     * isSameAs in onServiceConnected, and by the manager's current playlist after a LOADED or
     * EXPANDED broadcast; until one of the build or load paths runs it is null, and most callers
     * check for that.
     */
    private Playlist playlist;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set, and the value travels through instance state as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Menu item whose action view spins during an expand; it exists only after
     * onCreateOptionsMenu, and is null when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to spin that arrived before refreshItem existed; onCreateOptionsMenu
     * replays it once the item is found, and it is saved across configuration changes.
     */
    private boolean refreshSpinning;
    private CacheLoader cacheHelper;
    private SeekBar progressBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app-name resource is not resolved yet; onCreate fills it from AppInfo, and the
     * share fallback text uses it.
     */
    int appNameRes;
    /**
     * True while dialog 2 is meant to be open; saved with instance state and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Asks for track 0 to be played once the service and playlist are both available; set only for
     * a fresh launch that did not come from the notification.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none. A value of 0 or more
     * takes priority over autoPlayPending, and both are consumed by whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both playlist and service.
     */
    private int autoPlayIndex;
    /**
     * Last text written to the title view, kept even when the view is absent so
     * onSaveInstanceState can store it and onCreate can restore it.
     */
    private String statusText;
    /**
     * Row index of a pending sound request, -1 when none; read after permission dialogs, the
     * permission result and the settings screen return.
     */
    private int pendingTrackIndex;
    private boolean retainingInstance;
    /**
     * Request code of a pending sound request (1 ringtone, 2 notification, 3 alarm), -1 when none.
     * It doubles as the permission request code and is mapped to sound types 1, 2 and 4 before
     * setAsSound.
     */
    private int pendingRingtoneType;
    /**
     * Refreshed from PodcastPreferences on every onStart; the constructor value only covers the
     * time before that.
     */
    private PlayerType playerType;
    private Toast toast;
    private int toolbarColor;
    /**
     * Tint for the control icons and texts; starts at a fixed color constant and is replaced in
     * applyThemeColors by the supplied text color or the toolbar theme's primary color.
     */
    private int controlColor;
    /**
     * Starts equal to controlColor and becomes the theme's accent color when the toolbar theme
     * attribute resolves.
     */
    private int selectedTint;
    private static MivorioActivity.ParentChecker sParentChecker;
    private static boolean sEnabled;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; onStop unbinds only
     * when it is set.
     */
    private boolean serviceBound;
    /**
     * Set while a bindService call is outstanding so onStart does not issue a second one.
     * onServiceConnected leaves it set; onStop clears it together with serviceBound.
     */
    private boolean bindingPending;
    /**
     * These four flags gate both the context-menu entries and their handlers; the constructor
     * turns ringtone, notification and alarm off and sharing on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled;
    /**
     * Next visibility that the blink tick applies to timeView; it flips on every tick.
     */
    private boolean blinkOn;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the activity, which is the main thread; showTrackInfo and the asset-failure path post their
     * dialog work through it.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until a Display is obtained.
     */
    private int displayRotation;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState read its sections and scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside dialog 2; reset to 0 for each new item and
     * restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text (status, listeners, bitrate) for live streams; empty for
     * other items, which hides its section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is saved as GettingTrackInfo so a restored activity
     * reopens the fetch, and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Service obtained from the binder on connect; set to null in onDestroy, and most paths check
     * it before use.
     */
    private AudioService audioService;
    /**
     * Stream URL kept in instance state as LastBad7Html. onPrepareDialog skips the network query
     * for it and shows empty stream info instead. Volatile because it may be read from other
     * threads.
     */
    volatile String lastBadHtml;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the paused-state blinking of the elapsed time; started when the service reports
     * Paused, stopped on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling one-second poll of the playback position.
     */
    private Runnable progressUpdater;
    /**
     * These three codes are the values that startRingtoneAction stores in pendingRingtoneType and
     * passes to requestPermissions; onRequestPermissionsResult switches on them.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * it.
     */
    static final int REQUEST_ACTION_WRITE_SETTINGS = 50;
    /**
     * Play action used for the PendingIntent that starts playback after a cache download finishes.
     */
    static final String ACTION_PLAY = "com.mivorio.dev661033.app964542.audio.action.PLAY";

    static {
        sParentChecker = new MivorioActivity.ParentChecker();
        sEnabled = true;
    }

    /**
     * Sets the -1 sentinels meaning "unset" and creates the service connections, the blink tick
     * and the position poll. They are anonymous inner objects that capture this activity, so each
     * instance gets its own.
     */
    public Radio257283() {
        super();
        this.appNameRes = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.controlColor = -536870913;
        this.selectedTint = -536870913;
        this.serviceBound = false;
        this.bindingPending = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Unwraps the service from the ServiceBinder's serviceRef; later steps still check
                // audioService for null.
                Radio257283.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Syncs title, time and buttons at once, because broadcasts sent before the
                // binding finished were not seen by this screen.
                refreshPlaybackUi();
                // A service paused on this same playlist restarts the blinking time, matching what
                // the Paused broadcast does.
                if (audioService != null && Radio257283.this.isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio257283.this.blinkTimer != null) {
                        Radio257283.this.blinkTimer.start();
                    }
                }
                // Reconciles the two playlists. A missing or empty service playlist is replaced by
                // ours; a playlist isSameAs ours is adopted instead, so both share one object and
                // the adapter shows the service's current index and state.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play only when it interrupts nothing: the service is stopped, or it is
                    // paused on a different playlist. Example: paused on this same playlist gives
                    // false, and the pending request is dropped without playing.
                    final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // The launch-supplied index wins over the generic flag. Both are cleared
                    // whether or not playback started, so the request fires at most once.
                    if (autoPlayIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(Radio257283.this.autoPlayIndex);
                        }
                        Radio257283.this.autoPlayIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; with serviceBound false, onStop skips unbindService.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same binder unwrapping as the player connection, here for the cache service.
                Radio257283.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // Passes the shared audio cache file name first, then this screen's own cache file
                // name for prefetching.
                cacheService.switchCache("audio_cache.dat");
                cacheService.prefetchCache("Radio257283_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Drops cacheHelper along with the flag on disconnect.
                cacheBound = false;
                cacheHelper = null;
            }
        };
        // Each tick toggles timeView between VISIBLE and INVISIBLE, so the time blinks while
        // paused. Callers set it back to VISIBLE right after stop() so it is not left hidden.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio257283.this.timeView != null) {
                    TextView view;
                    int visibility;
                    // Ticks before timeView is looked up do nothing, and blinkOn keeps its value.
                    if (Radio257283.this.blinkOn) {
                        view = timeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        view = timeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Radio257283.this.blinkOn = !Radio257283.this.blinkOn;
                }
            }
        });
        // Reads the service position once per run and reschedules itself one second later only
        // while isPlaying() is true, so the chain stops by itself after pause or stop. A position
        // of -1 means none: the time shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (Radio257283.this.progressBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            progressBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            // The seek bar receives the raw -1 here, while the text shows 0:00.
                            progressBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else {
                        // Without a seek bar only the time text is updated, and the repost goes
                        // through timeView instead of progressBar.
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            Radio257283.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text "title (album, artist, year) uri" from the parts that are non-empty
     * and wraps it in the listening_to string. Example: title "Jazz FM", no album, artist "X",
     * year "1999" gives "Jazz FM (X, 1999)". With no title it falls back to the uri, then to an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only if at least one of album, artist or year is present, and
                // commas go only between present parts; for example, only a year gives "title
                // (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title = title + ", " + artist;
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
                // The uri is appended with one space, and only for items that report a shareable
                // uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Items without a title are named by their uri alone; no parenthesised details are
                // added in this branch.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = nowPlaying;
                }
            }
        } else {
            title = nowPlaying;
        }
        return getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Maps the setAsSound type codes 1, 2 and 4 to display names; any other value throws. These
     * differ from the request codes 1, 2 and 3, and startRingtoneAction maps 3 to 4 before calling
     * setAsSound.
     */
    private String soundTypeName(int i) {
        int stringId;
        switch (i) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(stringId);
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAge as the
     * max-age extra in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * handled by PlaylistManagerReceiver. onCreate passes 0 or one day (86400000 ms); onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.action.LOAD", null, this, Radio257283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257283_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream and swaps progress dialog 3 for info dialog 2.
     * infoTask and pendingItem are cleared first, so onSaveInstanceState no longer stores a fetch
     * in progress; the dialog work is posted through handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // StreamInfo.empty() is compared by identity and stands for "no data": the
                    // dialog then shows only the station title and the statistics section stays
                    // hidden.
                    if (info != null && info != StreamInfo.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        String statusString;
                        // A non-empty song title is shown under the station title, separated by a
                        // blank line (two line separators).
                        if (info.getSongTitle().length() > 0) {
                            Radio257283.this.trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            Radio257283.this.trackInfoTitle = item.title;
                        }
                        // status 0 reads as offline and any other value as online; the listener
                        // counts and bitrate follow, one per line.
                        if (info.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        }
                        else {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfo = statusString + lineSep + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSep + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSep + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSep + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    }
                    else {
                        Radio257283.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Radio257283.this.trackInfoShoutcast = shoutcastInfo;
                    // Stream items carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    Radio257283.this.trackInfoArtist = "";
                    Radio257283.this.trackInfoAlbum = "";
                    Radio257283.this.trackInfoYear = "";
                    Radio257283.this.trackInfoDescription = item.description;
                    // A new item starts its description at the top rather than at the previous
                    // item's scroll position.
                    Radio257283.this.trackInfoScrollY = 0;
                    Radio257283.this.showingTrackInfo = true;
                    Radio257283.this.showDialog(2);
                    Radio257283.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between querying the stream and showing empty info at once.
     */
    private boolean isNewBadHtml(String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Stores the first fully visible row (0 when findFirstCompletelyVisibleItemPosition reports
     * -1), plus the playlist's state name and current index, in this activity's private
     * preferences; refreshPlaylistAdapter scrolls back to listIndex. Nothing is stored before
     * layoutManager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up lazily and keeps it. onStop does not clear timeView, unlike
     * titleView, so this lookup happens at most once per activity once the view is found.
     */
    private void setTimeText(String value) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(value);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * A device without a TelephonyManager counts as having telephony. Phone type
     * PHONE_TYPE_NONE counts as having none.
     */
    private boolean hasTelephony() {
        // getSystemService by the "phone" name returns the TelephonyManager.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the service is bound and holds a playlist isSameAs ours, whether or not it is
     * currently playing. It gates UI syncing and every broadcast in AudioServiceReceiver.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Syncs title, elapsed time, position polling and the play/pause buttons with the service, but
     * only while it holds our playlist; otherwise the controls are left as they are.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                String timeText;
                int position;
                // The title is rewritten only while titleView is null, that is, before the first
                // lookup or after playTrack or onStop cleared it; setTrackTitle then looks the
                // view up again.
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                else {
                    timeText = "0:00";
                }
                this.setTimeText(timeText);
                // Starts the one-second polling chain; progressUpdater keeps reposting itself
                // while playback continues.
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when playing is true and the service
     * holds our playlist; for example, playing=true on another playlist leaves play VISIBLE and
     * pause GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = true;
        if (!playing || !this.isPlaylistPlaying()) {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int playVisibility;
            if (showPause) {
                playVisibility = View.GONE;
            }
            else {
                playVisibility = View.VISIBLE;
            }
            this.playButton.setVisibility(playVisibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int pauseVisibility;
            if (showPause) {
                pauseVisibility = View.VISIBLE;
            }
            else {
                pauseVisibility = View.GONE;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Resolves the shuffle mode in order: the saved PLAYLIST_MODE preference, our playlist, the
     * service, then SEQUENTIAL. ShuffleMode.valueOf throws for a stored name that is not one of
     * its constants.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences preferences = this.getPrefs();
        final String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
     * Rebuilds the playlist from the resource arrays through the PlaylistManager service. A fresh
     * playlist with the saved shuffle mode and repeat OFF is put in the manager's static
     * current-playlist slot before the EXPAND intent is started, and SAVE_AFTER_EXPANDING asks for
     * the JSON file to be written afterward.
     */
    private void expandPlaylist() {
        final Context context = this.getApplicationContext();
        final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.action.EXPAND", null, context, Radio257283_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257283/radio_playlist_964542_661033_257283";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The activity's class name serves as the playlist id.
        expander.id = this.getClass().getName();
        Radio257283_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257283_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257283_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257283_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257283_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257283_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the refresh spinner; PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
        // it.
        this.updateRefreshAction();
    }

    /**
     * Publishes the current playlist in the manager's static slot and asks the manager service to
     * save it to the JSON file. The PLAYLIST_SAVED broadcast that may follow causes no action in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.action.SAVE", null, this, Radio257283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257283_playlist.json");
        Radio257283_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Plays one row: sets the index on our playlist, hands that playlist to the service and sends
     * its play action with TRACK_INDEX. Nothing is sent when the adapter has no item at index or
     * the service reference is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next refreshPlaybackUi write the new track's title.
                titleView = null;
                // If the connection flag is down it binds again, and the connection callback syncs
                // the UI; otherwise the UI is synced immediately.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the request so the callbacks can resume it. Without storage permission it asks for
     * it, showing a rationale dialog first when the platform says one is due, and returns. With
     * permission it maps request code 3 to sound type 4, calls setAsSound and clears the pending
     * fields.
     */
    private void startRingtoneAction(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means storage write access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Radio257283.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        return;
                                    // The negative button and any other result abandon the pending
                                    // request; only the positive button keeps it for the
                                    // permission result.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Request codes 1 and 2 keep their value as sound type; 3 (alarm) becomes type 4, which
        // soundTypeName expects.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, which may be a
     * different object, then persists it under PLAYLIST_MODE so getPlaylistMode prefers it later.
     * A toast is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and our playlist and stores it under REPEAT_MODE.
     * Playlists built or loaded on this screen start with repeat OFF, and onClick cycles from the
     * playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony. Only then
     * is the work handed to SetRingtoneService.
     */
    private void setAsSound(int pos, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot become a sound; the message names the requested
                        // sound type through soundTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type code;
                        // its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat changes replace the shown message instead of
     * queuing several toasts.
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
     * Both buttons share clickListener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Used when canWriteSettings is false. It stores the request, and on OK opens the system
     * write-settings screen for this package with REQUEST_ACTION_WRITE_SETTINGS; onActivityResult
     * resumes through startRingtoneAction if permission now holds.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev661033.app964542");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * file that savePlaylistState writes with getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions have no such runtime
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * color -1 means no color was given: the toolbar theme's primary color is used when the theme
     * attribute resolves, else controlColor keeps its current value. selectedTint falls back to
     * controlColor unless the theme has an accent; the tint then goes to play, pause, stop, title
     * and time.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            this.controlColor = color;
        }
        else {
            final int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
                this.controlColor = color;
            }
        }
        this.selectedTint = this.controlColor;
        final int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.selectedTint = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeResId), this.controlColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.controlColor);
        }
        final TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.controlColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * saved listIndex (0 by default), then consumes pending auto-play with the same rule as
     * onServiceConnected. Without a service the pending values stay for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257283);
                this.trackList.setAdapter(adapter);
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayIndex >= 0) {
                    final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                        this.playTrack(this.autoPlayIndex);
                    }
                    this.autoPlayIndex = -1;
                }
                else {
                    // Nothing is pending, so the flag reset at the end is skipped.
                    if (!this.autoPlayPending) {
                        return;
                    }
                    final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                        this.playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass onCreate runs first and is expected to set the content view, so the
        // findViewById calls below find the layout.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257283_activity_title);
        // Inflates the radio controls into the stub; setInflatedId(NO_ID) keeps the stub's own id
        // on the inflated view, which onToolbarSwatchReady looks up as music_controls.
        final ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when only item contents
        // change.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameRes(this);
        }
        // autoPlay here marks that track info was showing or being fetched; it only chooses a max
        // age of 0 instead of one day for loadPlaylist.
        boolean autoPlay = false;
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = autoPlay;
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html" and
            // "GettingTrackInfo".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                autoPlay = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent launchIntent = this.getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
            // AutoPlayTrack is read only on a fresh launch, so a configuration change does not
            // replay the track.
            if (savedInstanceState == null) {
                this.autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
        }
        boolean startAutoPlay;
        // Auto-play is pending only on a fresh launch that is not from the notification; reopening
        // from the notification or a restore leaves current playback alone.
        if (savedInstanceState == null && !fromNotification) {
            startAutoPlay = true;
        }
        else {
            startAutoPlay = false;
        }
        this.autoPlayPending = startAutoPlay;
        // While a manager job is running, its broadcast will deliver the playlist, so nothing is
        // started here.
        if (!Radio257283_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257283_track_types, R.array.Radio257283_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                if (this.showingTrackInfo || autoPlay) {
                    maxAge = 0L;
                }
                else {
                    // One day, in milliseconds.
                    maxAge = 86400000L;
                }
                this.needRefreshAction = true;
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved shuffle mode and repeat OFF, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257283/radio_playlist_964542_661033_257283";
                final Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio257283_track_files, R.array.Radio257283_track_titles, R.array.Radio257283_track_descriptions, R.array.Radio257283_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // A restored instance keeps its saved flags; a fresh one recomputes them. If an expand
            // is under way the refresh action spins, or is deferred until the menu exists.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257283_track_types, R.array.Radio257283_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio257283_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // getSystemService with "window" returns the WindowManager.
        final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme defaults until onToolbarSwatchReady supplies a swatch color.
        this.applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257283_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio257283.sParentChecker.isReachable(this, "material");
    }

    /**
     * Dispatches by view id. Play hands our playlist to the service and plays its current index (0
     * without a playlist). Prev and next go to the service only while it holds our playlist;
     * otherwise they just move our playlist's index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio257283.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode and confirms
                // with a toast.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or mode counts as OFF; setRepeatMode then still updates the service and the
                // stored preference.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio257283.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * item ids carry the row position; onContextItemSelected decodes both. The ringtone entry
     * additionally requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Sound actions first need write-settings permission on API 23 and above, then
                    // storage permission inside startRingtoneAction.
                    if (canWriteSettings()) {
                        startRingtoneAction(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4: {
                Intent shareIntent = null;
                if (this.shareEnabled) {
                    int stringId;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null) {
                            String text = this.buildNowPlayingText(shareItem);
                            // Fallback share text naming the app when the built text is empty.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            stringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(position);
                    if (infoItem != null) {
                        // Stores the item and shows progress dialog 3; onPrepareDialog for id 3
                        // starts the metadata fetch for pendingItem.
                        infoItem.type.isLiveStream();
                        this.pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                Radio257283.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Download-then-play. A PendingIntent that plays this row on AudioService carries the
            // playlist id, the manager's action prefix and a nested PendingIntent that reloads the
            // JSON playlist. It is queued as the download's completion action, directly on the
            // bound cache service or by a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; with flags 0,
                        // PendingIntents that differ only in extras and share a request code would
                        // be treated as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257283_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257283_PlaylistManager.createLoadIntent(this, "Radio257283_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(cacheItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Plain download without auto-play, only for downloadable items that are not live
            // streams.
            case 12:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(cacheItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancel needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    if (cacheItem != null) {
                        this.cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (this.audioService != null) {
                    boolean canControl;
                    if (this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        canControl = false;
                    } else {
                        canControl = true;
                    }
                    if (canControl) {
                        AudioService service = this.audioService;
                        service.playerType = 3;
                        service.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                if (this.audioService != null) {
                    boolean canControl;
                    if (this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        canControl = false;
                    } else {
                        canControl = true;
                    }
                    if (canControl) {
                        AudioService service = this.audioService;
                        service.playerType = 3;
                        service.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                return true;
            // Restart from the beginning. For the current track the service position is reset;
            // whenever the cache service is bound the row's stored progress is set to 0. The list
            // is redrawn only if one of these ran.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    boolean canControl;
                    if (this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        canControl = false;
                    } else {
                        canControl = true;
                    }
                    if (canControl) {
                        AudioService service = this.audioService;
                        service.playerType = 3;
                        service.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file for the row, directly on the bound cache service or by a
            // DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    if (cacheItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(cacheItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", cacheItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon when enabled, and removed from the
        // menu otherwise.
        if (this.shareMenuEnabled) {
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
        // The refresh item exists only while needRefreshAction is set; a spin requested earlier
        // (refreshSpinning) is applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The false argument goes to the superclass's own onCreateOptionsMenu overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the write-settings screen: the stored request resumes only if both pending
        // fields are set and canWriteSettings now returns true; the decision does not use
        // resultCode.
        if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.startRingtoneAction(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch so its callback does not run against this activity
        // after it is destroyed.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        // Dropping audioService makes later null-checked paths skip work on this destroyed
        // instance.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // Prefers the service's now-playing text, unless it equals no_track, plus a shareable
            // uri of the current item. Without a service track it uses our playlist's current
            // item. An empty result becomes the app-name text.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem curItem = this.audioService.getCurrentItem();
                    if (curItem != null && curItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + curItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem curItem = this.playlist.getCurrentItem();
                    text = this.buildNowPlayingText(curItem);
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the scroll row and state first, so the list can return to the same row after
            // the expand.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Radio257283.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The two shuffle items leave handled false, so the superclass still receives them.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row and playback index current.
        this.savePlaylistState();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields every time it is shown. Each section
        // (artist, album, year, stream statistics, description) shows with its heading and divider
        // only when its text is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or missing title falls back to the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio257283.this.trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem; each task's callback later closes dialog
            // 3 and opens dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams query the stream URL unless it equals lastBadHtml, in which case
                // empty info is shown at once. Other items read tags: assets through an
                // AssetFileDescriptor, remote files through their URL.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final StreamResultListener listener = new StreamResultListener(this, item);
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.infoTask = assetTask;
                        try {
                            String assetUrl = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "stations" and uri "a.mp3" open "stations/a.mp3"; an empty or null
                            // folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                assetUrl = folder + "/" + assetUrl;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetUrl)});
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the request is cleared and
                            // AssetFailureRunnable is posted on the handler.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    }
                    else {
                        final RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (this.handler != null) {
                // With no item to fetch, ClearPendingRunnable is posted on the handler instead.
                this.handler.post(new ClearPendingRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes the sound request after storage permission: request codes 1, 2 and 3 map to
        // types 1, 2 and 4. An empty grantResults array counts as denied.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // grantResults is empty when the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending fields are reset in every case, including denials and unrelated request codes.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. The manager's last status EXPANDED re-expands, SAVED
        // reloads with a one-day max age, and other statuses do nothing.
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        final PlaylistStatus status = Radio257283_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved so onCreate can choose a fresh load.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it is shown; otherwise no scroll key
        // is written and onCreate defaults to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start, so changes made on other screens
        // apply here.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding, so repeated starts do not stack bindings;
        // onServiceConnected then syncs the UI and reconciles playlists.
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            final Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null after onStop, so registering is guarded by it and one
        // activity never registers the same receiver twice.
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Syncs the UI at once in case the service is already bound from an earlier start.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // would write the file anyway.
        if (this.playlistExpandable && !Radio257283_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start; timeView is
        // kept.
        this.titleView = null;
        this.progressBar = null;
        this.stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks the spin request; if the menu item exists its action view expands now and the request
     * is consumed, otherwise onCreateOptionsMenu applies it later.
     */
    private void updateRefreshAction() {
        this.refreshSpinning = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request, so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // -1 means there is no toolbar color, and the controls keep their background. textColor goes
        // to applyThemeColors, which also treats -1 as none.
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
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
     * Ignores every broadcast while the service holds a different playlist. STATE_CHANGED updates
     * the title, buttons, time and blink, then redraws the list; POSITION_CHANGED updates the seek
     * bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio257283.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws when the STATE extra is missing or names no
                // constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause and resets the time to 0:00 so a new track does not
                    // show the previous position.
                    case Preparing: {
                        if (Radio257283.this.audioService != null) {
                            Radio257283.this.setTrackTitle(Radio257283.this.audioService.getNowPlayingText());
                        }
                        Radio257283.this.updatePlayPauseButtons(true);
                        if (Radio257283.this.blinkTimer != null && Radio257283.this.timeView != null) {
                            Radio257283.this.blinkTimer.stop();
                            Radio257283.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio257283.this.progressBar != null) {
                            Radio257283.this.progressBar.setProgress(0);
                        }
                        Radio257283.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio257283.this.progressBar == null) {
                            Radio257283.this.progressBar = (SeekBar) Radio257283.this.findViewById(R.id.seekbar);
                        }
                        if (Radio257283.this.progressBar != null) {
                            Radio257283.this.progressBar.setProgress(0);
                        }
                        Radio257283.this.setTimeText("0:00");
                        Radio257283.this.updatePlayPauseButtons(false);
                        if (Radio257283.this.blinkTimer != null && Radio257283.this.timeView != null) {
                            Radio257283.this.blinkTimer.stop();
                            Radio257283.this.timeView.setVisibility(View.VISIBLE);
                        }
                        // Stopped clears the title unless it already shows no_track.
                        if (Radio257283.this.statusText != null && !Radio257283.this.statusText.equals(Radio257283.this.getString(R.string.no_track))) {
                            Radio257283.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing syncs the UI, which also restarts the position poll, then makes
                        // sure the time is visible after any blinking.
                        Radio257283.this.refreshPlaybackUi();
                        Radio257283.this.updatePlayPauseButtons(true);
                        if (Radio257283.this.blinkTimer != null && Radio257283.this.timeView != null) {
                            Radio257283.this.blinkTimer.stop();
                            Radio257283.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts the blinking time; the poll stops by itself
                    // because isPlaying() is false.
                    case Paused: {
                        Radio257283.this.updatePlayPauseButtons(false);
                        if (Radio257283.this.blinkTimer != null) {
                            Radio257283.this.blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Radio257283.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio257283.this.progressBar != null) {
                        final int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                        Radio257283.this.progressBar.setProgress(position);
                        Radio257283.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        final int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                        Radio257283.this.setTimeText(TimeFormatter.format(position));
                    }
                    return;
                }
                if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // While the service is stopped, incoming text is blanked unless the title
                        // currently reads no_track. Empty or missing text becomes no_track.
                        if (Radio257283.this.audioService != null && Radio257283.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio257283.this.statusText != null && !Radio257283.this.statusText.equals(Radio257283.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = Radio257283.this.getString(R.string.no_track);
                    }
                    Radio257283.this.setTrackTitle(text);
                }
                else if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio257283.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles manager job results. LOADED and EXPANDED adopt the manager's current playlist with
     * repeat OFF and the saved shuffle mode, then hand it to the service while keeping its current
     * track; LOADED also saves it again. NOT_LOADED falls back to expanding from resources, and an
     * ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useServicePlaylist;
                // useServicePlaylist compares against the playlist held before it is replaced:
                // true when the service has none or holds one isSameAs ours.
                if (Radio257283.this.audioService != null && (Radio257283.this.audioService.getPlaylist() == null || Radio257283.this.audioService.getPlaylist().isSameAs(Radio257283.this.playlist))) {
                    useServicePlaylist = true;
                }
                else {
                    useServicePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio257283.this.getPlaylistMode();
                final Playlist loaded = Radio257283_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio257283.this.playlist = loaded;
                    Radio257283.this.playlist.repeatMode = repeatMode;
                    Radio257283.this.playlist.shuffleMode = shuffleMode;
                    // Hand the loaded playlist to the service, keeping its current track
                    applyTo: {
                        final Playlist target = Radio257283.this.playlist;
                        if (Radio257283.this.audioService != null && target != null) {
                            final Playlist current = Radio257283.this.audioService.getPlaylist();
                            if (current != null) {
                                Playlist.ensureInitialized();
                                // When the service playlist does not match the new one but
                                // isSameAs it, the service's current item is located in the new
                                // list. The service index is kept if it still points at that item,
                                // else the item is searched, then its uri. Example: service on
                                // index 4 whose item now sits at 2 sets index 2.
                                if (!current.matches(Radio257283.this.playlist)) {
                                    if (!current.isSameAs(target)) {
                                        // A different playlist in the service is left in place.
                                        break applyTo;
                                    }
                                    int index = current.getCurrentIndex();
                                    if (index == -1 || !AudioItem.areSame(current.getItem(index), Radio257283.this.audioService.getCurrentItem())) {
                                        final AudioItem currentItem = Radio257283.this.audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = target.indexOf(currentItem);
                                            if (index == -1) {
                                                index = target.indexOfUri(currentItem.uri);
                                            }
                                        }
                                        else {
                                            index = -1;
                                        }
                                    }
                                    if (target.isValidIndex(index)) {
                                        target.setCurrentIndex(index);
                                    }
                                }
                                // Copying the service state lets the adapter mark the playing row
                                // correctly.
                                target.playbackState = Radio257283.this.audioService.getState();
                            }
                            Radio257283.this.audioService.setPlaylist(target);
                            Radio257283.this.audioService.playerType = 3;
                        }
                    }
                    Radio257283.this.refreshPlaylistAdapter();
                    // The loaded playlist is written back, so the saved file reflects the adopted
                    // shuffle and repeat values.
                    Radio257283.this.savePlaylist();
                    // Second hand-off decided before loading; it repeats setPlaylist when the
                    // service had no playlist or one isSameAs the old field.
                    if (useServicePlaylist) {
                        Radio257283.this.audioService.setPlaylist(Radio257283.this.playlist);
                        Radio257283.this.audioService.playerType = 3;
                    }
                    Radio257283.this.refreshPlaybackUi();
                    // A service paused on this playlist restarts the blinking time, as after
                    // binding.
                    if (Radio257283.this.audioService != null && Radio257283.this.isPlaylistPlaying() && Radio257283.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio257283.this.blinkTimer != null) {
                            Radio257283.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from resources;
                // PLAYLIST_EXPANDED follows.
                Radio257283.this.expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useServicePlaylist;
                if (Radio257283.this.audioService != null && (Radio257283.this.audioService.getPlaylist() == null || Radio257283.this.audioService.getPlaylist().isSameAs(Radio257283.this.playlist))) {
                    useServicePlaylist = true;
                }
                else {
                    useServicePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio257283.this.getPlaylistMode();
                final Playlist loaded = Radio257283_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio257283.this.playlist = loaded;
                    Radio257283.this.playlist.repeatMode = repeatMode;
                    Radio257283.this.playlist.shuffleMode = shuffleMode;
                    // Hand the expanded playlist to the service, keeping its current track
                    applyTo: {
                        final Playlist target = Radio257283.this.playlist;
                        if (Radio257283.this.audioService != null && target != null) {
                            final Playlist current = Radio257283.this.audioService.getPlaylist();
                            if (current != null) {
                                Playlist.ensureInitialized();
                                if (!current.matches(Radio257283.this.playlist)) {
                                    if (!current.isSameAs(target)) {
                                        break applyTo;
                                    }
                                    int index = current.getCurrentIndex();
                                    if (index == -1 || !AudioItem.areSame(current.getItem(index), Radio257283.this.audioService.getCurrentItem())) {
                                        final AudioItem currentItem = Radio257283.this.audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = target.indexOf(currentItem);
                                            if (index == -1) {
                                                index = target.indexOfUri(currentItem.uri);
                                            }
                                        }
                                        else {
                                            index = -1;
                                        }
                                    }
                                    if (target.isValidIndex(index)) {
                                        target.setCurrentIndex(index);
                                    }
                                }
                                target.playbackState = Radio257283.this.audioService.getState();
                            }
                            Radio257283.this.audioService.setPlaylist(target);
                            Radio257283.this.audioService.playerType = 3;
                        }
                    }
                    Radio257283.this.refreshPlaylistAdapter();
                    if (useServicePlaylist) {
                        Radio257283.this.audioService.setPlaylist(Radio257283.this.playlist);
                        Radio257283.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                Radio257283.this.stopRefreshAction();
            }
            else if (!"com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // PlaylistStatus.valueOf throws for a status string that names no constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Radio257283.this.stopRefreshAction();
                            break;
                        }
                        default:
                            break;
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
            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files and playback. A cached flag without
     * its file is cleared; a DOWNLOADED record gains the flag if its file exists, else goes to
     * NONE; QUEUED items download when auto-download is on; PLAYING or STREAMING marks on other
     * items become STOPPED; the current item gets STREAMING, PLAYING or PAUSED.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground dereferences it and reads the activity's
         * fields from the worker thread.
         */
        Radio257283 host;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (this.host.playlist != null && this.host.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (this.host.audioService != null) {
                    // isCurrent is only acted on together with isCurrentPlaylist; on another
                    // playlist every PLAYING or STREAMING mark becomes STOPPED.
                    boolean isCurrentPlaylist = this.host.playlist.isSameAs(this.host.audioService.getPlaylist());
                    AudioItem current = null;
                    if (isCurrentPlaylist) {
                        current = this.host.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = this.host.playlist.size();
                    int i = 0;
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.host.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // With caching disabled fileExists is false, so every cached
                                    // flag found is cleared.
                                    boolean fileExists = cacheEnabled && this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.host.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.host.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.host.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.host.cacheService.setFlag(url, true);
                                    } else {
                                        this.host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.host.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrent) {
                                AudioCacheService service = null;
                                CacheItem.CacheState newState = null;
                                // The current item's status follows the service: streaming or
                                // local playback while playing, PAUSED while paused, and no change
                                // when stopped.
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        service = this.host.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.host.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (this.host.audioService.isPaused()) {
                                    service = this.host.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (service != null) {
                                    service.setStatus(url, newState);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a service only the file checks run; playing and queued states are
                    // left as they are.
                    int count = this.host.playlist.size();
                    int i = 0;
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.host.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.host.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.host.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && this.host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.host.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.host.cacheService.setFlag(url, true);
                                    } else {
                                        this.host.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            // The boxed flag tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // changed is always a Boolean because doInBackground returns one on every path; the
            // list is redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed.booleanValue() && this.host.trackList != null) {
                RecyclerView.Adapter adapter = this.host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives tag metadata for a non-stream item: closes progress dialog 3, clears the pending
     * request, copies artist, album and year (blank when trackInfo is null) and opens dialog 2.
     * Stream statistics are blanked, since they apply only to live streams. It holds the activity
     * strongly until the task finishes.
     */
    static final class TrackInfoCallback implements com.mivorio.dev661033.app964542.TrackInfoCallback {
       final Radio257283 radio;
       final AudioItem item;


       TrackInfoCallback(Radio257283 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
       }

       @Override
       public final void onTrackInfo(TrackInfo trackInfo) {
          // The progress dialog is removed before dialog 2 opens, so both are not shown at once.
          this.radio.removeDialog(3);
          this.radio.infoTask = null;
          this.radio.pendingItem = null;
          this.radio.trackInfoTitle = this.item.title;
          if(trackInfo != null) {
             this.radio.trackInfoArtist = trackInfo.artist;
             this.radio.trackInfoAlbum = trackInfo.album;
             this.radio.trackInfoYear = trackInfo.year;
          } else {
             this.radio.trackInfoArtist = "";
             this.radio.trackInfoAlbum = "";
             this.radio.trackInfoYear = "";
          }

          this.radio.trackInfoShoutcast = "";
          this.radio.trackInfoDescription = this.item.description;
          // Each new item's description starts at the top.
          this.radio.trackInfoScrollY = 0;
          this.radio.showingTrackInfo = true;
          this.radio.showDialog(2);
       }
    }
}
