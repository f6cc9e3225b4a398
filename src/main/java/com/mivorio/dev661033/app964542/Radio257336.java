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
import android.support.v4.view.MenuItemCompat;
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
 * Listens for the control buttons' clicks and, through PlaylistAdapter's two listener interfaces,
 * for row taps and row long-presses.
 */
public class Radio257336 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean controlsEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    /**
     * -1 means the name resource has not been read yet; onCreate reads it once, and it becomes the
     * share text when no track text can be built.
     */
    int appNameRes = -1;
    /**
     * serviceBound is true only from onServiceConnected until onStop or onServiceDisconnected;
     * serviceStarting keeps onStart from issuing a second bindService while a first bind is still
     * waiting for its connection.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each receiver is null while unregistered; onStart creates and registers one only when its
     * field is null, and onStop unregisters it and nulls it again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The activity's own playlist; receivers replace it when the manager delivers one, and the
     * service connection may swap in the service's instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved in
     * the instance state and restored in onCreate.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Starting colour for the control tints until applyThemeColor reads one from the toolbar theme
     * or the swatch callback.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private AudioService audioService;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayPending asks to start track 0 once the service and playlist are both ready;
     * autoPlayTrack (-1 for none) asks for a given index and takes precedence. The service
     * connection or updateAdapter consumes each once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected acts on; here ringtone, notification and alarm start off, share starts
     * on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    /**
     * refreshItem is the menu's refresh entry, or null when the menu has not been built or has no
     * refresh entry; refreshPending records a progress request that arrived while refreshItem was
     * null so onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean retainedInstance;
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * Track-info dialog state. It is filled by showTrackInfo or the callbacks, read by
     * onPrepareDialog for dialog 2, and saved and restored across recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URI of the last stream whose status page StreamInfoCallback.onError reported as bad or
     * missing; volatile because the callback writes it while isNewHtml reads it on the UI thread.
     */
    volatile String lastBadHtml;
    private PlayerType playerMode = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheLoader;
    /**
     * The set-as request waiting for a permission or settings screen to answer; -1 in either field
     * means none is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private int displayRotation = -1;

    /**
     * Builds the controls and the list, restores saved dialog and title state, works out autoplay,
     * then either builds the playlist from resources at once or asks the playlist manager to load
     * it, and finally loads the ad and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257336_activity_title);

        // Swaps the placeholder stub for the radio_controls layout; with NO_ID as the inflated id
        // the inflated root keeps the id from its own layout, and the stub is hidden only if
        // inflation gave no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (null == inflatedView) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when the field is still null and wired only when found, so a
        // layout without one of them leaves that control out.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet read. The value from getDefaultLinkType is later passed to
        // AppInfo.getAppName as the share fallback.
        if (-1 == appNameRes) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Set when a track-info fetch (pendingItem) was under way when the state was saved; it
        // makes the playlist load below ask for a zero maximum age.
        boolean confirmRequest = false;
        if (null != savedInstanceState) {
            // These keys must match the ones written in onSaveInstanceState; missing keys read
            // back as false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                confirmRequest = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (null != intent) {
            // The autoplay index is read from the launching intent only on a fresh start, so
            // recreating the activity after rotation does not start the track again.
            autoPlayTrack = (null == savedInstanceState) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Playing track 0 automatically is wanted only on a fresh start that did not come from the
        // notification.
        autoPlayPending = (null == savedInstanceState) && !fromNotification;

        // While the manager is idle this decides how the playlist is built. An expandable playlist
        // goes through the manager asynchronously and enables the refresh action; otherwise it is
        // built here from the four resource arrays and shown at once.
        if (!Radio257336_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257336_track_types,
                    R.array.Radio257336_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // load it
                long maxAge; // milliseconds

                // With a dialog being restored the load is requested with maxAge 0; otherwise with
                // 86,400,000 ms, that is 24 hours.
                if ((showingTrackInfo) || (confirmRequest)) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, with shuffle from the saved preference and repeat off; the class name
                // serves as the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257336/radio_playlist_964542_661033_257336";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio257336_track_files,
                        R.array.Radio257336_track_titles,
                        R.array.Radio257336_track_descriptions,
                        R.array.Radio257336_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();

                updateAdapter();
            }
        } else {
            // The manager is already busy, for example after recreation during a load, so the
            // playlist arrives later through PlaylistManagerReceiver; only a fresh start
            // recomputes whether refresh is needed.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257336_track_types,
                        R.array.Radio257336_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the refresh progress; if the menu does not exist yet, updateRefreshItem only
            // marks it pending.
            if (Radio257336_PlaylistManager.isExpanding(this)) {
                // set progress
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the colour from the toolbar theme instead of a given
        // value.
        applyThemeColor(-1);
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * artist, album and year are appended in parentheses, each only if non-empty: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable URI is added after a
     * space. Without a title the URI alone is used, and a null item gives an empty track text.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";

        if (null != item) {
            String title = item.title;
            if ((null != title) && (title.length() > 0)) {
                trackText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (null != artist) && (artist.length() > 0);
                boolean hasAlbum = (null != album) && (album.length() > 0);
                boolean hasYear = (null != year) && (year.length() > 0);

                // The separators depend on which parts exist, so no empty entries or doubled
                // commas appear: album "B" alone gives " (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String url = item.uri;
                if ((null != url) && (url.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }

        // The track text is always passed through the listening_to format, even when it is empty.
        String listeningTo = getString(R.string.listening_to, trackText);

        return listeningTo;
    }

    /**
     * Stores the type (1 ringtone, 2 notification, 3 alarm) and index first, so the permission
     * callback can act on them later. Without storage write permission it either explains in a
     * dialog and then asks, or asks directly; with the permission it maps the type to a
     * RingtoneManager constant, calls setAsItem and clears the pending request. A type outside 1
     * to 3 only clears it.
     */
    private void requestSetAs(int type, int trackIndex) {

        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The rationale dialog is shown only when the system reports that an explanation is
            // due, usually after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code is the pending type (1, 2 or 3), which
                            // onRequestPermissionsResult maps back to the ringtone type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Radio257336.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);

                                // app-defined int constant. The callback method gets the
                                // result of the request.
                                break;


                            // Cancel or any other button drops the pending request, so a later
                            // permission result cannot act on a stale index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No button clicked
                                // do nothing
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                };

                // Dismissing the dialog with Back or outside it also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // No button clicked
                        // do nothing
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
                return; // Ask for permission first; setAsItem is called from the result
            } else {
                // Without a rationale the permission is requested directly, using the type as the
                // request code in the same way as the dialog path.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the request is carried out now and the pending fields are
            // cleared after the switch.
            int ringtoneType;
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsItem(trackIndex, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsItem(trackIndex, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsItem(trackIndex, ringtoneType);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given maximum age. The
     * answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * falls back to refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.action.LOAD", null,
                this, Radio257336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257336_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns stream status into track-info text and shows dialog 2. It clears the task and pending
     * item at once, then does the dialog work in a Runnable posted to the handler, which was
     * created on the UI thread, so it can be called from a task callback. Progress dialog 3 is
     * removed before dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (null != handler) {
            // Run on the UI thread; this may be called from a background task
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String desc = "";
                    // A null result, or the very StreamInfo.empty() object (compared by
                    // reference), shows only the item's title.
                    if ((null == info) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // The song title goes two line breaks below the station title, for example
                        // "Station" then a blank line then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }

                        // Status 0 selects the offline text and any other value the online text;
                        // listener counts and bitrate follow, each on its own line.
                        desc = getString(info.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);
                        desc += newline + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        desc += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        desc += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        desc += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Status lines go into the Shoutcast row and the artist, album and year rows
                    // are blanked, so onPrepareDialog hides those three rows for streams.
                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, then
     * stores the mode name under PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty
     * text shows no toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastText) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }

        Playlist tempPlaylist = null;
        if (null != audioService) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (null != tempPlaylist) {
            tempPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putString("PLAYLIST_MODE",
                        mode.name());
                ed.commit();
            }
        }
        if ((null != toastText) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode through the service and to the activity's playlist, stores its name
     * under REPEAT_MODE, and shows the text as a toast only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastText) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putString("REPEAT_MODE",
                        mode.name());
                ed.commit();
            }
        }
        if ((null != toastText) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with Back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when showPause is true and the service is playing this
     * activity's playlist; in every other case play is shown and pause hidden. A service busy with
     * another playlist therefore leaves play visible here.
     */
    private void updateControls(boolean showPause) {
        boolean hasCurrent = showPause && isPlaybackActive();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (hasCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (hasCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from the last stream that reported a bad or
     * missing status page; onPrepareDialog uses it to avoid fetching a stream already known to
     * fail.
     */
    private boolean isNewHtml(String html) {
        return (null != html) && (!html.equals(lastBadHtml));
    }

    /**
     * Null or empty messages are ignored; the single toast is created lazily and its text replaced
     * each time.
     */
    private void showToast(String msg) {
        if ((null != msg) && (msg.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // audio
    //------------------------------------------------------------------------------------------------------------------

    private void requestWriteSettingsAndSave(int type, int trackIndex) {
        // make type pending
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // Asks the user, before the set-as request, to allow this app to change system settings.
        // OK opens the system's write-settings screen for this package with request code 50, and
        // onActivityResult then checks again and resumes through requestSetAs. Cancel or dismissal
        // drops the pending request stored just above.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        startActivityForResult(intent, 50);
                        break;


                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // No button clicked
                        // do nothing
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // No button clicked
                // do nothing
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * The time view is looked up lazily and cached; if the layout has none the text is dropped.
     */
    private void setTimeText(String text) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * With -1 the colour is the primary colour of the theme named by the toolbar_theme attribute;
     * if that attribute is 0 the previous themeColor stays, initially 0xdfffffff. Any other value
     * is used as given.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // use theme color for toolbar
            int bgTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

            if (bgTheme != 0) {
                Context themeContext = ThemeUtils.loadTheme(this, bgTheme);
                themeColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        } else {
            themeColor = color;
        }

        // The accent colour starts as the theme colour and is replaced by the theme's accent only
        // when a toolbar theme exists.
        accentColor = themeColor;

        int bgTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (bgTheme != 0) {
            Context themeContext = ThemeUtils.loadTheme(this, bgTheme);
            accentColor = ThemeUtils.getAccentColor(themeContext, themeColor);
        }

        // SRC_IN tinting keeps each icon's shape and replaces its colour with themeColor; the
        // title and time texts take the same colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (null != timeCurrent) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (null != stop) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item exists, then refuses live streams and refuses a ringtone on a device without phone
     * service. Only then does it start SetRingtoneService with the item, the playlist folder and
     * the ringtone type. Each refusal shows a long toast instead.
     */
    private void setAsItem(final int trackIndex, final int ringtoneType) {
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {
                    // A live stream has no file to copy, and a ringtone is refused when
                    // hasPhoneService reports no phone radio.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if ((!hasPhoneService()) &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it survives a missing view and
     * can be saved for recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the activity's current index, fetches the row's item through the adapter, and when the
     * service exists hands it the playlist and sends the play action with TRACK_INDEX. If no item
     * is found or the service is not set, only the index changes.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = adapter.getItem(index);
        }

        if (null != item) {
            if (null != audioService) {
                // Hands over the playlist and player type 3 before the play intent, so the service
                // plays from this list.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                // Autoplay is switched off because this intent names the track to play.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
                // text, since it sets the title only when this field is null.
                trackTitleView = null;
                // If not yet bound, the same intent is used to bind; the connection callback then
                // refreshes the UI. Otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name, e.g. TYPE_ALARM to the alarm_sound string.
     */
    private String typeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            // Only the three ringtone types are accepted; setAsItem passes only these.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String label = getString(id);
        return label;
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

    // playlist
    //------------------------------------------------------------------------------------------------------------------

    private void refreshPlaylist() {
        // Asks the playlist manager to expand the playlist from the resource arrays and then save
        // it. The expander built here carries only the path, modes and id, and the arrays travel
        // as extras. The result returns as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING,
        // and both hide the refresh progress shown at the end.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257336_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257336/radio_playlist_964542_661033_257336";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // The manager picks up the playlist to expand from here
        Radio257336_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids are passed rather than contents, so the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257336_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257336_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257336_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257336_track_types);

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257336_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress, or marks it pending until the menu exists.
        updateRefreshItem();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already gone, are
     * ignored; otherwise the tapped track plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Each entry's group id names the action and its
     * item id carries the row position, which onContextItemSelected reads back. Track info (group
     * 6) is offered only when the item exists, ringtone only with phone service, and notification,
     * alarm and share according to their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != this.playlist) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (null != item) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 is the track-info entry; choosing it sets pendingItem and shows
                    // progress dialog 3.
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A device without a phone radio cannot use a ringtone, so that entry is left out
                // there.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    // audio
    //------------------------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to the audio service's broadcasts, but only while the service plays this
         * activity's playlist; broadcasts about any other playlist are dropped at the top.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // an unknown name and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // On Playing the blink timer is stopped and the time forced visible, because
                    // blinking may have left it hidden.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (null != blinker) {
                            // for blinking
                            if (null != timeCurrentView) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // On Preparing the title shows the service's now-playing text, and the seek
                    // bar and time reset to zero for the new track.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (null != blinker) {
                            // for blinking
                            if (null != timeCurrentView) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // On Stopped the position resets, the buttons return to play, blinking stops,
                    // and the title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (null != blinker) {
                            // for blinking
                            if (null != timeCurrentView) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((null != statusText) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // On Paused the play button returns and the time starts blinking until the
                    // next state change stops it.
                    case Paused:
                        updateControls(false);
                        if (null != blinker) {
                            // for blinking
                            blinker.start();
                        }
                        break;
                }

                // Each state change redraws every row, because a row's look depends on the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The position extra defaults to 0 and is shown through TimeFormatter; the
                    // seek bar moves only if it has been found.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track; a real text arriving while the
                // service is stopped is blanked, unless the title already reads no_track.
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if ((null == text) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((null != audioService) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                        (null != statusText) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (null != errorMsg) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // playlist
    //------------------------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's
         * current playlist, NOT_LOADED starts an expansion from resources, and ERROR hides the
         * refresh progress only for expansion errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the new list is handed to the service
                // when the service has no playlist or has one the same as the activity's previous
                // list.
                boolean autoPlayIfNotPlaying = ((null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                                (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the result over through a static slot, the same one
                // refreshPlaylist and savePlaylist fill.
                Playlist newPlaylist = Radio257336_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {
                    playlist = newPlaylist;

                    // Repeat is always reset to off for a freshly loaded list, while shuffle comes
                    // from the saved preference.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new list while keeping its current track, then
                    // rebuilds the adapter, which may also start autoplay.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // save the loaded playlist
                    savePlaylist();

                    // Hands over the playlist again with player type 3, whether or not
                    // syncServicePlaylist already did.
                    if (autoPlayIfNotPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // After the UI refresh a paused service still needs the time to blink.
                    if ((null != audioService) && (isPlaybackActive())) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            // for blinking
                            if (null != blinker) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded from resources
                // instead, which also saves it afterwards.
                refreshPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlayIfNotPlaying = ((null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                                (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257336_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (autoPlayIfNotPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the manager delivered no playlist.
                hideRefresh();
            } else if ("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; saving and loading errors are
                // ignored here.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

                if (null != statusName) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }


    // ui
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the action bar with its icon when shareOptionVisible is set,
        // otherwise removed. The refresh entry exists only when needRefresh is set; keeping it
        // lets a pending progress request be shown now that refreshItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (null != share) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != share) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because updateRefreshItem and hideRefresh work on it; with
        // refresh removed it stays null and progress requests stay pending.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs: 2 shows the track-info layout and 3 is the indeterminate
     * progress shown while info is fetched. Both are filled or started in onPrepareDialog, which
     * runs each time they are shown.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its rows and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog,
                                                int whichButton) {
                                // Closing with OK or dismissing clears showingTrackInfo, so saved
                                // state does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes
                        // dialog 3, so the next showDialog(3) creates it again and onPrepareDialog
                        // starts a fresh fetch.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills the rows from the track-info fields; for dialog 3 it starts the fetch
     * for pendingItem, choosing a stream-status task, an asset metadata task or a remote metadata
     * task by the item's type.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The rows are filled only while showingTrackInfo is true; otherwise the dialog
                // keeps its previous contents.
                if (showingTrackInfo) {
                    if (null != trackInfoView) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (null != text) {
                            // An empty or missing title falls back to the track_has_no_title text.
                            text.setText((null == trackInfoTitle) || (trackInfoTitle.length() <= 0) ?
                                    getString(R.string.track_has_no_title) :
                                    trackInfoTitle);
                        }
                        View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each of the artist, album, year, Shoutcast and description rows is
                        // hidden as a whole (heading, divider and text) when its value is null or
                        // empty, and shown with its text otherwise.
                        if ((null == trackInfoArtist) || (trackInfoArtist.length() <= 0)) {
                            if (null != artistHeading) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (null != artistLine) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (null != artist) {
                                artist.setVisibility(View.GONE);
                            }
                        } else {
                            if (null != artistHeading) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != artistLine) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (null != artist) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }

                        View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((null == trackInfoAlbum) || (trackInfoAlbum.length() <= 0)) {
                            if (null != albumHeading) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (null != albumLine) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (null != album) {
                                album.setVisibility(View.GONE);
                            }
                        } else {
                            if (null != albumHeading) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != albumLine) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (null != album) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }

                        View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((null == trackInfoYear) || (trackInfoYear.length() <= 0)) {
                            if (null != yearHeading) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (null != yearLine) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (null != year) {
                                year.setVisibility(View.GONE);
                            }
                        } else {
                            if (null != yearHeading) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != yearLine) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (null != year) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }

                        View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((null == trackInfoShoutcast) || (trackInfoShoutcast.length() <= 0)) {
                            if (null != shoutcastHeading) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (null != shoutcastLine) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (null != shoutcast) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        } else {
                            if (null != shoutcastHeading) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != shoutcastLine) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (null != shoutcast) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        }

                        View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((null == trackInfoDescription) || (trackInfoDescription.length() <= 0)) {
                            if (null != descriptionHeading) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (null != descriptionLine) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (null != description) {
                                description.setVisibility(View.GONE);
                            }
                        } else {
                            if (null != descriptionHeading) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != descriptionLine) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (null != description) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                // Restoring the scroll position is posted so it runs after layout;
                                // scrolling before the text is measured would have no effect.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (null != scrollView) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
            break;

            case 3:
                // The fetch reads pendingItem; when it is null a posted NoTrackRunnable closes the
                // progress dialog and shows a toast.
                final AudioItem infoItem = pendingItem;
                if (null != infoItem) {
                    if (infoItem.type.isLiveStream()) {
                        // A stream that earlier gave a bad or missing status page is not fetched
                        // again; the dialog opens at once with empty stream info.
                        if (!isNewHtml(infoItem.uri)) {
                            showTrackInfo(infoItem, StreamInfo.empty());
                            return;
                        }

                        // The callback holds the activity and item; onResult goes to
                        // showTrackInfo, which posts its work to the UI thread.
                        StreamInfoCallback callback = new StreamInfoCallback(this, infoItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(infoItem.uri);
                    } else {
                        // Non-stream items fetch tags: bundled assets through an open file
                        // descriptor, others by URI.
                        MetadataCallback callback = new MetadataCallback(this, infoItem);
                        if (infoItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are taken relative to the playlist folder when it is
                                // non-empty: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                                String from = infoItem.uri;
                                String folderName = (null != playlist) ? playlist.folder : null;
                                if ((null != folderName) && (!"".equals(folderName))) {
                                    from = folderName + "/" + from;
                                }

                                AssetFileDescriptor fd =
                                        getAssets().openFd(from);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                // report the failure on the UI thread
                                if (null != handler) {
                                    handler.post(new AssetErrorRunnable(this, infoItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(infoItem.uri);
                        }
                    }
                } else {
                    // report the missing track on the UI thread
                    if (null != handler) {
                        // Posted rather than run here, so dialog 3 is removed after this prepare
                        // call has returned.
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Handles the options menu. Share, stop, refresh, the current-track entry and the repeat
     * entries (with a playlist) are consumed here; the shuffle entries, repeat entries without a
     * playlist and unknown items also go to the base class. The method returns false only when the
     * base class does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen has no jump target, so the entry only reports that there is no
                // current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String shareTrack = "";

                // Prefers what the service is playing: its now-playing text, unless empty or
                // no_track, wrapped in listening_to, plus the current item's shareable URI after a
                // space. Without a service track it falls back to the activity playlist's current
                // item.
                if ((null != audioService) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        shareTrack = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2) {
                        if (item2.hasShareableUri()) {
                            StringBuilder builder = new StringBuilder(shareTrack);
                            if (shareTrack.length() > 0) {
                                builder.append(" ");
                            }
                            builder.append(item2.uri);
                            shareTrack = builder.toString();
                        }
                    }
                } else if (null != playlist) {
                    if (-1 != playlist.getCurrentIndex()) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareTrack = buildTrackText(item2);
                    }
                }

                // With nothing to share the app's name is wrapped in listening_to instead, so the
                // share text is never empty.
                if (shareTrack.length() == 0) {
                    String link = AppInfo.getAppName(this, appNameRes);
                    shareTrack = getString(R.string.listening_to, link);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTrack);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle is changed here but also passed on to the base class, which receives the
                // same item.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                // The repeat entries need a playlist; without one they are passed to the base
                // class.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // refresh: save the list position and re-expand the playlist
                savePlaybackState();

                // The list position and playback state are saved first, then the playlist is
                // expanded again from resources.
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class; the menu reports handled unless the base class
        // returns false.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    //------------------------------------------------------------------------------------------------------------------

    private final Handler handler = new Handler();

    /**
     * Runs when the audio service binds. It refreshes the UI and blink state, then reconciles
     * playlists: an identical non-empty service list replaces the activity's, an empty or missing
     * one receives the activity's, and a different non-empty one is left alone. Finally it
     * consumes the autoplay requests.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service is reached through the reference held by its ServiceBinder.
            ServiceBinder itsBinder = (ServiceBinder) binder;
            audioService = (AudioService) itsBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service still needs the time to blink after connecting.
            if ((null != audioService) &&
                    (isPlaybackActive())) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    // for blinking
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }

            // Without a playlist yet the reconciliation waits for PlaylistManagerReceiver, which
            // hands the list over when it arrives.
            if (null == playlist) {
                return;
            }

            if (null != audioService) {
                Playlist oldPlaylist = audioService.getPlaylist();

                if ((null != oldPlaylist) && (oldPlaylist.size() != 0)) {
                    // Adopting the service's instance lets the activity and the service share the
                    // same current index and state, and the adapter is switched to it.
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;

                        // the service already has this playlist
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes the activity's.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }

                // Autoplay starts a track only when the service is stopped, or paused on another
                // playlist; it never interrupts playback of this list. The explicit index wins
                // over track 0, and both requests are cleared whether or not anything played.
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the service field keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Background task that reconciles cache records with each playlist item and with what the
     * service is doing, returning whether anything changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257336 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = owner.playlist;

            if ((null != playlist) && (null != owner.cacheService)) {
                // With revertOnError false, every record marked cached is unflagged; with it true,
                // a record stays flagged only while its file still exists in the cache folder.
                boolean revertOnError = CacheSettings.isCacheEnabled();
                boolean downloadPlaylist = CacheSettings.isDownloadEnabled();

                if (null != owner.audioService) {
                    boolean playlistIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Items are compared with the service's current item only when the service
                    // plays this playlist; otherwise the empty item matches nothing.
                    AudioItem currentItemInService = (playlistIsPlaying) ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = owner.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (null != item) {
                            String cachePath = item.uri;
                            boolean isCurrentItemInService = item.isSameAs(currentItemInService);

                            if (owner.cacheService.isDownloaded(cachePath)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(cachePath);

                                // A cached record whose file is gone, or is unnamed, loses its
                                // flag; a DOWNLOADED record is flagged cached when its file exists
                                // and reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    // check local path in case user moved file
                                    if (!revertOnError ||
                                            (null == owner.cacheService) ||
                                            (null == cacheItem.fileName) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            (!new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        owner.cacheService.setFlag(cachePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check local path in case user moved file
                                    if (revertOnError &&
                                            (null != owner.cacheService) &&
                                            (null != cacheItem.fileName) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        owner.cacheService.setFlag(cachePath, true);
                                    } else {
                                        owner.cacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded when playlist download is enabled,
                                // skipping items that are not downloadable and live streams.
                                if (downloadPlaylist &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) &&
                                            (!item.type.isLiveStream())) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!playlistIsPlaying) ||
                                            (!isCurrentItemInService)) {
                                        owner.cacheService.setStatus(cachePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; other items left as PLAYING or STREAMING
                            // were set to STOPPED above.
                            if (playlistIsPlaying && isCurrentItemInService) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(cachePath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(cachePath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(cachePath,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded flags are reconciled;
                    // unchanged items continue to the next one so changed stays false for them.
                    int count = owner.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (null != item) {
                            String cachePath = item.uri;

                            if (owner.cacheService.isDownloaded(cachePath)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(cachePath);

                                if (cacheItem.cached) {
                                    if (!revertOnError ||
                                            (null == owner.cacheService) ||
                                            (null == cacheItem.fileName) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            (!new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        owner.cacheService.setFlag(cachePath, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check local path in case user moved file
                                    if (revertOnError &&
                                            (null != owner.cacheService) &&
                                            (null != cacheItem.fileName) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        owner.cacheService.setFlag(cachePath, true);
                                    } else {
                                        owner.cacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean is read back in onPostExecute; a cancelled task never redraws.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed &&
                        (null != owner.recyclerView)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On binding it switches the cache service to the shared audio_cache.dat record file and
     * prefetches this screen's own record file. Disconnecting clears the bound flag and the
     * loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            ServiceBinder itsBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) itsBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.prefetchCache("Radio257336_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A lost connection also drops the cache loader.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; paused states start it, and
     * playing, preparing and stopped states stop it and force the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service's current position and reposts itself every 1000 ms while the service is
     * playing, so the loop ends on its own once playback stops. refreshPlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known; the time then reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on whichever view exists, the seek bar or else the
                    // time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker whether the "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads the player-type preference, binds the audio service if no bind is done or under way,
     * registers the three receivers, and refreshes the UI, which does nothing until the service is
     * bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindService with BIND_AUTO_CREATE creates the service if needed; the START action and
        // player type 3 travel in the bind intent.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;

                Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null,
                        this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);

            }
        }

        // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent inside this process; onStop unregisters each.
        if (null == audioReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info dialog state, the pending info request, the last bad stream URI, the
     * refresh flags and the title text; the keys match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending track-info item is saved so onCreate can tell that a request was in progress
        // and load the playlist with a zero maximum age.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When returning to a stopped screen with an expandable playlist, refreshes the ad and acts on
     * the manager's stored status: an expanded-but-unsaved list is expanded again, a saved one is
     * loaded with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257336_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter on the first call, passing this activity as all three listeners, and
     * afterwards swaps only its playlist. It restores the saved scroll position, then, if the
     * service is bound, consumes the autoplay requests by the same rules as the service
     * connection.
     */
    private void updateAdapter() {
        if (null == recyclerView) {
            return;
        }

        // Later calls keep the existing adapter and give it the new playlist, so the RecyclerView
        // is not rebuilt.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257336));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 if
            // none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (null != playlist) {
            if (null != audioService) {
                if (autoPlayTrack >= 0) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (!playlistIsPlaying) {
                            playTrack(autoPlayTrack);
                        }
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!playlistIsPlaying) {
                            playTrack(0);
                        }
                    }
                } else {
                    // Nothing was asked for, so the flags are left as they are.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // A named preferences file shared by every activity using the same name; it holds the
        // shuffle and repeat modes. getPreferences, used for the list position, is a separate file
        // per activity class.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Finds the shuffle mode in order: the stored preference, then the activity's playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode currentMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (null != modeName) {
                // The stored text must be a ShuffleMode name, as written by setShuffleMode;
                // valueOf throws on any other text.
                currentMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (null == currentMode) {
            if (null != playlist) {
                currentMode = playlist.shuffleMode;
            } else if (null != audioService) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index when a playlist exists. onPause and refresh call it;
     * updateAdapter reads the row back.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor ed = prefs.edit();

                if (null != ed) {
                    ed.putInt("listIndex", firstVisibleItem);

                    if (null != playlist) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the activity's playlist to the JSON file; the list
     * travels through the manager's static slot, not the intent, and the answer is a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.action.SAVE", null,
                this, Radio257336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257336_playlist.json");

        // The manager picks up the playlist to save from here
        Radio257336_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one; otherwise the new list gets the service's state and, when the
        // service's list differs from it, the service's current track.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (null != oldPlaylist) {
                Playlist.ensureInitialized();
                // The callers have already stored the new list in the playlist field, so this
                // compares the service's list with the new one.
                if (!oldPlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist keeps it; the new list is not
                    // handed over.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // try to stay on the current item
                    int currentIndex = oldPlaylist.getCurrentIndex();

                    // The old index is kept only when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as the same
                    // item and then by URI: with old index -1 and the current item's URI at
                    // position 2 of the new list, the new current index becomes 2.
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(oldPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state, so rows draw the right
                // play or pause look.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same as the activity's; most UI updates check this.
     */
    private boolean isPlaybackActive() {
        return (null != audioService) &&
                (null != playlist) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 (API 23) writing ringtone settings needs the user's special permission;
     * older versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device counts as having phone service unless the TelephonyManager reports PHONE_TYPE_NONE;
     * a missing manager also counts as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (null == manager) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows progress by expanding the refresh item's action view when the menu exists; otherwise
     * marks it pending so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshItem() {
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the progress view if there is one and always clears the pending mark.
     */
    private void hideRefresh() {
        if (null != refreshItem) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Brings title, time and buttons in line with the service, only while it plays this playlist.
     * The title is written only when the cached title view is null, which playTrack and onStop
     * arrange. While playing it starts the one-second progress loop.
     */
    private void refreshPlaybackUi() {
        if ((null == audioService) || (!isPlaybackActive())) {
            return;
        }

        if (audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (null == trackTitleView) {
                setTrackTitle(title);
            }

            // A position of -1 means none is known and shows as 0:00.
            int seekPosition = audioService.getPosition();
            String timeText;
            if (seekPosition != -1) {
                timeText = TimeFormatter.format(seekPosition);
            } else {
                timeText = "0:00";
            }

            setTimeText(timeText);

            if (audioService.isPlaying()) {
                if (null != timeCurrentView) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        // Buttons show pause while the service is playing and play otherwise.
        updateControls(audioService.isPlaying());
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service; previous and next
     * go to the service while it plays this list and otherwise only move the list's cursor; the
     * two indicators toggle shuffle and cycle repeat with a toast.
     */
    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The track index falls back to 0 only when there is no playlist.
                int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays another list, previous and next only move this list's cursor
            // and redraw, without starting playback.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (null != this.playlist) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (null != this.playlist) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffled, so a tap switches it back to
            // sequential.
            if (getPlaylistMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step; without a playlist the cycle starts from OFF.
            Playlist.RepeatMode current = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (current) {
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

                default:
                    break;
            }
        }
    }

    /**
     * The menu item's id is the row position and its group id the action, as set in
     * onCreateItemContextMenu. Group 6 opens track info, 1 to 3 set the track as a sound, 4
     * shares, and groups 11 to 19 play, pause, stop, reset or manage cached downloads; unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An id of -1 is not a row position, so the base class handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (null != playlist) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (null != info) {
                        info.type.isLiveStream();
                        pendingItem = info;
                        // Storing the item before showDialog(3) lets onPrepareDialog of the
                        // progress dialog start the fetch for it.
                        showDialog(3);
                    }
                }
                break;

            // Each set-as group runs only when its flag allows it; when system settings cannot be
            // written the user is first sent to grant that, and the request resumes from
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSave(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSave(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSave(3, trackIndex);
                    }
                }
                break;

            // Shares one row's item as built by buildTrackText, falling back to the app name, and
            // toasts when there is no playlist or no item.
            case 4:
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (null != item2) {
                            String shareTrack = buildTrackText(item2);
                            if (shareTrack.length() == 0) {
                                String link = AppInfo.getAppName(this, appNameRes);
                                shareTrack = getString(R.string.listening_to, link);
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                switch (item.getGroupId()) {
                    // Group 11 downloads a non-stream item and then plays it. The play intent
                    // names the track index, player type 3, playlist id, the manager's action
                    // prefix, the title if non-empty and a PendingIntent for reloading the
                    // playlist; the cache side gets it as the autoplay intent.
                    case 11:
                        if (null != playlist) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if ((null != item2) &&
                                    (item2.isDownloadable()) &&
                                    (!item2.type.isLiveStream())) {
                                // Two separate codes from IdGenerator.next() keep the load and
                                // play PendingIntents from matching each other, since a
                                // PendingIntent's identity includes its request code.
                                int requestCode = IdGenerator.next();
                                String title = item2.title;
                                Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                                if (null != playlist) {
                                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio257336_PlaylistManager.getActionPrefix());
                                if ((null != title) && (!title.isEmpty())) {
                                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                                }
                                // The load intent is wrapped in its own PendingIntent, so the
                                // service can reload this playlist from the JSON file before
                                // playing.
                                Intent loadIntent = Radio257336_PlaylistManager.createLoadIntent(this,
                                        "Radio257336_playlist.json");
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // If no PendingIntent could be made, a toast reports it and the
                                // item counts as handled.
                                if (null == autoPlayIntent) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                // A bound cache service is asked directly; otherwise
                                // AudioCacheService is started with DOWNLOAD, the URI, autoplay on
                                // and the play PendingIntent.
                                if (null != cacheService) {
                                    cacheService.enqueueDownload(item2.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;

                    // Group 12 downloads only, with autoplay off; like group 11 it skips streams
                    // and items that cannot be downloaded.
                    case 12:
                        if (null != playlist) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if ((null != item2) &&
                                    (item2.isDownloadable()) &&
                                    (!item2.type.isLiveStream())) {
                                if (null != cacheService) {
                                    cacheService.download(item2.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    case 13:
                        if ((null != playlist) &&
                                (null != cacheService)) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (null != item2) {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                        break;

                    // Groups 14 and 15 both simply play the row.
                    case 14:
                    case 15:
                        playTrack(trackIndex);

                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause (16) and stop (17) apply only when the service plays this list and the
                    // row is its current track; for any other row they do nothing.
                    case 16:
                        if ((null != audioService) &&
                                (null != playlist)) {
                            boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                            if (playlistIsPlaying &&
                                    (playlist.isCurrentIndex(trackIndex))) {

                                audioService.playerType = 3;

                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 17:
                        if ((null != audioService) &&
                                (null != playlist)) {
                            boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                            if (playlistIsPlaying &&
                                    (playlist.isCurrentIndex(trackIndex))) {

                                audioService.playerType = 3;

                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    // Group 18 resets the position: in the service when the row is the current
                    // track of the playing list, and in the cache's stored progress whenever the
                    // cache service is bound; the list is redrawn if either changed.
                    case 18:
                        if ((null != audioService) &&
                                (null != playlist)) {
                            boolean changed = false;

                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;

                                audioService.setAutoPlay(false);
                                audioService.resetPosition();

                                if (null != cacheService) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (null != cacheService) {
                                // A row that is not playing can still have its stored progress
                                // reset, which needs the cache service.
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (null != adapter) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Group 19 deletes the cached file, directly through the bound service or else
                    // by starting AudioCacheService with DELETE and the URI.
                    case 19:
                        if (null != playlist) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (null != item2) {
                                if (null != cacheService) {
                                    cacheService.deleteCache(item2.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
                                    startService(deleteIntent);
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
     * Request codes 1, 2 and 3 are the set-as types used in requestSetAs. A grant carries out the
     * request for the stored index; a refusal or an empty result does nothing. Other codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            // A cancelled request yields empty arrays, so the length is checked before reading the
            // first result.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsItem(pendingTrackIndex, ringtoneType);
                }
                break;


            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsItem(pendingTrackIndex, ringtoneType);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsItem(pendingTrackIndex, ringtoneType);
                }
                break;


            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, and also for
        // unrelated request codes.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSave; if
     * writing is now allowed and a request is pending, it resumes through requestSetAs, otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) &&
                            (pendingTrackIndex != -1)) {
                        requestSetAs(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids a second save or expand request for
        // the same file.
        if (playlistExpandable) {
            if (!Radio257336_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both bind flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Each receiver is nulled after unregistering, so onStart registers a fresh one.
        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes the next lookups and refreshPlaybackUi re-read them and
        // rewrite the title after a restart.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden, and the pending mark cleared, when the screen stops.
        hideRefresh();
    }

    /**
     * Cancels a running track-info fetch and drops the item and service reference before the base
     * class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch colour of -1 means none; otherwise it becomes the controls' background. The body
     * text colour always goes to applyThemeColor, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color,
                                        int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    /**
     * Reloads the content ad into the same layout once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257336_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event", the lowercased activity type followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Carries the activity and the item through a stream-status fetch: results go to
     * showTrackInfo, and certain failures record the stream so it is not fetched again.
     */
    static final class StreamInfoCallback implements StreamInfoTask.ResultListener {
        final Radio257336 radio;
        final AudioItem item;

        StreamInfoCallback(Radio257336 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String uri, int responseCode) {
            // Keep the stream's URI for these error codes.
            if (responseCode == StreamInfoTask.BAD_STATUS_PAGE || responseCode == StreamInfoTask.NO_STATUS_PAGE) {
                // Storing the URI makes isNewHtml return false for it, so the next info request
                // shows the dialog at once with empty stream info.
                radio.lastBadHtml = uri;
            }
        }
    }

    /**
     * Receives tag metadata for a file item, copies title, artist, album, year and description
     * into the track-info fields, clears the fetch state and swaps progress dialog 3 for dialog 2.
     */
    static final class MetadataCallback implements TrackInfoCallback {
        final Radio257336 radio;
        final AudioItem item;

        MetadataCallback(Radio257336 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            radio.removeDialog(3);

            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so onPrepareDialog hides those rows.
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingItem = null;
            radio.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened: it closes the progress dialog and still shows dialog
     * 2, with only the item's title and description.
     */
    static final class AssetErrorRunnable implements Runnable {
        final Radio257336 radio;
        final AudioItem item;

        AssetErrorRunnable(Radio257336 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);

            radio.trackInfoTask = null;
            radio.pendingItem = null;

            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Posted when the info request has no item: it closes the progress dialog and shows a toast
     * saying the track info could not be read.
     */
    static final class NoTrackRunnable implements Runnable {
        final Radio257336 radio;

        NoTrackRunnable(Radio257336 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
