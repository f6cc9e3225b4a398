/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built in memory from resource arrays, or
 * loaded and expanded by the Radio257324_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them. Long-pressing a
 * track opens a context menu whose group ids select an action: setting a ringtone after a
 * permission flow, sharing, fetching track info with async tasks shown in managed dialogs, or
 * cache operations. Track-info and title state is written to the instance bundle and read back in
 * onCreate.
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
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * listener handed to every PlaylistAdapter it creates in refreshList.
 */
public class Radio257324 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Id of the managed dialog that shows the fetched track details; onCreateDialog builds it and
     * onPrepareDialog fills it from the trackInfo fields.
     */
    private static final int TRACKINFO_DIALOG_ID = 2;
    /**
     * Id of the indeterminate progress dialog; preparing it in onPrepareDialog starts the metadata
     * fetch for pendingItem.
     */
    private static final int TRACKINFO_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it. It is
     * kept apart from the permission request codes 1 to 3 that startSaveTrack uses.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
    /**
     * Shared by all instances and used only in isParentReachable.
     */
    private static MivorioActivity.ParentChecker sharedActivityHelper = new MivorioActivity.ParentChecker();
    private int toolbarSwatch;
	private String statusText;
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running cache check does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; read from the live ScrollView in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo, rendered by onPrepareDialog and saved
     * and restored through the instance bundle, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Saved under "GettingTrackInfo"; a non-null value after
     * recreation makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentHtml with an item's uri; a live stream whose uri equals this value
     * gets empty stream info without a network fetch. Restored from "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; then onStop saves it and onRestart may reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it, whichever first runs with both a playlist and a bound
     * service, starting track 0 if the service is free.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to expand the refresh item made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet. onCreate replaces it with the string resource of the app name.
     */
    int appNameRes = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone request across the permission dialog, the
     * system settings screen and the permission callback; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarColor = 0xDfffffff;
    private int toolbarTextColor = 0xDfffffff;
	/**
	 * serviceBindRequested stops onStart and playTrack from binding again while a bind is still
	 * waiting for onServiceConnected; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	/**
	 * Each flag gates both the matching context menu entry and the handling of its group id in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = false, canSetNotificationSound = false, canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity; metadata callbacks post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh create, -1
     * otherwise; it takes priority over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound from onStart and playTrack. On connect it reconciles this activity's playlist with the
     * one the service already holds and then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
		    // The binder exposes the service through serviceRef; the result is null-checked before
		    // the playlist work below.
		    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
		    serviceBound = true;
            updatePlaybackUi();
            // A paused session of this playlist resumes the blinking time display the user saw
            // before the activity was stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds a non-empty playlist equal to ours, and we adopt its
            // instance so both share one cursor and state; the service holds none or an empty one,
            // and we hand ours over; the service holds a different non-empty list, and it is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // playerType is set to 3 here and wherever this activity hands a playlist to
                    // the service, matching the PLAYER_TYPE extra sent with START and PLAY
                    // intents.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Same rule as in refreshList. Example: the service is paused on this very
                // playlist, so isStopped() is false and the second operand is false, giving false
                // and no auto-play.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the intent wins; both auto-play markers are cleared even
                // when playback is refused, so a later reconnect cannot start it.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
		    serviceBound = false;
        }
    };
    /**
     * Binding this connection switches the cache service to "audio_cache.dat" and asks it to
     * prefetch this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
		    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		    cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257324_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
		    // Losing the cache service also drops pendingLoader.
		    cacheBound = false;
            pendingLoader = null;
        }
    };
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Alternately shows and hides the elapsed time while playback is paused.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes the next tick do the opposite; stopBlinking stops
                // the timer and forces the view back to visible.
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so it stops on its own after pause or stop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
                final int seekTime = audioService.getPosition();
                if (seekBar != null) {
                    // A position of -1 means the service has none; the label then shows "0:00"
                    // instead of a formatted time.
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setTimeText(TimeFormatter.format(seekTime));
                    }
                    else {
                        seekBar.setProgress(seekTime);
                        setTimeText("0:00");
                    }
                    // Rescheduled on the seek bar when it exists, otherwise on the time view
                    // below.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    if (seekTime != -1) {
                        setTimeText(TimeFormatter.format(seekTime));
                    }
                    else setTimeText("0:00");
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
		}
	};

    /**
     * Builds the share text for one item, wrapped in the listening_to string. A title gets details
     * in parentheses: artist "A", album "B", year "1999" gives "Song (A, B, 1999)"; no artist
     * gives "Song (B, 1999)"; year only gives "Song (1999)". With no title the uri alone is used,
     * and with neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With an artist present, album and year follow it comma-separated; the else
                    // branches cover the artist-less cases.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after one space, e.g. "Song (A) " followed by the
                // uri.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is passed through listening_to, so the caller receives the resource's
        // formatted wording rather than a bare empty string.
        return getString(R.string.listening_to, text);
    }
	/**
	 * Request codes 1, 2 and 3 mean ringtone, notification and alarm. The same code is used as the
	 * storage permission request code, so onRequestPermissionsResult can map the answer back. With
	 * permission already granted the ringtone is set at once and the pending pair cleared.
	 */
	private void startSaveTrack(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the request is made only after the user confirms;
            // declining or cancelling clears the pending pair so a later callback cannot act on
            // it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio257324.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No rationale needed: ask directly; the pending pair stays set for
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Codes other than 1 to 3 do nothing here but still clear the pending pair below.
            switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.action.LOAD", null, this, Radio257324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257324_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
	}
    /**
     * Completion callback of the metadata tasks. The task and pending item are cleared at once, so
     * onSaveInstanceState no longer records a fetch in progress; the dialog swap is posted through
     * the handler so it runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACKINFO_ID);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACKINFO_DIALOG_ID);
                isDifferentHtml(item.uri);
            }
        });
    }
	/**
	 * Applies the shuffle mode to our playlist and to the service's, which may be the same
	 * instance, then stores the enum name under PLAYLIST_MODE so getPlaylistMode can read it back
	 * with valueOf. commit writes synchronously.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is updated too, so a running session changes mode without being
        // handed a new list.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
		        editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}
    /**
     * Sends the repeat mode to the service, sets it on our playlist and stores its name under
     * REPEAT_MODE. A playlist delivered by PlaylistManagerReceiver is given RepeatMode.OFF there,
     * whatever is stored.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * With stream info, the title becomes the item title, two line separators and the current
     * song, and the stream section lists status, listeners, peak, maximum and bitrate on five
     * lines. Null info or the StreamInfo.empty() instance leaves that section empty. Artist, album
     * and year are blanked, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            final String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // A non-zero status selects the online wording and zero selects offline.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                            nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                            nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                            nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                            nl + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * The same listener handles both buttons; callers tell them apart by the which argument. Back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    /**
     * The pause button is visible only while playing and the service's playlist is this one;
     * otherwise the play button shows. Buttons are looked up lazily because onCreate may run
     * before the controls stub is inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int activeService = playing && isPlayingThisPlaylist() ? 1 : 0;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activeService != 0) {
                playButton.setVisibility(View.GONE);
            }
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activeService != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * False without a cache service or with a null or empty name, so callers can pass any
     * CacheItem file name. Called from CacheSyncTask on a background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    /**
     * Null never counts as different, so an item without a uri gets no stream fetch.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * Opens the system screen where the user grants this package permission to change system
     * settings. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS, which
     * rechecks the permission and resumes startSaveTrack with the stored code and index.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri makes the settings screen open on this app's own entry.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
	/**
	 * Hands a newly loaded playlist to the service while keeping its place. If the service's list
	 * does not match ours but is the same list as the new one, the service's current index, or the
	 * position of its current item, is carried over; the playback state is copied too.
	 */
	private void syncAudioService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Called before the match test; Playlist's shown use requires no arguments and
                // returns nothing.
                Playlist.ensureInitialized();
                if (!audioPlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item being
                    // played. Example: the service is at index 2 but now plays another item, which
                    // sits at 5 in the new list, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup by item first, then by uri; if both fail the index stays -1
                            // and isValidIndex below leaves the new list's index unchanged.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service has a playlist, matching or not.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Empty and null messages are ignored.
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
     * -1 means: take the primary color of the toolbar theme attribute; if that attribute is
     * missing, toolbarColor keeps its previous value. The accent color computed from the theme
     * goes into toolbarTextColor, while the play, pause and stop tints and the two text colors
     * below use toolbarColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, resId));
                toolbarColor = color;
            }
        }
        else toolbarColor = color;
        toolbarTextColor = toolbarColor;
        // toolbarTextColor falls back to toolbarColor when the theme attribute is missing.
        int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, resId), toolbarColor);
        }
        // SRC_IN replaces each icon's colors with toolbarColor while keeping its alpha shape.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        img = (ImageView)findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a telephony radio. The first failure shows a long toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; read-only or absent storage shows the no-storage message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist p = playlist;
            if (p != null) {
                final AudioItem item = p.isValidIndex(index) ? p.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        }
                        else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", p.folder);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }
    /**
     * Looks the view up lazily and ignores the call while the layout has no time view.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }
    /**
     * Sets the playlist cursor first so the service, which receives the same playlist object,
     * starts from it. The item comes from the adapter; with no item or no service nothing starts.
     * The PLAY intent carries the index and, if the service is not bound, doubles as the bind
     * intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi fetch and show the new
            // now-playing text.
            trackTitleView = null;
            // Not bound: bind and return; onServiceConnected calls updatePlaybackUi once the
            // connection exists.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }
    /**
     * statusText keeps the shown text so it can be saved in the bundle and compared with the
     * no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types used by setAsRingtone are accepted.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
	/**
	 * Builds a playlist shell with this activity's path, stored shuffle mode, repeat OFF and the
	 * class name as id, and publishes it as the manager's current playlist. The EXPAND intent then
	 * names the resource arrays to read and asks the manager to save the result to the JSON file.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257324_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio257324/radio_playlist_964542_661033_257324";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The shell is passed through the static setter because the intent carries only resource
        // ids and the file name.
        Radio257324_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257324_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257324_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257324_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257324_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257324_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Collapsed again by PLAYLIST_EXPANDED or an ERROR_EXPANDING status in
		// PlaylistManagerReceiver.
		showRefreshAction();
	}
	/**
	 * Puts the current playlist into the list, restores the scroll position saved by
	 * savePlaybackState and, if the service is bound, performs pending auto-play. Without a bound
	 * service the auto-play markers are left for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257324));
		}
		else {
           PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
           if (adapter != null) {
              adapter.setPlaylist(playlist);
           }
        }
        // getPreferences is private to this activity, unlike the shared audio preferences file.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
	        int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||. Playback starts when the service is stopped, or
                // when it is paused on a different list. Paused on this same list, the position is
                // kept.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was refused, so it fires at most once.
                autoPlayTrack = -1;
            }
            else {
                // This early return also skips the reset below, which is harmless because
                // autoPlayPending is already false.
                if (!autoPlayPending) return;
                final boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
	}
    /**
     * Preferences file shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Stored mode first, then our playlist's, then the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            if (name != null) shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's state name and
	 * current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
        if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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
     * True when the service holds this same playlist, whether or not it is playing; callers add
     * state checks where they need them.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Forces the time view visible so a stop in the hidden phase does not leave it invisible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Expands the refresh item's action view, or defers through progressWhenReady until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // the menu is not ready yet; show it from onCreateOptionsMenu
            pending = true;
        }
        progressWhenReady = pending;
    }
    /**
     * Used when playback stops; the seek bar is looked up lazily.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }
    /**
     * Also clears any deferred request, so a later onCreateOptionsMenu does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }
    /**
     * Refreshes title, time and buttons only when the service holds this playlist. The title is
     * set only when the view was cleared by playTrack or onStop, so text pushed by broadcasts is
     * not overwritten on every refresh.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getPosition();
                // -1 from the service becomes "0:00".
                final String timeString = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(timeString);
                // While playing, the one-second progress polling starts.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
	/**
	 * Publishes the playlist through the static setter before starting the SAVE service, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.action.SAVE", null, this, Radio257324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257324_playlist.json");
        Radio257324_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
    private void startBlinking() {
        if (blinker != null) blinker.start();
    }
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
    public void onItemClick(final int position) {
		if (position < 0) return;
		playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
	}
    /**
     * Encodes the action in the group id and the track position in the item id;
     * onContextItemSelected decodes both. Group 6 is track info; groups 1, 2, 3 and 4 are
     * ringtone, notification sound, alarm sound and share, each gated by its flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257324_activity_title);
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
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return sharedActivityHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * A return from the write-settings screen resumes the stored ringtone request if the
     * permission is now granted, and drops it otherwise. Other request codes only reach the
     * superclass.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSaveTrack(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play hands our playlist to the service and starts it at the current index, or 0 without a
	 * playlist. Previous and next go to the service when it owns this playlist; otherwise they
	 * only move the local cursor and redraw the rows. Shuffle toggles between the two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		final int id = v.getId();
		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Moving the cursor without the service changes only which row is current; nothing
                // plays.
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Reads the stored mode, so the toggle follows what the user last chose even after a
            // reload.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode is treated as OFF, so the first tap selects
            // ONE_TRACK.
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
            default:
                break;
            }
        }
	}
    /**
     * The item id is the track position set in onCreateItemContextMenu, and -1 goes to the
     * superclass. A case that breaks falls to the final return true, so a refused action still
     * consumes the selection; unknown groups go to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            if (canSetRingtone) {
                // With settings access the request goes straight to startSaveTrack; otherwise the
                // settings screen is shown first. Both paths end in setAsRingtone.
                if (canWriteSettings()) startSaveTrack(1, trackIndex);
                else requestWriteSettingsPermission(1, trackIndex);
                return true;
            }
            break;
        case 2:
            if (canSetNotificationSound) {
                if (canWriteSettings()) startSaveTrack(2, trackIndex);
                else requestWriteSettingsPermission(2, trackIndex);
                return true;
            }
            break;
        case 3:
            if (canSetAlarmSound) {
                if (canWriteSettings()) startSaveTrack(3, trackIndex);
                else requestWriteSettingsPermission(3, trackIndex);
                return true;
            }
            break;
        case 4:
            if (canShare) {
                Intent share = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        // Empty share text falls back to the app name in the listening_to wording.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) {
                    startActivity(share);
                    return true;
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
                    // pendingItem.
                    pendingItem = item2;
                    showDialog(TRACKINFO_ID);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                // Groups 11 and 12 accept only downloadable items that are not live streams.
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    // Builds a PLAY PendingIntent for this track and hands it to the cache
                    // together with the download, directly or through a DOWNLOAD intent with
                    // AUTOPLAY true. PendingIntent matching ignores extras, and with flags 0 a
                    // matching existing one is returned unchanged, so the request code from
                    // IdGenerator.next() separates these intents.
                    final int requestCode = IdGenerator.next();
                    final Playlist p = playlist;
                    final String title = item2.title;
                    final Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    if (p != null) {
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", p.id);
                    }
                    // The manager prefix, playlist id and a nested pending load intent give the
                    // PLAY handler what it needs to reload this playlist.
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257324_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                    }
                    final Intent loadIntent = Radio257324_PlaylistManager.createLoadIntent(this, "Radio257324_playlist.json");
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item2.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item2.uri);
                        return true;
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
                        downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; there is no intent path.
            if (playlist != null && audioCacheService != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    audioCacheService.cancelDownload(item2.uri);
                    return true;
                }
            }
            break;
        case 14:
        case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            if (audioService != null && playlist != null) {
                // Pause is sent only when the service plays this playlist and the selected row is
                // its current track.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                boolean reset = false;
                // For the current track the service position is reset too; any other track only
                // has its cached progress zeroed, which needs the cache service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    reset = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    reset = true;
                }
                // The rows are redrawn so progress indicators show zero; without an adapter the
                // case falls through to return true.
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(item2.uri);
                        return true;
                    }
                    else {
                        final Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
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
	 * The order matters: the controls stub is inflated before the buttons are looked up, and the
	 * bundle is read before the playlist branch, because the reload age depends on the restored
	 * track-info state. Auto-play is armed only on a fresh launch. The playlist is then built in
	 * memory, or requested from the manager unless it is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Local broadcasts are used for every receiver registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257324_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls with the id from their own layout instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks it unresolved; a value already set is kept.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time counts as pending, so the playlist reload below is
            // not delayed by the cache age.
            if (pendingItem != null) {
                trackInfoPending = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The intent extra is honoured only on a fresh create; recreation from a bundle never
            // repeats auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from the notification open the screen without starting track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is loading, its result arrives as a broadcast, so no second load is
        // started.
        if (!Radio257324_PlaylistManager.isLoading(this)) {
            // 86400000 ms is 24 hours: a saved playlist younger than that can be reused, and 0
            // forces a reload.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257324_track_types, R.array.Radio257324_track_files);
            if (this.playlistExpandable) {
                needRefresh = true;
                // reload at once while track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
		        // A non-expandable playlist is built in memory from the four resource arrays and
		        // shown at once, with no manager round trip.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.path = "Radio257324/radio_playlist_964542_661033_257324";
			    expander = expander.withResources(this, R.array.Radio257324_track_files, R.array.Radio257324_track_titles, R.array.Radio257324_track_descriptions, R.array.Radio257324_track_types);
			    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            expander.shuffleMode = getPlaylistMode();
    		    expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
    		    refreshList();
            }
        }
        else {
            // After recreation the flags came from the bundle; only a fresh create recomputes
            // them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257324_track_types, R.array.Radio257324_track_files);
                needRefresh = this.playlistExpandable;
            }
            if (Radio257324_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay is called on the WindowManager without a null check; only the display
        // is checked.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the theme's own toolbar color until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
	}
    /**
     * Managed dialogs: onCreateDialog builds each once, and onPrepareDialog runs on every
     * showDialog. removeDialog discards one so the next show builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACKINFO_DIALOG_ID:
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a later save does not reopen
                            // the dialog.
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
        case TRACKINFO_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the fetch and removes the
                            // dialog, so a late result has no task to report and the next request
                            // starts clean.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(TRACKINFO_ID);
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
	 * The share item is pinned to the action bar or removed, depending on showShareAction. The
	 * refresh item is kept only when needRefresh, and a deferred progress request is replayed once
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * The running metadata fetch is cancelled with interruption, and the service reference is
     * dropped so nothing uses it after destruction.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Options fall back to the superclass when not handled here. The shuffle entries leave rv
     * false, so the superclass also receives them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		boolean rv = false;
		final int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            rv = true;
        }
        else if (itemId == R.id.refresh) {
            // The list position is saved before expanding, so refreshList can restore it when the
            // expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            rv = true;
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                rv = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                rv = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                rv = true;
            }
        }
		else if (itemId == R.id.share) {
			String nowPlayingText = "";
            // With a track in the service, the text is its now-playing text, skipped when it
            // equals no_track, followed by a shareable uri. Otherwise the playlist's current item
            // is formatted by buildNowPlayingText.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Nothing to share falls back to the app name.
            if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			rv = true;
		}
        else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			rv = true;
		}
        return rv || super.onOptionsItemSelected(item);
    }
	/**
	 * Saves the list position and playback state each time the activity leaves the foreground;
	 * retainingInstance is reset here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePlaybackState();
        retainingInstance = false;
	}
    /**
     * For the result dialog, each of five sections (artist, album, year, stream, description)
     * shows its heading, divider and text only when its text is non-empty; the title has a
     * placeholder. For the progress dialog, it chooses and starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACKINFO_DIALOG_ID:
            // After recreation the dialog may be prepared again; the flag prevents filling it when
            // no result is current.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View legend, line;
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                legend = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (legend != null) legend.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (legend != null) legend.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                legend = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (legend != null) legend.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (legend != null) legend.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                legend = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (legend != null) legend.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (legend != null) legend.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                legend = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (legend != null) legend.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (legend != null) legend.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                legend = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (legend != null) legend.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Scrolling is posted until after layout, because before layout the view
                        // has no content height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (legend != null) legend.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
            break;
        // Live streams with a new uri use StreamInfoTask; a uri equal to lastBadHtml shows empty
        // info at once. Assets use AssetMetadataTask and anything else RemoteMetadataTask. Both
        // metadata listeners ignore their result and pass null, so the dialog shows only title and
        // description.
        case TRACKINFO_ID:
            {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The return stops the code below from starting a second task for the same
                        // item.
                        if (isDifferentHtml(item.uri)) {
                            pendingItem = item;
                            final TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfo(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    final TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfo(StreamInfo result) {
                            showTrackInfo(item, null);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "Radio257324" and uri "a.mp3" give
                            // "Radio257324/a.mp3"; a null or empty folder leaves the uri as the
                            // asset path.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException ex) {
                            // A missing asset still opens the result dialog with the title and
                            // description alone.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACKINFO_ID);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACKINFO_DIALOG_ID);
                                }
                            });
                            return;
                        }
                    }
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{ item.uri });
                    return;
                }
                // Without a pending item, as after recreation once a fetch finished, the progress
                // dialog is removed again.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACKINFO_ID);
                    }
                });
            }
            break;
        }
    }
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}
    /**
     * Codes 1 to 3 are those startSaveTrack passed; a denied or empty result does nothing. The
     * pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * An expandable playlist is refreshed on return: an EXPANDED status expands it again, and a
	 * SAVED status loads the file if younger than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus playlistStatus = Radio257324_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	            return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
	            loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
    /**
     * Marks a configuration change; the next onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys must match those read in onCreate. The scroll position is read from the live dialog
     * view before saving, so rotation keeps the user's place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds with a START intent unless a bind is done or pending, and registers each receiver only
     * if not yet registered; onStop unregisters them and clears the fields. The final refresh
     * shows whatever the service reference currently reports.
     */
    @Override
	protected void onStart() {
		super.onStart();
        // Read on each start, so a preference change takes effect after returning to the activity.
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
	        serviceBindRequested = true;
			final Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
	}
    /**
     * Saves an expandable playlist unless a save is running, cancels the cache check, unbinds and
     * unregisters every receiver. Clearing the title view and seek bar forces lookups, and a new
     * title, on the next start.
     */
    @Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio257324_PlaylistManager.isSaving(this)) {
            savePlaylist();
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
	}
    /**
     * A swatch of -1 leaves the controls background as it is; the accent goes to applyThemeColor,
     * where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColor(accent);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with repeat
     * OFF and the stored shuffle mode, sync the service and redraw; only the loaded branch saves,
     * because expansion was requested with SAVE_AFTER_EXPANDING. PLAYLIST_NOT_LOADED starts an
     * expansion, and only the ERROR_EXPANDING status collapses the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because the test compares the
                // service's list with the old one; a service with no playlist counts as ours.
                boolean isPlayingThis = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingThis = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257324_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the service keep its current track when the reloaded list
                    // is the one it plays.
                    syncAudioService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThis = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingThis = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257324_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioService(playlist);
                    refreshList();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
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
     * Broadcasts are ignored unless the service holds this playlist, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // A new track starts: title from the service, pause button shown, blinking stopped
                // and progress reset.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // On stop, the title is cleared unless it already shows no_track.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // updatePlaybackUi restarts the one-second progress polling.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
				// Every state change redraws the rows so their playing indicators follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                final int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                }
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while stopped blanks a title that is
                // not already no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Reconciles the cache service's records with files on disk and, when the audio service is
     * bound, with playback state. The activity field must be set before execute, because
     * doInBackground dereferences it at once. The Boolean result tells onPostExecute whether rows
     * need redrawing, and cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257324 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isDownloadEnabled();
                final AudioCacheService cache = activity.audioCacheService;
                if (activity.audioService != null) {
                    // Without this playlist in the service, an empty item stands in for the
                    // current one, so no row matches it.
                    final boolean playlistSet = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playlistSet ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (cache.isDownloaded(uri)) {
                                final CacheItem cacheItem = cache.getCacheItem(uri);
                                // A cached flag survives only if caching is enabled and the file
                                // exists. A record marked DOWNLOADED but not flagged is flagged
                                // under the same test, or reset to NONE. Example: caching disabled
                                // and state DOWNLOADED gives NONE.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        cache.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setFlag(uri, true);
                                    }
                                    else cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Read from the record fetched above, before any status change
                                // made in this pass.
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable track that is not a
                                // live stream starts downloading. A record still PLAYING or
                                // STREAMING for a track that is not current is set to STOPPED.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playlistSet || !itemIsCurrent)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: playing and
                            // streaming gives STREAMING, playing gives PLAYING, paused gives
                            // PAUSED; any other state leaves it alone.
                            if (playlistSet && itemIsCurrent) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file and flag checks run; playback states
                    // are left as they are.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cache.isDownloaded(uri)) {
                                final CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setFlag(uri, true);
                                    }
                                    else cache.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }
        /**
         * Redraws only if something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object data) {
            final Boolean changed = (Boolean)data;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
