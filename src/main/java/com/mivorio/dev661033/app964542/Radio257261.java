/*
 * Drives an audio playlist screen with a RecyclerView of tracks, a control bar with play, pause,
 * stop, previous and next, and a per-track context menu for track info, sharing, caching and
 * setting system sounds. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio257261_PlaylistManager; that service answers with
 * local broadcasts, and each answer replaces the playlist field. onStart binds AudioService and
 * registers three receivers, and onStop undoes both, so broadcast handling and service calls
 * happen between those two callbacks. Playback commands go out as service intents, and
 * syncPlaybackUi redraws the controls from the service's state.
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
import android.content.res.Resources;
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
 * Serves as its own click listener for the control bar buttons, and as the row click and row
 * context menu listener handed to PlaylistAdapter in setupList.
 */
public class Radio257261 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one ParentChecker is shared by every instance of this activity; isParentReachable
     * asks it about the current instance.
     */
    private static ParentChecker sharedActivityState = new ParentChecker();
    private static boolean defaultEnabled = true;

    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257261_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The trackInfo* fields hold the text of the track info dialog. showTrackInfo or the metadata
     * callback fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry
     * them across recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog starts the fetch from it, and it is cleared when results arrive or
     * the fetch is cancelled. It is saved as a parcelable, so a recreated activity reopens the
     * progress dialog and fetches again.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null when no fetch is running.
     */
    TrackInfoTask metadataLoader;
    /**
     * Compared against a live stream's uri in isDifferentHtml. A stream whose uri equals it skips
     * the stream info fetch and gets empty info. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * File name passed to the playlist manager in every load, save and expand intent, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio257261_playlist.json";
    private static final String PLAYLIST_PATH = "Radio257261/radio_playlist_964542_661033_257261";

    /**
     * Chooses between loading through the playlist manager and building the playlist directly in
     * onCreate. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

    /**
     * True only for a fresh launch that did not come from the notification. Whichever of setupList
     * or onServiceConnected first has both a playlist and a bound service consumes it and sets it
     * false, so automatic playback starts at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it in.
     */
    int appNameRes = -1;
    /**
     * Pending permission flow: a REQUEST_* code and the track position it applies to. Both survive
     * the asynchronous settings screen and permission dialog, and -1 in either means nothing is
     * pending. Every completion, refusal or cancellation resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set for expandable
     * playlists even before the playlist has been built.
     */
    private boolean needRefreshAction;
    /**
     * Set by updateRefreshMenu when progress is wanted before the options menu exists;
     * onCreateOptionsMenu then shows the progress and clears it.
     */
    private boolean progressWanted; // need to start progress when the action becomes ready
    /**
     * Refresh item whose action view is expanded to show expansion progress and collapsed to hide
     * it; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Current playlist. It is replaced wholesale by a manager broadcast, or by the service's own
     * playlist in onServiceConnected when the two are the same playlist.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area. It is saved from the live view in
     * onSaveInstanceState and applied again after the next layout pass in onPrepareDialog.
     */
    int trackInfoScrollY;

    private int toolbarColor;
    private Toast toast = null;
    /**
     * Kept as set here only if applyThemeColor, given -1, finds no toolbar theme attribute.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * audioBound turns true in onServiceConnected. bindRequested blocks a second bindService while
     * a bind is still pending. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView timeCurrentView;
    /**
     * With these initial values the context menu offers only track info and share. The ringtone,
     * notification and alarm branches of onContextItemSelected also check these flags, so they
     * stay inactive too.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    /**
     * Visibility the next blinker tick applies to the time label; it flips on every tick.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, read only on a fresh
     * creation; -1 means none. It takes precedence over autoPlayOnStart and is cleared once acted
     * on.
     */
    private int autoPlayTrack = -1;
    private CacheLoader cacheBinding;
    private boolean cacheBound;
    /**
     * onStop cancels this task, which makes its loops stop at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and
     * compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reconciles cache records for every playlist item with the files on disk and with the
     * service's playback state. The activity field must be set before execute, because
     * doInBackground reads the activity's fields from the worker thread. It returns whether
     * anything changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257261 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Every record change below goes through audioCacheService; the loop walks
            // activity.playlist, which this null check covers.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // check for cached items which the user has deleted outside the app
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a setting changed mid-run takes effect
                // on the next run.
                boolean isCaching = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // audio service is bound, so base this on current item playing/paused state
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (isSamePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Lets cancel(true) from onStop end the walk early; records already
                        // changed stay changed.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            // Only meaningful when isSamePlaylist is true; otherwise current is
                            // the empty item.
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flagged record stays flagged only while caching is on and its
                                // file exists. For example, with caching disabled every flagged
                                // item loses its flag even if the file is still on disk.
                                if (cacheItem.cached) {
                                    // unpin the item if cache files are disabled or the file doesn't exist
                                    boolean exists = isCaching && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED record is repaired either way:
                                    // flagged again if its file is present, or reset to NONE if
                                    // not. Both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // first, check if this file still exists
                                        boolean exists = isCaching && activity.cacheFileExists(cacheItem.fileName);
                                        if (exists) {
                                            // yes, the file still exists, so flag it
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            // no, the file doesn't exist, so reset it
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. Nothing else
                                // is done for them here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // start the download of this queued file
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // this item is only playing/streaming when it belongs to the playlist
                                    // in the audio service and it's the current item
                                    if (!isSamePlaylist || !isCurrent) {
                                        // A record left in PLAYING or STREAMING for an item the
                                        // service is not on is set to STOPPED.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets a live status: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED. When it is
                            // neither playing nor paused, continue skips the change flag and the
                            // status is left as is.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // the audio service is not bound, so only check the cache files
                    int count = activity.playlist.size();
                    // Without the service only file presence is checked; queued downloads are not
                    // started and no play status is touched.
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A flagged record whose file is still there needs nothing, so
                                    // nothing is marked changed.
                                    if (isCaching && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    // Only DOWNLOADED records are repaired; every other unflagged
                                    // record is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // first, check if this file still exists
                                    if (isCaching && activity.cacheFileExists(cacheItem.fileName)) {
                                        // yes, the file still exists, so flag it
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        // no, the file doesn't exist, so reset it
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the record updates above, so changed
                                // means at least one record was written.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // AsyncTask is used raw here, so the flag travels boxed as an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedObj = (Boolean) result;
            boolean changed = changedObj.booleanValue();
            // A cancelled run or one that changed nothing leaves the list as it is.
            if (!isCancelled() && changed) {
                // update views
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise the name is
     * resolved through getCachePath and the resulting file is checked for existence.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Each tick flips the time label between visible and invisible, so the label blinks while
     * playback is paused. Callers that stop it set the label visible again, since a tick may have
     * left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and posts itself again after 1000 ms,
     * but only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 is shown as "0:00". When the seek bar is missing it posts on the time label
     * instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. The title comes first, then whichever of artist, album
     * and year are non-empty in parentheses, joined by ", ", then the uri after a space when it is
     * shareable. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)"; with
     * only the year, "Song (1999)". With no title the uri alone is used; a null item or one with
     * neither title nor uri gives an empty string. The result is always wrapped in the
     * listening_to string.
     */
    private String getTrackLabel(AudioItem item) {
        String fullTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder builder;
                if (hasArtist || hasAlbum || hasYear) {
                    fullTitle = item.title + " (";
                    if (hasArtist) {
                        fullTitle += artist;
                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }
                        if (hasYear) {
                            builder = new StringBuilder();
                            fullTitle = builder.append(fullTitle).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        fullTitle += album;
                        if (hasYear) {
                            builder = new StringBuilder();
                            fullTitle = builder.append(fullTitle).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        builder = new StringBuilder();
                        fullTitle = builder.append(fullTitle).append(year).toString();
                    }
                    fullTitle += ")";
                } else {
                    fullTitle = item.title;
                }
                if (item.hasShareableUri()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    fullTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                fullTitle = item.uri;
            }
        }
        return getString(R.string.listening_to, fullTitle);
    }

    /**
     * Second step of the set-sound flow, after write settings. It records the pending request,
     * then asks for storage write permission: through a confirm dialog when Android wants a
     * rationale shown, otherwise directly. The answer arrives in onRequestPermissionsResult. When
     * permission is already held, it sets the sound at once and clears the pending request.
     */
    private void requestStoragePermission(int permissionRequest, int arg) {
        permissionRequestCode = permissionRequest;
        permissionRequestArg = arg;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This app doesn't have the necessary permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter; both hold the
                                        // same code at this point, since it was stored on entry.
                                        ActivityCompat.requestPermissions(Radio257261.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Request codes map to sound types, and the numbers differ for alarms: REQUEST_ALARM
            // (3) becomes TYPE_ALARM (4). An unknown code does nothing but still clears the
            // pending request.
            switch (permissionRequest) {
                case REQUEST_RINGTONE:
                    setRingtone(arg, TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(arg, TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(arg, TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and, for ringtones only, that the device has telephony. The
     * first failing check shows a toast and returns. When all pass, the item, the playlist folder
     * and the type go to SetRingtoneService, which does the work.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names, for example 4 to
     * alarm_sound. Any other value throws, so callers pass only these constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != TYPE_ALARM) {
            switch (ringtoneType) {
                case TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 while track info is open, and one day (86400000
     * ms) otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.action.LOAD", null, this,
                Radio257261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Completion path for live stream info and for failed asset reads. It clears the fetch state
     * at once, then posts the dialog work to the main handler, since StreamInfoTask's listener may
     * call it from outside the UI thread. Artist, album and year are blanked because stream info
     * carries none of them.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataLoader = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialog_ProgressDialog);

                    String shoutcast;
                    String shoutcastLineEnding;
                    // Compared by reference with the shared empty instance; a null or empty info
                    // gives the plain item title and no shoutcast section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        shoutcastLineEnding = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // The stream's current song goes under the station title, separated by
                            // a blank line, for example "Station", an empty line, then "Artist -
                            // Song".
                            trackInfoTitle = item.title + shoutcastLineEnding + shoutcastLineEnding +
                                    streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                shoutcastLineEnding +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                shoutcastLineEnding +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                shoutcastLineEnding +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                shoutcastLineEnding +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Dialog_TrackInfo);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null url counts as different.
     */
    private boolean isDifferentHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then saves it under PLAYLIST_MODE_KEY where getPlaylistMode reads it for later loads. The
     * toast is shown only for a non-empty message; menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // set mode in the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Applies the mode through the service and on this playlist, then saves it under
     * REPEAT_MODE_KEY. The toast follows the same rule as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // set mode in the playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save setting for future
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * The same click listener serves OK and Cancel and tells them apart by which button was
     * pressed. Dismissing the dialog any other way reaches only the cancel listener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        final android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The pause button is shown only when the given state is playing and the service holds this
     * playlist; otherwise play is shown. Exactly one of the two ends up visible. Buttons are
     * looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean changePlayState = isPlaying && isPlayingThisPlaylist();
        // update play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (changePlayState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (changePlayState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of the set-sound flow on systems that gate system settings. OK opens the system
     * page for this package, and onActivityResult with WRITE_SETTINGS_REQUEST continues to the
     * storage step using the pending fields stored here. Cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(int permission, final int arg) {
        permissionRequestCode = permission;
        permissionRequestArg = arg;

        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so quick successive messages replace each other instead of queueing. Null
     * or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A toolbar color of -1 leaves the control bar background alone. The content color goes to
     * applyThemeColor, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playerArea = (LinearLayout) findViewById(R.id.music_controls);
            if (playerArea != null) {
                playerArea.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(contentColor);
    }

    /**
     * With -1, the primary color of the toolbar_theme style is used; otherwise the given color.
     * The accent color is derived from the same style. The play, pause and stop icons are tinted
     * and both control bar texts are recolored with the chosen color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int colorAttr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                Context styleId = ThemeUtils.loadTheme(this, colorAttr);
                themeColor = ThemeUtils.getPrimaryColor(styleId);
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        accentColor = this.themeColor;
        int colorAttr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            Context styleId = ThemeUtils.loadTheme(this, colorAttr);
            accentColor = ThemeUtils.getAccentColor(styleId, this.themeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // aligns the loaded playlist with the one currently set in the audio service
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.matches(playlist)) { // avoid self-update
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int lastIndex = audioPlaylist.getCurrentIndex();
                    // check if current item is in sync with audio service
                    if (lastIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(lastIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            lastIndex = loadedPlaylist.indexOf(current);
                            if (lastIndex == -1) {
                                // try to match URL (since first match attempt failed)
                                lastIndex = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            lastIndex = -1;
                        }
                    }

                    // ensure new index is valid for loaded playlist before setting it
                    if (loadedPlaylist.isValidIndex(lastIndex)) {
                        loadedPlaylist.setCurrentIndex(lastIndex);
                    }
                }

                // Copies the service's state so rows drawn from the loaded playlist show the same
                // playback state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the playlist, reset
     * repeat to OFF, take shuffle from preferences, sync the service and rebind the list; LOADED
     * also saves it back and resyncs the controls. NOT_LOADED falls back to expanding from
     * resources. SAVED needs no action, and of the error statuses only ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one.
                boolean playerRequiresUpdate = false;
                if (audioService != null) {
                    playerRequiresUpdate = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeParam = getPlaylistMode();
                Playlist loadedPlaylist = Radio257261_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleModeParam;
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();

                    // Only true when audioService was non-null above, so the calls below cannot
                    // reach a null service.
                    if (playerRequiresUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // When this list's playback is paused, the time label starts blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is expanded from the resource arrays instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerRequiresUpdate = false;
                if (audioService != null) {
                    playerRequiresUpdate = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeParam = getPlaylistMode();
                Playlist loadedPlaylist = Radio257261_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleModeParam;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (playerRequiresUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if (!"com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts. Every broadcast is ignored unless the
     * service holds this playlist, so nothing happens before the service binds. STATE_CHANGED
     * drives the buttons, seek bar, time label and blink; POSITION_CHANGED moves the play head;
     * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if this playlist isn't the one in the audio service, the broadcast isn't for us
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw, as does a name PlaybackState does not
                // define.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Preparing resets the seek bar and time and stops the blink; Playing resyncs
                    // from the service; Paused starts the blink; Stopped clears the position and
                    // stops blinking.
                    case Preparing:
                        if (audioService != null) {
                            String currentTitle = audioService.getNowPlayingText();
                            setTrackTitle(currentTitle);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // ensure seek bar is initialized
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // clear play head
                            seekBar.setProgress(0);
                        }

                        // clear the time display when we stop
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // clear the current title by setting it to an empty string
                            setTrackTitle("");
                        }
                        break;
                }
                // Redraws every row after a state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, shown as "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // don't show the text while stopped, unless the "no track" text is already shown
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (error != null) {
                    // this will show us the error message
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Order matters: the broadcast manager must exist before onStart registers receivers, and the
     * control bar must be inflated before the buttons are looked up. Saved state is restored
     * before the playlist decision, because an open track info dialog changes the load age. The
     * playlist is then either requested from the manager or built here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257261_activity_title);

        // inflate the control bar layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Swaps in the control bar layout. NO_ID keeps the stub's own id off the inflated
            // view, so R.id.music_controls no longer finds it. If inflation yields nothing, the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // get references to our views
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not resize the list, so the RecyclerView can skip relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a retained value other than -1 is kept.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean trackInfoStarted = false;
        // A saved pendingTrack counts as an open track info fetch, which later forces a fresh
        // playlist load.
        if (savedInstanceState != null) {
            trackInfoStarted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoStarted;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoStarted = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            int trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.trackInfoScrollY = trackInfoScrollY;
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back before the service rebinds.
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh creation, so a recreated activity does not start the requested
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play the first item only if the activity is not recreating and wasn't opened from the notification
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is made here.
        if (!Radio257261_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257261_track_types,
                    R.array.Radio257261_track_files);
            if (playlistExpandable) {
                // expandable playlists support refresh action, even when the playlist
                // hasn't been built yet
                needRefreshAction = true;
                long maxAge; // milliseconds
                // Track info open or being fetched means a load with age 0; otherwise saved
                // playlists up to one day old (24 × 60 × 60 × 1000 ms) are requested.
                if (showingTrackInfo || trackInfoStarted) {
                    maxAge = 0;
                } else {
                    // one day
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with shuffle taken from preferences and repeat off. The id is the class name,
                // the same id refreshPlaylist gives, so both paths produce matching playlists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257261_track_files,
                        R.array.Radio257261_track_titles, R.array.Radio257261_track_descriptions,
                        R.array.Radio257261_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupList();
            }
        }
        else {
            // On recreation these flags came from saved state; only a fresh instance computes them
            // again.
            if (savedInstanceState == null) {
                // expandable playlists support refresh action, even when the playlist
                // hasn't been built yet
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257261_track_types,
                        R.array.Radio257261_track_files);
            }

            // show progress if we are already expanding a playlist
            if (Radio257261_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // set stream for use with volume up and down keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int Dialog_TrackInfo = 2;
    private static final int Dialog_ProgressDialog = 3;

    /**
     * Request code for the system write settings page; onActivityResult matches it.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // permission request codes
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Context menu group ids. Each entry's item id carries the track position, so
     * onContextItemSelected dispatches on the group id and reads the position from the item id.
     */
    private static final int MenuGroup_RingtoneSubmenu = 1;
    private static final int MenuGroup_NotificationSubmenu = 2;
    private static final int MenuGroup_AlarmSubmenu = 3;
    private static final int MenuGroup_ShareSubmenu = 4;
    private static final int MenuGroup_TrackInfoSubmenu = 6;
    private static final int MenuId_CacheAndPlay = 11;
    private static final int MenuId_CacheOnly = 12;
    private static final int MenuId_CancelDownload = 13;
    private static final int MenuGroup_Play = 14;
    private static final int MenuId_Play = 15;
    private static final int MenuGroup_Pause = 16;
    private static final int MenuGroup_Stop = 17;
    private static final int MenuGroup_Reset = 18;
    private static final int MenuGroup_DeleteCache = 19;

    /**
     * Collapsing the action view ends the progress indicator, and the flag is cleared so a menu
     * rebuilt later does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWanted = false;
    }

    /**
     * Expands the refresh action view to show progress. Before the menu exists it only sets
     * progressWanted, which onCreateOptionsMenu applies.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    /**
     * Returns true unless a TelephonyManager reports phone type NONE, so a missing manager also
     * counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
     * always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Entries carry the track position as item id. Track info is added only for a real item, and
     * ringtone also requires telephony. The remaining entries depend on the allow flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // add track info action to context menu
                menu.add(MenuGroup_TrackInfoSubmenu, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MenuGroup_RingtoneSubmenu, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MenuGroup_NotificationSubmenu, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MenuGroup_AlarmSubmenu, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MenuGroup_ShareSubmenu, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries added without an explicit id have -1 here and are handed to the superclass.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent = null;
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // Records the track and opens the progress dialog; onPrepareDialog then starts the
            // fetch for pendingTrack.
            case MenuGroup_TrackInfoSubmenu:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        // show progress dialog until the track info has been loaded
                        final boolean live = item.type.isLiveStream();
                        if (live) {
                            pendingTrack = item;
                        } else {
                            pendingTrack = item;
                        }
                        showDialog(Dialog_ProgressDialog);
                    }
                }
                return true;
            // Write settings permission comes first, then storage permission; either may go
            // through a system screen before setRingtone runs.
            case MenuGroup_RingtoneSubmenu:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    } else {
                        // need write settings permission for ringtone
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                return true;
            case MenuGroup_NotificationSubmenu:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION, position);
                    } else {
                        // need write settings permission for notification sound
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                return true;
            case MenuGroup_AlarmSubmenu:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, position);
                    } else {
                        // need write settings permission for alarm sound
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                return true;
            // Shares the item's label as plain text through ACTION_SEND; an empty label falls back
            // to the app name.
            case MenuGroup_ShareSubmenu:
                if (shareAllowed) {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            String title = getTrackLabel(item);
                            if (title != null && title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)); // app name
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Downloads the item and then starts it. A PendingIntent for AudioService's PLAY
            // action carries the position, playlist id, manager prefix, optional title and a
            // nested PendingIntent that reloads the saved playlist. The cache service fires it
            // when the download finishes. Live streams and non-downloadable items are skipped.
            case MenuId_CacheAndPlay:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // serial ID to match up with the PendingIntent sent to the audio cache service
                        int autoPlayId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;

                        Intent startPlaybackIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null,
                                this, AudioService.class);
                        startPlaybackIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                        startPlaybackIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            startPlaybackIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                        }
                        startPlaybackIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257261_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startPlaybackIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio257261_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        startPlaybackIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent playbackIntent = PendingIntent.getService(this, autoPlayId,
                                startPlaybackIntent, 0);

                        if (playbackIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Uses the bound cache service when available; otherwise the DOWNLOAD
                        // intent carries the same autoplay PendingIntent to a started service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item.uri, false, true, playbackIntent);
                        } else {
                            // start the cache service if it isn't bound
                            Intent downloadAudio = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadAudio.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                            downloadAudio.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                            downloadAudio.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playbackIntent);
                            startService(downloadAudio);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Same eligibility as cache-and-play, but without an autoplay intent.
            case MenuId_CacheOnly:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        AudioCacheService service = this.audioCacheService;
                        if (service != null) {
                            service.download(item.uri);
                            return true;
                        }
                        // start the cache service if it isn't bound
                        Intent downloadAudio = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadAudio.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                        downloadAudio.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                        startService(downloadAudio);
                        return true;
                    }
                }
                return true;
            case MenuId_CancelDownload:
                if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case MenuGroup_Play:
            case MenuId_Play:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current item.
            case MenuGroup_Pause:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MenuGroup_Stop:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // For the current item, the service's play position and the cached progress are both
            // reset; for any other item, only the cached progress, which needs the cache service.
            // Rows are redrawn only when something was reset.
            case MenuGroup_Reset:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        // reset progress of the item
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
                        }
                    }
                }
                return true;
            // Deletes the item's cached file through the bound cache service, or by starting the
            // service with a DELETE intent.
            case MenuGroup_DeleteCache:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Managed dialogs are built once per id and then refilled by onPrepareDialog each time they
     * are shown; removeDialog forces a rebuild. OK or cancel on the track info dialog clears
     * showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Dialog_TrackInfo:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case Dialog_ProgressDialog: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no fetch running only dismisses the dialog; the dialog
                        // is not removed in that case.
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrack = null;
                            removeDialog(Dialog_ProgressDialog);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For track info, fills the dialog from the trackInfo* fields, showing each section's heading,
     * rule and text only when its text is non-empty. For the progress dialog, starts the fetch for
     * pendingTrack, and dismisses the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == Dialog_TrackInfo) {
            // Skipped when the dialog is being prepared without track info to show.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                // Same show-or-hide rule as the artist section above.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                // Same show-or-hide rule for the year section.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                // Shoutcast text exists only for live streams, from showTrackInfo.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (id == Dialog_ProgressDialog) {
            // Three fetch paths: live streams query stream info, assets read metadata from the
            // packaged file, and everything else reads metadata from the uri. Each stores its task
            // in metadataLoader so it can be cancelled.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the query and shows the dialog
                    // with empty stream info.
                    if (isDifferentHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(track, streamInfo);
                            }
                        });
                        metadataLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result still shows the dialog, with the item's own title and
                        // empty album, artist and year.
                        onMetadataLoaded(info != null ? info.title : null, info != null ? info.album : "", info != null ? info.artist : "", info != null ? info.year : "");
                    }

                    public void onMetadataLoaded(final String title, final String album, final String artist,
                                                 final String year) {
                        metadataLoader = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(Dialog_ProgressDialog);
                                    // An empty fetched title falls back to the item's title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(Dialog_TrackInfo);
                                }
                            });
                        }
                    }
                };
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataLoader = assetTask;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set, for example folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; with a null or empty folder the uri is
                        // used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException, for example when the asset does not exist,
                        // and the catch below handles it.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the fetch state is cleared and the dialog shows the item's
                        // basic info without metadata.
                        metadataLoader = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask urlTask = new RemoteMetadataTask(metadataListener);
                metadataLoader = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            // Without a track there is nothing to fetch, so the progress dialog is dismissed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Dialog_ProgressDialog);
                    }
                });
            }
        }
    }

    /**
     * Returning from the write settings page: if the grant is now present and a request is
     * pending, the flow continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On a grant, the sound is set for the pending position. An empty result array, which Android
     * delivers when the request is interrupted, sets nothing. The pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live view only
     * while track info is shown; otherwise it is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs on every return to the foreground. It binds the service unless already bound or
     * pending, then registers each receiver that onStop removed. The final syncPlaybackUi does
     * nothing until the service is connected; onServiceConnected repeats it then.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type go
            // to the service with the bind intent.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop nulls them, so each start registers a fresh
        // set and none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position and current track survive even if the
        // activity is destroyed while in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, a status of EXPANDED triggers a new expansion, and SAVED loads the
     * saved file if it is at most one day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load any saved playlist that has not expired
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds the service and unregisters all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio257261_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            // Cleared together so the next onStart binds again.
            audioBound = false;
            bindRequested = false;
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

        // Dropping the title reference makes syncPlaybackUi fetch the title from the service again
        // after the next start, since it only sets the title when this is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The playlist itself goes to the manager through its static setLoadedPlaylist; the intent
     * carries only the file name, so the field must be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.action.SAVE", null, this,
                Radio257261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio257261_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {

        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The share item is always shown as an action, or removed when sharing is off. The refresh
     * item is kept only when needRefreshAction is set, and a pending progress request is shown as
     * soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                // show progress indicator if we are expanding a playlist
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True when the service holds this playlist by isSameAs, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Items that set processed return true; all others, including the shuffle items, also reach
     * the superclass. Repeat items do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.share:
                String title = "";
                // With a track in the service, the text is the now-playing title plus the current
                // item's shareable uri. Otherwise the playlist's current item is used, and if both
                // give nothing, the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            // separate from title
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)); // app name
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                processed = true;
                break;

            case R.id.refresh:
                // The scroll position and current track are saved before the list is rebuilt by
                // the expansion.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                break;
        }

        if (processed) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * statusText is updated even when the view is missing, so saved state still holds the latest
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Makes the position current, then asks the service to play it. The item comes from the
     * adapter, and without an item or a service only the local index changes. If the service is
     * not bound yet, a bind is started and the UI is synced when it connects.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(position);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces syncPlaybackUi to reload the title from the service.
            trackTitleView = null;

            if (!audioBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Play resumes the playlist's current index, or 0 with no playlist. Previous and next go to
     * the service when it holds this playlist; otherwise they only move this playlist's index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the saved mode, which getPlaylistMode reads first.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:// not repeating; user wants to repeat one track
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:// we are repeating one track; user wants to repeat all tracks
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:// we are repeating all tracks; user wants to repeat no tracks
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * On connect, it stores the service, syncs the controls and resumes the blink if paused. Then
     * it adopts the service's playlist when it is this one, since that copy holds the live state,
     * or hands this playlist over when the service has none. Finally it performs any pending
     * automatic playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioService = (AudioService) binder.serviceRef.get();

            audioBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, so it is replaced with this one.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // use the service's playlist, since it holds the latest state
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A requested track takes precedence and consumes both autoplay flags. Playback
                // starts only when the service is stopped, or paused on another playlist; for
                // example, a service paused on this same playlist keeps its position.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * On connect, it points the cache service at its cache file and prefetches this screen's cache
     * file; on disconnect, it forgets the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // indicate we are bound now
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257261_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Does nothing unless the service holds this playlist. It shows the title only when the title
     * reference was dropped, sets the time label, and starts the once-a-second progress loop if
     * playing. Without a track, the time shows "0:00".
     */
    private final void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // sync position of current track
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String currentTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTitle);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat settings. It is separate from the
     * activity-private preferences used for list position and track state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. Without one, the playlist's mode, then the service's mode, then
     * SEQUENTIAL is used. A saved name PlaylistMode does not define makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        Playlist.ShuffleMode defaultMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (defaultMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return defaultMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 when no row is completely visible, for example in an empty list; it is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // save current activity state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    // visible item index to use for scrolling
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so the list keeps its
     * adapter. It restores the saved scroll position, then performs any pending automatic
     * playback. Either this method or onServiceConnected does that, whichever runs with both
     * playlist and service available.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257261));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            int index = savedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // No pending autoplay, so nothing to start; the flag is already false.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Has the manager rebuild the playlist from the four resource arrays and save the result. The
     * result arrives as a PLAYLIST_EXPANDED broadcast. A playlist with the same path, modes and id
     * is first handed to the manager as its loaded playlist, and the refresh progress is shown
     * until the broadcast or an expansion error hides it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257261_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257261_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257261_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257261_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257261_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // always save the expanded playlist
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshMenu();
    }
}
