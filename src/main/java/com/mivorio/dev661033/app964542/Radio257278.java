/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. onCreate either builds the playlist from four resource arrays or
 * asks Radio257278_PlaylistManager to load or expand it. The manager answers by local broadcast,
 * and PlaylistManagerReceiver then swaps the new list in and reconciles it with the service's
 * list. onStart binds the service and registers three receivers, and onStop undoes both, so the
 * service link and broadcast handling exist only between those two calls. Context menu actions
 * cover setting a ringtone, which passes through a chain of write-settings and storage permission
 * checks, as well as sharing, metadata dialogs and downloads handed to AudioCacheService.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter. refreshPlaylistView passes this for those adapter
 * parameters.
 */
public class Radio257278 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * It is checked in onActivityResult and is kept apart from the values 1 to 3, which
     * onRequestPermissionsResult uses as runtime permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_TRACK_INFO
     * is the progress dialog whose preparation starts the metadata fetch. onTrackInfoLoaded
     * removes it and then shows DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu group ids; the first three also serve as permission request codes
    private static final class ContextMenuGroupIds
    {
        /**
         * onCreateItemContextMenu adds groups 1 to 4 and group 6 only. The group id chooses the
         * action in onContextItemSelected, and the item id carries the track index.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        /**
         * Groups 11 to 19 are download and playback actions that onContextItemSelected handles.
         * Each one reads the track index from the menu item id, just as the entries added here do.
         */
        static final int PLAY_TRACK_WHEN_DOWNLOAD_COMPLETE = 11;
        static final int DOWNLOAD_TRACK = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY_TRACK = 14;
        static final int STREAMING_TRACK = 15;
        static final int PAUSE_TRACK = 16;
        static final int STOP_TRACK = 17;
        static final int RESET_TRACK = 18;
        static final int REMOVE_DOWNLOAD = 19;
    }

    private static boolean firstRun = true;
    /**
     * A static helper shared by all instances. isParentReachable asks it whether up-navigation can
     * reach a parent activity.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet set. onCreate fills it in before it is passed to AppInfo.getAppName.
     */
    int appNameRes = -1;

    /**
     * These two fields carry the chosen sound type (1, 2 or 3) and the track index across the
     * confirm dialog, the write-settings screen and the permission callback. -1 means nothing is
     * pending. Every outcome path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * onStart overwrites this each time from PodcastPreferences, so this initial value holds only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colors for the controls. applyThemeColor replaces them with the toolbar theme
     * color, or with the swatch color passed from onToolbarSwatchReady.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeTextColor = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback. serviceBindRequested stops onStart and
     * playTrack from starting a second bind while one is still pending. onStop clears both flags
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags control both the context menu entries and their handlers in
     * onContextItemSelected, so the two checks agree. Both must be changed together to enable an
     * entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled controls the per-track share entry in the context menu. shareMenuEnabled
     * decides whether the toolbar share action stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private int toolbarColor;
    /**
     * The blink runnable flips this flag on each tick, so the time view alternates between visible
     * and invisible while playback is paused.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Obtained in onCreate. The receivers below are registered on it in onStart and unregistered
     * in onStop, and each field is set back to null so that the next onStart registers a fresh
     * receiver.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A Handler created with the activity. Metadata callbacks post dialog changes through it so
     * that showDialog and removeDialog run in the handler's message queue rather than inside the
     * calling task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Set to true when a configuration change retains the instance, and reset to false in onPause.
     */
    private boolean retaining;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is found. The flag is saved in instance
     * state so a pending spinner survives rotation.
     */
    private boolean startProgressPending;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only
     * while this is set, and the value is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * cacheSyncTask is cancelled and dropped in onStop. pendingLoader is cleared when the cache
     * service disconnects.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader pendingLoader;

    /**
     * True while the track info dialog is meant to be on screen. The OK button and cancel clear
     * it. It is saved so a recreated activity can restore the dialog content and the scroll
     * position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Content of the track info dialog. onTrackInfoLoaded fills these fields and
     * onSaveInstanceState preserves them. onPrepareDialog hides every section whose string is null
     * or empty, so artist, album and year stay hidden because onTrackInfoLoaded sets them to
     * empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata task in flight. Cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml compares a live stream's uri against this value. When they match, the stream
     * lookup is skipped and empty info is shown. The value is saved and restored under the key
     * LastBad7Html, so that key must match in both places.
     */
    volatile String lastBadHtml;
    /**
     * The item whose metadata is being fetched. A non-null value means a lookup is under way. It
     * is saved as a Parcelable, so a recreated activity can rerun the lookup, and it is cleared
     * when the lookup finishes or is cancelled.
     */
    AudioItem gettingTrackInfo;

    /**
     * Whether the track arrays describe a playlist that the manager must load or expand, rather
     * than one built directly from resources. onRestart, onStop and the options menu all depend on
     * it.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start, and -1 means none.
     * autoPlayPending is set on a fresh start that did not come from a notification. Whichever of
     * the connection callback or refreshPlaylistView first has both a playlist and a service uses
     * these values and then clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The last title passed to setTrackTitle. It is kept even when the view is missing, so it can
     * be saved and shown again after recreation.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * View references are looked up lazily and cached. onStop sets trackTitleView and seekBar to
     * null so the next start looks them up again. Only the Stopped broadcast looks up seekBar
     * here, so it stays null until that broadcast arrives.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The display rotation recorded in onCreate. It stays -1 if no default display was returned.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Adopts the service once it is bound and reconciles the two playlists. Either this activity
     * takes the service's instance, or it hands its own to the service. Pending autoplay is then
     * started here, because playTrack needs the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from the ServiceBinder's serviceRef. The steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The playback UI is refreshed right away. It shows something only when the service
            // already plays this activity's list, because refreshPlaybackUi checks
            // isCurrentPlaylist.
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // The time display starts blinking when the service is paused on this activity's
                // list, which matches what AudioServiceReceiver does on a Paused broadcast.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                // See if we should replace the playlist with the one in the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs this one, its instance is
                // adopted, so the activity, the adapter and the service share one object with the
                // same current index and state. If the service's list is non-empty but different,
                // both lists are left as they are. If the service has no list or an empty one,
                // this activity's list is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The player type value 3 and autoplay off are written next to every
                        // setPlaylist call in this class.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // put our playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Because && binds tighter than ||, this reads as "stopped, or paused on a
                // different list". For example, a service paused on this same list gives false, so
                // returning to the screen does not restart a paused track.
                boolean canAutoPlay = audioService.isStopped()
                    || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the intent takes priority over playing from the top. Both
                // flags are cleared even when canAutoPlay is false, so autoplay is tried only once
                // per fresh start.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService is left set here, so a later call may still reach the old service
            // object after an unexpected disconnect.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Each connect selects audio_cache.dat and prefetches this
     * activity's cache file. A disconnect drops the pending loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257278_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * The blink runnable alternates the time view's visibility on each tick. The timer starts when
     * playback pauses. Preparing, Stopped and Playing stop it and make the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(
                    titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time text from the service position. A position of -1 shows
     * 0:00. The runnable posts itself again after 1000 ms only while the service reports playing,
     * so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekMsec = audioService.getPosition();
                    if (seekMsec != -1)
                    {
                        seekBar.setProgress(seekMsec);
                        String time = TimeFormatter.format(seekMsec);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(seekMsec);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The repost goes through whichever view is available, the seek bar here
                        // and the time view in the other branch.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int seekMsec = audioService.getPosition();
                    if (seekMsec != -1)
                    {
                        String time = TimeFormatter.format(seekMsec);
                        setCurrentTime(time);
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's metadata. For example, title "Song" with artist "A" and
     * year "1999" gives "Song (A, 1999)", and album alone gives "Song (Alb)". If the item has a
     * shareable uri, a space and the uri are appended. With no title, the uri alone is used. The
     * result is formatted into R.string.listening_to, and a null item gives an empty suffix.
     */
    private String buildListeningText(AudioItem trackItem)
    {
        String suffix = "";
        if (trackItem != null)
        {
            String title = trackItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. Otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String extra = title + " (";
                    if (hasArtist)
                    {
                        extra += artist;
                        if (hasAlbum)
                        {
                            extra += ", " + album;
                        }
                        if (hasYear)
                        {
                            extra += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            extra += album;
                            if (hasYear)
                            {
                                extra += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            extra += year;
                        }
                    }
                    extra += ")";
                    title = extra;
                }
                suffix = trackItem.hasShareableUri()
                    ? (title.length() > 0 ? title + " " : title) + trackItem.uri
                    : title;
            }
            else if (trackItem.uri != null && trackItem.uri.length() > 0)
            {
                suffix = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, suffix);
    }

    /**
     * The pending pair is stored first so that onRequestPermissionsResult can find the track after
     * the system dialog. When permission is already granted, request codes 1, 2 and 3 map to the
     * ringtone, notification and alarm types, and the pending state is cleared. Any other code
     * does nothing here. Otherwise a runtime request is made with requestCode as its code, after a
     * rationale dialog if needed.
     */
    private void checkStorageAndSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int hasPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case 1: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
        // If the user has denied the permission previously, show a rationale first;
        // otherwise request the permission directly
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            String message =
                getString(R.string.file_save_permission_request);

            // In the rationale dialog, only the positive button continues to the permission
            // request, and it reuses pendingRequestCode as the request code. Negative, any other
            // button and cancel all reset the pending pair.
            showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // permission not granted
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio257278.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
        }
        else
        {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and NOT_LOADED leads on to expandPlaylist. A maxAge of 0 is passed from onCreate
     * when track info is being restored.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.action.LOAD",
            null, this, Radio257278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257278_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The task fields are cleared at once on the calling thread, so a late dialog cancel finds no
     * task to cancel. The dialog work is posted to the handler. It removes the progress dialog,
     * fills the info fields, resets the scroll to the top and shows the info dialog.
     */
    private void onTrackInfoLoaded(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastBuffer = "";
                    // StreamInfo.empty() is compared by reference. Only the shared empty instance
                    // skips the status block, and that is the instance passed in for uris matching
                    // lastBadHtml.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String crlf = System.getProperty("line.separator");
                        // When the stream reports a current song, the title becomes the item
                        // title, then two line separators, then the song title. Otherwise the item
                        // title is shown alone.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                            ? trackItem.title + crlf + crlf + streamInfo.getSongTitle() : trackItem.title;
                        // The status block lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        shoutcastBuffer =
                            getString(streamInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            crlf +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                streamInfo.uniqueListeners) +
                            crlf +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                            crlf +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                            crlf +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcastBuffer;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object. It then stores the enum name under PLAYLIST_MODE, where currentShuffleMode reads it
     * first. A toast appears only for a non-empty message, so the options menu calls, which pass
     * null, change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Save this setting
        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                // name() is stored so that valueOf in currentShuffleMode can read it back.
                // Renaming a ShuffleMode constant would make valueOf throw on a value stored
                // earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Updates the service before the activity's list and stores the name under REPEAT_MODE. Lists
     * that arrive later through PlaylistManagerReceiver are reset to OFF there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        // Save this setting
        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, and callers switch on the which argument. The cancel
     * listener covers back and outside-touch dismissal, which press neither button.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    // Shows the play button, or the pause button while this playlist is playing
    private void updateControls(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when no cache service is bound or the name is null or empty. Otherwise it
     * checks that a file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml. A null uri gives false, so a
     * live stream without a uri gets empty info and no network lookup.
     */
    private boolean isNewBadHtml(String location)
    {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, then offers the system screen that lets this package write
     * settings. onActivityResult picks the flow up again with REQUEST_WRITE_SETTINGS_PERMISSION
     * and goes on to the storage check. The negative button, any other button and cancel clear the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message =
            getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // permission not granted
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                            startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if its item is still the service's current item.
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by uri. For example, a track that moved from index 4 to index 2 is
                    // found at 2.
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list. If it had none,
                // the new list is handed over without a state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. Otherwise it shows the text on the shared short toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A maxSwatch of -1 means use the primary color of the toolbar theme attribute. If that
     * attribute is 0, themeColor keeps its previous value. The accent color of the same theme,
     * falling back to themeColor, goes to themeTextColor. Play, pause and stop are tinted with
     * SRC_IN, and the title and time texts are colored with themeColor.
     */
    private void applyThemeColor(int maxSwatch)
    {
        if (maxSwatch == -1)
        {
            int appToolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (appToolbarTheme != 0)
            {
                maxSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, appToolbarTheme));
                themeColor = maxSwatch;
            }
        }
        else
        {
            themeColor = maxSwatch;
        }
        themeTextColor = themeColor;
        int attr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, attr), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null)
            trackTextView.setTextColor(themeColor);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(themeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a ringtone, notification, etc. to use audio from a path and index
     * in the playlist.
     *
     * @param index The index in the list of the track
     * @param type  Enumeration to indicate the type of sound to be set.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        // Make sure we have an external storage to use
        String state = Environment.getExternalStorageState();
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and telephony for the ringtone type. Each failure shows a toast and stops.
        // Only then are the item, the playlist folder and the type handed to SetRingtoneService,
        // which reports back through the broadcasts that SetRingtoneReceiver listens for.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index))
                {
                    trackItem = playlist.getItem(index);
                }

                // Make sure we have the selected item
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        // getTypeName throws IllegalArgumentException for anything but the three
                        // RingtoneManager types, so type must be one of them on every toast path.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Make sure we don't set ringtone on some wifi-only devices
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM",
                        trackItem);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and silently skips the update if the layout has no such
     * view.
     */
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * The index is checked against the adapter's list, and recyclerView must be non-null. The
     * activity's list gets the index first, then the service is given the list and a play intent
     * carrying the index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null
            ? adapter.getItem(position) : null;
        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
            startService(intent);

            // trackTitleView is cleared so that refreshPlaybackUi, which sets the title only while
            // that view is null, picks up the new now-playing text.
            trackTitleView = null;
            // When the service is not bound yet, the service is bound with the same play intent
            // and the method returns. The connection callback then refreshes the UI.
            if (! serviceBound)
            {
                serviceBindRequested = true;
                bindService(
                    intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title can still be saved
     * and restored later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        // Get the title of the file for the type of sound desired
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Returns "radio_event", the lower-cased activity type followed by "_event".
     */
    private static String getEventPrefix()
    {
        String thisActivityName = "Radio".toLowerCase();
        return thisActivityName + "_event";
    }

    /**
     * An empty playlist definition with path, modes and id is handed to the manager as its current
     * playlist before EXPAND is sent, because the manager reads that static slot. The intent
     * carries the ids of the file, title, description and type arrays and asks for a save after
     * expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio257278_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio257278/radio_playlist_964542_661033_257278";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257278_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio257278_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio257278_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio257278_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio257278_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257278_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on first call and later only receives the new list, which keeps
     * scroll and listeners. The list position stored under listIndex by savePlaybackState (default
     * 0) is restored. If the service is not connected yet, the autoplay flags are left for the
     * connection callback.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio257278));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            // This uses the same autoplay rule as the connection callback: play when the service
            // is stopped, or paused on another list. The explicit track wins over a pending play
            // from index 0.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file. Unlike the getPreferences file, which is per activity and holds the list
     * position, it is not tied to this activity class.
     */
    private SharedPreferences getAppPreferences()
    {
        // For example, a mode saved here by setShuffleMode is still found by currentShuffleMode
        // after this activity is recreated.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without it, the activity's list mode is used, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        SharedPreferences sp = getAppPreferences();
        String stored = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes to the per-activity preferences file. The first fully visible row is stored under
     * listIndex, using 0 when no row is fully visible (-1). The playlist's state name and current
     * index are stored too. commit writes synchronously before onPause returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service exists and its list isSameAs this activity's list. Most control and
     * broadcast handling depends on it.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no per-app write-settings grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE blocks the
     * ringtone option and ringtone setting.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private void startRefreshAnimation()
    {
        // Without a menu item yet, remember to start once the options menu is created
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu creation does
     * not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Does nothing unless the service plays this activity's list. The title is set only while
     * trackTitleView is null, which is the case after onStop or playTrack. The time shows the
     * position, or 0:00 for -1, and the progress loop is posted to start in 1000 ms while playing.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekMsec = audioService.getPosition();
                setCurrentTime(seekMsec != -1 ? TimeFormatter.format(seekMsec) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The activity's list is placed in the manager's static current-playlist slot before SAVE is
     * sent, because the manager saves that slot to the JSON file.
     */
    private void savePlaylistFile()
    {
        Intent savePlaylistIntent =
            new Intent("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.action.SAVE",
            null, this, Radio257278_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
            "Radio257278_playlist.json");
        Radio257278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Negative indexes are ignored. Any other index starts that track through playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid index. The track info entry also needs a non-null item,
     * which supplies the header. The ringtone entry also needs telephony. Each entry stores the
     * action in its group id and the track index in its item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // check if item is clickable, otherwise return
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null)
            {
                contextMenu.setHeaderTitle(trackItem.title);
                contextMenu.add(ContextMenuGroupIds.TRACK_INFO,
                    index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(ContextMenuGroupIds.RINGTONE,
                    index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(ContextMenuGroupIds.NOTIFICATION_SOUND,
                    index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(ContextMenuGroupIds.ALARM_SOUND,
                    index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(ContextMenuGroupIds.SHARE,
                    index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returning from the write-settings screen, the flow continues to the storage check when the
     * grant was given and a pair is pending. That check may start a runtime request that reuses
     * the same pair. A refusal clears the pair. All results are also passed to super.
     */
    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play gives the service this activity's list and starts the list's current index,
                // or index 0 without a list, with player type 3 in the intent.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playIndex);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this list, previous is delegated to it. Otherwise only
                // the list's cursor moves and the rows are redrawn, without starting playback.
                // Next below follows the same pattern.
                case R.id.prev:
                    if (isCurrentPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, based on the mode currentShuffleMode
                // reports, and shows the new state in a toast.
                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                    // playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
                    switch (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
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
            }
        }
    }

    /**
     * The item id carries the track index. An id of -1 and unknown groups go to super. Falling out
     * of the switch returns true, so a group whose checks fail still reports the selection as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Only the item is recorded and the progress dialog shown here. onPrepareDialog for
            // DIALOG_GET_TRACK_INFO picks the fetch task and starts it.
            case ContextMenuGroupIds.TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        gettingTrackInfo = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // The ringtone, notification and alarm groups check write-settings access first.
            // Without it, the system screen is requested and the flow resumes in onActivityResult.
            // With it, the storage check and the setting happen right away.
            case ContextMenuGroupIds.RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStorageAndSet(
                            ContextMenuGroupIds.RINGTONE,
                            index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            ContextMenuGroupIds.RINGTONE,
                            index);
                    }
                    return true;
                }
                break;

            case ContextMenuGroupIds.NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStorageAndSet(
                            ContextMenuGroupIds.NOTIFICATION_SOUND,
                            index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            ContextMenuGroupIds.NOTIFICATION_SOUND,
                            index);
                    }
                    return true;
                }
                break;

            case ContextMenuGroupIds.ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStorageAndSet(
                            ContextMenuGroupIds.ALARM_SOUND,
                            index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            ContextMenuGroupIds.ALARM_SOUND,
                            index);
                    }
                    return true;
                }
                break;

            case ContextMenuGroupIds.SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            // The share text comes from buildListeningText. If it comes back
                            // empty, the app name is formatted into the same listening_to string
                            // instead.
                            String listeningText = buildListeningText(trackItem);
                            if (listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case ContextMenuGroupIds.PLAY_TRACK:
            case ContextMenuGroupIds.STREAMING_TRACK:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // The download is queued with a PendingIntent that later plays the track through
            // AudioService. That intent carries the index, player type 3, the playlist id, the
            // manager's action prefix, the title and a nested PendingIntent that reloads the
            // playlist file.
            case ContextMenuGroupIds.PLAY_TRACK_WHEN_DOWNLOAD_COMPLETE:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, an equal intent under the same code would return the existing
                        // PendingIntent with its old extras, so two downloads would play the same
                        // track.
                        int requestCode = IdGenerator.next();
                        Playlist playlistState = playlist;
                        String trackItemTitle = trackItem.title;

                        Intent openIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
                            null, this, AudioService.class);
                        openIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                        openIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (playlistState != null)
                        {
                            openIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                playlistState.id);
                        }
                        openIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257278_PlaylistManager.getActionPrefix());
                        if (trackItemTitle != null && !trackItemTitle.isEmpty())
                        {
                            openIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE",
                                trackItemTitle);
                        }
                        Intent intent =
                            Radio257278_PlaylistManager.createLoadIntent(this, "Radio257278_playlist.json");
                        openIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                            this, requestCode, openIntent, 0);
                        if (pendingIntent != null)
                        {
                            // The bound cache service is called directly. Without it, a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent reaches the
                            // cache service as a started command.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // This is a plain download with AUTOPLAY false. It uses the bound cache service when
            // present, otherwise a DOWNLOAD intent. Live streams and items that are not
            // downloadable fall through unchanged.
            case ContextMenuGroupIds.DOWNLOAD_TRACK:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
                                            trackItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            case ContextMenuGroupIds.CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            // Pause and stop act only on the service's current track of this list, so choosing
            // them on another row does nothing.
            case ContextMenuGroupIds.PAUSE_TRACK:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case ContextMenuGroupIds.STOP_TRACK:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // For the current track, the service position and the cached progress are both reset
            // to 0. For any other track, only the cached progress is reset, and that needs the
            // cache service. Rows are redrawn so progress indicators update.
            case ContextMenuGroupIds.RESET_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean canResetTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                playlist.getUri(index), 0);
                        }
                        canResetTrack = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(
                            playlist.getUri(index), 0);

                        canResetTrack = true;
                    }
                    if (canResetTrack)
                    {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file for the item's uri, directly through the bound cache service
            // or through a DELETE intent.
            case ContextMenuGroupIds.REMOVE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(trackItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
                                trackItem.uri);
                            startService(intent);
                            return true;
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
     * The order matters: views and the recycler are set up before the saved state is restored and
     * before any call to refreshPlaylistView, because those steps look up views and use the
     * adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257278_activity_title);

        // The controls layout is swapped into the stub. If inflation returns no view, the stub is
        // hidden.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, inflating the stub keeps the id declared in
            // R.layout.radio_controls instead of overwriting the inflated root's id.
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();
            if (inflated == null)
            {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in playTrack, so audio_main must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true if the info dialog was showing or a lookup was in
        // progress. It later forces a playlist load with max age 0.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown again at once, before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent passedIntent = getIntent();
        if (passedIntent != null)
        {
            // The autoplay extra is read only on a fresh start, so rotation does not replay a
            // track. Launches from a notification never autoplay from index 0.
            if (savedInstanceState == null)
                autoPlayTrack = passedIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = passedIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // If the manager is already loading, for example for an earlier instance, no second load
        // starts. The fresh-start flags are computed, and the spinner resumes if an expansion is
        // running.
        if (Radio257278_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257278_track_types, R.array.Radio257278_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257278_PlaylistManager.isExpanding(this))
            {
                // turn on throbber
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio257278_track_types, R.array.Radio257278_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms, one day, is the maximum age of the saved playlist file accepted by
                // the load. During a track-info restore the age is 0 instead.
                long cacheTimeout = 86400000L;

                long maxAge
                    = !showingTrackInfo && !restoringTrackInfo
                    ? cacheTimeout : 0L;

                startPlaylistLoad(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays with the stored shuffle mode and repeat OFF, and shown right away.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio257278/radio_playlist_964542_661033_257278";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this,
                    R.array.Radio257278_track_files, R.array.Radio257278_track_titles,
                    R.array.Radio257278_track_descriptions, R.array.Radio257278_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;

                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }

        // The volume keys will affect media streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // handle ad management and placement
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to use the toolbar theme's primary color until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll. Both OK and cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next showDialog builds it again. With no task set, cancel does nothing here.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, share is forced into the toolbar with its icon. Refresh stays only for
     * expandable playlists, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // handle ad management and placement
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task and drops the item and the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The share text prefers the service's now-playing text, unless it is empty or the
            // no_track placeholder, and appends a shareable uri. Without a service track, the
            // list's current item is used through buildListeningText. The app name is the last
            // fallback.
            case R.id.share:
                {
                    String fullText = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String fullTitle = audioService.getNowPlayingText();
                        if (fullTitle != null
                            && fullTitle.length() > 0
                            && !fullTitle.equals(getString(R.string.no_track)))
                        {
                            fullText = getString(R.string.listening_to, fullTitle);
                        }
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null && trackItem.hasShareableUri())
                        {
                            fullText += (fullText.length() > 0 ? " " : "") + trackItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem trackItem = playlist.getCurrentItem();
                        fullText = buildListeningText(trackItem);
                    }
                    if (fullText.length() == 0)
                    {
                        fullText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, fullText);
                    startActivity(intent);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it after the expanded list arrives.
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    /**
     * Saves the list position and current track on every pause, and marks the instance as not
     * retained.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * Runs on each showDialog. For the info dialog, each of artist, album, year, stream status and
     * description has its heading and divider shown only with non-empty text. A missing title
     * shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        ? getString(R.string.track_has_no_title)
                        : trackInfoTitle;
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // the text. Scrolling earlier would be limited by a view that has no
                            // height yet.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The task depends on the item. A live stream uses StreamInfoTask, unless its uri
            // matches lastBadHtml, which shows empty info at once. A bundled asset uses
            // AssetMetadataTask. Anything else uses RemoteMetadataTask.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    if (isNewBadHtml(trackItem.uri))
                    {
                        gettingTrackInfo = trackItem;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo)
                            {
                                onTrackInfoLoaded(trackItem, streamInfo);
                            }

                            public void onCancelled()
                            {
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackItem.uri });
                    }
                    else
                    {
                        onTrackInfoLoaded(trackItem, StreamInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = trackItem;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener()
                    {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo)
                        {
                            onTrackInfoLoaded(trackItem, streamInfo);
                        }

                        public void onCancelled()
                        {
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String filename = trackItem.uri;
                            // A non-empty playlist folder is prefixed, so for example folder
                            // "music" and uri "a.mp3" open the asset "music/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                filename = audioFolder + "/" + filename;
                            AssetFileDescriptor fd;
                            fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { trackItem.uri });
                    }
                }
            }
            else
            {
                // A progress dialog with no item, as after a recreation without a saved item, is
                // dismissed through a posted removal.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group, which checkStorageAndSet passed on. The pending
     * pair is cleared after every result, including the codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            // pendingTrackIndex holds the track index saved by checkStorageAndSet.
            case ContextMenuGroupIds.RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ContextMenuGroupIds.NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ContextMenuGroupIds.ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only expandable playlists react here. An EXPANDED status re-runs the expansion, a SAVED
     * status reloads the file with a one-day maximum age, and other statuses leave the list as it
     * is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio257278_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads. The scroll offset is stored only while the info
     * dialog view is showing. Otherwise TrackInfoScrollY is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

    /**
     * The service is bound with a START intent and player type 3 unless a bind is already bound or
     * requested. Receivers are created and registered only when their field is null. A final
     * refresh shows the state when the service is already connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving. The sync task is
     * cancelled, the service is unbound, all three receivers are unregistered, and the cached
     * title and seek bar views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio257278_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background unchanged. The foreground goes to
     * applyThemeColor, where -1 again means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. On LOADED and EXPANDED, the decision to replace the service's
     * list is taken before playlist is reassigned, because it compares against the old list. The
     * new list then gets repeat OFF and the stored shuffle mode, is synced with the service and is
     * shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean replaceServicePlaylist = false;
            if ("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    replaceServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio257278_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the loaded list is saved back to the file here. The expanded branch
                    // relies on the SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    savePlaylistFile();
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, it is rebuilt by expansion, which also
                // starts the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    replaceServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Radio257278_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // for any other text. Only an expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING stops the spinner here. Save and load errors change
                    // nothing on screen.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every audio broadcast is ignored unless the service is playing this activity's list, so
     * another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isCurrentPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString =
                    intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws for any other
                // text, and a missing extra also throws.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the seek bar and the time, shows play and stops the blink.
                    // The title is cleared unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing calls refreshPlaybackUi, which restarts the one-second progress
                    // loop, and shows pause with the time view steady.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn, so per-track state indicators
                // follow the service.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra reads as 0 and shows 0:00. The seek bar is updated
                // only when it has been looked up.
                if (seekBar != null)
                {
                    int timeMsec =
                        intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeMsec);
                    setCurrentTime(TimeFormatter.format(timeMsec));
                }
                else
                {
                    int timeMsec =
                        intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(timeMsec));
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String timeTitle =
                    intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is replaced by an
                // empty title while the service is stopped and the current status is not the
                // placeholder, which matches the title clearing in the Stopped case.
                if (timeTitle == null || timeTitle.length() == 0)
                {
                    timeTitle = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        timeTitle = "";
                    }
                }
                setTrackTitle(timeTitle);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
            {
                String message = intent.
                    getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground and onPostExecute both dereference this field without checking it, so it
         * must be assigned before execute.
         */
        Radio257278 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and services directly. It
         * stops early when cancelled. It returns true when any cache entry was changed, so
         * onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item becomes
                    // AudioItem.empty(), so isCurrentItem compares each track against that empty
                    // item.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String location = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            // For a downloaded entry, the flag must agree with the file. A flagged
                            // entry is unflagged when storage is off or the file is gone. An
                            // unflagged DOWNLOADED entry is flagged if its file exists and reset
                            // to NONE otherwise.
                            if (activity.audioCacheService.isDownloaded(location))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(location, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(location, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when downloads are allowed and
                                // the track is a downloadable non-stream. A PLAYING or STREAMING
                                // entry that is not the service's current track becomes STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused. In any other state the
                            // entry is left as it is.
                            if (isCurrent && isCurrentItem)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(location, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the file and flag reconciliation runs. Entries that
                    // are already consistent are skipped without marking a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String location = trackItem.uri;
                            if (activity.audioCacheService.isDownloaded(location))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(location, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(location, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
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
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. Rows are redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
