/*
 * Runs a radio screen: a RecyclerView list of playlist items with transport, shuffle and repeat
 * controls, driven by a bound AudioService and by local broadcasts. onCreate builds the playlist
 * from resource arrays or asks Radio257267_PlaylistManager to load or expand it, with results
 * arriving in PlaylistManagerReceiver; onStart binds the service and registers three receivers,
 * and onStop saves, unbinds and unregisters. The playlist field is shared with the service, and
 * onServiceConnected, syncServicePlaylist and the receiver reconcile the two objects. Context menu
 * actions set items as device sounds after permission round trips, share them, manage the audio
 * cache or fetch track info into managed dialogs.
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

import com.mivorio.dev661033.app964542.AudioService.PlaybackState;
import com.mivorio.dev661033.app964542.CacheItem.CacheState;
import com.mivorio.dev661033.app964542.Playlist.RepeatMode;
import com.mivorio.dev661033.app964542.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and receives row clicks and context menu
 * creation from PlaylistAdapter, which refreshList constructs with this activity passed in all
 * three roles.
 */
public class Radio257267
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verboseLogging = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background color of the controls bar, set only when onToolbarSwatchReady receives a swatch
     * other than -1.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and restored in onCreate, and compared with the no_track string by the audio
     * receiver when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. onStop unbinds without clearing it
     * and only onDestroy sets it to null, so every use checks it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers a new receiver only when this is null
     * and onStop unregisters and nulls it, so repeated starts never register twice; the other two
     * receivers follow the same rule.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; cacheService is the instance behind it, and most cache actions fall
     * back to starting AudioCacheService with an intent when cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used for all three receivers, so they only see broadcasts sent
     * through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask syncTask;
    /**
     * View of dialog 2, inflated by onCreateDialog, filled by onPrepareDialog and read by
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold the content of dialog 2. showTrackInfo or TrackInfoCallback
     * fills them, onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null from the context menu choice until a callback
     * or a failure clears it. Saved as "GettingTrackInfo" so a recreated activity knows a lookup
     * was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by isDifferentHtml and saved under "LastBad7Html";
     * volatile so a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Radio257267_PlaylistManager rather than being built from
     * resources directly; onStop then saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification, and cleared by whichever
     * of onServiceConnected or refreshList first sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action, held only while needRefreshAction keeps it in the menu; its action view is
     * expanded while an expansion runs and collapsed by hideRefreshItem.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to expand the refresh action made before the menu existed;
     * onCreateOptionsMenu replays it, and the value survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set whenever the
     * playlist is found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; OK or cancel on that dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist. When the service already holds an equivalent playlist, onServiceConnected
     * replaces this with the service's instance so both sides share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader busyTask;
    /**
     * Views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so the next
     * access finds them again, and playTrack nulls trackTitleView so syncPlaybackUi re-reads the
     * now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the app name resource.
     */
    int appNameRes = -1;
    /**
     * Pending set-as request kept across a permission dialog or the system settings screen; -1
     * means none. Request types 1, 2 and 3 become sound types 1, 2 and 4 when setTrackAs finally
     * runs.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and their text; replaced by applyToolbarColor, where
     * secondaryControlColor starts as a copy of it.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected and cleared by onServiceDisconnected or onStop;
     * serviceStarting marks a bind that has been requested but not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for context menu entries and their handlers. With these starting values only track
     * info and share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareVisible = true;
    /**
     * Phase of the blinking time label: true means the next tick shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start, read from the "AutoPlayTrack" extra only when there is no saved state, so
     * recreation does not replay it; -1 means none. It takes precedence over autoPlayPending.
     */
    private int autoPlayIndex = -1;

    /**
     * Binding callbacks for AudioService. The bind is requested by onStart, or by playTrack when
     * the service is not yet bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, then reconciles playlists and consumes any
        // pending auto-play. The binder must be a ServiceBinder or the cast throws.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio257267.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio257267.this.serviceBound = true;
            // Runs before the reconciliation below, so it only updates the controls if the service
            // already plays an equivalent playlist.
            Radio257267.this.syncPlaybackUi();
            // Restarts the blinking time label if this playlist was left paused while the activity
            // was away.
            if (Radio257267.this.audioService != null && Radio257267.this.isPlayingCurrent()
                    && Radio257267.this.audioService.getState() == PlaybackState.Paused) {
                Radio257267.this.startBlinking();
            }
            // A non-empty service playlist equal by isSameAs is adopted as this.playlist, so index
            // and state changes made by the service show here; an empty or missing one is replaced
            // with ours. A non-empty but different playlist is left alone, so whatever the service
            // is playing keeps going.
            if (Radio257267.this.playlist != null && Radio257267.this.audioService != null) {
                Playlist servicePlaylist = Radio257267.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio257267.this.playlist.isSameAs(servicePlaylist)) {
                        Radio257267.this.playlist = servicePlaylist;
                        Radio257267.this.audioService.playerType = 3;
                        Radio257267.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio257267.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio257267.this.audioService.setPlaylist(Radio257267.this.playlist);
                    Radio257267.this.audioService.playerType = 3;
                    Radio257267.this.audioService.setAutoPlay(false);
                }
                // Computed after the reconciliation above, so it reflects the playlist the service
                // now holds.
                boolean samePlaylist = Radio257267.this.playlist.isSameAs(Radio257267.this.audioService.getPlaylist());
                // The start condition parses as stopped, or paused on some other playlist, because
                // && binds tighter than ||. Example: a service playing another playlist is neither
                // stopped nor paused, so nothing starts, yet the request is still consumed. An
                // explicit index wins and returns early, clearing autoPlayPending too.
                if (Radio257267.this.autoPlayIndex >= 0) {
                    if (Radio257267.this.audioService.isStopped() || Radio257267.this.audioService.isPaused() && !samePlaylist) {
                        Radio257267.this.playTrack(Radio257267.this.autoPlayIndex);
                    }
                    Radio257267.this.autoPlayIndex = -1;
                    Radio257267.this.autoPlayPending = false;
                    return;
                }
                // A plain fresh launch plays index 0 under the same condition.
                if (Radio257267.this.autoPlayPending) {
                    if (Radio257267.this.audioService.isStopped() || Radio257267.this.audioService.isPaused() && !samePlaylist) {
                        Radio257267.this.playTrack(0);
                    }
                    Radio257267.this.autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Radio257267.this.serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; on connection the service is switched to
     * "audio_cache.dat" and then asked to prefetch "Radio257267_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio257267.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio257267.this.cacheBound = true;
            Radio257267.this.cacheService.switchCache("audio_cache.dat");
            Radio257267.this.cacheService.prefetchCache("Radio257267_cache.dat");
        }

        // Losing the connection also forgets busyTask.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Radio257267.this.cacheBound = false;
            Radio257267.this.busyTask = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick sets the label to the current phase and then flips the phase, so consecutive
        // ticks alternate visible and invisible.
        @Override
        public void run() {
            if (Radio257267.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // INVISIBLE rather than GONE keeps the label's space, so the controls
                // don't shift while it blinks.
                if (Radio257267.this.blinkVisible) {
                    view = Radio257267.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio257267.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio257267.this.blinkVisible = !Radio257267.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position and reposts itself every 1000
     * ms while the service reports playing; the first tick that finds it not playing ends the
     * cycle. A position of -1 shows "0:00", and ProgressBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio257267.this.audioService != null) {
                // With a seek bar the repost goes through it; without one it goes through the time
                // label, which setCurrentTime has just tried to look up.
                if (Radio257267.this.seekBar != null) {
                    int position = Radio257267.this.audioService.getPosition();
                    if (position != -1) {
                        Radio257267.this.seekBar.setProgress(position);
                        Radio257267.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio257267.this.seekBar.setProgress(position);
                        Radio257267.this.setCurrentTime("0:00");
                    }
                    if (Radio257267.this.audioService.isPlaying()) {
                        Radio257267.this.seekBar.postDelayed(Radio257267.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio257267.this.audioService.getPosition();
                if (position != -1) {
                    Radio257267.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Radio257267.this.setCurrentTime("0:00");
                }
                if (Radio257267.this.audioService.isPlaying()) {
                    Radio257267.this.currentTimeView.postDelayed(Radio257267.this.progressUpdater, 1000L);
                }
            }
        }
    };

    public Radio257267() {
    }

    /**
     * Returns "radio_event", built by lowercasing the type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item. Example: title "Night Mix", empty artist, album "Live", year
     * "2001" gives "Night Mix (Live, 2001)"; adding artist "DJ" gives "Night Mix (DJ, Live,
     * 2001)". A shareable uri follows after a space. Without a title only the uri is used, a null
     * item gives an empty string, and the result is wrapped by the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis opens only when at least one part exists, so a bare title gets
                // no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                trackText = title;
                // title cannot be empty here because the enclosing check requires length > 0, so
                // the uri always follows a space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        trackText = title + " ";
                    }
                    trackText = trackText + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * Asks Radio257267_PlaylistManager to load "Radio257267_playlist.json" if it is no older than
     * maxAgeMillis. The outcome returns as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
     * PlaylistManagerReceiver, and NOT_LOADED falls back to expandPlaylist. onCreate passes
     * 86400000 ms, one day, or 0 when track info is on screen or pending; onRestart passes one
     * day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.action.LOAD", null, this, Radio257267_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257267_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; while lastBadHtml is null any
     * non-null uri counts as different. onPrepareDialog uses it to decide whether a live stream
     * gets a network lookup.
     */
    private boolean isDifferentHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Shows dialog 2 for a live stream. The pending-lookup fields are cleared at once on the
     * caller's thread, while the dialog work is posted to the handler so it runs on the main
     * thread whatever thread delivers the result. Dialog 3 is removed first so the progress
     * spinner goes away before the info appears.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;
                    Radio257267.this.removeDialog(3);
                    // A null result and the StreamInfo.empty() instance, compared by identity, are
                    // treated alike: title only, no stream details. Otherwise the song title goes
                    // under the item title after a blank line, e.g. "Station", two separators,
                    // then "Song".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio257267.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
                        // Five lines: online or offline from status (non-zero means online),
                        // current and unique listeners, peak, maximum and bitrate, each through
                        // its resource format.
                        shoutcast = new StringBuilder()
                                .append(Radio257267.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(Radio257267.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                                .append(Radio257267.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                                .append(Radio257267.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                                .append(Radio257267.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
                    } else {
                        Radio257267.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    Radio257267.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    Radio257267.this.trackInfoArtist = "";
                    Radio257267.this.trackInfoAlbum = "";
                    Radio257267.this.trackInfoYear = "";
                    Radio257267.this.trackInfoDescription = audioItem.description;
                    // A fresh result opens scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    Radio257267.this.trackInfoScrollY = 0;
                    Radio257267.this.showingTrackInfo = true;
                    Radio257267.this.showDialog(2);
                    Radio257267.this.isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Looks up the time label on first use and does nothing if the layout has none.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist, which may be separate
     * objects, then persists its name under PLAYLIST_MODE, where getPlaylistMode reads it back.
     * commit writes synchronously. A null or empty message, as the options menu passes, suppresses
     * the toast.
     */
    private void setPlaylistMode(ShuffleMode shuffle, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets it through setRepeatMode, the local playlist
     * through its field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Stores the request first so the asynchronous result handlers can find it. If storage writing
     * is granted the item is set at once and the request cleared; if the system asks for an
     * explanation a confirm dialog runs before asking; otherwise the system prompt is shown
     * directly. requestType doubles as the permission request code, which
     * onRequestPermissionsResult switches on.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Any outcome other than the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio257267.this.pendingRequestType = -1;
                                Radio257267.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pending type becomes the request code, matching the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio257267.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio257267.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Radio257267.this.pendingRequestType = -1;
                                Radio257267.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio257267.this.pendingRequestType = -1;
                        Radio257267.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request type 3 becomes sound type 4 because getRingtoneTypeName accepts only 1, 2 and 4;
        // passing 3 would make it throw on setTrackAs's error paths.
        switch (requestType) {
            case 1: {
                this.setTrackAs(trackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAs(trackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAs(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow system settings writing, a step that comes before the storage
     * permission. The positive button opens the system's manage write settings screen for this
     * package with request code 50, and onActivityResult resumes the stored request through
     * setSoundWithPermission.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio257267.this.pendingRequestType = -1;
                        Radio257267.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        Radio257267.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio257267.this.pendingRequestType = -1;
                        Radio257267.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio257267.this.pendingRequestType = -1;
                Radio257267.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that trackIndex
     * is valid with a non-null item, that the item is not a live stream and, for ringtones (type
     * 1), that the device has telephony; each failure shows its own toast. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage
        // fails here.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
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
                Intent intent = new Intent(this, SetRingtoneService.class);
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
    }

    /**
     * statusText is updated even if the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The first call creates the Toast with empty text; later calls swap the text and show it
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist. Of play
     * and pause, the one not shown is GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing is true but the service holds another playlist, so isPlayingCurrent is
        // false and the play button stays.
        boolean showPause = playing && this.isPlayingCurrent();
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
     * False without a cache service or with a null or empty name; otherwise the cache service
     * resolves the name to a path that is checked on disk. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean cacheFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the playing track selected.
     * Both callers assign the new playlist to this.playlist first, so the matches check compares
     * the service's playlist with the new one. If they don't match and are not isSameAs either,
     * the service is left alone. If the service has no playlist, the new one is handed over with
     * no state copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the service's
                    // current item; otherwise that item is searched in the new playlist, first by
                    // indexOf and then by uri. Example: the current item moved from position 2 to
                    // 5 gives index 5; not found gives -1 and no index is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new object report playing or paused like the old one.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time texts. A color of -1
     * means use the primary color of the theme named by the toolbar_theme attribute; if that
     * attribute resolves to 0, controlColor keeps its previous value. secondaryControlColor takes
     * the theme's accent color, computed with controlColor as the second argument, or controlColor
     * itself without a theme.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.secondaryControlColor = this.controlColor;
        int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeResId), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Selects index locally; then, only if the adapter has an item there and the service is known,
     * hands the playlist to the service and starts the play action with that index. Clearing
     * trackTitleView makes syncPlaybackUi fetch the new now-playing text. If not bound yet it
     * binds and onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.syncPlaybackUi();
        }
    }

    /**
     * Maps 1 to the ringtone name, 2 to notification sound and 4 to alarm sound; any other value,
     * 3 included, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Rebuilds the playlist from resource arrays through Radio257267_PlaylistManager. A descriptor
     * with this screen's path, id and stored shuffle mode, repeat off, is set as the manager's
     * current playlist, and the EXPAND intent carries the four array ids plus the file name with
     * saving requested. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh action
     * shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257267_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257267/radio_playlist_964542_661033_257267";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio257267_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257267_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257267_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257267_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257267_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257267_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Installs or updates the adapter, restores the scroll position saved by saveListState (0 by
     * default), then consumes pending auto-play the same way onServiceConnected does. Whichever of
     * the two first runs with both a playlist and a service starts playback; when onCreate builds
     * the playlist before the bind completes, audioService is still null here and the connection
     * callback does it.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed as context, row click listener and context menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257267));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences returns a file private to this activity class, unlike
        // getAudioPreferences.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preference file shared by any code opening the same name; holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode wins; valueOf throws if the stored name is not a ShuffleMode constant. Without
     * one it falls back to the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        String stored = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode shuffleMode = stored != null ? ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager returns -1 because no
     * row is fully visible, plus the playlist's playback state name and current index. Called from
     * onPause and before a manual refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * True only when the service's playlist is equivalent to ours by isSameAs; most UI updates
     * from the service are gated on it.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stopping leaves the label visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); before that there is no runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only TelephonyManager.PHONE_TYPE_NONE counts as no telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows progress on the refresh action if the menu exists; otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Also looks up the seek bar on first use before zeroing it and the time label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Clears startProgressWhenReady even without a menu item, so a menu created later shows no
     * stale progress.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only when it plays this playlist. The
     * title is refreshed from the service only while trackTitleView is null, which after the first
     * lookup happens only after playTrack or onStop clear it. While playing it schedules
     * progressUpdater one second out.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrent()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this.playlist to the manager as its current playlist and asks it to write
     * "Radio257267_playlist.json"; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.action.SAVE", null, this, Radio257267_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257267_playlist.json");
        Radio257267_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Radio257267.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is its action code and its item id is the row index, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Track info needs a non-null item, ringtone also needs telephony, and an
     * invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257267_activity_title);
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

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write settings screen. If writing is now allowed the stored
     * request resumes, which may still ask for storage permission; if not, it is dropped. super
     * runs afterwards for every code, 50 included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and starts at its current index, or
                // 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio257267.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop act on whatever the service is playing, not only this playlist.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the list is redrawn so the highlight follows.
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (this.getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
                // mode counts as OFF, so the first tap turns on repeating the current song.
                RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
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
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row
     * index. An item id of -1 and unknown groups go to super; every handled group returns true
     * even when a check stops it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track info only records the item and shows progress dialog 3; onPrepareDialog for
            // that dialog starts the actual lookup.
            case 6: {
                if (this.playlist == null) return true;
                AudioItem item = this.playlist.getItem(itemId);
                if (item == null) return true;
                item.type.isLiveStream();
                this.trackInfoItem = item;
                this.showDialog(3);
                return true;
            }
            // Sound entries need system settings writing first, then storage permission; each step
            // may detour through a dialog and resume later from the stored pending request.
            case 1: {
                if (!this.ringtoneAllowed) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(1, itemId);
                    return true;
                }
                this.requestSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationAllowed) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(2, itemId);
                    return true;
                }
                this.requestSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmAllowed) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(3, itemId);
                    return true;
                }
                this.requestSettingsPermission(3, itemId);
                return true;
            }
            // Shares formatNowPlaying's text, or the app name through listening_to if that text is
            // empty, as a text/plain SEND intent.
            case 4: {
                if (!this.shareAllowed) return true;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String text = this.formatNowPlaying(item);
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) return true;
                this.startActivity(intent);
                return true;
            }
            // Download then play: builds a PendingIntent asking AudioService to play this row once
            // downloading ends, carrying the playlist id, the manager prefix, the title and a
            // second PendingIntent that reloads the playlist file. Non-downloadable items and live
            // streams are skipped.
            case 11: {
                if (this.playlist == null) return true;
                AudioItem item = this.playlist.getItem(itemId);
                if (item == null) return true;
                if (!item.isDownloadable()) return true;
                if (item.type.isLiveStream()) return true;
                // Each PendingIntent gets its own request code from IdGenerator.next(), so it is
                // not matched to an earlier one built from an equal intent.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257267_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                }
                Intent loadIntent = Radio257267_PlaylistManager.createLoadIntent(this, "Radio257267_playlist.json");
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // With the cache service connected the download is queued directly; otherwise an
                // intent starts AudioCacheService with the same uri and autoplay intent.
                if (this.cacheService != null) {
                    this.cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Radio257267.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Plain download without autoplay, again direct or through an intent.
            case 12: {
                if (this.playlist == null) return true;
                AudioItem item = this.playlist.getItem(itemId);
                if (item == null) return true;
                if (!item.isDownloadable()) return true;
                if (item.type.isLiveStream()) return true;
                if (this.cacheService != null) {
                    this.cacheService.download(item.uri);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancelling needs the connected cache service; without it nothing happens.
            case 13: {
                if (this.playlist == null) return true;
                if (this.cacheService == null) return true;
                AudioItem item = this.playlist.getItem(itemId);
                if (item == null) return true;
                this.cacheService.cancelDownload(item.uri);
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Radio257267.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (16 and 17) apply only when the row is the current item of the
            // playlist the service plays.
            case 16: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean available = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                if (!available) return true;
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 17: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean available = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                if (!available) return true;
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            // Restart from the beginning: for the current item the service position is reset as
            // well as the cached progress; for another row only the cached progress is zeroed. The
            // list is redrawn only if something changed.
            case 18: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean changed = false;
                boolean available = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                if (available) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.audioService.resetPosition();
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (!changed) return true;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return true;
                adapter.notifyDataSetChanged();
                return true;
            }
            // Deletes the cached file through the service, or through a DELETE intent when it
            // isn't connected.
            case 19: {
                if (this.playlist == null) return true;
                AudioItem item = this.playlist.getItem(itemId);
                if (item == null) return true;
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(item.uri);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before refreshList may run, and saved state is
     * restored before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257267_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id of the inflated layout's root.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden.
            if (controlsStub.inflate() == null) {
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
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes don't alter its own size, so it can
        // skip re-measuring itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameRes(this);
        }
        boolean gettingTrackInfo;
        // Restores what onSaveInstanceState wrote. gettingTrackInfo becomes true if the info
        // dialog was showing or a lookup was pending.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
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
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto-play state is set only on fresh creation, so a rotation does not restart
            // playback, and a launch from a notification never sets autoPlayPending.
            this.autoPlayIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayPending = bundle == null && !fromNotification;
        // If the manager is not already loading, an expandable playlist is loaded from its file
        // and arrives later by broadcast; otherwise it is built synchronously from the four
        // resource arrays and shown at once.
        if (!Radio257267_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257267_track_types, R.array.Radio257267_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257267/radio_playlist_964542_661033_257267";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio257267_track_files, R.array.Radio257267_track_titles, R.array.Radio257267_track_descriptions, R.array.Radio257267_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy, e.g. after recreation during a load, so no second
            // request is made; on a fresh start the flags are recomputed, and if it is expanding
            // the refresh progress is shown.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257267_track_types, R.array.Radio257267_track_files);
            }
            if (Radio257267_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // getSystemService("window") returns the WindowManager.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to use the toolbar theme's colors.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog built around trackInfoView, 3 the indeterminate
     * progress dialog shown during a lookup. The framework keeps a created dialog and calls
     * onPrepareDialog on each show, so content is filled there; removeDialog(3) discards the
     * spinner so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Radio257267.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio257267.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and forgets the pending item,
                // so no result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio257267.this.infoTask != null) {
                            Radio257267.this.infoTask.cancel(true);
                            Radio257267.this.infoTask = null;
                            Radio257267.this.trackInfoItem = null;
                            Radio257267.this.removeDialog(3);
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
     * Share is kept on the toolbar or removed according to shareVisible. The refresh item is kept
     * only while needRefreshAction holds, and a progress request made before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps Share on the toolbar.
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, forgets the pending item and drops the service reference before
     * super runs.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true without calling super. Repeat choices need a playlist and
     * otherwise fall through to super. The shuffle items apply the mode silently but report
     * unhandled, so super still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding so refreshList restores it afterwards.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                Radio257267.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's now-playing text, skipping the no_track string, plus the
            // current item's shareable uri; otherwise formats the local current item; empty text
            // falls back to the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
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
        if (handled) return true;
        if (!super.onOptionsItemSelected(menuItem)) return false;
        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is prepared unless the dialog is meant to show and its view exists.
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title string.
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            // Each optional section has a heading, a divider line and a text view that are shown
            // together when the value is non-empty and all set to GONE otherwise; artist, album,
            // year, stream details and description follow this rule.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView == null) return;
                textView.setVisibility(View.GONE);
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView == null) return;
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Scroll restoration happens only when a description is shown. It is posted to the
            // scroll view so it runs after the current pass, once the new text is in place.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView == null) return;
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, Radio257267.this.trackInfoScrollY);
                }
            });
            return;
        }
        // A live stream whose uri passes isDifferentHtml gets a StreamInfoTask; any other live
        // stream shows its basic info at once. An asset gets an AssetMetadataTask on a file
        // descriptor, other items a RemoteMetadataTask on the uri. Each callback clears the
        // pending fields and swaps dialog 3 for dialog 2.
        if (id == 3) {
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isDifferentHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoCallback streamCallback = new StreamInfoCallback(audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoCallback metadataCallback = new TrackInfoCallback(audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    this.infoTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        // If the asset cannot be opened the basic info is still shown, through
                        // AssetFailureRunnable posted to the handler.
                        iOException.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetFailureRunnable(audioItem));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, e.g. after a cancel: the spinner is removed through a post rather
            // than from inside its own prepare call.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio257267.this.removeDialog(3);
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
     * Request codes 1 to 3 come from setSoundWithPermission and map to sound types 1, 2 and 4. An
     * empty grantResults, which the system delivers for an interrupted request, counts as denied.
     * The pending request is cleared afterwards in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Runs when returning from the stopped state. For an expandable playlist, status EXPANDED
     * means expand again and SAVED means reload the file with a one-day limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio257267_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog and
     * written only while it shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service unless it is bound or a bind is pending, registers the three receivers if
     * absent, then syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting prevents a second bind while playTrack or an earlier onStart is still
        // waiting for onServiceConnected. BIND_AUTO_CREATE creates the service if it
        // isn't running.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Each filter also accepts intents carrying the DEFAULT category.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and resets both flags so the next onStart binds again, unregisters the
     * receivers, drops cached views and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio257267_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the text color is passed to
     * applyToolbarColor in every case, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Carries the item into the stream lookup's result so showTrackInfo knows which title and
     * description to show.
     */
    private class StreamInfoCallback
    implements TrackInfoTaskListener {
        private final AudioItem audioItem;

        StreamInfoCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(StreamInfo streamInfo) {
            Radio257267.this.showTrackInfo(this.audioItem, streamInfo);
        }
    }

    /**
     * Receives metadata for non-stream items; it shares its simple name with the interface it
     * implements, which is why the interface is written fully qualified. Pending fields are
     * cleared immediately and the dialog swap is posted to the main thread.
     */
    private class TrackInfoCallback
    implements com.mivorio.dev661033.app964542.TrackInfoCallback {
        private final AudioItem audioItem;

        TrackInfoCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackMetadata) {
            Radio257267.this.infoTask = null;
            Radio257267.this.trackInfoItem = null;
            if (Radio257267.this.handler != null) {
                Radio257267.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio257267.this.removeDialog(3);
                        if (trackMetadata != null) {
                            // The metadata title wins when non-empty; otherwise, and when metadata
                            // is null, the item's title is used, with empty artist, album and year
                            // in the null case.
                            Radio257267.this.trackInfoTitle = trackMetadata.title != null && trackMetadata.title.length() > 0 ? trackMetadata.title : TrackInfoCallback.this.audioItem.title;
                            Radio257267.this.trackInfoArtist = trackMetadata.artist;
                            Radio257267.this.trackInfoAlbum = trackMetadata.album;
                            Radio257267.this.trackInfoYear = trackMetadata.year;
                        } else {
                            Radio257267.this.trackInfoTitle = TrackInfoCallback.this.audioItem.title;
                            Radio257267.this.trackInfoArtist = "";
                            Radio257267.this.trackInfoAlbum = "";
                            Radio257267.this.trackInfoYear = "";
                        }
                        Radio257267.this.trackInfoShoutcast = "";
                        Radio257267.this.trackInfoDescription = TrackInfoCallback.this.audioItem.description;
                        Radio257267.this.trackInfoScrollY = 0;
                        Radio257267.this.showingTrackInfo = true;
                        Radio257267.this.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Posted when an asset cannot be opened: removes the spinner and shows the item's own info
     * with StreamInfo.empty(), which showTrackInfo treats as no stream details.
     */
    private class AssetFailureRunnable
    implements Runnable {
        private final AudioItem audioItem;

        AssetFailureRunnable(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            Radio257267.this.removeDialog(3);
            Radio257267.this.showTrackInfo(this.audioItem, StreamInfo.empty());
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to this screen and to the service.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = false;
            if ("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service should follow the new
                // playlist if it has none or holds one equivalent to the old local playlist.
                if (Radio257267.this.audioService != null
                        && (Radio257267.this.audioService.getPlaylist() == null || Radio257267.this.audioService.getPlaylist().isSameAs(Radio257267.this.playlist))) {
                    syncService = true;
                }
                // A loaded playlist starts with repeat OFF and the stored shuffle mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio257267.this.getPlaylistMode();
                Playlist loaded = Radio257267_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio257267.this.playlist = loaded;
                    Radio257267.this.playlist.repeatMode = repeatMode;
                    Radio257267.this.playlist.shuffleMode = shuffleMode;
                    // Order: copy the service's index and state onto the new object, show it
                    // (which may auto-play), save it back to the file, then hand it to the service
                    // if it was following ours.
                    Radio257267.this.syncServicePlaylist(Radio257267.this.playlist);
                    Radio257267.this.refreshList();
                    Radio257267.this.savePlaylist();
                    if (syncService) {
                        Radio257267.this.audioService.setPlaylist(Radio257267.this.playlist);
                        Radio257267.this.audioService.playerType = 3;
                    }
                    Radio257267.this.syncPlaybackUi();
                    if (Radio257267.this.audioService != null && Radio257267.this.isPlayingCurrent()
                            && Radio257267.this.audioService.getState() == PlaybackState.Paused) {
                        Radio257267.this.startBlinking();
                    }
                }
                return;
            }
            // Without a usable saved file the playlist is expanded from resources.
            if ("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257267.this.expandPlaylist();
                return;
            }
            // Same as loaded, but without saving, and the refresh progress is hidden even if no
            // playlist came back.
            if ("com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio257267.this.audioService != null
                        && (Radio257267.this.audioService.getPlaylist() == null || Radio257267.this.audioService.getPlaylist().isSameAs(Radio257267.this.playlist))) {
                    syncService = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio257267.this.getPlaylistMode();
                Playlist loaded = Radio257267_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio257267.this.playlist = loaded;
                    Radio257267.this.playlist.repeatMode = repeatMode;
                    Radio257267.this.playlist.shuffleMode = shuffleMode;
                    Radio257267.this.syncServicePlaylist(Radio257267.this.playlist);
                    Radio257267.this.refreshList();
                    if (syncService) {
                        Radio257267.this.audioService.setPlaylist(Radio257267.this.playlist);
                        Radio257267.this.audioService.playerType = 3;
                    }
                }
                Radio257267.this.hideRefreshItem();
                return;
            }
            // Errors: only ERROR_EXPANDING hides the refresh progress; a status name that is not a
            // PlaylistStatus constant makes valueOf throw.
            if (!"com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio257267.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts, ignoring all of them unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio257267.this.isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes progress; Stopped resets it, shows
                // play and blanks the title unless it already reads no_track; Playing resyncs;
                // Paused shows play and starts blinking. The list is then redrawn so rows reflect
                // the new state.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Radio257267.this.audioService != null) {
                            Radio257267.this.setTrackTitle(Radio257267.this.audioService.getNowPlayingText());
                        }
                        Radio257267.this.updatePlayPauseButtons(true);
                        Radio257267.this.stopBlinking();
                        if (Radio257267.this.seekBar != null) {
                            Radio257267.this.seekBar.setProgress(0);
                        }
                        Radio257267.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio257267.this.resetSeekBar();
                        Radio257267.this.updatePlayPauseButtons(false);
                        Radio257267.this.stopBlinking();
                        if (Radio257267.this.statusText != null
                                && !Radio257267.this.statusText.equals(Radio257267.this.getString(R.string.no_track))) {
                            Radio257267.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio257267.this.syncPlaybackUi();
                        Radio257267.this.updatePlayPauseButtons(true);
                        Radio257267.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio257267.this.updatePlayPauseButtons(false);
                        Radio257267.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Radio257267.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio257267.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    Radio257267.this.seekBar.setProgress(position);
                    Radio257267.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                Radio257267.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }
            // An empty text shows no_track. A non-empty text is replaced by an empty one while the
            // service is stopped and the title shows something other than no_track, so a stopped
            // player doesn't bring a title back.
            if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Radio257267.this.audioService != null && Radio257267.this.audioService.getState() == PlaybackState.Stopped
                            && Radio257267.this.statusText != null
                            && !Radio257267.this.statusText.equals(Radio257267.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio257267.this.getString(R.string.no_track);
                }
                Radio257267.this.setTrackTitle(text);
                return;
            }
            // Only ERROR reaches this branch; its message, if any, replaces the title.
            // TRACK_CHANGED matches none of the branches.
            if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio257267.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with what the service
     * is playing, then redraws the list if anything changed. activity must be assigned before
     * execute, since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        Radio257267 activity;

        CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Cache and download settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and samePlaylist is also checked before any current-item
                    // update.
                    AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // isCancelled is checked on each iteration, so the cancel in onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A cached record loses its flag when caching is off or the file
                                // is gone; a DOWNLOADED record without the flag gains it if
                                // caching is on and the file exists, or otherwise falls back to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // QUEUED records start downloading when automatic downloads are
                                // on; PLAYING or STREAMING records that are not the service's
                                // current item become STOPPED.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item becomes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left alone otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the flag and file checks run.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled or unchanged pass leaves the list alone.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
