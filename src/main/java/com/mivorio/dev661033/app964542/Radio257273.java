/*
 * Drives a radio-station list screen: it gets a playlist, shows it in a RecyclerView, and controls
 * playback by binding to AudioService and sending it action intents. The playlist is either built
 * straight from resource arrays in onCreate or, when Playlist.isExpandable says so, requested from
 * Radio257273_PlaylistManager with LOAD, EXPAND or SAVE intents, and its results come back as
 * local broadcasts that PlaylistManagerReceiver turns into a new list. onStart binds the service
 * and registers the receivers, and onStop unbinds and unregisters them. The list is handed to the
 * service when the connection arrives or when a new list loads, and whichever of these comes
 * second decides any auto-play. AudioServiceReceiver keeps the title, elapsed time, blinking and
 * play/pause buttons in step with playback, while the row context menu offers track info dialogs,
 * sharing, cache actions and ringtone setting through a chain of permission steps.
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

public class Radio257273 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate without a null check, so the layout must contain R.id.recycler. Its adapter
     * is the PlaylistAdapter made in refreshTrackList, and several handlers cast or notify it
     * after checking only the adapter for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list this screen shows, null until one is built or loaded. onServiceConnected may swap
     * it for the service's own instance when isSameAs holds, so both sides then change the same
     * object. PlaylistManagerReceiver replaces it whenever the manager delivers a list.
     */
    private Playlist playlist;
    private CacheLoader playlistLoader;

    private SeekBar seekBar;

    /**
     * Last text given to setTrackTitle. It is saved in the bundle, written back into the title
     * view in onCreate, and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private MenuItem refreshMenuItem;

    /**
     * Cancelled and cleared in onStop. Its doInBackground loop checks isCancelled, so a cancel
     * ends the walk over the playlist early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * List position to play once both the playlist and the service are ready, read from the
     * AutoPlayTrack extra on a fresh create; -1 means none. It is reset to -1 by whichever of
     * onServiceConnected or refreshTrackList first finds both present, so it plays at most once.
     */
    private int autoPlayTrack;
    /**
     * Set on a fresh create that did not come from a notification. When no explicit track is
     * given, it makes the first ready path play track 0, and it is cleared together with
     * autoPlayTrack.
     */
    private boolean autoPlayPending;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When it is true the
     * list goes through the playlist manager, which also brings the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * -1 until onCreate resolves it; it names the app in fallback share text.
     */
    int appNameResId = -1;
    /**
     * Both are -1 when no ringtone request is in progress. They carry a context-menu request code
     * (1, 2 or 3) and the chosen list position across the rationale dialog, the write-settings
     * screen and the runtime permission prompt. The paths in this class reset them to -1 when the
     * request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Replaced on each onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Background color from onToolbarSwatchReady, applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and color for the title and time texts.
     * applyThemeColors sets it from the toolbar swatch or from the theme.
     */
    private int toolbarTextColor;
    /**
     * Set by applyThemeColors to the toolbar theme's accent color, with the text color as
     * fallback.
     */
    private int toolbarIconColor;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. onStop unbinds
     * only while it is true.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    /**
     * Set whenever bindService is called and cleared in onStop together with serviceBound, so
     * onStart and playTrack do not bind the same connection twice while a connection is still
     * pending.
     */
    private boolean serviceBindRequested;

    /**
     * Records a refresh animation that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and the flag is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for lists that go through the
     * playlist manager.
     */
    private boolean needRefreshAction;

    /**
     * State of the track info dialog. showingTrackInfo is true while dialog 2 is up, and the
     * trackInfo strings below are what onPrepareDialog fills it with. All of them are saved in the
     * bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View inflated for dialog 2 in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * Track whose info lookup is running. It is non-null from the context-menu choice until a
     * result or a failure arrives, and it is saved in the bundle while set.
     */
    AudioItem trackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last stream whose info lookup returned null. isNewUrl compares against it so that
     * stream is not queried again, and it is kept in the bundle across recreation.
     */
    volatile String lastRejectedUrl;

    /**
     * Context-menu switches fixed in the constructor. Only share is on, so the ringtone,
     * notification and alarm entries are not added to the menu.
     */
    private boolean ringtoneMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;

    /**
     * Visibility that the next blink tick applies to the elapsed-time view.
     */
    private boolean blinkVisible;

    /**
     * Created in the constructor, so it posts to the thread that built the activity. Track info
     * results go through it before any dialog is touched.
     */
    private final Handler handler;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connection to AudioService, bound in onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;

    /**
     * Self-rescheduling tick that refreshes the elapsed time once a second while the service
     * reports it is playing. updateNowPlaying posts the first run.
     */
    private Runnable progressUpdater;

    private static boolean enabled;

    private static MivorioActivity.ParentChecker parentChecker;

    static {
        Radio257273.enabled = true;
        Radio257273.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets field defaults and builds the two service connections, the blink timer and the progress
     * tick. No view is touched here, since none exists before onCreate.
     */
    public Radio257273() {
        super();
        this.autoPlayTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarTextColor = -536870913;
        this.toolbarIconColor = -536870913;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder exposes the service through serviceRef. The rest of this method
                // checks audioService for null before using it.
                final ServiceBinder serviceBinder = (ServiceBinder) binder;
                Radio257273.this.audioService = (AudioService) serviceBinder.serviceRef.get();
                Radio257273.this.serviceBound = true;
                Radio257273.showsElapsedTime();
                // Refreshes the title, time and buttons from the service's current state as soon
                // as the service is reachable.
                Radio257273.this.updateNowPlaying();
                // A service paused on this list gets the paused look, with the elapsed time
                // blinking.
                if (Radio257273.this.audioService != null && Radio257273.this.isPlayingThisPlaylist()
                        && Radio257273.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio257273.this.startBlinking();
                }
                // Hands the playlist over. If the service already holds a non-empty list that
                // isSameAs this one, this screen adopts the service's instance so the current
                // index and state are shared, and the adapter is pointed at it. If the service has
                // no list or an empty one, this screen's list is handed over. A different
                // non-empty list in the service is left alone.
                if (Radio257273.this.playlist != null && Radio257273.this.audioService != null) {
                    final Playlist playlistServ = Radio257273.this.audioService.getPlaylist();
                    if (playlistServ != null && playlistServ.size() != 0) {
                        if (Radio257273.this.playlist.isSameAs(playlistServ)) {
                            Radio257273.this.playlist = playlistServ;
                            Radio257273.this.audioService.playerType = 3;
                            Radio257273.this.audioService.setAutoPlay(Radio257273.isCachingEnabled());
                            Radio257273.isCachingEnabled();
                            final PlaylistAdapter adapter = (PlaylistAdapter) Radio257273.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlistServ);
                            }
                        }
                    }
                    else {
                        Radio257273.this.audioService.setPlaylist(Radio257273.this.playlist);
                        Radio257273.this.audioService.playerType = 3;
                        Radio257273.this.audioService.setAutoPlay(Radio257273.isCachingEnabled());
                    }
                    Radio257273.isCachingEnabled();
                    // && binds tighter than ||, so auto-play is allowed when the service is
                    // stopped, or when it is paused on some other list. Example: a service paused
                    // on this same list gives false, and the pause is kept.
                    final boolean canAutoPlay = Radio257273.this.audioService.isStopped() || Radio257273.this.audioService.isPaused() && !Radio257273.this.playlist.isSameAs(Radio257273.this.audioService.getPlaylist());
                    // An explicit track takes precedence over the plain pending flag. Both are
                    // cleared even when canAutoPlay is false, so neither can start playback later.
                    if (Radio257273.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio257273.this.playTrack(Radio257273.this.autoPlayTrack);
                        }
                        Radio257273.this.autoPlayTrack = -1;
                        Radio257273.this.autoPlayPending = false;
                        return;
                    }
                    // Without an explicit track, a fresh launch starts the first track.
                    if (Radio257273.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio257273.this.playTrack(0);
                        }
                        Radio257273.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is reset; audioService keeps pointing at the old service object.
                Radio257273.this.serviceBound = false;
            }
        };
        // Connection to AudioCacheService. On connect it switches the service to the shared cache
        // file and then prefetches this screen's own cache file. audioCacheService is not cleared
        // on disconnect, so a non-null value does not show that the cache service is still
        // connected.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                final ServiceBinder serviceBinder = (ServiceBinder) binder;
                Radio257273.this.audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                Radio257273.this.cacheServiceBound = true;
                Radio257273.this.audioCacheService.switchCache("audio_cache.dat");
                Radio257273.this.audioCacheService.prefetchCache("Radio257273_cache.dat");
                Radio257273.isCachingEnabled();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio257273.this.cacheServiceBound = false;
                Radio257273.this.playlistLoader = null;
                Radio257273.isCachingEnabled();
            }
        };
        // Flips the elapsed time between visible and invisible on each tick. Invisible
        // keeps the view's space, so the controls do not shift while paused.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Ticks that run before the view has been looked up do nothing and leave
                // blinkVisible unchanged.
                if (Radio257273.this.timeCurrentView != null) {
                    Radio257273.this.timeCurrentView.setVisibility(Radio257273.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio257273.this.blinkVisible = !Radio257273.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Each run reads the position once; -1 from getPosition means there is none and is
                // shown as 0:00. The tick posts itself again after 1000 ms only while isPlaying is
                // true, so the loop ends on its own on pause or stop. A later updateNowPlaying
                // starts it again.
                if (Radio257273.this.audioService != null) {
                    // With a seek bar, the tick runs on the seek bar's message queue; without one,
                    // it uses the time view's queue.
                    if (Radio257273.this.seekBar != null) {
                        final int position = Radio257273.this.audioService.getPosition();
                        if (position != -1) {
                            Radio257273.this.seekBar.setProgress(position);
                            Radio257273.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio257273.this.seekBar.setProgress(position);
                            Radio257273.this.setTimeText("0:00");
                        }
                        if (Radio257273.this.audioService.isPlaying()) {
                            Radio257273.this.seekBar.postDelayed(Radio257273.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        Radio257273.showsElapsedTime();
                        final int position = Radio257273.this.audioService.getPosition();
                        if (position != -1) {
                            Radio257273.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio257273.this.setTimeText("0:00");
                        }
                        if (Radio257273.this.audioService.isPlaying()) {
                            Radio257273.this.timeCurrentView.postDelayed(Radio257273.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Fixed feature switches of this player screen.
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Every list delivered by PlaylistManagerReceiver gets this value, so a newly loaded or
        // expanded list starts with repeat off whatever setRepeatMode chose earlier.
        return Playlist.RepeatMode.OFF;
    }

    private static String getAnalyticsEventName() {
        // Lowercases the activity type and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. A title with any of artist, album or year gets a list in
     * brackets: title Song with artist Band and year 1999 gives Song (Band, 1999), album Live
     * alone gives Song (Live), and year alone gives Song (1999). A downloadable item then gets a
     * space and its uri. With no title the uri alone is used, and a null item gives an empty
     * string. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                string = audioItem.isDownloadable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, string);
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds. Callers pass 86400000 (24 hours), or 0 when
     * a track-info dialog is being restored.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        // The outcome reaches this screen only through PlaylistManagerReceiver, which onStart
        // registers for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED. A not-loaded answer falls back to
        // expandPlaylist.
        final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.action.LOAD", null, this, Radio257273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257273_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Takes a lookup's result. The task and item are cleared at once, so onSaveInstanceState stops
     * saving the item as an unfinished lookup. The dialog work is posted to handler, which swaps
     * progress dialog 3 for the track info dialog 2 with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.metadataTask = null;
        this.trackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio257273.this.removeDialog(3);
                    Radio257273.this.setTrackInfo(item, streamInfo);
                    Radio257273.this.trackInfoScrollY = 0;
                    Radio257273.this.showingTrackInfo = true;
                    Radio257273.this.showDialog(2);
                    Radio257273.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. Only a StreamInfo that is neither null nor the
     * StreamInfo.empty() object (compared by identity) adds the song title and the listener block.
     * Example: item title Station and song title News give Station, two line separators, then
     * News. The block has five lines: online or offline status (status 0 is offline), current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are set empty so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies the order to this screen's list and to the service's list, which may be the same
     * object. It then stores the constant's name under PLAYLIST_MODE, which getPlaybackOrder reads
     * first, and commit writes it synchronously. A toast appears only for a non-empty message, so
     * the options-menu paths, which pass null, change the mode silently.
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode playbackOrder, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playbackOrder;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playbackOrder;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Follows the same pattern for repeat: the service goes through setRepeatMode, the local
     * list's field is set directly, and the name is stored under REPEAT_MODE. A list delivered
     * later by PlaylistManagerReceiver gets getRepeatMode's value instead.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * False when the cache service was never connected or the name is null or empty. Otherwise it
     * asks the service for the full path and checks that a file exists there.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null url except the one held in lastRejectedUrl; a null url counts as not
     * new.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(this.lastRejectedUrl);
    }

    /**
     * Hands a newly loaded list to the service while keeping the playing position. When the
     * service's list does not match this.playlist, the new list is used only if it isSameAs the
     * service's list; otherwise the method returns and the service keeps its own list. The
     * service's current index is kept when it points at the service's current item; otherwise that
     * item is looked up in the new list by identity, then by uri. Example: the current track was
     * at index 4 but the reloaded list has it at 2, so index 2 is set.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which savePlaybackState later
                // writes out.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached both when the service had no list and after the position was carried over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The request code and track index are stored before asking, because the grant comes back
     * later in onRequestPermissionsResult, which reads pendingTrackType. Request codes 1, 2 and 3
     * map to ringtone types 1, 2 and 4 (ringtone, notification, alarm).
     */
    private void requestRingtonePermission(final int pendingRequestCode, final int pendingTrackType) {
        // Called for context-menu codes 1 to 3 once write-settings access is in place, and again
        // from onActivityResult after the settings screen returns. Without storage permission the
        // work is deferred: either a rationale dialog comes first or the system prompt appears at
        // once, and in both cases onRequestPermissionsResult finishes it with the same code. With
        // the permission already granted, the sound is set here.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackType = pendingTrackType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any answer other than positive clears the pending request, so a later
                            // grant cannot act on a stale track.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio257273.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio257273.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Radio257273.this.pendingRequestCode = -1;
                                Radio257273.this.pendingTrackType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio257273.this.pendingRequestCode = -1;
                        Radio257273.this.pendingTrackType = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult can tell which sound type to set.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        switch (pendingRequestCode) {
            case 1: {
                this.setRingtoneFromTrack(pendingTrackType, 1);
                break;
            }
            case 2: {
                this.setRingtoneFromTrack(pendingTrackType, 2);
                break;
            }
            case 3: {
                this.setRingtoneFromTrack(pendingTrackType, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    /**
     * First step on devices where canWriteSettings is false. After the rationale, OK opens the
     * system screen that manages this package's write-settings access, with request code 50, and
     * onActivityResult resumes from there with the stored code and position. Cancel or dismissing
     * the dialog abandons the request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackType = pendingTrackType;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        Radio257273.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Radio257273.this.pendingRequestCode = -1;
                        Radio257273.this.pendingTrackType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio257273.this.pendingRequestCode = -1;
                Radio257273.this.pendingTrackType = -1;
            }
        });
    }

    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument. A
        // dismiss without a button reaches only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing. One Toast is reused, and its text is replaced on each
        // call.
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
     * Pause is shown only when the service is playing this playlist. Otherwise play is shown. Only
     * one of the two is visible and the other is gone.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called with -1 from onCreate and with the swatch text color from onToolbarSwatchReady. For
     * -1, the text color is the primary color of the theme named by the toolbar_theme attribute,
     * and when that attribute is 0 the previous field value stays. The icon color starts equal to
     * the text color and becomes the theme's accent color when a theme is set.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            final int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
                this.toolbarTextColor = toolbarTextColor;
            }
        }
        else {
            this.toolbarTextColor = toolbarTextColor;
        }
        this.toolbarIconColor = this.toolbarTextColor;
        // The parameter variable is reused from here on to hold the theme id.
        toolbarTextColor = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTextColor != 0) {
            this.toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTextColor), this.toolbarTextColor);
        }
        // SRC_IN keeps each icon's shape and paints every visible pixel in the text color.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is the list position from the context menu, and ringtoneType is 1, 2 or 4. The checks
     * run in order and each failure shows a long toast: external storage is mounted, a playlist
     * exists, an item sits at the index, the item is not a live stream, and telephony is present
     * when a ringtone (type 1) is asked for. Only when all pass is SetRingtoneService started with
     * the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(final String text) {
        // The view is looked up again only while it has not been found; onStop does not clear this
        // one.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The current index moves even when nothing plays. Playback starts only when the adapter has
     * an item at the index and the service object exists. The service then gets this list with
     * auto-play off and a play intent that carries the index.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateNowPlaying look it up and rewrite the
            // title, because that method sets the title only while this field is null.
            this.trackTitleView = null;
            // The same play intent is used for binding (BIND_AUTO_CREATE), and
            // onServiceConnected then runs updateNowPlaying. serviceBindRequested stops onStart
            // from binding a second time before the connection arrives.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    private void setTrackTitle(final String text) {
        // The text goes into statusText first, so the saved state and the Stopped handling see it
        // even when the view is missing.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Asks the playlist manager to build the list from resource arrays. The manager's static slot
     * first gets a descriptor from the expander (path, automatic expansion, the stored shuffle
     * order, repeat off and the class name as id). The EXPAND intent then names the four resource
     * arrays and the file to save to afterwards. The refresh animation runs until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257273_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257273/radio_playlist_964542_661033_257273";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio257273_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257273_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257273_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257273_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257273_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257273_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist. The adapter is made once, with this activity as click and context-menu
     * listener, and later calls swap the list into it. The list then scrolls to the listIndex that
     * savePlaybackState wrote.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257273));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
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
        // Repeats the auto-play check from onServiceConnected. Whichever of the two runs with both
        // the list and the service present does the playing, and the other then finds the flags
        // cleared. The rule is the same: play only if the service is stopped, or paused on another
        // list.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * This fixed preferences file holds the shuffle and repeat modes. It is separate from
     * getPreferences(), which holds the per-activity list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without one, the local list's mode is used, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        final SharedPreferences preferences = this.getAudioPreferences();
        final String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playbackOrder = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Remembers the scroll position as the first fully visible row.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
     * stored as 0. With a playlist it also stores the playback state name and the current index.
     * Nothing is written before onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The view is left visible, since the timer can stop on an invisible tick. Nothing happens
        // when the view was never found.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // State broadcasts start the blinking on Paused and stop it on Preparing, Playing and
        // Stopped.
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void resetProgress() {
        // Used on Stopped. The seek bar is looked up lazily because onStop drops it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private boolean canWriteSettings() {
        // Below API 23 the app needs no runtime grant to change system settings, so access counts
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
     * hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When onCreateOptionsMenu has not yet produced the refresh item, the request is only
     * remembered in startProgressWhenReady and replayed once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Also clears the remembered request, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this list. With a track loaded, it sets the title
     * (only while the title view is not cached, see playTrack) and the elapsed time, and it starts
     * the one-second progress loop if playback is running. Without a track the time reads 0:00.
     * The buttons follow isPlaying.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The list reaches the manager through its static slot, set just before the SAVE intent,
        // which carries only the file name.
        final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.action.SAVE", null, this, Radio257273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257273_playlist.json");
        Radio257273_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Checks only that the service holds a list that isSameAs this one; the service may be stopped
     * or paused. Most UI updates in this class depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; any other position goes to playTrack, which checks it
        // against the adapter.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio257273.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the list position as each item's id, so onContextItemSelected can
     * find the track again. The group id names the action: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Track info appears only when the row has an
     * item, and ringtone also needs telephony. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257273_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio257273.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is still pending, the flow goes on to the storage
     * permission step; otherwise the pending request is dropped. super still receives every
     * result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Play hands this list to the service and starts it at the list's
     * current index, or 0 without a list. Pause and stop send the matching action. Each of the
     * three needs the service object and does nothing without it.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio257273.getAnalyticsEventName();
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
            // Previous and next go to the service while it holds this list. Otherwise only the
            // local cursor moves and the rows are redrawn, with no playback.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles away from whatever getPlaybackOrder reports, with the stored
            // preference read first.
            if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, counted
            // from the playlist's current mode.
            switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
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

    /**
     * The item id is the list position from onCreateItemContextMenu, and the group id is the
     * action. Track info stores the item and opens progress dialog 3, whose onPrepareDialog starts
     * the lookup. Groups 1 to 3 need write-settings access first and storage permission second,
     * and pass the group on as the request code. A disabled or failed case breaks out and still
     * reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean cacheChanged = false;
        groups:
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Share builds its text with buildNowPlayingText and names the app when that text is
            // empty. Errors show a toast, and the item still counts as handled.
            case 4: {
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch (groupId) {
                    // Download, then play. The play intent for AudioService carries the track
                    // index, player type 3, the playlist id, the manager's action prefix, the
                    // title, and a PendingIntent that loads the playlist file. Each PendingIntent
                    // gets a fresh IdGenerator request code, because PendingIntents whose intents
                    // differ only in extras would otherwise be treated as the same one.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257273_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                                }
                                final Intent loadIntent = Radio257273_PlaylistManager.createLoadIntent(this, "Radio257273_playlist.json");
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A connected cache service takes the download directly;
                                    // otherwise an explicit DOWNLOAD intent starts it with
                                    // AUTOPLAY set. Both branches break out of the inner switch
                                    // into the analytics lines.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                        break;
                                    }
                                    final Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // break groups skips the analytics lines and goes straight to the final
                        // return true.
                        break groups;
                    }
                    // Download without playing, only for downloadable items that are not live
                    // streams.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Cancelling needs a connected cache service; without one nothing happens.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Codes 14 and 15 both play the chosen row.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    // Pause and stop act only when the row is the current item of the list the
                    // service holds; otherwise nothing is sent.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    // Restart from the beginning. For the service's current item the player
                    // position is reset and the cache progress zeroed; for any other item only the
                    // cache progress is zeroed, which needs the cache service. The rows are
                    // redrawn when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.resetPosition();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                cacheChanged = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                cacheChanged = true;
                            }
                            if (cacheChanged) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    }
                    // Deletes the cached file through the connected service, or with a DELETE
                    // intent when none is connected.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(item.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                Radio257273.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Builds the controls and the list, restores the saved dialog and status state, and then
        // chooses how the playlist arrives. Views found here are kept in fields, so later lazy
        // lookups reuse them.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257273_activity_title);
        // A missing stub means the controls are already inflated. setInflatedId(View.NO_ID) lets
        // the inflated layout keep its own ids, which the findViewById calls below use.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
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
        // No null check here: the layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameRes(this);
        }
        boolean gettingTrackInfo = false;
        // A restored instance brings back the track info fields, the refresh state and the status
        // text, and the status text goes back into the title at once.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastRejectedUrl = bundle.getString("LastBad7Html");
            this.trackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh create, so recreating the activity
            // does not play the track again.
            if (bundle == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only on a fresh launch that did not come from a
        // notification.
        this.autoPlayPending = (bundle == null && !fromNotification);
        // When the manager is already loading, its broadcast will deliver the list. On a fresh
        // create only expandability and the refresh action are set here, and an expansion in
        // progress restarts the refresh animation.
        if (Radio257273_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257273_track_types, R.array.Radio257273_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio257273_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            // Otherwise an expandable list is requested from the manager, while a plain list is
            // built here from the four resource arrays and shown at once, with no manager
            // involved.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257273_track_types, R.array.Radio257273_track_files);
            if (this.playlistExpandable) {
                long maxAgeMillis;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.needRefreshAction = true;
                this.loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257273/radio_playlist_964542_661033_257273";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257273_track_files, R.array.Radio257273_track_titles, R.array.Radio257273_track_descriptions, R.array.Radio257273_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshTrackList();
            }
        }
        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Starts from the theme's colors; onToolbarSwatchReady may apply swatch colors later.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, and 3 is the spinner while a lookup runs. Dialog 3 is
     * removed with removeDialog when a lookup ends, so the next showDialog(3) creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK or cancel clear showingTrackInfo, so onCreate and onSaveInstanceState
                        // no longer treat the dialog as open.
                        Radio257273.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio257273.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels a running task with interruption, drops
                        // the item and removes the dialog, so its next use starts clean.
                        if (Radio257273.this.metadataTask != null) {
                            Radio257273.this.metadataTask.cancel(true);
                            Radio257273.this.metadataTask = null;
                            Radio257273.this.trackItem = null;
                            Radio257273.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is either forced into the toolbar with its own icon or removed. The refresh
     * item stays only for lists that go through the manager, and a refresh animation asked for
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and drops the service reference; the binding itself is
        // released in onStop.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat items need a playlist and are otherwise left to the superclass. The shuffle items
     * apply the order but still report unhandled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This screen has no jump to the current track; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshTrackList can
                // scroll back to it.
                this.savePlaybackState();
                this.expandPlaylist();
                Radio257273.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.share: {
                String text = "";
                // Share text prefers the service. Its now-playing text, unless empty or equal to
                // the no_track string, is wrapped in listening_to, and downloadable items add a
                // space and the uri: text Song with uri U gives the listening_to sentence, a
                // space, then U. Without a service track the local list's current item is used,
                // and an empty result names the app instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isDownloadable()) {
                        String prefix = text;
                        if (text.length() > 0) {
                            prefix = text + " ";
                        }
                        text = prefix + item.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the view from the trackInfo fields; for dialog 3 it starts the info
     * lookup for trackItem. Managed dialogs pass through here each time they are shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its string is non-empty. Otherwise all three
                // are set to GONE and take no space.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post, after the text has been
                        // set; only the description branch restores it.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio257273.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Lookup for dialog 3. A live stream whose url was not rejected before is queried with
            // StreamInfoTask, and a rejected url skips the query and shows the basic info at once.
            // Other tracks read their tags with AssetMetadataTask for bundled assets or
            // RemoteMetadataTask otherwise. Without a track the spinner is removed through a post.
            final AudioItem item = this.trackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.trackItem = item;
                        final TrackInfoTaskListener streamInfoCallback = new TrackInfoTaskListener() {
                            // The task reports one StreamInfo for the stream's uri, null on failure.
                            @Override
                            public final void onTrackInfo(final StreamInfo streamInfo) {
                                onStreamInfo(item.uri, streamInfo);
                            }

                            // A null result stores the url as rejected and shows the dialog with
                            // StreamInfo.empty(), which setTrackInfo treats as no stream data.
                            public final void onStreamInfo(final String url, final StreamInfo streamInfo) {
                                if (streamInfo == null) {
                                    Radio257273.this.lastRejectedUrl = url;
                                }
                                Radio257273.this.showTrackInfo(item, streamInfo != null ? streamInfo : StreamInfo.empty());
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackItem = item;
                final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                    // The tasks report one TrackInfo, null when the track can't be read.
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        onTrackInfo(info != null ? info.title : null, info != null ? info.album : null, info != null ? info.artist : null, info != null ? info.year : null);
                    }

                    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        // Clears the task and the item, then posts the dialog swap to the handler.
                        // An empty title falls back to the item's title, artist, album and year
                        // are used as returned, and the stream section is blank.
                        Radio257273.this.metadataTask = null;
                        Radio257273.this.trackItem = null;
                        Radio257273.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio257273.this.removeDialog(3);
                                Radio257273.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                Radio257273.this.trackInfoAlbum = album;
                                Radio257273.this.trackInfoArtist = artist;
                                Radio257273.this.trackInfoYear = year;
                                Radio257273.this.trackInfoShoutcast = "";
                                Radio257273.this.trackInfoDescription = item.description;
                                Radio257273.this.trackInfoScrollY = 0;
                                Radio257273.this.showingTrackInfo = true;
                                Radio257273.this.showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                    this.metadataTask = assetMetadataTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Builds the asset path: folder music and uri one.mp3 give music/one.mp3,
                        // and a null or empty folder leaves the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned and the dialog
                        // shows only what the item itself carries.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.trackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio257273.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(trackInfoCallback);
                this.metadataTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[] { item.uri });
                return;
            }
            // The dialog removal is posted, so it runs after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio257273.this.removeDialog(3);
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
        // Request codes 1 to 3 come from requestRingtonePermission, and pendingTrackType holds the
        // list position saved there.
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, and that is treated as
                // a denial. The pending values are cleared afterwards in
                // every case, unknown codes included.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists that go through the manager react here. An EXPANDED status from readStatus
        // expands the list again, and a SAVED status reloads it from the file.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Radio257273_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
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
        // retainingInstance stays true until onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // trackItem is saved only while a lookup is running. The scroll offset is read from the
        // live view only while the track info dialog is open; otherwise it is not saved and
        // onCreate defaults it to 0.
        super.onSaveInstanceState(bundle);
        if (this.trackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackItem);
        }
        bundle.putString("LastBad7Html", this.lastRejectedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds AudioService with a START intent unless a binding exists or is already pending. It
        // then registers the three local receivers, each only while its field is null, and onStop
        // unregisters and nulls them. updateNowPlaying refreshes the UI from audioService when
        // that is set.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        // Saves a list that goes through the manager unless a save is already running, cancels the
        // cache sync, and unbinds, resetting both bind flags so the next onStart binds again. It
        // unregisters all three receivers and drops the cached title view and seek bar so they are
        // looked up afresh. Stopping the refresh animation also clears any pending start.
        super.onStop();
        if (this.playlistExpandable && !Radio257273_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means the swatch has no toolbar color, and the bar background stays. The text color
        // is passed on in any case, and a -1 there makes applyThemeColors fall back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Radio257273.isCachingEnabled();
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes. Every broadcast is ignored unless the service
     * holds this list, so playback of another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio257273.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // Preparing shows pause, stops blinking and zeroes the time. Stopped resets
                // progress, shows play and blanks any title other than no_track. Playing runs
                // updateNowPlaying, which starts the progress loop. Paused shows play and blinks
                // the time. Every state change also redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Radio257273.this.audioService != null) {
                            Radio257273.this.setTrackTitle(Radio257273.this.audioService.getNowPlayingText());
                        }
                        Radio257273.this.updatePlayPauseButtons(true);
                        Radio257273.this.stopBlinking();
                        if (Radio257273.this.seekBar != null) {
                            Radio257273.this.seekBar.setProgress(0);
                        }
                        Radio257273.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio257273.this.resetProgress();
                        Radio257273.this.updatePlayPauseButtons(false);
                        Radio257273.this.stopBlinking();
                        if (Radio257273.this.statusText != null && !Radio257273.this.statusText.equals(Radio257273.this.getString(R.string.no_track))) {
                            Radio257273.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio257273.showsSeekBar();
                        Radio257273.showsElapsedTime();
                        Radio257273.this.updateNowPlaying();
                        Radio257273.this.updatePlayPauseButtons(true);
                        Radio257273.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio257273.this.updatePlayPauseButtons(false);
                        Radio257273.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio257273.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257273.this.seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, or 0 when it is missing.
                    final int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    Radio257273.this.seekBar.setProgress(position);
                    Radio257273.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                Radio257273.showsElapsedTime();
                final int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                Radio257273.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio257273.showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as no_track. A real text that arrives while the service
                // is stopped and the title is not no_track blanks the title, matching the Stopped
                // handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio257273.this.getString(R.string.no_track);
                }
                else if (Radio257273.this.audioService != null && Radio257273.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio257273.this.statusText != null && !Radio257273.this.statusText.equals(Radio257273.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio257273.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED fails the first half of this test and is therefore ignored; only ERROR
            // shows its message as the title.
            if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio257273.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing, returning whether any record changed. The activity field
     * must be set before execute, since it is used without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257273 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // With the player service known, cache flags are checked against CacheSettings and
            // file presence, and queued downloads start when auto-download is on. PLAYING or
            // STREAMING records of other tracks become STOPPED, and the current track gets
            // STREAMING, PLAYING or PAUSED from the service. A current track that the service
            // neither plays nor pauses keeps its record.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged entry keeps its flag only while caching is on and
                                    // its file exists. Example: with caching off the flag is
                                    // cleared, and that counts as a change.
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gains it when the file
                                    // is usable, and otherwise drops back to NONE; both count as
                                    // changes.
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the cache flag checks run, and continue
                    // skips entries that need no change.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list is taken from the
     * manager's static slot, given getRepeatMode's repeat and the stored shuffle order, synced
     * with the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: it is true when the service has no
                // list or holds the old one, and in that case the service gets the new list after
                // the sync.
                boolean serviceUsesPlaylist = false;
                if (Radio257273.this.audioService != null
                        && (Radio257273.this.audioService.getPlaylist() == null || Radio257273.this.audioService.getPlaylist().isSameAs(Radio257273.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Radio257273.getRepeatMode();
                final Playlist.ShuffleMode playbackOrder = Radio257273.this.getPlaybackOrder();
                final Playlist lastPlaylist = Radio257273_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Radio257273.this.playlist = lastPlaylist;
                    Radio257273.this.playlist.repeatMode = repeatMode;
                    Radio257273.this.playlist.shuffleMode = playbackOrder;
                    Radio257273.this.syncServicePlaylist(Radio257273.this.playlist);
                    Radio257273.this.refreshTrackList();
                    // A loaded list is saved back to its file at once. An expanded one is not
                    // saved here, because the expand request already asked for
                    // SAVE_AFTER_EXPANDING.
                    Radio257273.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio257273.this.audioService.setPlaylist(Radio257273.this.playlist);
                        Radio257273.this.audioService.playerType = 3;
                    }
                    Radio257273.showsSeekBar();
                    Radio257273.showsElapsedTime();
                    Radio257273.this.updateNowPlaying();
                    if (Radio257273.this.audioService != null && Radio257273.this.isPlayingThisPlaylist()
                            && Radio257273.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio257273.this.startBlinking();
                    }
                    Radio257273.isCachingEnabled();
                }
                return;
            }
            if ("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list came back, so the list is built from the resource arrays instead.
                Radio257273.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = false;
                if (Radio257273.this.audioService != null
                        && (Radio257273.this.audioService.getPlaylist() == null || Radio257273.this.audioService.getPlaylist().isSameAs(Radio257273.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Radio257273.getRepeatMode();
                final Playlist.ShuffleMode playbackOrder = Radio257273.this.getPlaybackOrder();
                final Playlist lastPlaylist = Radio257273_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Radio257273.this.playlist = lastPlaylist;
                    Radio257273.this.playlist.repeatMode = repeatMode;
                    Radio257273.this.playlist.shuffleMode = playbackOrder;
                    Radio257273.this.syncServicePlaylist(Radio257273.this.playlist);
                    Radio257273.this.refreshTrackList();
                    if (serviceUsesPlaylist) {
                        Radio257273.this.audioService.setPlaylist(Radio257273.this.playlist);
                        Radio257273.this.audioService.playerType = 3;
                    }
                    Radio257273.isCachingEnabled();
                }
                // The refresh animation stops even when no list came back.
                Radio257273.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED is ignored. For ERROR, only the ERROR_EXPANDING status changes
            // anything, and it stops the refresh animation.
            if (!"com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio257273.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action) || "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
}
