/*
 * Hosts a radio station list: it shows a playlist in a RecyclerView, drives playback by sending
 * action intents to a bound AudioService, and keeps each row's cache state in step with an
 * AudioCacheService. The playlist is either built at once from resource arrays or, when those
 * arrays mark it expandable, loaded or expanded by the Radio257246_PlaylistManager service, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. AudioService reports playback
 * state, now-playing text, position and errors through AudioServiceReceiver, which touches the
 * controls only while the service holds this activity's playlist. onStart binds the audio service
 * and registers the receivers, onStop saves, unbinds and unregisters them, and onPause stores the
 * scroll and track state. Row context menus can set a track as a ringtone, notification or alarm
 * sound through a chain of permission steps, share it, or open a track info dialog that a
 * background task fills.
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
 * Acts as click listener for the play, pause, stop, previous, next, shuffle and repeat controls,
 * and as item-click and context-menu listener for PlaylistAdapter rows; updatePlaylistView passes
 * this activity to the adapter in all three roles.
 */
public class Radio257246 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable
     * queries it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Lower-casing "Radio" gives "radio", so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Always OFF. The playlist receivers apply it to every playlist they receive, so a loaded or
     * expanded list starts with repeat off even though setRepeatMode stores REPEAT_MODE in the
     * audio preferences.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo once, and both share paths use it
     * to name the app when no track text is available.
     */
    int appNameRes = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Carries the sound kind (1 ringtone, 2 notification, 3 alarm) across the asynchronous
     * write-settings and storage permission steps; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track to set, as passed from onContextItemSelected
     * through setAsAudio; onRequestPermissionsResult hands it to startSetRingtoneService as the
     * track index. It is reset to -1 together with pendingRequestCode.
     */
    private int pendingTrackType = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so consecutive messages replace the text
     * of one toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Both colours are rewritten by applyThemeColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch title colour.
     */
    private int themeColor = -536870913;
    private int themeTextColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested turns true as soon
     * as bindService is called, so onStart and playTrack do not bind a second time while a
     * connection is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set and cleared by cacheServiceConnection; the menu and sync code test audioCacheService
     * itself for null.
     */
    private boolean cacheServiceBound;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; with the initial values the row menu offers track info and
     * share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled governs the row menu entry, shareMenuEnabled the toolbar share action built in
     * onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Flipped on each blinkTimer tick, so the elapsed-time text alternates between shown and
     * hidden while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    private AudioCacheService audioCacheService;
    private CacheLoader pendingLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * A Handler created without a looper argument binds to the thread that constructs the
     * activity; track info callbacks post their dialog work through it onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1. It is consumed, whether
     * or not it plays, by updatePlaylistView or onServiceConnected, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch not opened from a notification; asks for track 0 to play once
     * playlist and service are both ready, unless autoPlayTrack names a track.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Texts shown by the track info dialog (id 2); startTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. onContextItemSelected sets it before showing dialog
     * 3, and onPrepareDialog starts a task for it; it is saved in the bundle so a re-created
     * activity can start the fetch again.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a stream whose information is not fetched again; onPrepareDialog compares it with the
     * item uri through isNotLastBadHtml, and any non-null stream result resets it to null.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open; its OK and cancel listeners clear it, and onCreate
     * uses it to choose the maximum age for loading the playlist file.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager; it
     * decides whether onCreate loads or builds the list, whether onRestart reloads it and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Set when refresh progress should start but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the progress once it has the item. Saved across re-creation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh action in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again whenever that item is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * While running, each tick flips the elapsed-time view between visible and invisible;
     * AudioServiceReceiver starts it on Paused and stops it, restoring visibility, on Stopped,
     * Preparing and Playing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Last text passed to setTrackTitle; compared with the no-track string to decide whether a
     * stop clears the title, and saved across re-creation.
     */
    private String statusText;

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback state. The outer activity must be stored in radio before
     * execute. The result is TRUE when any cache entry was written, and onPostExecute then redraws
     * all rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257246 radio;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean syncedCacheFlags = (Boolean) result;
            if (!isCancelled()) {
                // No redraw when the task was cancelled, as onStop does, or when nothing changed.
                if (syncedCacheFlags && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modifiedCacheFlags = false;
            AudioItem currentItem;
            boolean isMyPlaylist;
            boolean playbackChanged;
            CacheItem.CacheState cacheState;
            boolean cachedFileExists;
            boolean enableCaching;
            boolean enableDownloads;

            // With no playlist or no cache service there is nothing to reconcile, so the result is
            // FALSE.
            if (radio.playlist == null || radio.audioCacheService == null) {
                return new Boolean(modifiedCacheFlags);
            }
            enableCaching = CacheSettings.isCacheEnabled();
            enableDownloads = CacheSettings.isDownloadEnabled();

            if (radio.audioService != null) {
                // Decides whether the service's current item can be one of these rows; when the
                // service plays another list, rows are compared with an empty item instead.
                isMyPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                if (isMyPlaylist) {
                    currentItem = radio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int count = radio.playlist.size();
                // Each step checks for cancellation so onStop can end a long pass early; entries
                // already written stay written.
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        // Only entries the cache service reports as downloaded are inspected.
                        if (radio.audioCacheService.isDownloaded(id)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(id);
                            if (cacheItem.cached) {
                                // The file counts as present only when caching is enabled, the
                                // entry names a non-empty file and that file exists under the
                                // cache path; with caching disabled every cached entry is
                                // therefore unflagged.
                                cachedFileExists = enableCaching && radio.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                // Flag set but file gone: the flag is cleared so the row no longer
                                // claims a cached copy.
                                if (!cachedFileExists) {
                                    radio.audioCacheService.setFlag(id, false);
                                    modifiedCacheFlags = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download without the cached flag: it is flagged when
                                // its file exists, and otherwise its state is reset to NONE.
                                // Either way the entry changed.
                                cachedFileExists = enableCaching && radio.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (cachedFileExists) {
                                    radio.audioCacheService.setFlag(id, true);
                                } else {
                                    radio.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                modifiedCacheFlags = true;
                            }
                            // Even if it's not cached, we may want to
                            // see if we missed any complete downloads
                            // while the activity wasn't running.
                            cacheState = cacheItem.state;
                            // Queued entries are started now when downloads are enabled, except
                            // items that cannot be downloaded or are live streams.
                            if (enableDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state on a row that is not the service's
                                // current track of this list is left over, so it becomes STOPPED.
                                if (!isMyPlaylist || !isCurrentTrack) {
                                    radio.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    modifiedCacheFlags = true;
                                }
                            }
                        }

                        // For the track the service is on, the state is rewritten from the
                        // service: playing while streaming gives STREAMING, playing otherwise
                        // gives PLAYING, paused gives PAUSED, and any other service state writes
                        // nothing. A write counts as a change even when the value was already the
                        // same.
                        if (isMyPlaylist && isCurrentTrack) {
                            playbackChanged = false;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    playbackChanged = true;
                                } else {
                                    radio.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    playbackChanged = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                playbackChanged = true;
                            }
                            if (playbackChanged) {
                                modifiedCacheFlags = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service only the file checks run; no playback state is
                // touched and queued downloads are not started.
                int count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String id = item.uri;
                        if (radio.audioCacheService.isDownloaded(id)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(id);
                            if (cacheItem.cached) {
                                cachedFileExists = enableCaching && radio.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!cachedFileExists) {
                                    radio.audioCacheService.setFlag(id, false);
                                } else {
                                    // Cached with its file present: nothing changed, so the loop
                                    // moves on without setting the change flag.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                cachedFileExists = enableCaching && radio.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (cachedFileExists) {
                                    radio.audioCacheService.setFlag(id, true);
                                } else {
                                    radio.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Downloaded entries that are neither cached nor in DOWNLOADED
                                // state need no work here.
                                continue;
                            }
                            // Reached after the flag was cleared, set, or the state reset to NONE.
                            modifiedCacheFlags = true;
                        }
                    }
                }
            }

            return new Boolean(modifiedCacheFlags);
        }
    }

    /**
     * Maps the RingtoneManager type constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4) to display names for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getAudioTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds share text for an item. With title "Song", artist "Band", no album and year "1999"
     * the inner text is "Song (Band, 1999)", and a downloadable item then gets a space and its uri
     * appended. With no title the uri alone is used, and a null item gives an empty inner text.
     * The inner text is finally placed into the listening_to format string.
     */
    private String getListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // This check sits inside the titled branch, so the uri is appended only to items
                // that have a title.
                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = "";
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    title = item.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, title);
        return listeningTo;
    }

    /**
     * First step of setting a track as a system sound, reached once write-settings access is
     * confirmed. requestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm) and type
     * is the track position. Both are stored first, because the storage permission answer arrives
     * later in onRequestPermissionsResult, which reads them back.
     */
    private void setAsAudio(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingTrackType = type;
        // Without WRITE_EXTERNAL_STORAGE, either an explanation dialog is shown first or the
        // permission is requested directly; with it, the switch below runs at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //permission is not granted
            //should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //show an explanation, asynchronously
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, since the listener
                                // runs only after the dialog is answered.
                                ActivityCompat.requestPermissions(Radio257246.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending pair, so no later
                                // callback acts on it.
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Each request code becomes a RingtoneManager type; type here is the track
                // position and becomes startSetRingtoneService's track index.
                case 1:
                    startSetRingtoneService(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared at once because no asynchronous step follows when permission was already
            // held.
            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * Stores the pending request, then offers to open the system screen for changing system
     * settings. That screen is started with request code 50, and onActivityResult uses the code to
     * re-check access and resume with setAsAudio.
     */
    private void requestWriteSettings(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingTrackType = type;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the settings screen to this app, so it must match
                        // the application id.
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    /**
     * The same click listener receives both buttons and tells them apart by its which argument;
     * the back key or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Final step of setting a track as a system sound. It refuses when external storage is not
     * mounted, when there is no playlist or the index is out of range, when the track is a live
     * stream, or when a ringtone is requested on a device without telephony, each with a toast.
     * Otherwise it hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver is
     * registered for.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String msg;
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem sourceItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    sourceItem = playlist.getItem(trackIndex);
                }
                if (sourceItem != null) {
                    if (sourceItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getAudioTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", sourceItem);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            msg = getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored; one Toast instance is kept so a new message replaces the
     * text on screen.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio257246.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest file
     * age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.action.LOAD",
                null, Radio257246.this, Radio257246_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257246_playlist.json");
        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the options menu is built
     * the item is null, so the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        // refreshMenuItem is our refresh option.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also clears a remembered request, so a menu built later will not start progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * setLastPlaylist, which therefore has to run before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.action.SAVE",
                null, Radio257246.this, Radio257246_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257246_playlist.json");
        Radio257246_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first completely visible row, the playback state name and the current index in
     * this activity's preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row
     * is fully visible, which is stored as 0; updatePlaylistView scrolls back to the stored row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                // Defaults to first item when list is not scrolled into view
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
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

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * preferences used for scroll and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored value has to be the name of a ShuffleMode constant for
     * valueOf to accept it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which can be the
     * same object after onServiceConnected, persists it, and toasts msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is told through setRepeatMode rather
     * than a field write.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Attaches the playlist to the list: the first call creates the adapter with this activity as
     * click and menu listener, later calls swap the playlist into it. It then scrolls to the saved
     * row and handles launch auto-play when both playlist and service exist; without the service
     * the request stays for onServiceConnected.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257246));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // A track plays only when the service is stopped, or paused on another playlist, so a
            // paused track of this list is not restarted; the request is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = false;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    isPlaylistPlaying = true;
                }
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistPlaying = false;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    isPlaylistPlaying = true;
                }
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the service's position once and shows it; while the service keeps playing it posts
     * itself again one second later, so the loop ends on its own after a pause or stop. A position
     * of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Radio257246.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // still playing, come back in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the time view carries the loop; setCurrentTimeText has
                    // just looked that view up, so the field is set when the layout has it.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // still playing, come back in 1 second
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily, so it still works after onStop released other cached views;
     * nothing happens when the layout lacks the view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // After the cast the screen is refreshed, and the blink restarts when the service is
        // paused on this playlist. The playlists are then reconciled: a non-empty service playlist
        // equal to this one replaces the activity's object so both share index and state, a
        // missing or empty one is replaced by the activity's playlist, and a different non-empty
        // one is left alone. Pending auto-play runs last because playTrack needs the service.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {

            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own
            // process, we can cast its IBinder to a concrete class and directly
            // access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // From here on the activity, its adapter and the service all refer to the
                        // service's playlist instance.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play requested in onCreate waits here for the binding, since playTrack
                // needs the service. As in updatePlaylistView, it plays only when the service is
                // stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack wins over the play-from-start request; both requests
                // are cleared even when the service state prevents playing.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once connected, the cache service is pointed at the shared cache file and this
        // activity's own cache data is preloaded.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {

            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own
            // process, we can cast its IBinder to a concrete class and directly
            // access it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257246_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // pendingLoader is dropped along with the connection.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service currently holds this activity's playlist, so another list's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState playbackState;
            String action = intent.getAction();
            boolean isMyPlaylist = isPlaylistPlaying();
            if (!isMyPlaylist) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra has to be the name of a PlaybackState constant.
                playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // Stopped: progress and time return to zero, the play button comes back,
                    // blinking stops with the time left visible, and the title is cleared unless
                    // it shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing: the title comes from the service before audio starts, and
                    // progress restarts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing: refreshPlaybackUi restarts the one-second position loop.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: only the buttons change; the time blinks until another state
                    // arrives.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                }
                // Each state change redraws all rows so every row's play indicator follows the
                // service; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string. While the service is stopped, new
                // text blanks the title unless the title already shows the no-track string: with
                // title "Station A" and a stopped service, an incoming "Station B" gives "".
                String text = intent.getStringExtra(
                        "com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // The compound test passes only for ERROR; TRACK_CHANGED, though registered in
                // onStart, reaches no branch and changes nothing.
                String errMsg = intent.getStringExtra(
                        "com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it is.
                if (errMsg != null) {
                    setTrackTitle(errMsg);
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

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist becomes the activity's
     * list with repeat OFF and the stored shuffle mode, is synchronised with the service and
     * shown, and only a loaded one is saved back to file. A failed load falls back to expanding,
     * and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the new list goes to the service only
                // when the service has no playlist or holds the list being replaced.
                boolean setPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist)) {
                        setPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257246_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylistToFile();
                    if (setPlaylist) {
                        // setPlaylist can only be true when audioService was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // After a reload the blink resumes when the service is paused on this list.
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist)) {
                        setPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio257246_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager delivered no playlist.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED falls through with no effect.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra has to name a PlaylistStatus constant; only an expansion
                    // error has an effect, ending the refresh progress, while load and save errors
                    // are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers store newPlaylist in the playlist field first, so the match test compares
        // the service's list with the incoming one. When the service's list neither matches nor
        // isSameAs the new list, the method returns without touching the service. Otherwise the
        // current track carries over: the service's index is kept while it still points at the
        // service's current item, else that item is looked up in the new list by identity, then by
        // uri. A service without a playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int selectedTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2 but its current item is a track that sits at
                    // position 5 of the new list, so the new list's index becomes 5.
                    if (selectedTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedTrack = newPlaylist.indexOf(currentItem);
                            if (selectedTrack == -1) selectedTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1, from an item that was not found, leaves the new list's index
                    // as loaded.
                    if (newPlaylist.isValidIndex(selectedTrack)) newPlaylist.setCurrentIndex(selectedTrack);
                }
                // The service's playback state moves onto the new list so its rows show the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when both exist and the service's list isSameAs this one; most control updates are
     * gated on it.
     */
    private boolean isPlaylistPlaying() {
        boolean isMyPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                isMyPlaylist = true;
            }
        }
        return isMyPlaylist;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Selects position in the playlist; then, when the adapter has an item there and the service
     * is bound, installs the playlist in the service and starts its play action for that index.
     * Without the service nothing plays, though the selection still moves. recyclerView must
     * already be set, as onCreate does.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, Radio257246.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackUi write the new now-playing
                // text, since it sets the title only while that view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    // After a lost connection, binding again with the play intent reconnects, and
                    // onServiceConnected then refreshes the screen.
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The pause button replaces play only when playing is true and the service holds this
     * playlist; the two buttons are set to opposite visibility.
     */
    private void updateControls(boolean playing) {
        boolean showPause = false;
        if (playing && isPlaylistPlaying()) {
            showPause = true;
        }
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
     * Does nothing unless the service holds this playlist. With a track loaded it shows the
     * position and, while playing, starts the one-second progress loop; with no track the time
     * reads "0:00". The title is written only when the title view is not cached, as after onStop
     * or playTrack.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives re-creation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * From Android 6.0 (API 23) the WRITE_SETTINGS grant is per app and is checked with
     * Settings.System.canWrite; earlier releases grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * False for null and for the uri stored in lastBadHtml, so that uri gets no new fetch.
     */
    private boolean isNotLastBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Turns fetched information into dialog text and shows the track info dialog. The work is
     * posted to handler, so it runs on the activity's thread whichever thread the task callback
     * uses. The task references are cleared first, then the progress dialog (id 3) is removed and
     * dialog 2 is shown; onPrepareDialog reads the fields set here.
     */
    private void startTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Stream information appends the song title after a blank line, e.g. "Jazz
                    // Radio" and "Tune" give "Jazz Radio", two line separators, then "Tune", and
                    // adds a status block. Null information, or the StreamInfo.empty() object
                    // itself, gives the item title alone.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSep + lineSep + info.getSongTitle();
                        }

                        int liveStreamResId;
                        // Any nonzero status is reported as online.
                        if (info.status != 0) {
                            liveStreamResId = R.string.metadata_status_online;
                        } else {
                            liveStreamResId = R.string.metadata_status_offline;
                        }
                        String liveStreamText = getString(liveStreamResId);

                        // Each format string takes counts straight from the stream information;
                        // the five lines are joined with the platform line separator.
                        String listenerText = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);

                        String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners);

                        String maxText = getString(R.string.metadata_max_listeners, info.maxListeners);

                        String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcastText = liveStreamText + lineSep + listenerText + lineSep + peakText
                                + lineSep + maxText + lineSep + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Cleared here, so the dialog hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A colour of -1 takes the primary colour of the toolbar theme when the theme attribute is
     * defined; any other value is used as given. That colour tints the play, pause and stop
     * buttons and colours the title and elapsed-time texts. themeTextColor becomes the theme's
     * accent derived from it, or the colour itself without a toolbar theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeAttribute(Radio257246.this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(Radio257246.this, attr));
            }
        } else {
            themeColor = color;
        }
        themeTextColor = themeColor;
        int attr = ThemeUtils.getThemeAttribute(Radio257246.this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(Radio257246.this, attr), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // PlaylistAdapter.ItemClickListener

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ContextMenuListener

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id tells the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id carries the row position, which onContextItemSelected reads back.
        // The ringtone entry also needs telephony. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257246_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen opened by requestWriteSettings. With access now
        // granted, the pending request resumes in setAsAudio, which may still ask for storage;
        // without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    setAsAudio(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores track info and title state, works out auto-play,
     * then obtains the playlist. While the playlist manager is busy the result is left to its
     * broadcast; otherwise an expandable list is loaded from file and a fixed one is built
     * synchronously from the resource arrays. Ads, display rotation and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257246_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            // When inflation yields no view, the stub is hidden.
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

        // The layout has to contain this view, since later code dereferences recyclerView
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True when the track info progress dialog was open, meaning a fetch was under way when
        // the state was saved.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here has to match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                wasShowingTrackInfo = true;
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean started = false;
        if (intent != null) {
            // The auto-play extras apply only to a fresh launch, so re-creation after a rotation
            // does not start the track again; a launch from a notification asks for no
            // play-from-start.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            started = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !started;

        // Only when the manager is not already loading or expanding does the activity choose
        // between loading an expandable list from its file and building a fixed list here.
        if (!Radio257246_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257246_track_types, R.array.Radio257246_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; the age passed becomes 0 when the
                // track info dialog was open or being fetched.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(Radio257246.this);
                // Same path and id as expandPlaylist uses.
                expander.path = "Radio257246/radio_playlist_964542_661033_257246";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(Radio257246.this,
                        R.array.Radio257246_track_files,
                        R.array.Radio257246_track_titles,
                        R.array.Radio257246_track_descriptions,
                        R.array.Radio257246_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                updatePlaylistView();
            }
        } else {
            // While the manager is busy, the playlist arrives later through
            // PlaylistManagerReceiver, registered in onStart; a fresh launch still decides whether
            // the refresh action is needed, and a running expansion shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257246_track_types, R.array.Radio257246_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257246_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary colour.
        applyThemeColor(-1);
    }

    /**
     * Builds dialog 2, the track info dialog, and dialog 3, the indeterminate progress shown while
     * information is fetched. The inflated track info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(Radio257246.this).inflate(
                        R.layout.audio_track_info,
                        null);
                return new android.support.v7.app.AlertDialog.Builder(Radio257246.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(Radio257246.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running task and clears the
                        // pending item; with no task the dialog just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it fills each section (heading, divider,
     * text) and hides sections whose text is null or empty. For dialog 3 it starts the fetch for
     * gettingTrackInfo: a stream info task for live streams, an asset metadata task for packaged
     * files and a remote metadata task otherwise. Each path ends in startTrackInfo, which closes
     * dialog 3 and opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {

                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing title shows the track_has_no_title string.
                        title.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView lineText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoArtist);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    lineText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoAlbum);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    lineText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoYear);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    lineText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoShoutcast);
                            lineText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    lineText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setText(trackInfoDescription);
                            lineText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the pending layout of the
                                // description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                if (gettingTrackInfo != null) {
                    // Local copy captured by the callbacks, so a result stays tied to this item
                    // even if the field is cleared or replaced meanwhile.
                    final AudioItem gettingTrackInfo = this.gettingTrackInfo;
                    if (gettingTrackInfo.type.isLiveStream()) {
                        if (isNotLastBadHtml(gettingTrackInfo.uri)) {

                            this.gettingTrackInfo = gettingTrackInfo;
                            TrackInfoTask task = new StreamInfoTask(new TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfo(StreamInfo object) {
                                    StreamInfo info = object;
                                    // A null result gives the title-only dialog; any real result
                                    // clears lastBadHtml.
                                    if (info == null) {
                                        info = StreamInfo.empty();
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    startTrackInfo(gettingTrackInfo, info);
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{gettingTrackInfo.uri});
                        } else {
                            // For the uri held in lastBadHtml no request is made and the
                            // title-only dialog opens at once.
                            startTrackInfo(gettingTrackInfo, StreamInfo.empty());
                        }
                    } else {
                        this.gettingTrackInfo = gettingTrackInfo;
                        final TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo object) {
                                // Non-stream items always get the dialog with their title and
                                // description and no stream block.
                                startTrackInfo(gettingTrackInfo, StreamInfo.empty());
                            }
                        };

                        String trackId;
                        String folder;

                        if (gettingTrackInfo.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try {
                                trackId = gettingTrackInfo.uri;
                                folder = playlist != null ? playlist.folder : null;
                                // Assets of a playlist with a folder are opened at folder/uri,
                                // e.g. folder "radio" and uri "a.mp3" give "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    trackId = folder + "/" + trackId;
                                }
                                AssetFileDescriptor assetFd = Radio257246.this.getAssets().openFd(trackId);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException ioEx) {
                                // An asset that cannot be opened still yields the title-only
                                // dialog once the progress dialog is removed.
                                ioEx.printStackTrace();
                                infoTask = null;
                                this.gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            startTrackInfo(gettingTrackInfo, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{gettingTrackInfo.uri});
                        }
                    }
                } else {
                    // No item is pending, as after re-creation when none was saved, so the
                    // progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * A swatch colour of -1 leaves the control bar background unchanged; the title colour still
     * goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int titleColor) {
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            // Apply the new swatch color to the controls
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts share in the toolbar permanently when enabled. The refresh item is kept only for
     * expandable playlists and its reference saved so progress can expand it; progress requested
     * before the menu existed starts now. The superclass variant used here takes the inflater and
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        // Expandable playlists keep the refresh action; others lose it and its reference.
        if (needRefreshAction) {
            // Find and save a reference to the refresh menu item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from the background: for expandable lists, ads refresh and the manager's last status
     * decides the next step. EXPANDED expands again, SAVED reloads the file with the one-day age
     * limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257246_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Binds to AudioService with its START action unless a bind is pending or connected, then
     * registers the three local receivers. Each receiver is created only while its field is null,
     * and onStop unregisters and nulls it, so each start/stop cycle registers it once. The final
     * call shows the current playback state when the service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev661033.app964542.audio.action.START",
                    null, Radio257246.this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Answers the storage requests made by setAsAudio, where pendingTrackType holds the row
     * position from the context menu. Empty result arrays mean the request was cancelled, and a
     * denial does nothing. The pending pair is cleared for every request code, including those
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saving here keeps the stored row and track current each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist, stops the cache pass, unbinds, unregisters the receivers,
     * drops cached views and ends refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager reports it is saving or expanding.
        if (playlistExpandable && !Radio257246_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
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

        // The null title view makes the next refreshPlaybackUi rewrite the title; both views are
        // looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the live dialog view only
     * while the dialog is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If we aren't retaining the activity, we need to capture
        // a scroll position to store with outState.
        if (showingTrackInfo && trackInfoView != null) {
            // The live offset also updates trackInfoScrollY, so showing the dialog again without
            // re-creation returns to the same place.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Control bar buttons. Play installs this playlist in the service and starts it at the
     * playlist's current index, 0 without a playlist. Previous and next go to the service when it
     * holds this list, else they only move the playlist's selection and redraw. Shuffle toggles
     * SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
        } else {
            return;
        }
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null, Radio257246.this,
                        audioService.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", currentTrack);
                serviceIntent.putExtra(
                        "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(), null, Radio257246.this,
                        audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, Radio257246.this,
                        audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {
            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (isPlaylistPlaying) {
                // isPlaylistPlaying returning true implies audioService is set.
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, Radio257246.this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (isPlaylistPlaying) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, Radio257246.this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Without a playlist or a set mode the cycle starts from OFF, so the first press
            // selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        }
    }

    /**
     * The group id picks the action and the item id is the row position set by
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass; a known
     * group whose condition fails breaks out and still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        Intent intent;
        AudioItem sourceItem;
        int groupId = aItem.getGroupId();
        int trackPos = aItem.getItemId();
        if (trackPos == -1) {
            return super.onContextItemSelected(aItem);
        }
        switch (groupId) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first and setAsAudio then checks storage;
                    // without access the system settings screen is offered and onActivityResult
                    // resumes the request.
                    if (canWriteSettings()) {
                        setAsAudio(1, trackPos);
                    } else {
                        requestWriteSettings(1, trackPos);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsAudio(2, trackPos);
                    } else {
                        requestWriteSettings(2, trackPos);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsAudio(3, trackPos);
                    } else {
                        requestWriteSettings(3, trackPos);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        sourceItem = playlist.getItem(trackPos);
                        if (sourceItem != null) {
                            // A row titled "Morning" with no artist, album or year shares the
                            // listening_to text built around "Morning".
                            String title = getListeningText(sourceItem);
                            if (title.length() == 0) {
                                String appName = AppInfo.getAppName(
                                        Radio257246.this, appNameRes);
                                title = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Radio257246.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio257246.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    sourceItem = playlist.getItem(trackPos);
                    if (sourceItem != null) {
                        sourceItem.type.isLiveStream();
                        gettingTrackInfo = sourceItem;
                        // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                        // gettingTrackInfo.
                        showDialog(3);
                    }
                }
                break;
            // Queues a download that starts playback when done. The play intent names the track,
            // player type, playlist id and manager prefix, and carries a PendingIntent that
            // reloads the playlist file. It is wrapped in a PendingIntent under a fresh
            // IdGenerator request code, since PendingIntents that differ only in extras would
            // otherwise be merged. A bound cache service queues it directly; otherwise a DOWNLOAD
            // intent carries the autoplay intent.
            case 11: { // play after download
                if (playlist == null) {
                    break;
                }
                sourceItem = playlist.getItem(trackPos);
                if (sourceItem == null || !sourceItem.isDownloadable() || sourceItem.type.isLiveStream()) {
                    break;
                }
                int requestCode = IdGenerator.next();
                Playlist tracksPlaylist = playlist;
                String title = sourceItem.title;
                Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
                        null, Radio257246.this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackPos);
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                if (tracksPlaylist != null) {
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", tracksPlaylist.id);
                }
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio257246_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                }
                intent = Radio257246_PlaylistManager.createLoadIntent(Radio257246.this,
                        "Radio257246_playlist.json");
                PendingIntent loadIntent = PendingIntent.getService(Radio257246.this, IdGenerator.next(),
                        intent, 0);
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                PendingIntent playIntent = PendingIntent.getService(Radio257246.this, requestCode,
                        serviceIntent, 0);
                // Without a PendingIntent nothing is downloaded, though the menu event still
                // counts as handled.
                if (playIntent == null) {
                    Toast.makeText(Radio257246.this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(sourceItem.uri, false, true, playIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", sourceItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Live streams and items that cannot be downloaded are skipped; without a bound cache
            // service the download goes through an intent to AudioCacheService with AUTOPLAY
            // false.
            case 12: { // download
                if (playlist != null) {
                    sourceItem = playlist.getItem(trackPos);
                    if (sourceItem != null && sourceItem.isDownloadable() && !sourceItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(sourceItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", sourceItem.uri);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    sourceItem = playlist.getItem(trackPos);
                    if (sourceItem != null) {
                        audioCacheService.cancelDownload(sourceItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            // Both group ids play the row through playTrack.
            case 15: // play
                playTrack(trackPos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null) {
                    boolean pauseCurrent =
                            playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackPos);
                    if (pauseCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, Radio257246.this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean stopCurrent =
                            playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackPos);
                    if (stopCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, Radio257246.this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 18: // restart
                // Restart rewinds the service when the row is the current track, and with a cache
                // service sets the row's stored progress to 0; the rows are then redrawn.
                boolean refreshView = false;
                if (audioService != null && playlist != null) {
                    boolean startCached = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPos);
                    if (startCached) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackPos), 0);
                        }
                        refreshView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(trackPos), 0);
                        refreshView = true;
                    }
                    if (refreshView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: { // delete file
                if (playlist != null) {
                    sourceItem = playlist.getItem(trackPos);
                    if (sourceItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(sourceItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", sourceItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(aItem);
        }
        // Reached by every break above, so handled groups report the event as consumed even when
        // nothing was done.
        return true;
    }

    /**
     * Refresh saves the list position, then re-expands through the manager. Share text prefers the
     * service's now-playing text plus the uri of a downloadable current item, then the playlist's
     * current item, then the app name. The shuffle choices are not marked consumed, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String title = "";
                // Example: now-playing text "Station A" with a downloadable current item gives the
                // listening_to text for "Station A", a space, then the item uri.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = getListeningText(currentItem);
                }
                if (title.length() == 0) {
                    String appName = AppInfo.getAppName(Radio257246.this, Radio257246.this.appNameRes);
                    title = Radio257246.this.getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, Radio257246.this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a playlist from the asset path with automatic expansion, the stored shuffle mode and
     * repeat off, and hands it to the manager through setLastPlaylist before starting EXPAND. The
     * intent also names the four resource arrays, the file to write and a request to save after
     * expanding. The manager replies with PLAYLIST_EXPANDED or ERROR, and refresh progress runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257246_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257246/radio_playlist_964542_661033_257246";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio257246_PlaylistManager.setLastPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257246_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257246_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257246_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257246_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257246_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }
}
