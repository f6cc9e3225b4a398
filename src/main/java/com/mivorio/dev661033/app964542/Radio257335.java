/*
 * Drives a playlist screen for radio and audio tracks: it builds the playlist or asks
 * Radio257335_PlaylistManager to load it, shows it in a RecyclerView, and sends play, pause, stop
 * and skip requests to AudioService as intents. onStart binds AudioService and registers three
 * local broadcast receivers. The binding callback then reconciles the service's playlist with this
 * one and may start auto-play; onStop saves, unbinds and unregisters. Loaded playlists come back
 * through the manager's static current-playlist slot, announced by broadcasts. Context-menu
 * actions chain permission steps through pendingRequestCode and pendingTrackIndex, and track
 * details pass from dialog 3 (progress and fetch) to dialog 2 (display).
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
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate,
 * and its own row-click and row-context-menu listener for the PlaylistAdapter it creates in
 * refreshList, which passes it in as those listeners.
 */
public class Radio257335 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady only when the swatch supplies a real color (not -1), and then
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved as "StatusText" so onCreate can restore the title, and the Stopped state and the
     * now-playing handler compare it with the no_track string.
     */
    private String statusText;

    /**
     * Taken from the binder when the connection comes up and set to null in onDestroy. Until then
     * it is null, so almost every caller null-checks it before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set to null after unregistering in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects. Download, cancel, reset and delete actions fall
     * back to starting AudioCacheService with an intent when it is absent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate and used for every receiver registration in onStart and removal in
     * onStop, so these broadcasts stay within the app's own process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and set to null in onStop, so a run still in progress skips the repaint in
     * onPostExecute.
     */
    private TrackMetadataTask metadataTask;


    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it, and the share
     * actions use it for the fallback text when nothing is playing.
     */
    int appNameRes = -1;
    /**
     * Ringtone-type code (1 ringtone, 2 notification, 3 alarm) carried across the confirm dialog,
     * the write-settings screen and the runtime permission request; -1 means no request is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row that the pending ringtone request applies to; it is cleared to -1 together with
     * pendingRequestCode whenever the flow finishes or is declined.
     */
    private int pendingTrackIndex = -1;


    /**
     * True when the track types and files allow the manager to expand the list. It decides whether
     * onStop saves, whether onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The service connection or
     * refreshList consumes it, whichever first finds both a playlist and a bound service, and
     * clears it whether or not playback starts.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, so it marks a stop
     * caused by a configuration change.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh item has been removed;
     * showRefreshAction falls back to startProgressPending in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu honours it once the item is found. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value is only a placeholder
     * before the first start.
     */
    private PlayerType podcastType = PlayerType.STREAM;

    /**
     * True while dialog 2 should be showing details. Its OK button and cancel clear it,
     * onPrepareDialog fills the dialog only when it is set, and onCreate uses a true value to
     * reload the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It can be a different instance from the service's playlist even
     * when isSameAs says they match; the connection callback swaps in the service's instance in
     * that case.
     */
    private Playlist playlist;

    private CacheLoader cacheLoader;

    /**
     * Looked up lazily in the Stopped branch and cleared in onStop. progressRunnable picks which
     * view to post on by whether this is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Tint for the controls, replaced by applyToolbarColor from the given color or the toolbar
     * theme's primary color.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Set by applyToolbarColor from the theme's accent color relative to themeColor, falling back
     * to themeColor when the theme attribute is missing.
     */
    private int themeTextColor = 0xdfffffff;
    /**
     * Reflects a live connection. onServiceConnected sets it, onServiceDisconnected and onStop
     * clear it, and playTrack rebinds when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call still in flight, so onStart does not bind a second time before
     * onServiceConnected arrives; onStop resets it after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * With the initial values of these flags, the row context menu offers track info and share,
     * and the ringtone, notification and alarm entries are left out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick to decide whether the time view is shown or hidden next.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. showTrackInfo and
     * onPrepareDialog use it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * Row index taken from the launch intent's "AutoPlayTrack" extra on a fresh start, otherwise
     * -1. A value of 0 or more takes priority over autoPlayPending and is cleared after one
     * attempt.
     */
    private int autoPlayTrack = -1;


    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService instance; the steps below still null-check audioService before using
            // it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Updates the title, time and play/pause buttons before reconciling playlists, so the
            // controls reflect the service's current state at once.
            refreshUi();

            // A paused service on this playlist restarts the blinking time display, the same as a
            // Paused state broadcast would.
            if (null != audioService && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (null != blinkTimer) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the playlists. If the service has none, or an empty one, it takes ours.
            // If it holds an equivalent list, we adopt the service's instance so both sides share
            // one current index and state. A different list is left alone.
            if (null != playlist && null != audioService) {
                Playlist playlist = audioService.getPlaylist();
                if (null == playlist || playlist.size() == 0) {
                    audioService.setPlaylist(Radio257335.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio257335.this.playlist.isSameAs(playlist)) {
                    Radio257335.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter still points at the replaced instance, so it is handed the
                    // adopted playlist to keep the row highlights in step with the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Worked out after the reconciliation above. Because && binds tighter than ||,
                // canAutoPlay means stopped, or paused while on a different playlist. Paused on
                // this same playlist gives false, so a session the user paused is not restarted.
                boolean isPlaylistChanged = !Radio257335.this.playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && isPlaylistChanged;
                // An explicit track from the launch intent wins over the generic auto-play. Both
                // flags are cleared even when canAutoPlay is false, so auto-play is tried only
                // once.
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

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioService keeps its last reference here; only the flag changes, which makes
            // playTrack bind again instead of calling refreshUi.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // Same binder pattern as the audio connection, yielding the cache service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            // Selects the cache file first, then asks the service to prefetch this activity's own
            // cache file.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257335_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping the loader on disconnect means no stale loader tied to the old connection
            // is kept.
            cacheLoader = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible. The blinking runs while
     * playback is paused and is stopped, with the view forced visible, on the Stopped, Preparing
     * and Playing states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                // Shows the view when the flag is true and then flips the flag, so successive
                // ticks alternate visible, invisible, visible.
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. Whichever view exists, seek bar or time text,
     * hosts the repost, and it reposts itself only while the service reports playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the text then falls back to
                    // "0:00" instead of formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating the seekBar for as long as we're playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating the timeCurrentView for as long as we're playing.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form "Title (album, artist, year) uri", leaving out empty parts.
     * For example, title "Song", no album, artist "Band", year "1999" and no shareable URI gives
     * "Song (Band, 1999)". A missing title falls back to the item's URI.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (null != item) {
            String title = item.title;
            if (null == title || title.length() <= 0) {
                // No title: fall back to the url
                if (null != item.uri && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String detail = item.year;
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasDetail = (null != detail && detail.length() > 0);

                // The parentheses appear only when at least one detail exists, and commas go only
                // between details that are present, so no empty "()" or leading comma is produced.
                if (hasAlbum || hasArtist || hasDetail) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasDetail) {
                            text += ", " + detail;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasDetail) {
                            text += ", " + detail;
                        }
                    } else if (hasDetail) {
                        text += detail;
                    }
                    text += ")";
                    title = text;
                }

                // Only items reporting a shareable URI get it appended, after a space when some
                // title text precedes it.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
        }
        // The result is always passed through the listening_to format string, even when nowPlaying
        // is still empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the ringtone flow, needing storage write access. If it is already granted,
     * the code maps 1, 2 or 3 to the ringtone, notification or alarm type and applies it at once.
     * Otherwise the runtime request answers in onRequestPermissionsResult under the same request
     * code, which reads pendingTrackIndex there.
     */
    private void requestRingtonePermission(final int requestCode, int trackIndex) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog is shown first; only its
            // OK button issues the actual request, and cancel or the negative button drop the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio257335.this,
                    permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the field, not the parameter, because the click arrives
                                // later; the field still holds the code stored above unless
                                // another request replaced it in the meantime.
                                ActivityCompat.requestPermissions(Radio257335.this, new String[]{

                                                permission},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No rationale is needed, so the permission is requested straight away under the
                // caller's request code.
                ActivityCompat.requestPermissions(this, new String[]{

                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was handled synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long age) {
        Intent loadIntent = new Intent("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.action.LOAD", null, this, Radio257335_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257335_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }

    /**
     * Content view of dialog 2, inflated anew on each onCreateDialog(2). onPrepareDialog and
     * onSaveInstanceState look up child views in it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill dialog 2. Empty or null values hide their section, and all of
     * them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value is saved as "GettingTrackInfo", and
     * onCreate treats it as a fetch in progress when choosing the playlist load age.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task. It is cancelled by cancelling the progress dialog and in onDestroy, and
     * cleared when results are shown.
     */
    TrackInfoTask activeTask;
    /**
     * URI of the last stream that reported a bad or missing status page. It is volatile so a write
     * from a task callback is seen by later isNewHtml checks.
     */
    volatile String lastBadHtml;

    /**
     * Clears the fetch state at once and then posts the dialog work to the handler, so callers
     * need not be on the UI thread. The posted code closes the progress dialog, builds the title
     * and status text, and opens dialog 2.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        activeTask = null;
        gettingTrackItem = null;
        if (null != handler) {
            AudioItem theItem = item;
            final StreamInfo theInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    String trackInfo;

                    // Info that is null, or the same instance as StreamInfo.empty(), is treated as
                    // no data: only the station title is shown and the status section is left
                    // empty, which hides it.
                    if (null != theInfo && theInfo != StreamInfo.empty()) {
                        if (theInfo.getSongTitle().length() > 0) {
                            // Set the title to the station name and description separated by blank lines
                            trackInfoTitle = theItem.title + separator + separator + theInfo.getSongTitle();
                        } else {
                            trackInfoTitle = theItem.title;
                        }
                        // Status lines in order: online or offline (a nonzero status means
                        // online), current and unique listeners, peak, maximum, then bitrate, each
                        // on its own line.
                        trackInfo = getString(theInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfo += separator;
                        trackInfo += getString(R.string.metadata_current_listeners,
                                theInfo.currentListeners, theInfo.uniqueListeners);
                        trackInfo += separator;
                        trackInfo += getString(R.string.metadata_peak_listeners, theInfo.peakListeners);
                        trackInfo += separator;
                        trackInfo += getString(R.string.metadata_max_listeners, theInfo.maxListeners);
                        trackInfo += separator;
                        trackInfo += getString(R.string.metadata_bitrate, theInfo.bitrate);
                    } else {
                        trackInfoTitle = theItem.title;
                        trackInfo = "";
                    }

                    // Streams have no artist, album or year, so those are set to empty strings,
                    // and onPrepareDialog hides their sections.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from the last stream known to lack a status page.
     * onPrepareDialog uses it to skip querying such a stream again; a null URL gives false.
     */
    private boolean isNewHtml(String url) {
        return (null != url && !url.equals(lastBadHtml));
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks the file at the service's cache path on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return null != audioCacheService && null != fileName && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissing by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone flow on devices that need the write-settings grant. OK opens the
     * system screen for this package with request code 50; onActivityResult then re-checks and
     * continues into requestRingtonePermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the write-settings screen at this app's own
                        // entry instead of a general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds
     * some other list that is not equivalent to the new one, the method returns without touching
     * the service. A null service playlist skips straight to handing over the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                // Called before the comparisons below, which depend on Playlist being initialized.
                Playlist.ensureInitialized();
                // When the service list already matches the old activity list, the index fix is
                // skipped and only the playback state is copied across.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Make sure that indexes match
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by identity and then by URI. For example, a current item at position 4 in
                    // the service's list but at 2 in the new one gives index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so row highlights stay
                // right after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages and reuses the single toast field, so quick successive
     * messages replace each other.
     */
    private void showToast(final String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play or pause, found lazily because they live in the inflated controls
     * stub. Playing counts only when the service plays this activity's playlist, so playback of
     * another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean actuallyPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no custom color: the primary color of the theme referenced by toolbar_theme is
     * used, and if that attribute is missing themeColor keeps its earlier value. The same color
     * tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // No custom color. Use the default
            int id = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (0 != id) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, id));
            }
        } else {
            themeColor = textColor;
        }
        themeTextColor = themeColor;
        // themeTextColor starts as themeColor and is replaced by the theme's accent color when the
        // toolbar theme attribute resolves.
        int id = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (0 != id) {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, id), themeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (null != iv) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (null != iv) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(themeColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (null != iv) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type only, that the device has telephony.
     * It then asks SetRingtoneService to apply the item, passing the item, the playlist folder and
     * the type.
     */
    private void setRingtoneFromTrack(int which, int ringtoneType) {
        AudioItem item = null;

        String state = Environment.getExternalStorageState();

        // Each failed check shows a long toast and returns, so the service is started only when
        // every condition holds.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // No external storage available. Can't set a ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (null == playlist) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(which)) {
            item = playlist.getItem(which);
        }
        if (null == item) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on devices without telephony; only the
        // ringtone type is refused there.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        // The playlist folder is passed alongside the item so the service can resolve relative
        // asset paths.
        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Looks up the time view lazily and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Starts playback of one row. The current index is set first so the service receives it with
     * the list, and the adapter lookup checks the row. When the row has no item or the service is
     * not bound, it returns after only moving the local index.
     */
    private void playTrack(int currentIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = adapter.getItem(currentIndex);
        }

        if (item == null || audioService == null) {
            return;
        }

        // The service is given this playlist before the play intent so TRACK_INDEX refers to this
        // list's rows.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", currentIndex);

        // startService keeps playback running beyond the binding. The same intent is reused for
        // bindService when not yet bound, and the connection callback then refreshes the UI.
        startService(intent);
        // refreshUi sets the title only when this view is null, so clearing it forces the new
        // track's now-playing text to be shown.
        trackTitleView = null;
        if (serviceBound) {
            refreshUi();
        } else {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stores the text even when the view is missing, so it survives into the saved instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return Radio257335.this.getString(id);
    }

    /**
     * Builds and returns the string "radio_event" without touching any state.
     */
    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase() +
                "_event";
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlists, then stores the
     * enum name under "PLAYLIST_MODE", which playlistModeOrDefault reads back with valueOf. A null
     * or empty text skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read.
                editor.commit();
            }
        }
        if (null != text && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the repeat mode through the service's setter and on the activity playlist, then stores
     * its name under "REPEAT_MODE"; the toast is optional as with shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != text && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays through the manager's EXPAND
     * action. The built playlist is published through setCurrentPlaylist before the intent goes
     * out, and the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257335/radio_playlist_964542_661033_257335";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // New expansions keep the user's stored shuffle mode, while repeat starts from OFF.
        expander.shuffleMode = playlistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257335_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257335_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257335_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257335_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257335_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257335_playlist.json");
        // Asks the manager to write the expanded list to the same file that startPlaylistLoad
        // reads.
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist otherwise, then scrolls back to the row saved as "listIndex". Last it consumes any
     * pending auto-play under the same rules as the service connection.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257335));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private file that savePlaylistState writes, distinct from
        // the shared file behind getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without both a playlist and a service the auto-play flags are kept, so the connection
        // callback can act on them later.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistChanged = !playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: this plays when stopped, or when paused on a different
                // playlist, and otherwise only clears the flags.
                if (audioService.isStopped() || audioService.isPaused() && isPlaylistChanged) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            if (!autoPlayPending) {
                return;
            }
            boolean isPlaylistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && isPlaylistChanged) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file holding the shuffle and repeat modes, separate from the
     * activity-private file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored "PLAYLIST_MODE" wins. Without one, the activity playlist's mode is used, then the
     * service's, then SEQUENTIAL. valueOf throws on a name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode playlistModeOrDefault() {
        SharedPreferences prefs = getPrefs();
        String stored = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = null != stored ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Repeat mode given to every playlist loaded or expanded through the manager.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Records the first fully visible row (0 when none is) as "listIndex", plus the playlist's
     * playback state name and current index, so refreshList can restore the scroll position.
     */
    private void savePlaylistState() {
        if (null != layoutManager) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", idx);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * Compares playlists only and does not check whether anything is playing. Most UI updates and
     * every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService && null != playlist &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings grant, so it reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Counts the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view while the manager works. If the menu is not built
     * yet, the request is remembered in startProgressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any request that is still waiting for
     * the menu.
     */
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Updates the controls only when the service plays this playlist. The title is set only while
     * trackTitleView is null, after onStop or playTrack cleared it, and the progress loop is
     * started when the service is playing.
     */
    private void refreshUi() {
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from the service means no position, shown as "0:00".
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (null != timeCurrentView) {
                        // Posted on the time view with a one-second delay; progressRunnable then
                        // keeps reposting itself while playback lasts.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks it to save to the
     * playlist file; the manager confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.action.SAVE", null, this, Radio257335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257335_playlist.json");
        Radio257335_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group ID as the action code (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the row position as its item ID, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        AudioItem item;
        if (null == playlist || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);

        if (null != item) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check in setRingtoneFromTrack.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257335_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 is the write-settings screen. If the grant now holds and a request is
     * pending, the flow moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service before sending PLAY with
     * the current index, or 0 without a playlist. Prev and next go through the service only when
     * it plays this playlist, and otherwise just move the local selection and repaint the list.
     */
    @Override
    public void onClick(final View v) {
        if (null == v) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioPlayIntent = new Intent(audioService.getPlayAction(), null, Radio257335.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioPlayIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                    audioPlayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(audioPlayIntent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent audioPauseIntent = new Intent(audioService.getPauseAction(), null, Radio257335.this, audioService.getClass());
                    startService(audioPauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioStopIntent = new Intent(audioService.getStopAction(), null, Radio257335.this, audioService.getClass());
                    startService(audioStopIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {

                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio257335.this, audioService.getClass());
                    startService(prevIntent);
                } else if (null != playlist) {
                    // Moving the selection here changes only the highlighted row; no playback
                    // starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio257335.this, audioService.getClass());
                    startService(nextIntent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles against the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                if (playlistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's mode or OFF when there is none. For example, a playlist on ONE_TRACK
                // moves to ALL_TRACKS.
                Playlist.RepeatMode repeatMode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : getRepeatModeDefault();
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
                }
                break;
        }
    }

    /**
     * The item ID carries the row position and the group ID the action. Cases that break instead
     * of returning fall through to the final return true, so they still count as handled; only the
     * default case and an ID of -1 defer to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);
        Intent intent = null;

        switch (item.getGroupId()) {
            // Groups 1 to 3 share one chain: write-settings grant if needed, then storage
            // permission, then setRingtoneFromTrack. A disabled flag breaks out without doing
            // anything.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        // Request the permission from the user
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        // Request the permission from the user
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        // Request the permission from the user
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (null == playlist) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    AudioItem aItem = playlist.getItem(position);
                    if (null == aItem) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Uses the same share text format as the options-menu share action; the
                    // app-name text is the fallback.
                    String nowPlaying = describeNowPlaying(aItem);
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    if (null != intent) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                if (null == playlist) {
                    return true;
                }
                // Records the item and opens the progress dialog; onPrepareDialog(3) then picks
                // and starts the matching fetch task.
                AudioItem infoItem = playlist.getItem(position);
                if (null != infoItem) {
                    infoItem.type.isLiveStream();
                    gettingTrackItem = infoItem;
                    showDialog(3);
                }
                return true;

            // Download and then auto-play: the PLAY request is wrapped in a PendingIntent that the
            // cache service fires when the download finishes. Non-downloadable items and live
            // streams are ignored.
            case 11:
                // Download and Auto Play
                if (null == playlist) {
                    return true;
                }
                AudioItem audioItemToDownload = playlist.getItem(position);
                if (null == audioItemToDownload || !audioItemToDownload.isDownloadable() || audioItemToDownload.type.isLiveStream()) {
                    return true;
                }

                // A fresh request code keeps this PendingIntent from matching and replacing one
                // created earlier for another download.
                int requestCode = IdGenerator.next();

                Playlist plist = playlist;
                String title = audioItemToDownload.title;

                intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
                        null, Radio257335.this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                if (null != plist) {
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", plist.id);
                }
                // The playlist ID and manager prefix, together with the load PendingIntent below,
                // let the service find this playlist when it fires after the activity is gone.
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257335_PlaylistManager.getPrefix());
                if (null != title && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                }

                Intent playlistLoadIntent = Radio257335_PlaylistManager.createLoadIntent(Radio257335.this, "Radio257335_playlist.json");
                PendingIntent playlistLoadPendingIntent = PendingIntent.getService(Radio257335.this,
                        IdGenerator.next(), playlistLoadIntent, 0);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                PendingIntent pendingIntent = PendingIntent.getService(Radio257335.this, requestCode, intent, 0);
                if (null != pendingIntent) {
                    // With the cache service bound the download is queued directly; otherwise
                    // AudioCacheService is started with the DOWNLOAD action carrying the same URI
                    // and auto-play PendingIntent.
                    if (null != audioCacheService) {
                        audioCacheService.enqueueDownload(audioItemToDownload.uri, false, true, pendingIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItemToDownload.uri);
                        cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }
                } else {
                    Toast.makeText(Radio257335.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Plain download without auto-play, with the same filters and the same
            // service-or-intent fallback as above.
            case 12:
                if (null == playlist) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (null == audioItem || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                if (null != audioCacheService) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;

            // Cancelling needs the bound cache service; without it the action does nothing but is
            // still reported as handled.
            case 13:
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem1 = playlist.getItem(position);
                    if (null != audioItem1) {
                        audioCacheService.cancelDownload(audioItem1.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(position);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; otherwise they break out.
            case 16:
                // Pause
                if (null == audioService || null == playlist ||
                        !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, Radio257335.this, audioService.getClass());
                startService(intent);
                return true;

            case 17:
                // Stop
                if (null == audioService || null == playlist ||
                        !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, Radio257335.this, audioService.getClass());
                startService(intent);
                return true;

            // Resets saved progress to 0. For the track the service is playing, the service's
            // position is reset as well; for other rows only the cache progress changes, and only
            // if the cache service is bound. The list is repainted when anything changed.
            case 18:
                if (null == audioService || null == playlist) {
                    break;
                }
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else {
                    if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;


            // Deletes the item's cached file, through the bound service or by starting
            // AudioCacheService with the DELETE action.
            case 19:
                if (null == playlist) {
                    return true;
                }
                AudioItem audioItem2 = playlist.getItem(position);
                if (null != audioItem2) {
                    if (null != audioCacheService) {
                        audioCacheService.deleteCache(audioItem2.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem2.uri);
                        startService(cacheIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must have set the content view by now, since the lookups below expect the
        // controls stub, the recycler and the ad container in it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257335_activity_title);

        // The controls come from a ViewStub, so buttons are looked up only after inflation. NO_ID
        // keeps the id that the inflated layout root defines.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (null == inflated) {
                stub.setVisibility(View.GONE);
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


        // The recycler and its layout manager must exist before refreshList below, which returns
        // early without a recycler and needs the manager to restore the scroll.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // A fetch in progress or a details dialog still showing makes the playlist load below use
        // a zero maximum age.
        boolean gettingTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text puts the last track title back before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's extras count only on a fresh start, so recreation after rotation
            // does not auto-play again. A notification launch also disables generic auto-play.
            autoPlayTrack = null == savedInstanceState ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (null == savedInstanceState) && !fromNotification;

        long age;
        // If the manager is idle, an expandable list is loaded from its file, while a fixed list
        // is built from the resource arrays and shown at once. If the manager is busy, its result
        // arrives by broadcast once onStart registers the receiver.
        if (!Radio257335_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager isn't loading or expanding the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257335_track_types, R.array.Radio257335_track_files);
            if (playlistExpandable) {
                // The playlist is expandable, so load from storage or expand if needed
                needRefreshAction = true;
                if (showingTrackInfo || gettingTrackInfo) {
                    // A zero age is passed when track info was involved; any other load accepts a
                    // file up to one day old (86400000 = 24 × 60 × 60 × 1000 ms).
                    age = 0;
                } else {
                    // One day
                    age = 86400000L;
                }
                startPlaylistLoad(age);
            } else {
                // The playlist is not expandable so just build it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257335/radio_playlist_964542_661033_257335";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257335_track_files, R.array.Radio257335_track_titles,
                        R.array.Radio257335_track_descriptions, R.array.Radio257335_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = playlistModeOrDefault();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is loading or expanding a playlist.
            // On first start, check whether the playlist can be expanded.
            if (null == savedInstanceState) {
                // Fields restored from the bundle are kept on recreation; on a fresh start both
                // flags are computed here because the load branch above was skipped.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257335_track_types, R.array.Radio257335_track_files);
            }
            if (Radio257335_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track details from a newly inflated view that onPrepareDialog fills. Dialog 3
     * is the indeterminate progress shown while a fetch runs. Closing or cancelling dialog 2
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;


            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling progress stops the running task and removes the dialog, so the next
                // showDialog(3) builds it again and runs onPrepareDialog, which starts a new
                // fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != activeTask) {
                            activeTask.cancel(true);
                            activeTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progress;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Keeps share as an always-visible action with its icon when sharing is enabled, and
        // removes it otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);

            }
        } else {
            menu.removeItem(R.id.share);
        }


        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is shown now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a pending fetch so its callback does not reopen dialogs after the activity is
        // destroyed.
        if (null != activeTask) {
            activeTask.cancel(true);
            activeTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text unless it is empty or
     * equals no_track, appending a shareable URI. Without a service track it describes the
     * playlist's current item, and the app name is the last fallback.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            // Handle menu actions
            case R.id.goto_current_track:
                Toast.makeText(Radio257335.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String nowPlaying = "";
                if (null != audioService && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2 && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    nowPlaying = describeNowPlaying(current);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList restores it once the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (null != audioService) {
                    Intent audioStopIntent = new Intent(audioService.getStopAction(), null, Radio257335.this, audioService.getClass());
                    startService(audioStopIntent);
                }
                break;

            // Shuffle menu choices change the mode and then leave processed false, so the
            // superclass also gets the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            // Repeat choices need a playlist; without one they pass on to the superclass.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            default:
                processed = false;
                break;
        }

        if (processed) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll and playback position on each pause, so the list returns to the same place.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 or starts the fetch for dialog 3 each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set. Each section (artist,
                // album, year, status, description) shows its heading, rule and text when the
                // value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != tv) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }


                    // Album
                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }


                    // Year
                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }


                    // Shoutcast data
                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied in a posted runnable, after
                            // layout has measured the new text; scrolling earlier would have no
                            // content height to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {

                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // With no item the dialog is removed in a posted runnable, after the showDialog
                // call that triggered this prepare has returned.
                AudioItem item = gettingTrackItem;
                if (null == item) {
                    if (null != handler) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Live streams get a status query unless their URI already reported a bad status
                // page, in which case the details dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        StreamCallback callback = new StreamCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        activeTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {

                    // Not a live stream.
                    gettingTrackItem = item;

                    MetadataCallback callback = new MetadataCallback(this, item);
                    // Asset tracks are read through an asset file descriptor, their path prefixed
                    // by the playlist folder when one is set; for example folder "music" and uri
                    // "a.mp3" open "music/a.mp3". Other tracks are fetched by URI.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        activeTask = assetTask;
                        try {
                            String path = item.uri;
                            if (null != playlist && null != playlist.folder &&
                                    !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            gettingTrackItem = null;
                            if (null != handler) {
                                handler.post(new AssetErrorRunnable(this,
                                        item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        activeTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step by applying the row stored in pendingTrackIndex for the
     * answered type. A denial, or an empty result from a cancelled request, does nothing, and the
     * pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * On return from the background, an expandable list is refreshed by status: an expanded list
     * is expanded again, a saved one is reloaded if no older than one day, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257335_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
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
        // Marks a configuration change, reset by the next onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An in-flight fetch item is saved so onCreate can detect it after recreation.
        if (null != gettingTrackItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the details dialog is showing;
        // otherwise the last stored value is saved as it is.
        if (showingTrackInfo && null != trackInfoView) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        String action;
        // Refreshed on each start, so preference changes made elsewhere are picked up.
        podcastType = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle. serviceBindRequested blocks a second bind while the first is
        // still connecting, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            action = "com.mivorio.dev661033.app964542.audio.action.START";
            Intent intent = new Intent(action, null, Radio257335.this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so registrations match one to one.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }


        IntentFilter filter;

        if (null == setRingtoneReceiver) {
            filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls from whatever service is already bound; a new binding refreshes
        // again in onServiceConnected.
        refreshUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, so two
        // writes to the same file are not started.
        if (playlistExpandable && !Radio257335_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != metadataTask) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds only after a completed connection and resets both flags so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next refreshUi rewrites the title and a later stop
        // or state change looks the seek bar up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
        // -1 means the swatch has no color; the bar background is then left alone but the text and
        // icon colors are still recomputed.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }

        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the service's playback. onPostExecute repaints the list when anything changed and
     * the task was not cancelled; the loops check isCancelled on each item, so a cancel from
     * onStop ends them early.
     */
    final class TrackMetadataTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list are read and updated; it must be set
         * before the task runs.
         */
        Radio257335 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            return new Boolean(updateChanges());
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean update = (Boolean) object;
            if (!isCancelled() && update.booleanValue() && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns true when any cache record was changed. Without a cache service nothing is
         * touched, and without an audio service only the disk checks run.
         */
        private boolean updateChanges() {
            AudioItem item;
            boolean changed = false;

            if (null != activity.playlist && null != activity.audioCacheService) {

                // keepDownloads holds CacheSettings.isCacheEnabled and cacheEnabled holds
                // CacheSettings.isDownloadEnabled; the rules below use them under these names.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean cacheEnabled = CacheSettings.isDownloadEnabled();

                if (null != activity.audioService) {
                    boolean haveCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no row here counts as current.
                    AudioItem current = haveCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A cached flag is cleared when keepDownloads is false or the file
                                // is gone. An unflagged DOWNLOADED record is reset to NONE in the
                                // same cases, and otherwise gets its flag set.
                                if (cacheItem.cached) {
                                    if (!keepDownloads || !activity.cacheFileExists(cacheItem.fileName)) {
                                        changed = true;
                                        activity.audioCacheService.setFlag(url, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!keepDownloads || !activity.cacheFileExists(cacheItem.fileName)) {
                                            changed = true;
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setFlag(url, true);
                                            changed = true;
                                        }
                                    }
                                }
                                // Uses the state read with the cache item. Queued downloadable
                                // non-live items start downloading when cacheEnabled is true, and
                                // PLAYING or STREAMING rows that are not the service's current
                                // track become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (cacheEnabled && status == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!haveCurrent || !isCurrent) {
                                        changed = true;
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // The service's current track takes STREAMING or PLAYING while
                            // playing, or PAUSED while paused, so the list can mark that row.
                            if (haveCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service. Verify all downloads
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    if (!keepDownloads || !activity.cacheFileExists(cacheItem.fileName)) {
                                        changed = true;
                                        activity.audioCacheService.setFlag(url, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!keepDownloads || !activity.cacheFileExists(cacheItem.fileName)) {
                                            changed = true;
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setFlag(url, true);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                // We have a playlist, but no cache service. Don't change anything until we get one.
            }
            return changed;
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

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the activity's
     * playlist, a missing file starts an expansion, and errors hide the spinner only for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = false;
                if (null != audioService) {
                    // Worked out before the playlist is replaced, against the old list. It is true
                    // when the service has no playlist or holds one equivalent to ours, and then
                    // the new instance is handed to the service below.
                    playing = null == audioService.getPlaylist() ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode mode = playlistModeOrDefault();

                Playlist pl = Radio257335_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    // The loaded list takes the default repeat mode and the stored shuffle mode
                    // before the service sync, so the service sees the final modes.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saving right after loading rewrites the file through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshUi();

                    // A paused service on this playlist restarts the blinking time display, the
                    // same as in the service connection.
                    if (null != audioService && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (null != blinkTimer) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to rebuilding the playlist from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (null != audioService) {
                    playing = null == audioService.getPlaylist() ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode mode = playlistModeOrDefault();

                Playlist pl = Radio257335_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when the manager returned no playlist, so the spinner cannot stay up
                // after an expansion ends.
                hideRefreshAction();

            } else if ("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    // valueOf throws if the extra is not a PlaylistStatus name; a missing extra is
                    // skipped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but drops every broadcast unless the
     * service is playing this activity's playlist, so playback of another list leaves this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name. Stopped resets the seek bar and
                // time, shows play, stops blinking and clears the title unless it already shows
                // no_track. Preparing shows the new title and pause. Playing refreshes the UI,
                // which restarts the progress loop. Paused starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshUi();
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Repaints every row after a state change so the current row's indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                // The extra defaults to 0 when missing. The seek bar moves only when it has been
                // looked up; the time text is updated in both cases.
                if (null != seekBar) {
                    position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // clears a title that is not already no_track instead of showing it.
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    // Service errors replace the title text; a broadcast without a message leaves
                    // the title unchanged.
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

    /**
     * Passes stream info to the owner. For BAD_STATUS_PAGE and NO_STATUS_PAGE it keeps the
     * stream's URI in lastBadHtml; other codes are ignored.
     */
    static final class StreamCallback implements StreamInfoTask.ResultListener {
        /**
         * Activity that receives the result; the callback holds it strongly until the task drops
         * it.
         */
        final Radio257335 owner;
        final AudioItem item;

        StreamCallback(Radio257335 radio, AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        @Override
        public final void onResult(StreamInfo streamInfo) {
            // showTrackInfo posts its UI work to the owner's handler, so this may be called from
            // any thread.
            owner.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String uri, int errorCode) {
            switch (errorCode) {
                case StreamInfoTask.BAD_STATUS_PAGE:
                case StreamInfoTask.NO_STATUS_PAGE:
                    // Remembering the URI makes isNewHtml false for it, so the next details
                    // request for this stream opens the dialog with empty info instead of querying
                    // again.
                    owner.lastBadHtml = uri;
                    return;
            }
        }
    }

    /**
     * Fills the owner's track-info fields from fetched metadata and opens dialog 2 directly,
     * without posting, after removing the progress dialog.
     */
    static final class MetadataCallback implements TrackInfoCallback {
        final Radio257335 owner;
        final AudioItem item;

        MetadataCallback(Radio257335 radio, AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.activeTask = null;
            owner.trackInfoTitle = item.title;
            // Null metadata leaves artist, album and year empty, which hides those sections; the
            // status section is always emptied for non-stream tracks.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // Cleared before the dialog opens, so state saved from now on no longer reports a
            // fetch in progress.
            owner.gettingTrackItem = null;
            owner.showDialog(2);
        }
    }

    /**
     * Posted to the handler when an asset cannot be opened; it closes the progress dialog and
     * shows details with only the item's title and description.
     */
    static final class AssetErrorRunnable implements Runnable {
        final Radio257335 owner;
        final AudioItem item;

        AssetErrorRunnable(Radio257335 radio, AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.activeTask = null;
            owner.gettingTrackItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            // The flag is set before showDialog so onPrepareDialog fills the new dialog.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
}
