/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService used for download and cache state once its connection has delivered it. The
 * playlist is read from a saved file or expanded from resource arrays by
 * Radio257329_PlaylistManager. Requests go out as service intents, the Playlist object itself
 * passes through that manager's static shared slot, and results come back as local broadcasts.
 * onCreate builds the views and starts loading, onStart binds and registers the receivers, and
 * onStop saves, unbinds and unregisters, so service work happens between those two calls. Shuffle
 * and repeat choices persist in shared preferences.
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
 * The activity is the click listener for the transport buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshList passes "this" three times when it builds the
 * PlaylistAdapter.
 */
public class Radio257329 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Off the main thread, brings the cache service's per-URI state in line with the files on disk
     * and with what the audio service is playing, and reports whether any entry changed so
     * onPostExecute can redraw the rows. The radio field must point at the activity before
     * execute, because doInBackground reads it without a null check. onStop cancels a running
     * task.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Owning activity whose playlist, services and recycler view the task reads; it must be
         * set before execute.
         */
        Radio257329 radio;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // A cancelled task must not touch the list, since onStop cancels it while the
            // activity's views may be going away.
            if (!isCancelled())
            {
                // Rows are rebuilt only when doInBackground reported a change and the list view
                // exists.
                if (changed && (radio.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Stays false unless a setFlag or setStatus call below changes an entry; that result
            // decides whether the rows are redrawn.
            boolean changed = false;
            Playlist playlist = radio.playlist;

            // Without a playlist or a connected cache service there is nothing to reconcile, and
            // the task returns false.
            if ((playlist != null) && (radio.cacheService != null))
            {
                // Both settings are read once per run, so a change made while the loop runs takes
                // effect on the next sync.
                boolean keepFiles =
                        CacheSettings.isCacheEnabled();
                boolean prefetch =
                        CacheSettings.isDownloadEnabled();

                // With the audio service connected, playback states are mirrored as well; the else
                // branch further down only reconciles the cached-file flags.
                if (radio.audioService != null)
                {
                    // When the service plays a different playlist, currentItem becomes the empty
                    // item, so no row matches it and each downloaded row marked PLAYING or
                    // STREAMING is set to STOPPED below.
                    boolean tracksMatch =
                            radio.playlist.isSameAs(radio.audioService
                                    .getPlaylist());
                    AudioItem currentItem =
                            ((tracksMatch) ?
                                    radio.audioService.getCurrentItem() : AudioItem
                                    .empty());
                    int listCount =
                            radio.playlist.size();

                    // The cancel check runs on each pass, so cancelling from onStop ends a long
                    // playlist scan early instead of finishing it.
                    for (int i = 0;
                         (i < listCount) && !isCancelled(); i++)
                    {
                        AudioItem item =
                                radio.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri =
                                    item.uri;
                            boolean currentMatch =
                                    item.isSameAs(currentItem);

                            // Only URIs the cache service reports as downloaded get their file
                            // flag and queue state checked; the current-item mirroring further
                            // down runs for every non-null item.
                            if (radio.cacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem =
                                        radio.cacheService
                                                .getCacheItem(fromUri);

                                // A cached flag survives only when caching is enabled and the file
                                // is still present. For example, with caching turned off, each
                                // flagged entry the cache reports as downloaded loses its flag on
                                // this pass.
                                if (cacheItem.cached)
                                {
                                    if (!(keepFiles && radio.cachedFileExists(cacheItem.fileName)))
                                    {
                                        radio.cacheService.setFlag(fromUri,
                                                false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that is not yet flagged is promoted to
                                    // cached when its file exists and caching is on; otherwise it
                                    // goes back to NONE so it can be fetched again. Both outcomes
                                    // count as a change.
                                    if (keepFiles && radio.cachedFileExists(cacheItem.fileName))
                                        // the cached file is still there
                                        radio.cacheService.setFlag(fromUri,
                                                true);
                                    else
                                        // the cached file is gone
                                        radio.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // The state is taken from the CacheItem fetched above, before the
                                // flag and status updates of this pass.
                                CacheItem.CacheState state =
                                        cacheItem.state;

                                // With prefetching on, queued items start downloading, but only
                                // when they are downloadable and not live streams.
                                if (prefetch && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type
                                            .isLiveStream())
                                        radio.cacheService.download(item
                                                .uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState
                                        .STREAMING)) && (!tracksMatch
                                        || !currentMatch))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED. Example: the
                                    // service moves from track 2 to track 5 of this playlist;
                                    // track 2 still reads PLAYING, so it becomes STOPPED here, and
                                    // track 5 is updated by the block below.
                                    radio.cacheService
                                            .setStatus(fromUri,
                                                    CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the item the service is on, the live state is copied: playing
                            // and streaming gives STREAMING, playing alone gives PLAYING, paused
                            // gives PAUSED. A stopped service leaves state null, so the entry is
                            // left as it is.
                            if (tracksMatch && currentMatch)
                            {
                                CacheItem.CacheState state = null;

                                if (radio.audioService
                                        .isPlaying())
                                {
                                    if (radio.audioService
                                            .isStreaming())
                                        state =
                                                CacheItem.CacheState.STREAMING;
                                    else
                                        state =
                                                CacheItem.CacheState.PLAYING;
                                }
                                else if (radio.audioService
                                        .isPaused())
                                    state =
                                            CacheItem.CacheState.PAUSED;

                                if (state != null)
                                {
                                    radio.cacheService.setStatus(fromUri,
                                            state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service no item can be the current one, so only the
                    // cached-file checks from the branch above are repeated.
                    int listCount =
                            radio.playlist.size();

                    for (int i = 0;
                         (i < listCount) && !isCancelled(); i++)
                    {
                        AudioItem item =
                                radio.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri =
                                    item.uri;

                            if (radio.cacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem =
                                        radio.cacheService
                                                .getCacheItem(fromUri);

                                if (cacheItem.cached)
                                {
                                    if (!(keepFiles && radio.cachedFileExists(cacheItem.fileName)))
                                    {
                                        radio.cacheService.setFlag(fromUri,
                                                false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepFiles && radio.cachedFileExists(cacheItem.fileName))
                                        // the cached file is still there
                                        radio.cacheService.setFlag(fromUri,
                                                true);
                                    else
                                        // the cached file is gone
                                        radio.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the AsyncTask result type; onPostExecute unboxes it when testing for a
            // change.
            return new Boolean(changed);
        }
    }

    /**
     * Receives the audio service's local broadcasts and updates title, elapsed time, buttons and
     * rows. All handling is gated on isPlayingPlaylist, so broadcasts about a playlist other than
     * the one shown here leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action))
                {
                    String displayText =
                            intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

                    // A missing or empty text shows the no_track string. Otherwise, when the
                    // service is stopped and the title already shows something other than
                    // no_track, the broadcast text is replaced by an empty title, so after a stop
                    // the title stays blank.
                    if ((displayText == null) || (displayText
                            .length() == 0))
                        displayText = getString(R.string.no_track);
                    else
                    {
                        if ((audioService != null) && (audioService.getState()
                                == AudioService.PlaybackState.Stopped))
                        {
                            if ((statusText != null) && !statusText
                                    .equals(getString(R.string.no_track)))
                                displayText = "";
                        }
                    }

                    setTrackTitle(displayText);
                }
                else if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(
                        action))
                {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");

                    intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

                    // stateName must be the name of a PlaybackState constant; Enum.valueOf throws
                    // for any other string, including null.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the pause button, ends any blinking and rewinds the bar
                        // and time to zero before the new track reports positions.
                        case Preparing:

                            if (audioService != null)
                                setTrackTitle(
                                        audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();

                            if (progressBar != null)
                                progressBar.setProgress(0);

                            setCurrentTime("0:00");

                            break;

                        // Stopped resets progress and shows play; the title is blanked unless it
                        // already reads no_track.
                        case Stopped:

                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();

                            if ((statusText != null) && !statusText
                                    .equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        // refreshPlaybackUi also schedules progressUpdater, which keeps the
                        // elapsed time moving once a second while playing.
                        case Playing:

                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            stopBlinking();

                            break;

                        // Paused shows play and blinks the elapsed time until a later state change
                        // stops the blinking.
                        case Paused:

                            updatePlayButtons(false);
                            startBlinking();

                            break;

                        default:

                            break;
                    }

                    // Rows display each track's state, so they are redrawn after every state
                    // broadcast, including states the switch ignores.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(
                        action))
                {
                    // Both branches show the elapsed time; only the first can move the seek bar,
                    // which is null after onStop until resetProgress looks it up again.
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);

                    if (progressBar != null)
                    {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(
                                TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekPosition =
                                intent.getIntExtra(
                                        "com.mivorio.dev661033.app964542.extra.SEEK_POSITION",
                                        0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
                {
                    // The error text replaces the title only when the broadcast carries a message.
                    String message =
                            intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the shown one, a
     * failed load falls back to expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now: the service is updated when it has no list or was playing
                // this one.
                boolean update =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist()
                                                .isSameAs(playlist)));
                // Repeat mode is reset to OFF on every load, while shuffle follows
                // getPlaybackMode, so a stored PLAYLIST_MODE wins over the value inside the loaded
                // file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                // The Playlist object comes from the manager's static shared slot; the broadcast
                // only signals that it is ready.
                Playlist loadedPlaylist = Radio257329_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist =
                            loadedPlaylist;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            playbackMode;

                    // Order matters: the service is synced first so index and playback state carry
                    // over, then the rows are rebuilt, then the list is saved back through the
                    // shared slot.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (update)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this playlist, the elapsed-time blink resumes on
                    // the rebuilt screen.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService
                            .getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // fall back to expanding the playlist from the resources
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same as the loaded case except that nothing is saved here, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean update =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist()
                                                .isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist expandedPlaylist = Radio257329_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist =
                            expandedPlaylist;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            playbackMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (update)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded playlist is available.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must match a PlaylistStatus constant for valueOf. Only an
                // expansion error stops the spinner; save and load errors change nothing on this
                // screen.
                String result =
                        intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

                if (result != null)
                {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(result);

                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(
                    action))
            {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it lies
     * outside 1 to 3, the codes used for the storage permission requests.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Shared checker used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper =
            new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Builds "radio_event" by lowercasing the literal and appending the suffix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 until onCreate resolves the app-name resource used in fallback share texts.
     */
    int appNameRes =
            -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * marks a bindService call in flight. onStart binds only when both are false, and onStop
     * resets both.
     */
    private boolean serviceBound =
            false;
    private boolean serviceBinding =
            false;
    private boolean cacheBound;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; as initialized, only sharing is offered.
     */
    private boolean ringtoneAllowed =
            false;
    private boolean notificationAllowed =
            false;
    private boolean alarmAllowed =
            false;
    private boolean shareAllowed =
            true;

    private boolean shareMenuEnabled =
            true;
    /**
     * Text for the track info dialog, filled by setTrackInfo or the file metadata listener and
     * saved in onSaveInstanceState so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and
     * onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched. onPrepareDialog starts the fetch from it, and it is
     * saved under "GettingTrackInfo" so a recreated activity can continue.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI that isNewTrack compares against; a live stream with this URI skips the network fetch.
     * It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Ringtone request waiting on a permission step: type 1, 2 or 3 and the playlist row. -1 in
     * either means nothing is pending.
     */
    private int pendingRingtoneType =
            -1;
    private int pendingTrackIndex =
            -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True when the track resources call for expansion by the playlist manager; it decides whether
     * the list is loaded from file, refreshed on restart and saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not opened from a notification; refreshList or onServiceConnected
     * plays track 0 once and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Refresh menu item, null until onCreateOptionsMenu or when refreshing is not offered.
     * refreshSpinning remembers a spinner request made before the menu existed; needRefresh
     * decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    private PlayerType playerType =
            PlayerType.STREAM;
    /**
     * One reused Toast, so quick mode toggles replace the text instead of queueing several toasts.
     */
    private Toast toast =
            null;
    /**
     * Initial values, replaced when applyToolbarColor runs at the end of onCreate.
     */
    private int toolbarColor =
            -536870913;
    private int toolbarTint =
            -536870913;
    /**
     * Next visibility for the elapsed time on each blink tick.
     */
    private boolean blinkVisible =
            false;
    /**
     * Activities are constructed on the main thread, so this no-argument Handler posts to the main
     * Looper; the dialog updates posted below rely on that.
     */
    private final Handler handler =
            new Handler();

    private int displayRotation =
            -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none. It is consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack =
            -1;

    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; the receivers
     * compare it with no_track, and it is saved as "StatusText".
     */
    private String statusText;

    /**
     * Resolves and applies the color for the playback controls. -1 asks for the primary color of
     * the theme named by the toolbar_theme attribute; if that attribute is absent, toolbarColor
     * keeps its previous value. toolbarTint becomes that theme's accent color, or toolbarColor
     * without a theme. The play, pause and stop icons are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its color, and the title and time text take the same color.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeId =
                    ThemeUtils
                            .getThemeAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                color =
                        (toolbarColor =
                                ThemeUtils
                                        .getPrimaryColor(ThemeUtils
                                                .loadTheme(this, themeId)));
            }
        }
        else
            toolbarColor =
                    color;

        toolbarTint = toolbarColor;

        int themeId =
                ThemeUtils.getThemeAttribute(this,
                        R.attr.toolbar_theme);

        if (themeId != 0)
        {
            toolbarTint =
                    ThemeUtils
                            .getAccentColor(ThemeUtils.loadTheme(this, themeId), toolbarColor);
        }

        ImageView playButton =
                ((ImageView) findViewById(R.id.play));

        if (playButton != null)
            playButton.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);

        ImageView pauseButton =
                ((ImageView) findViewById(R.id.pause));

        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);

        TextView trackTitle =
                ((TextView) findViewById(R.id.track_title));

        if (trackTitle != null)
            trackTitle.setTextColor(toolbarColor);

        TextView currentTime =
                ((TextView) findViewById(R.id.time_current));

        if (currentTime != null)
            currentTime.setTextColor(toolbarColor);

        ImageView stopButton =
                ((ImageView) findViewById(R.id.stop));

        if (stopButton != null)
            stopButton.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
    }

    /**
     * From Android M on, writing system settings needs a per-app grant checked at runtime; earlier
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257329_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other value throws
     * IllegalArgumentException, and each setAsRingtone call in this class passes one of the three
     * handled types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:

                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                resourceId = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * These preferences hold REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * is treated as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
                ((TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE));

        if (manager != null)
        {
            if (TelephonyManager.PHONE_TYPE_NONE == manager.getPhoneType())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Resolves shuffle mode in priority order: stored PLAYLIST_MODE, then the shown playlist's
     * mode, then the service's, then SEQUENTIAL. Example: with nothing stored and no playlist yet
     * but a service in SHUFFLE, SHUFFLE is returned. A stored string that is not a ShuffleMode
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        SharedPreferences preferences =
                getAudioPreferences();
        String storedMode =
                ((preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null);
        Playlist.ShuffleMode result =
                ((storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null);

        if (result == null)
        {
            if (playlist != null)
                result =
                        playlist.shuffleMode;
            else if (audioService != null)
                result =
                        audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * True only when the service and the shown playlist both exist and the service's list is the
     * same playlist by Playlist.isSameAs.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService
                .getPlaylist()));
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing maxAge in milliseconds.
     * The outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent =
                new Intent("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.action.LOAD", null,
                        this, Radio257329_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257329_playlist.json");
        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Builds an unexpanded seed playlist, places it in the manager's shared slot, then starts the
     * EXPAND action with the resource array ids. The slot must be filled before startService so
     * the manager finds the seed. Saving after expansion is requested, and the spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Radio257329_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.path = "Radio257329/radio_playlist_964542_661033_257329";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The seed uses the same path, modes and id as the playlist onCreate builds when no
        // expansion is needed.
        Radio257329_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257329_track_files);
        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257329_track_titles);
        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257329_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257329_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257329_playlist.json");
        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Explains the need, then opens the system screen for write-settings access. The pending type
     * and row are stored first so onActivityResult can continue; refusing or cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(final int type, final int track)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = track;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener callback =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                                // The data URI names this app's package so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                Radio257329.this.pendingRingtoneType = -1;
                                Radio257329.this.pendingTrackIndex = -1;

                                break;

                        }
                    }
                };
        DialogInterface.OnCancelListener listener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio257329.this.pendingRingtoneType = -1;
                        Radio257329.this.pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(message, callback, listener);
    }

    /**
     * Second step before setting a sound: external-storage write access. The request code passed
     * to requestPermissions is the type itself, 1, 2 or 3, and onRequestPermissionsResult maps it
     * back to a RingtoneManager type. With access already granted the sound is set at once and the
     * pending values cleared; otherwise they stay set until the permission result arrives.
     */
    private void requestStoragePermissionThenSet(int type, int track)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = track;

        boolean requestPermission =
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED;

        if (requestPermission)
        {
            // When the system says a rationale is due, a dialog explains first, and its OK button
            // makes the request with the pending type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener callback =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions
                                                (Radio257329.this,
                                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        Radio257329.this.pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        Radio257329.this.pendingRingtoneType = -1;
                                        Radio257329.this.pendingTrackIndex = -1;

                                        break;

                                }
                            }
                        };
                DialogInterface.OnCancelListener listener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio257329.this.pendingRingtoneType = -1;
                                Radio257329.this.pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(message, callback, listener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new
                        String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Menu group numbers map to sound types: 1 ringtone, 2 notification, 3 alarm; any
            // other value sets nothing.
            switch (type)
            {
                case 1:

                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:

                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:

                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);

                    break;

                default:

                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone, that the device has telephony, with a toast
     * for each failure. On success SetRingtoneService receives the item, the playlist folder and
     * the type and does the work in the background.
     */
    private void setAsRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item =
                        (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is updated before the view lookup, so it holds the intended title even when the
     * view is absent. The view is looked up once and cached; onStop and playTrack clear the cache.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView =
                    ((TextView) this.findViewById(R.id.track_title));

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView =
                    ((TextView) findViewById(R.id.time_current));

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast =
                        Toast.makeText(this, "",
                                Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and to the shown playlist and persists it as REPEAT_MODE
     * with commit, which writes synchronously. A null or empty toastText shows no toast, as on the
     * options-menu path.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode =
                    mode;

        SharedPreferences preferences =
                getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor edit =
                    preferences.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE",
                        mode.name());
                edit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * The shown playlist and the service's playlist may be separate objects, so both get the mode.
     * The PLAYLIST_MODE value written here is what getPlaybackMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        Playlist serviceList = null;

        if (playlist != null)
            playlist.shuffleMode =
                    mode;

        if (audioService != null)
            serviceList =
                    audioService.getPlaylist();

        if (serviceList != null)
            serviceList.shuffleMode =
                    mode;

        SharedPreferences preferences =
                getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor edit =
                    preferences.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE",
                        mode.name());
                edit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist, then
     * scrolls to the row stored as listIndex by savePlayerState. Autoplay runs only when both
     * playlist and service exist; otherwise the pending flags wait for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_radio257329);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter =
                    ((PlaylistAdapter) recyclerView.getAdapter());

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences =
                getPreferences(0);

        if (preferences != null)
        {
            int listIndex =
                    preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so a list already paused here is not restarted. Example: launched with
            // AutoPlayTrack 4 and a stopped service, track 4 plays and both flags are cleared.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentList =
                        playlist.isSameAs(audioService
                                .getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                    playTrack(autoPlayTrack);

                autoPlayTrack =
                        -1;
            }
            else if (autoPlayPending)
            {
                boolean isCurrentList =
                        playlist.isSameAs(audioService
                                .getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                    playTrack(0);
            }
            else
                return;

            autoPlayPending =
                    false;
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewTrack(String html)
    {
        return (html != null) &&
                !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise checks
     * the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * For a real stream result the title becomes the item title, a blank line and the current
     * song, e.g. "Evening Mix", blank line, "Song A"; the status block lists online state,
     * listeners, peak, maximum and bitrate, one per line. Null and the empty StreamInfo, compared
     * by reference, fall back to the item title alone. Artist, album and year are always cleared
     * here.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String separator = System.getProperty("line.separator");

            trackInfoTitle =
                    ((info.getSongTitle().length() > 0) ?
                            (item.title + separator + separator + info.getSongTitle()) : item.title);
            trackInfoShoutcast =
                    (getString(
                            (info.status != 0) ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist =
                "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then does the dialog work on the handler's thread:
     * dismiss the progress dialog, fill the fields, reset the scroll and open the info dialog.
     * StreamInfoTask's listener, the unchanged-stream case and the asset fallback all come through
     * here.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // Scroll resets to the top for a newly opened info dialog; a restored one
                    // keeps its saved offset.
                    Radio257329.this.trackInfoScrollY = 0;
                    Radio257329.this.showingTrackInfo =
                            true;
                    // showDialog calls onPrepareDialog, which copies the fields just set into the
                    // dialog's view.
                    Radio257329.this.showDialog(DIALOG_TRACK_INFO);
                    Radio257329.this.isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service's list
     * matches the shown playlist, nothing is carried over; if it is a different playlist
     * altogether, the method returns without installing anything. Otherwise the current index is
     * copied: the service's own index when it still points at the current item, else the current
     * item's position in the new list, found by item and then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist =
                    audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index =
                            servicePlaylist.getCurrentIndex();

                    // Example: the service is on index 3 and item 3 is its current item, so 3 is
                    // kept. If instead it reports -1 and its current item sits at row 5 of the new
                    // list, index becomes 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem =
                                audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index =
                                    newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index =
                                        newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index not found stays -1, and the new list then keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied whenever the service has a list, so rows built from the new list show the
                // service's present state.
                newPlaylist.playbackState =
                        audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Each place in this class that hands a playlist to the service also sets playerType
            // to 3.
            audioService.playerType = 3;
        }
    }

    /**
     * The pause button shows only when playing and the service plays this list; with both buttons
     * present, exactly one of play and pause is visible, and paused or foreign playback shows
     * play.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause =
                (playing && isPlayingPlaylist());

        if (playButton == null)
            playButton =
                    ((ImageButton) findViewById(R.id.play));

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton =
                    ((ImageButton) findViewById(R.id.pause));

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Nothing happens until the time view has been looked up. Stopping forces the view visible so
     * a blink does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it.
     */
    private void resetProgress()
    {
        if (progressBar == null)
            progressBar = ((SeekBar) findViewById(R.id.seekbar));

        if (progressBar != null)
            progressBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Updates only when the service plays this list. The title is refilled only when titleView is
     * null, which playTrack forces. A position of -1 shows "0:00". While playing, progressUpdater
     * is posted one second out, and from then on it reschedules itself.
     */
    private void refreshPlaybackUi()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position =
                        audioService.getPosition();

                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null))
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else
                setCurrentTime("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the share line for an item: title, then album, artist and year in parentheses joined
     * by ", ", then the URI when shareable, all wrapped in listening_to. Example: title "Song",
     * album "A", year "1999", no artist gives "Song (A, 1999)". Without a title the URI alone is
     * used; with neither, listening_to gets an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String descriptionText = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album
                        .length() >
                        0));
                boolean haveArtist = ((artist != null) && (artist.length() >
                        0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;

                        if (haveArtist)
                            title += ", " + artist;

                        if (haveYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            title += artist;

                            if (haveYear)
                                title += ", " + year;
                        }
                        else if (haveYear)
                            title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                descriptionText =
                        title;
            }
            else
            {
                String path = item.uri;

                if ((path != null) && (path.length() > 0))
                    descriptionText = item.uri;
            }
        }

        descriptionText =
                getString(R.string.listening_to, descriptionText);

        return descriptionText;
    }

    /**
     * Stores the first fully visible row as listIndex, which refreshList scrolls back to; -1,
     * returned when no row is fully visible, becomes 0. The playlist's state name and current
     * index go into the same private preferences.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int firstItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == -1)
                firstItem = 0;

            SharedPreferences preferences =
                    getPreferences(0);

            if (preferences != null)
            {
                SharedPreferences.Editor edit =
                        preferences.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", firstItem);

                    if (playlist != null)
                    {
                        // playlist.playbackState must be non-null here, because name() is called on it.
                        edit.putString("playerState",
                                playlist.playbackState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Collapsing the action view ends the spinner; refreshSpinning is cleared even when no menu
     * item exists yet.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshSpinning =
                false;
    }

    /**
     * The slot is filled before startService so the SAVE action writes this playlist to the file.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.action.SAVE", null,
                        this, Radio257329_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257329_playlist.json");
        Radio257329_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * With no menu item yet, refreshSpinning records the request and onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning =
                    false;
        }
        else
            refreshSpinning =
                    true;
    }

    /**
     * Created in onCreate; the adapter on recyclerView holds the shown playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * View lookups are cached lazily; onStop clears titleView and progressBar so the next use
     * looks them up again.
     */
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the elapsed time's visibility. blinkVisible starts false, so the first tick
     * hides the time and the second shows it again.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView
                                .setVisibility(
                                        blinkVisible ?
                                                View.VISIBLE : View.INVISIBLE);
                        blinkVisible =
                                !blinkVisible;
                    }
                }
            });

    /**
     * Sets the row as current on the shown playlist, then needs both an adapter item at that row
     * and a connected service. The service receives the playlist, autoplay off, and a play intent
     * carrying the row as TRACK_INDEX. titleView is nulled so refreshPlaybackUi rewrites the
     * title.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                ((adapter != null) ?
                        (adapter.getItem(position)) :
                        null);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);

            startService(playIntent);
            titleView =
                    null;

            if (!serviceBound)
            {
                serviceBinding =
                        true;
                // Binding with the play intent and BIND_AUTO_CREATE creates the service if needed;
                // serviceBinding keeps onStart from binding again meanwhile, and
                // onServiceConnected refreshes the UI.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant; back or
     * an outside tap goes to onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface
            .OnCancelListener onCancel)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(onCancel);

        builder.create().show();
    }

    /**
     * Once the binder arrives, the UI is refreshed and, if the service is paused on this list, the
     * time blinks. The shown list and the service's list are then reconciled, and after that any
     * pending autoplay runs under the same rule as refreshList.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder binder)
                {
                    audioService =
                            ((AudioService) ((ServiceBinder) binder).serviceRef.get());
                    serviceBound =
                            true;
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist() && (audioService
                            .getState() == AudioService.PlaybackState.Paused))
                        startBlinking();

                    if ((playlist != null) && (audioService != null))
                    {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();

                        if ((servicePlaylist == null) || (servicePlaylist
                                .size() == 0))
                        {
                            // An empty service adopts this playlist without starting playback,
                            // since autoplay is switched off.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.isSameAs(servicePlaylist))
                        {
                            // A service already on the same playlist keeps its own instance, and
                            // the activity and adapter adopt it, so index changes made by the
                            // service show up in the rows.
                            playlist =
                                    servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView
                                            .getAdapter();

                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }

                        boolean isCurrentList =
                                playlist.isSameAs(audioService
                                        .getPlaylist());

                        // isCurrentList is computed after the reconciliation above, so a service
                        // that was just handed this list counts as playing it.
                        if (autoPlayTrack >= 0)
                        {
                            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                                playTrack(autoPlayTrack);
                            autoPlayTrack =
                                    -1;
                            autoPlayPending =
                                    false;
                        }
                        else if (autoPlayPending)
                        {
                            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                                playTrack(0);
                            autoPlayPending =
                                    false;
                        }
                    }
                }

                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                @Override
                public final void onServiceDisconnected(ComponentName className)
                {
                    serviceBound =
                            false;
                }
            };
    /**
     * On connection the cache service switches to the shared audio cache file and is asked to
     * prefetch this screen's cache file.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder binder)
                {
                    cacheService =
                            ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
                    cacheBound =
                            true;
                    cacheService.switchCache("audio_cache.dat");
                    cacheService
                            .prefetchCache("Radio257329_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className)
                {
                    cacheBound =
                            false;
                    cacheLoader = null;
                }
            };
    /**
     * Polls the service once a second while it plays: the bar and time follow the position, with
     * -1 shown as "0:00". Rescheduling stops once playback stops, and refreshPlaybackUi starts the
     * loop again. Without a seek bar, the time view carries the repost.
     */
    private Runnable progressUpdater =
            new Runnable()
            {
                @Override
                public void run()
                {
                    int currentTime;
                    if (audioService != null)
                    {
                        if (progressBar != null)
                        {
                            currentTime =
                                    audioService.getPosition();

                            if (currentTime != -1)
                            {
                                progressBar.setProgress(currentTime);
                                setCurrentTime(
                                        TimeFormatter
                                                .format(currentTime));
                            }
                            else
                            {
                                progressBar.setProgress(currentTime);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying())
                            {
                                // The runnable reposts itself on the bar's message queue for as
                                // long as the service reports playing.
                                progressBar.postDelayed(progressUpdater,
                                        1000);
                            }
                        }
                        else
                        {
                            currentTime =
                                    audioService.getPosition();

                            if (currentTime != -1)
                            {
                                setCurrentTime(
                                        TimeFormatter
                                                .format(currentTime));
                            }
                            else
                            {
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying())
                            {
                                currentTimeView.postDelayed(progressUpdater,
                                        1000);
                            }
                        }
                    }
                }
            };
    private CacheSyncTask cacheTask;
    private CacheLoader cacheLoader;
    private LocalBroadcastManager broadcastManager;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state from a saved bundle,
     * decides autoplay from the launching intent, then starts getting the playlist: loading it
     * through the manager, building it directly, or waiting on a manager already at work. Binding
     * to the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257329_activity_title);

        // Inflates the control strip in place of the stub; if inflation yields nothing, the stub
        // is hidden.
        ViewStub placeholder =
                ((ViewStub) findViewById(R.id.music_controls));

        if (placeholder != null)
        {
            // With View.NO_ID the inflated controls keep the id from their own layout.
            placeholder.setLayoutResource(R.layout.radio_controls);
            placeholder.setInflatedId(View.NO_ID);

            View inflatedViews = placeholder.inflate();

            if (inflatedViews == null)
                placeholder.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton =
                    ((ImageButton) findViewById(R.id.play));

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton =
                    ((ImageButton) findViewById(R.id.pause));

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton =
                    ((ImageButton) findViewById(R.id.stop));

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself, so updates skip a full relayout of it.
        recyclerView =
                ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes =
                    AppInfo.getAppNameRes(this);

        boolean gettingTrackInfo = false;

        // A restored instance reopens its track info state. gettingTrackInfo is true when the info
        // dialog was showing or a fetch was pending, and then the saved file is loaded with a max
        // age of 0 below.
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    savedInstanceState
                            .getBoolean("ShowingTrackInfo");
            gettingTrackInfo =
                    showingTrackInfo;
            lastBadHtml =
                    savedInstanceState
                            .getString("LastBad7Html");
            pendingItem =
                    ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));

            // A saved pending item means a fetch was under way; onPrepareDialog restarts it when
            // the progress dialog is restored.
            if (pendingItem != null)
                gettingTrackInfo =
                        true;

            trackInfoTitle =
                    savedInstanceState
                            .getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState
                            .getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState
                            .getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState
                            .getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState
                            .getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState
                            .getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY",
                            0);
            statusText =
                    savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            // Spinner and refresh flags are restored so onCreateOptionsMenu rebuilds the refresh
            // item in the same state.
            refreshSpinning =
                    savedInstanceState
                            .getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState
                            .getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState
                            .getBoolean("PlaylistIsExpandable");
        }

        Intent intent =
                getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // The autoplay extra is read only on a fresh start, so recreating the screen after
            // rotation does not start the track again.
            if (savedInstanceState == null)
                autoPlayTrack =
                        intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher sets it; a launch from the notification or any
        // recreation leaves it false.
        autoPlayPending =
                ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable list is loaded from its saved file and a plain
        // list is built directly from the resource arrays. When the manager is already busy, its
        // broadcast brings the result, so only the flags are recomputed and the spinner restarted.
        if (!Radio257329_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist
                            .isExpandable(this, R.array.Radio257329_track_types, R.array
                                    .Radio257329_track_files);

            if (playlistExpandable)
            {
                needRefresh =
                        true;
                // The max age is 86400000 ms, one day, for a normal start, and 0 while a track
                // info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path = "Radio257329/radio_playlist_964542_661033_257329";
                // withResources returns the expander to use, so the result is assigned back before
                // the modes are set.
                expander =
                        expander.withResources(this,
                                R.array.Radio257329_track_files,
                                R.array.Radio257329_track_titles,
                                R.array.Radio257329_track_descriptions,
                                R.array.Radio257329_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // The playlist is ready at once here, so the list is filled without waiting for a
                // broadcast; autoplay waits for the service connection.
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist
                                .isExpandable(this, R.array.Radio257329_track_types, R.array
                                        .Radio257329_track_files);
                needRefresh =
                        playlistExpandable;
            }

            // If the manager is mid-expansion, the spinner runs until its broadcast arrives.
            if (Radio257329_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation =
                    display.getRotation();

        // -1 picks the toolbar theme's primary color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * The share item is pinned to the bar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefresh is set, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater =
                getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem =
                    menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem stays null when refreshing is not offered, and the spinner helpers then only
        // track the flag.
        if (needRefresh)
        {
            this.refreshItem =
                    menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata task with interruption and drops the pending item and the service
     * reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled =
                false;

        // Each handled item sets handled; anything left false is passed to the superclass below.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled =
                        true;

                break;
            }

            // The list position is saved before expansion so refreshList can scroll back after
            // PLAYLIST_EXPANDED.
            case R.id.refresh:
            {
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled =
                        true;

                break;
            }

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled =
                            true;
                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled =
                            true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled =
                            true;
                }

                break;

            // Text comes first from the service: its now-playing text unless it reads no_track,
            // plus a shareable URI. Without a loaded track, the shown playlist's current row is
            // described. An empty result falls back to listening_to with the app name.
            case R.id.share:
            {
                String shareText = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title =
                            audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem =
                            audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Only a playlist with a current row is described; otherwise the fallback
                    // below applies.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText =
                            getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameRes));

                Intent intent =
                        new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled =
                        true;

                break;
            }

            // handled stays false for both shuffle items, so they are also passed to the
            // superclass.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }

                handled =
                        true;

                break;
            }

            default:

                break;
        }

        if (!handled)
        {
            handled =
                    super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The menu item id carries the playlist row and the group id names the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. The ringtone entry also needs telephony.
     * onContextItemSelected dispatches on the group.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int
            index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item =
                    playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * row. Sound groups 1 to 3 first check write-settings access, then storage access. Unknown
     * groups return the superclass result; every other case returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int menuIndex =
                menuItem.getItemId();

        // An item id of -1 carries no row, so it goes to the superclass.
        if (menuIndex == -1)
            return super.onContextItemSelected(menuItem);

        int groupId =
                menuItem.getGroupId();

        switch (groupId)
        {
            case 1:

                if (ringtoneAllowed)
                {
                    // Example: group 2 on a device that already allows settings writes goes
                    // straight to requestStoragePermissionThenSet(2, row); otherwise the settings
                    // screen comes first and onActivityResult resumes.
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(1, menuIndex);
                    else
                        requestWriteSettingsPermission(1, menuIndex);
                }

                break;

            case 2:

                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(2, menuIndex);
                    else
                        requestWriteSettingsPermission(2, menuIndex);
                }

                break;

            case 3:

                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(3, menuIndex);
                    else
                        requestWriteSettingsPermission(3, menuIndex);
                }

                break;

            case 4:

                // Shares a single row with the same text builder as the options-menu share.
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item =
                                playlist.getItem(menuIndex);

                        if (item != null)
                        {
                            String shareText = describeItem(item);

                            if (shareText.length() == 0)
                                shareText =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameRes));

                            shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    shareText);
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;

            case 6:

                if (playlist != null)
                {
                    AudioItem item =
                            playlist.getItem(menuIndex);

                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingItem =
                                item;
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for pendingItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            // Queues a download whose completion fires a PendingIntent that plays this row through
            // AudioService. Each PendingIntent gets its own request code from IdGenerator, since
            // PendingIntents with equal intents and request codes are matched to one another. The
            // play intent also carries a PendingIntent for reloading the saved playlist file.
            case 11:

                if (playlist != null)
                {
                    AudioItem item =
                            playlist.getItem(menuIndex);

                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        int requestCode =
                                IdGenerator.next();
                        Playlist listCopy =
                                playlist;
                        String title =
                                item.title;
                        Intent playIntent =
                                new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);

                        playIntent.putExtra(
                                "com.mivorio.dev661033.app964542.extra.TRACK_INDEX", menuIndex);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

                        if (listCopy != null)
                        {
                            playIntent.putExtra(
                                    "com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                    listCopy.id);
                        }

                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257329_PlaylistManager.getPrefix());

                        if ((title != null) && !title
                                .isEmpty())
                        {
                            playIntent.putExtra(
                                    "com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Radio257329_PlaylistManager
                                        .createLoadIntent(this,
                                                "Radio257329_playlist.json");

                        playIntent.putExtra(
                                "com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService
                                        (this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0));

                        PendingIntent onDownloadComplete =
                                PendingIntent
                                        .getService(this,
                                                requestCode,
                                                playIntent,
                                                0);

                        // With the cache service connected the download is queued directly;
                        // otherwise AudioCacheService is started with the DOWNLOAD action and the
                        // autoplay intent.
                        if (onDownloadComplete != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService
                                        .enqueueDownload(item.uri,
                                                false,
                                                true,
                                                onDownloadComplete);
                            }
                            else
                            {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                                intent.putExtra(
                                        "com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
                                        onDownloadComplete);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                    }
                }

                break;

            // Plain download without autoplay, through the connected cache service or its DOWNLOAD
            // action.
            case 12:

                if (playlist != null)
                {
                    AudioItem item =
                            playlist.getItem(menuIndex);

                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService
                                    .download(item.uri);
                        else
                        {
                            Intent intent =
                                    new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs a connected cache service; otherwise nothing happens.
            case 13:

                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item =
                            playlist.getItem(menuIndex);

                    if (item != null)
                    {
                        cacheService
                                .cancelDownload(item.uri);
                    }
                }

                break;

            case 14:
            case 15:

                playTrack(menuIndex);
                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause and stop act only when this row is the service's current track of this same
            // playlist.
            case 16:

                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(menuIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        startService(pauseIntent);
                    }
                }

                break;

            case 17:

                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(menuIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        startService(stopIntent);
                    }
                }

                break;

            // Rewinds a track: on the service's current track the player position is reset, and
            // the cache's stored progress is set to 0 whenever the cache service is connected.
            // Rows are redrawn when either happened.
            case 18:

                if ((audioService != null) && (playlist != null))
                {
                    boolean removed = false;

                    if (playlist.isSameAs(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(menuIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // resetPosition rewinds the player only for the row it is currently on,
                        // which the check above guarantees.
                        audioService.resetPosition();

                        if (cacheService != null)
                        {
                            cacheService
                                    .setProgress(playlist.getUri(menuIndex),
                                            0);
                        }

                        removed =
                                true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService
                                .setProgress(playlist.getUri(menuIndex),
                                        0);
                        removed =
                                true;
                    }

                    if (removed)
                    {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Deletes the cached file through the connected service or, without it, by starting
            // AudioCacheService with DELETE.
            case 19:

                if (playlist != null)
                {
                    AudioItem item =
                            playlist.getItem(menuIndex);

                    if (item != null)
                    {
                        if (cacheService != null)
                            cacheService
                                    .deleteCache(item.uri);
                        else
                        {
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:

                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending, the
     * storage step continues; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                    requestStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A background of -1 leaves the control strip's color alone; bodyText goes to
     * applyToolbarColor, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int bodyText)
    {
        if (background != -1)
        {
            toolbarSwatchColor =
                    background;

            LinearLayout layout =
                    ((LinearLayout) findViewById(R.id.music_controls));

            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarColor(bodyText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types chosen in requestStoragePermissionThenSet. Example:
     * code 2 with a grant calls setAsRingtone(pendingTrackIndex, TYPE_NOTIFICATION). A denial or
     * empty result does nothing. The pending values are cleared after any result, including codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:

                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:

                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:

                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);

                break;

            default:

                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);

                break;

        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, the manager's last status decides the refresh on return: EXPANDED
     * expands again, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Radio257329_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the instance is kept across a configuration change; onPause clears it again.
        retainingInstance =
                true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate, including "LastBad7Html". The scroll offset is taken
     * from the live dialog only while it is showing; otherwise it is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null)
            {
                trackInfoScrollY =
                        scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. The progress dialog's cancel
     * stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory =
                        LayoutInflater.from(this);
                this.trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener callback =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Radio257329.this.showingTrackInfo =
                                        false;
                            }
                        };
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio257329.this.showingTrackInfo =
                                        false;
                            }
                        };

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, callback).setOnCancelListener(onCancel);

                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog =
                        new ProgressDialog(this);

                dialog
                        .setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the fetch reports no progress.
                dialog.setIndeterminate(true);
                // Cancelling acts only while a task is running; a fetch that already delivered its
                // result has cleared infoTask itself.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Radio257329.this.infoTask != null)
                        {
                            Radio257329.this.infoTask.cancel(true);
                            Radio257329.this.infoTask = null;
                            Radio257329.this.pendingItem = null;
                            // Removing rather than dismissing discards the managed dialog, so a
                            // later showDialog builds a fresh one.
                            Radio257329.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }

            default:

                return super.onCreateDialog(id);

        }
    }

    /**
     * Runs on every showDialog, including when a managed dialog is rebuilt after recreation. For
     * track info, each section's heading, divider and text are shown only when the text is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog, the
     * fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText =
                        ((TextView) trackInfoView.findViewById(R.id.title_text));

                if (titleText != null)
                {
                    String title =
                            ((trackInfoTitle != null) && (trackInfoTitle.length() >
                                            0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));

                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = ((TextView) trackInfoView.findViewById(R.id.artist_text));

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = ((TextView) trackInfoView.findViewById(R.id.year_text));

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = ((TextView) trackInfoView.findViewById(R.id.description_text));

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);

                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);

                    if (descText != null)
                    {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scroller =
                                ((ScrollView) trackInfoView.findViewById(R.id.scrollview));

                        if (scroller != null)
                        {
                            // The scroll is posted so it runs after the view's pending layout
                            // pass, restoring the saved offset.
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0,
                                            Radio257329.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);

                    if (descLine != null)
                        descLine.setVisibility(View.GONE);

                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item =
                    pendingItem;

            if (item != null)
            {
                // Live streams ask StreamInfoTask for the stream status unless the URI equals
                // lastBadHtml, in which case the dialog opens at once with empty info and only the
                // item title and description.
                if (item.type.isLiveStream())
                {
                    if (isNewTrack(item.uri))
                    {
                        pendingItem = item;

                        TrackInfoTaskListener listener =
                                new TrackInfoTaskListener()
                                {
                                    @Override
                                    public void onTrackInfo(StreamInfo info)
                                    {
                                        Radio257329.this.showTrackInfo(item, info);
                                    }
                                };
                        StreamInfoTask task =
                                new StreamInfoTask(listener);
                        // Stored so the progress dialog's cancel and onDestroy can cancel the
                        // running task.
                        infoTask =
                                task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // For files the returned info is not used; the dialog is filled from the
                    // item's own title, album, artist, year and description, on the handler's
                    // thread.
                    TrackInfoTaskListener listener =
                            new TrackInfoTaskListener()
                            {
                                @Override
                                public void onTrackInfo(StreamInfo info)
                                {
                                    Radio257329.this.infoTask = null;
                                    Radio257329.this.pendingItem =
                                            null;

                                    if (Radio257329.this.handler != null)
                                    {
                                        Radio257329.this.handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Radio257329.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Radio257329.this.trackInfoTitle =
                                                        item.title;
                                                Radio257329.this.trackInfoAlbum =
                                                        item.album;
                                                Radio257329.this.trackInfoArtist =
                                                        item.artist;
                                                Radio257329.this.trackInfoYear =
                                                        item.year;
                                                Radio257329.this.trackInfoShoutcast =
                                                        "";
                                                Radio257329.this.trackInfoDescription =
                                                        item.description;
                                                Radio257329.this.trackInfoScrollY =
                                                        0;
                                                Radio257329.this.showingTrackInfo =
                                                        true;
                                                Radio257329.this.showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                    // Assets are opened as file descriptors under the playlist folder; any other
                    // URI goes to RemoteMetadataTask.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task =
                                new AssetMetadataTask(listener);
                        infoTask =
                                task;

                        try
                        {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset path: folder "a" and uri "b.mp3" give "a/b.mp3". With no
                            // folder, the uri alone is used.
                            String filePath =
                                    (((folder != null) && !"".equals(folder)) ?
                                            (folder + "/" + fileName) : fileName);

                            // The descriptor opened here goes to the task, which reads the
                            // metadata in the background.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        }
                        catch (IOException ioe)
                        {
                            // If the asset cannot be opened, the dialog still opens, showing the
                            // item title and description with empty stream info.
                            ioe.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Radio257329.this.showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask task =
                                new RemoteMetadataTask(listener);
                        infoTask =
                                task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on the handler once this call returns.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Radio257329.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlayerState();

        retainingInstance =
                false;
    }

    /**
     * Binds to AudioService unless already bound or binding, so a second onStart before the
     * connection arrives does not bind twice. Receivers are registered only when their field is
     * null, and onStop nulls them after unregistering, so each start registers them once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a changed preference applies when the screen returns.
        playerType =
                PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent =
                    new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
                            AudioService.class);

            // The START action binds without naming a track; player type 3 matches what this
            // activity sets on the service elsewhere.
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, then unbinds and resets both binding flags so the next onStart binds again.
     * Receivers are unregistered, cached views dropped and the spinner stopped, so no broadcast
     * updates this screen while it is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio257329_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id =
                    v.getId();

            switch (id)
            {
                // Play re-hands the shown playlist to the service and starts its current row, or
                // row 0 without a playlist.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null,
                                        this,
                                        audioService.getClass());

                        int track =
                                ((playlist != null) ?
                                        playlist.getCurrentIndex() : 0);

                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", track);
                        playIntent.putExtra(
                                "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                // Pause and stop are sent to the service even when it plays another list.
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                // When the service plays this list, previous and next go through the service;
                // otherwise only the shown playlist's index moves and the rows are redrawn,
                // without playback.
                case R.id.prev:
                {
                    if (isPlayingPlaylist())
                    {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlayingPlaylist())
                    {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass
                                        ());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                // Toggles from the resolved mode, so a stored preference decides the starting
                // point, and shows a toast for the new state.
                case R.id.indicator_shuffle:
                {
                    if (getPlaybackMode() == Playlist.ShuffleMode
                            .SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                }

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode =
                            ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);

                    switch (repeatMode)
                    {
                        case OFF:

                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));

                            break;

                        case ONE_TRACK:

                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:

                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));

                            break;

                        default:

                            break;
                    }

                    break;
                }

                default:

                    break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout used by this screen.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
