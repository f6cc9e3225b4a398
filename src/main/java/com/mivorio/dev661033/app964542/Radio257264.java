/*
 * Runs the screen that lists a fixed set of radio tracks, plays them through a bound AudioService,
 * and lets the user get track info, share a track or set it as a ringtone, notification or alarm
 * sound. The playlist comes from the playlist manager service, either loaded from a saved JSON
 * file or expanded from resource arrays. The result is handed over through a static slot and
 * announced by a local broadcast that PlaylistManagerReceiver picks up. onCreate starts that work,
 * onStart binds the audio service and registers the receivers, and onStop saves the list, unbinds
 * and unregisters them. Shared fields carry permission requests, the track info dialog and
 * auto-play across these callbacks.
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
 * Acts as its own click listener for the play, pause and stop buttons, and receives item clicks
 * and context-menu requests from PlaylistAdapter. Each of these routes ends in playTrack, the
 * dialogs or the services.
 */
public class Radio257264 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Text for the track info dialog (id 2), filled by showTrackInfo or restored from the saved
     * instance state and read by onPrepareDialog. showTrackInfo sets artist, album and year to
     * empty strings, so those sections stay hidden unless the restored state brought back text for
     * them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in the track info dialog. onSaveInstanceState reads it
     * from the live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). The fetch callbacks only
     * call showTrackInfo while this is non-null, so clearing it (on cancel or destroy) makes a
     * late result do nothing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch in progress for the info dialog. It is kept so the progress dialog's cancel
     * listener and onDestroy can cancel it, and the callbacks null it when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button and cancel listener
     * reset it, and it is saved so a restored activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app name, with -1 meaning not yet looked up. onCreate resolves it, and
     * the share paths use it for the fallback message.
     */
    int appLabelId = -1;
    private static boolean enabled = true;
    /**
     * One checker shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position carried through the
     * write-settings and storage permission prompts, so the flow can resume after the user
     * answers. Both are -1 when nothing is pending, and every decline or cancel path resets them
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Playlist playlist;
    private CacheLoader cacheOperation;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast, so quick successive mode changes replace the text on screen
     * instead of stacking new toasts.
     */
    private Toast statusToast = null;
    /**
     * Default foreground colours for the playback controls until applyToolbarColor replaces them
     * from the theme or from the toolbar swatch.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbinding or disconnection.
     * serviceBindRequested is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Visibility phase of the elapsed-time text while paused; titleBlinker flips it on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * autoPlayPending asks for track 0 to start on a fresh launch not opened from a notification.
     * autoPlayTrackIndex is an explicit track from the launching intent and wins over
     * autoPlayPending. refreshList and onServiceConnected each act on these flags, whichever sees
     * both a playlist and a service first, and then clear them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Set when the instance is being retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh menu entry, which is only useful for expandable
     * playlists. progressWhenReady records that the refresh progress was requested before the menu
     * existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * Whether the playlist is built by expanding sources, which requires saving on stop and
     * reloading on restart; restored from instance state.
     */
    private boolean playlistExpandable;
    private TextView trackTitleView;
    /**
     * Created with the activity, so posted runnables run on the UI thread even when a background
     * fetch callback posts them.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Last text put in the track title view, kept so onSaveInstanceState and onCreate can put it
     * back after recreation.
     */
    private String statusText;
    private TextView timeCurrentView;

    /**
     * Builds the share text "title (album, artist, year) uri", using only the parts that are
     * non-empty, then wraps it in the listening_to string. For example, title "Song", no album,
     * artist "Band" and year "1999" give "Song (Band, 1999)", plus " " and the uri if the item has
     * a shareable uri. With no title it falls back to the bare uri, and with neither the
     * listening_to text gets an empty argument.
     */
    private String describeTrack(final AudioItem track)
    {
        String result = "";

        if (track != null)
        {
            final String trackTitle = track.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                final String trackAlbum = track.album;
                final String trackArtist = track.artist;
                final String trackYear = track.year;
                final boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                final boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                final boolean haveYear = trackYear != null && trackYear.length() > 0;

                String name = trackTitle;

                // The separators depend on which earlier part was present: album leads when
                // present, otherwise artist, otherwise year. This keeps a comma from appearing
                // right after the opening bracket.
                if(haveAlbum || haveArtist || haveYear)
                {
                    name += " (";

                    if(haveAlbum)
                    {
                        name += trackAlbum;

                        if(haveArtist)
                        {
                            name += ", " + trackArtist;
                        }

                        if(haveYear)
                        {
                            name += ", " + trackYear;
                        }
                    }
                    else if(haveArtist)
                    {
                        name += trackArtist;

                        if(haveYear)
                        {
                            name += ", " + trackYear;
                        }
                    }
                    else if(haveYear)
                    {
                        name += trackYear;
                    }

                    name += ")";
                }

                if (track.hasShareableUri())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }

                    name += track.uri;
                }

                result = name;
            }
            else
            {
                final String trackUrl = track.uri;

                if (trackUrl != null && trackUrl.length() > 0)
                {
                    result = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Second stage of setting a sound, run once write-settings access is settled. requestCode 1, 2
     * or 3 picks ringtone, notification or alarm, and trackType is the playlist position. Without
     * WRITE_EXTERNAL_STORAGE it asks for that permission, showing a rationale dialog first when
     * the platform says one is due. The permission result comes back in
     * onRequestPermissionsResult, which does the same mapping.
     */
    private void setTrackSound(final int requestCode, final int trackType)
    {
        // Stored before any prompt so the dialog listener and onRequestPermissionsResult know
        // which sound and track to finish.
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field rather than the parameter; it still holds the
                                // same code unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Radio257264.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                            {
                                // Declining the rationale dialog drops the pending request so a
                                // later permission result does not act on it.
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, cancel_listener);
            }
            else
            {
                // The sound request code doubles as the permission request code, which is why
                // onRequestPermissionsResult switches on 1, 2 and 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The permission is already granted, so the request code maps straight to a
            // RingtoneManager type. Codes other than 1 to 3 are ignored, and the pending values
            // are still cleared.
            switch (requestCode)
            {
            case 1:

                setItemAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:

                setItemAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:

                setItemAsSound(trackType, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * Builds the analytics event name "radio_event" by lowercasing the prefix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257264_activity_title);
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

    /**
     * The parent activity classes allowed for this screen come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Rebuilds the playlist from its sources in the background. It sets up an expander (asset
     * path, automatic expansion, stored shuffle mode, repeat off, this class's name as id) and
     * places it in the manager's static slot before starting the EXPAND action. The resource
     * arrays travel by id, and SAVE_AFTER_EXPANDING asks the manager to write the result to the
     * JSON file. The finished list comes back as PLAYLIST_EXPANDED in PlaylistManagerReceiver, and
     * updateRefreshItem shows progress until then.
     */
    private void expandPlaylist()
    {
        final Intent load_intent = new Intent("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257264_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257264/radio_playlist_964542_661033_257264";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as playlist id here and in the resource build in onCreate, so
        // both routes give lists with the same id.
        expander.id = this.getClass().getName();
        Radio257264_PlaylistManager.setCurrentPlaylist(expander.build());
        load_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257264_track_files);
        load_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257264_track_titles);
        load_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257264_track_descriptions);
        load_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257264_track_types);
        load_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257264_playlist.json");
        load_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(load_intent);
        updateRefreshItem();
    }

    /**
     * Publishes the current playlist through the manager's static slot before starting the SAVE
     * action, because the intent itself only carries the file name.
     */
    private void savePlaylist()
    {
        final Intent save_intent = new Intent("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.SAVE", null, this, Radio257264_PlaylistManager.class);
        save_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257264_playlist.json");
        Radio257264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save_intent);
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAgeMillis through as the oldest
     * acceptable file age. onRestart passes 24*60*60*1000 = 86,400,000 ms (one day), and onCreate
     * passes 0 when a track info dialog is being restored. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED; the second falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent load_intent = new Intent("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.action.LOAD", null, this, Radio257264_PlaylistManager.class);
        load_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257264_playlist.json");
        load_intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load_intent);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, then restores
     * the scroll position stored as "listIndex" by saveListPosition. If the service is already
     * bound it also handles any pending auto-play. Without a service the auto-play flags stay set
     * for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            PlaylistAdapter adapter;

            if (recyclerView.getAdapter() == null)
            {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257264);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                int index = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    if (autoPlayTrackIndex >= 0)
                    {
                        // Playback starts only if the service is stopped, or paused on a different
                        // list, because && binds tighter than ||. A service paused on this same
                        // list keeps its place.
                        boolean newContent = !playlist.isSameAs(audioService.getPlaylist());

                        if (audioService.isStopped() || audioService.isPaused() && newContent)
                        {
                            playTrack(autoPlayTrackIndex);
                        }

                        autoPlayTrackIndex = -1;
                    }
                    else if (autoPlayPending)
                    {
                        boolean newContent = !playlist.isSameAs(audioService.getPlaylist());

                        if (audioService.isStopped() || audioService.isPaused() && newContent)
                        {
                            playTrack(0);
                        }
                    }
                    else
                    {
                        // Nothing is pending, so the function returns early and autoPlayPending is
                        // left as it is.
                        return;
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemId)
    {
        // Negative ids come from rows with no valid position and are ignored.
        if(itemId < 0)
        {
            return;
        }

        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String soundTypeLabel(final int type)
    {
        String result;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
        {
            result = getString(R.string.ringtone);
            break;
        }

        case RingtoneManager.TYPE_NOTIFICATION:
        {
            result = getString(R.string.notification_sound);
            break;
        }

        case RingtoneManager.TYPE_ALARM:
        {
            result = getString(R.string.alarm_sound);
            break;
        }

        default:
        {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }

        return result;
    }

    /**
     * Final step of setting a track as a system sound. index is the playlist position and type a
     * RingtoneManager constant. The request is refused with a toast when external storage is not
     * mounted, the index is invalid, or the track is a live stream. It is also refused for a
     * ringtone when isNonGsmPhone returns false. Otherwise SetRingtoneService does the work, and
     * its outcome comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
     */
    private void setItemAsSound(final int index, final int type)
    {
        final String state = Environment.getExternalStorageState();
        final boolean external_present = Environment.MEDIA_MOUNTED.equals(state);

        if (!external_present)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                final AudioItem item;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder goes along with the item so the service can resolve
                        // the item's relative uri.
                        setRingtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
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
    }

    /**
     * Ends a track info fetch: both the success and error callbacks come here with the item and
     * any stream info. It clears the task and pending fields right away so no second result is
     * shown. The dialog work is posted to the UI thread because the callers may run elsewhere or
     * during a dialog callback. The posted code removes the progress dialog, sets the trackInfo
     * fields and shows dialog 2, whose onPrepareDialog copies the fields into the views.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastDetails = "";

                    // StreamInfo.empty() is compared by reference, so only that shared instance
                    // means "no stream data".
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // A song title from the stream goes under the item title after a blank
                        // line; for example "Station" and "Tune" become "Station", an empty line,
                        // then "Tune".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
                        // status 0 reads as offline and any other value as online. Listener counts
                        // and bitrate follow, one per line.
                        shoutcastDetails = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastDetails = "";
                    }

                    trackInfoShoutcast = shoutcastDetails;
                    // Cleared so values from an earlier dialog don't reappear; onPrepareDialog
                    // hides the sections whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly opened dialog starts at the top; only a restored one scrolls back.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Compared by isNewUrl; restored from and saved to instance state under "LastBad7Html". It is
     * volatile because it is read from code that fetch callbacks reach.
     */
    volatile String lastBadUrl;

    /**
     * True when url is non-null and differs from lastBadUrl; a null url is never new.
     * onPrepareDialog uses it to decide whether to query a live stream.
     */
    private boolean isNewUrl(final String url)
    {
        boolean result = url != null && !url.equals(lastBadUrl);
        return result;
    }

    /**
     * Blinks the elapsed-time text while playback is paused by flipping its visibility on each
     * tick. It is started on Paused. The Preparing, Stopped and Playing states stop it and force
     * the text visible, so it never stays hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });


    /**
     * Shows pause and hides play only when isPlaying is true and the service is playing this
     * activity's playlist; otherwise it shows play. The buttons are looked up on first use and
     * cached in their fields.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        boolean servicePlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {

            if (servicePlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (servicePlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, so listeners switch on which button was pressed. Dismissing
     * the dialog by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String messageText, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * First stage of setting a sound on API 23 and later when WRITE_SETTINGS isn't held. It stores
     * the pending request, then offers to open the system screen for this package. That screen is
     * started with request code 50, and onActivityResult resumes the flow through setTrackSound.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackType)
    {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                    startActivityForResult(intent, 50);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                {
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }
                }
            }
        };

        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancel_listener);
    }

    /**
     * Display rotation at creation time, or -1 if no display was found.
     */
    private int initialRotation = -1;

    /**
     * Only request code 50 (the write-settings screen) is handled here. If access is now granted
     * and a request is still pending, setTrackSound continues, which may still ask for the storage
     * permission. If not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackType != -1)
                {
                    setTrackSound(pendingRequestCode, pendingTrackType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, saves its name under
     * REPEAT_MODE and shows message if it is non-empty. commit() writes synchronously. The loaded
     * and expanded playlist handlers later set repeat back to OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        final SharedPreferences settings = getAudioPreferences();

        if(settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
     * same object once the two are synced. The name is stored under PLAYLIST_MODE, which
     * getShuffleMode reads back for later builds and loads.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences settings = getAudioPreferences();

        if(settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single shared Toast is created once and
     * then retitled and shown again.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels any info fetch and clears pendingTrackInfoItem so a callback that still arrives
     * skips showTrackInfo. It also drops the service reference because the activity is going away.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll position and current track every time the screen leaves the foreground, so
     * refreshList can scroll back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they show. For dialog 2 each section (artist, album, year,
     * stream details, description) has a heading, a divider and a text view, shown together only
     * when its text is non-empty. For dialog 3 it starts the fetch for pendingTrackInfoItem, which
     * later leads to showTrackInfo and dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView infoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (infoTitle != null)
                {
                    // An empty or missing title is shown as the track_has_no_title text rather
                    // than as a blank line.
                    String title = trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    infoTitle.setText(title);
                }

                final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                final View albumDivider = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                final View yearDivider = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutCastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutCastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutCastLabel != null)
                    {
                        shoutCastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutCastDivider != null)
                    {
                        shoutCastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutCastText != null)
                    {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutCastLabel != null)
                    {
                        shoutCastLabel.setVisibility(View.GONE);
                    }

                    if (shoutCastDivider != null)
                    {
                        shoutCastDivider.setVisibility(View.GONE);
                    }

                    if (shoutCastText != null)
                    {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be clamped to the old content height.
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
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                // Live streams are queried for stream status with StreamInfoTask. Other tracks
                // have their tags read by AssetMetadataTask for bundled files or
                // RemoteMetadataTask for URLs.
                if (item.type.isLiveStream())
                {
                    // When the url is not new, the dialog is shown at once with empty stream info
                    // and no query is made.
                    if (isNewUrl(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        StreamInfoTask.ResultListener listener = new
                            StreamInfoTask.ResultListener()
                            {

                                @Override
                                public void onResult(final StreamInfo info)
                                {
                                    // Each callback clears the task field. showTrackInfo then
                                    // checks and clears pendingTrackInfoItem, so a result after
                                    // cancel is ignored.
                                    trackInfoTask = null;

                                    if (pendingTrackInfoItem != null)
                                    {
                                        showTrackInfo(pendingTrackInfoItem, info);
                                    }
                                }

                                @Override
                                public void onError(final String uri, final int code)
                                {
                                    trackInfoTask = null;

                                    if (pendingTrackInfoItem != null)
                                    {
                                        showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                                    }
                                }

                            };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    TrackInfoCallback listener = new
                        TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                if (info != null)
                                {
                                    // A null album becomes "" so infoAvailable can test its
                                    // length. Only the album goes into the title.
                                    infoAvailable(info.album != null ? info.album : "", info.artist, info.year);
                                }
                                else
                                {
                                    noInfoAvailable();
                                }
                            }

                            public void infoAvailable(final String album, final String artist, final String year)
                            {
                                trackInfoTask = null;

                                if (pendingTrackInfoItem != null)
                                {
                                    // The album is added in brackets: title "Intro" and album
                                    // "Live" give "Intro (Live)"; with no album the title stays as
                                    // it is.
                                    String new_title = album.length() > 0 ? item.title + " (" + album + ")" : item.title;
                                    pendingTrackInfoItem.title = new_title;
                                    showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                                }
                            }

                            // showTrackInfo clears the task and pending fields itself, so this
                            // path needs no separate reset.
                            public void noInfoAvailable()
                            {
                                if (pendingTrackInfoItem != null)
                                {
                                    showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                                }
                            }
                        };

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new
                            AssetMetadataTask(listener);

                        trackInfoTask = task;

                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset uris are relative to the playlist folder. For example, folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder
                            // opens the uri as it is.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            AssetFileDescriptor fileDescriptor = this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        }
                        catch (IOException e)
                        {
                            // Opening the asset failed, so the fetch never starts. The state is
                            // cleared, and removing the progress dialog plus the error toast are
                            // posted to run after the current dialog preparation.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Radio257264.this, getString(R.string.error_getting_track_info, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask task = new
                            RemoteMetadataTask(listener);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No item was pending, for example after a restore that carried none, so only an
                // error toast is shown.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(Radio257264.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Refreshes an expandable playlist when the user comes back. The manager's stored status
     * decides the route: EXPANDED expands again from the sources, SAVED reloads the file if it is
     * at most 86,400,000 ms (one day) old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio257264_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that this instance is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title text under the keys
     * onCreate reads back. The pending fetch item is saved only when present; onCreate takes its
     * presence to mean the progress dialog was open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the dialog's view so that onPrepareDialog can
        // restore the same position after recreation.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService once (guarded by the bound and requested flags),
     * and registers the audio, ringtone and playlist receivers. localBroadcastManager must already
     * be set by onCreate. Each receiver is registered only when its field is null, and onStop
     * nulls them, so every start registers a fresh set. updatePlaybackUi does nothing until the
     * service has connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            final Intent bind_intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this class passes to the audio service on every path.
            bind_intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(bind_intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds the service and resets both bind flags so
     * the next onStart binds again, and unregisters the receivers. It also drops the cached title
     * and seek bar views and stops the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio257264_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // updatePlaybackUi only writes the title when trackTitleView is null, so clearing it makes
        // the next update put the current now-playing text back.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Asks Playlist whether the type and file resource arrays describe sources that need
     * expansion; the answer picks between loading and a direct resource build in onCreate.
     */
    private boolean playlistIsExpandable()
    {
        boolean result = Playlist.isExpandable(this, R.array.Radio257264_track_types, R.array.Radio257264_track_files);
        return result;
    }

    /**
     * The refresh menu item, or null when the menu hasn't been built yet or the item was removed.
     * updateRefreshItem and stopRefreshAnimation use it to show and hide progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * @param menu Options menu instance.
     * @return True if we should display the menu, otherwise false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon when enabled, and removed
        // from the menu otherwise.
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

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
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists. If updateRefreshItem ran before
        // the menu existed, progressWhenReady is still set, and the progress starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressWhenReady)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the parent class's three-argument onCreateOptionsMenu overload with the inflater
        // already used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad goes into the contentAdLayout container, the same one onCreate fills.
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the list position, and
     * onContextItemSelected decodes both. With the values the flags are given at declaration, only
     * the info and share entries are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isNonGsmPhone, the same device check setItemAsSound
            // applies.
            if (ringtoneAllowed && isNonGsmPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the playlist position and the group id selects
     * the action. Id -1 and unknown groups go to the superclass. Actions that start playback or a
     * download set logEvent so the analytics calls run at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();

        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int group_id = item.getGroupId();
        boolean logEvent = false;

        switch(group_id)
        {
            case 6: // Track info.
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // Stores the item and opens the progress dialog; its onPrepareDialog reads
                        // pendingTrackInfoItem and starts the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            case 1: // Ringtone.
            {
                if(ringtoneAllowed)
                {
                    // Write-settings access is settled first; setTrackSound then deals with the
                    // storage permission.
                    if(canWriteSettings())
                    { // We either have WRITE_SETTINGS rights or permission isn't required.
                        setTrackSound(1, position);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(1, position);
                    }
                }

                break;
            }

            case 2: // Notification sound.
            {
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    { // We either have WRITE_SETTINGS rights or permission isn't required.
                        setTrackSound(2, position);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(2, position);
                    }
                }

                break;
            }

            case 3: // Alarm sound.
            {
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    { // We either have WRITE_SETTINGS rights or permission isn't required.
                        setTrackSound(3, position);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(3, position);
                    }
                }

                break;
            }

            case 4: // Share.
            {
                if(shareAllowed)
                {
                    int sharePosition = position;
                    String message;
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem current_track = playlist.getItem(sharePosition);

                        if(current_track != null)
                        {
                            String trackDescription = describeTrack(current_track);

                            // Falls back to a message built from the app name when the description
                            // comes out empty.
                            if (trackDescription.length() == 0)
                            {
                                trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                            }

                            message = trackDescription;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }

                break;
            }

            case 11: // Download, then play.
            {
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if(track != null)
                    {
                        if(track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one with equal intent data, which would otherwise be reused
                            // instead of created.
                            final int request_code = IdGenerator.next();
                            final Playlist plist = playlist;
                            final String title = track.title;

                            final Intent autoplay_intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                            autoplay_intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                            autoplay_intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

                            if(plist != null)
                            {
                                autoplay_intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", plist.id);
                            }

                            autoplay_intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257264_PlaylistManager.getActionPrefix());

                            if(title != null && !title.isEmpty())
                            {
                                autoplay_intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                            }

                            final Intent load_intent = Radio257264_PlaylistManager.buildLoadIntent(this, "Radio257264_playlist.json");
                            // The play intent also carries a PendingIntent for loading the saved
                            // playlist file, with its own generated request code.
                            autoplay_intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
                            final PendingIntent play_intent = PendingIntent.getService(this, request_code, autoplay_intent, 0);

                            if(play_intent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // The bound cache service is used directly when available;
                                // otherwise the same download is requested by intent, passing the
                                // play PendingIntent as the autoplay action.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(track.uri, false, true, play_intent);
                                }
                                else
                                {
                                    final Intent cache_intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cache_intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                    cache_intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    cache_intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", play_intent);
                                    this.startService(cache_intent);
                                }

                                logEvent = true;
                            }
                        }
                    }
                }

                break;
            }

            case 12: // Download.
            {
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if(track != null)
                    {
                        // Only downloadable tracks that are not live streams are downloaded; other
                        // choices do nothing.
                        if(track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(track.uri);
                            }
                            else
                            {
                                Intent cache_intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cache_intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                cache_intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                this.startService(cache_intent);
                            }
                        }
                    }
                }

                break;
            }

            case 13: // Cancel download.
            {
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if(track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: // Play.
            {
                int playPosition = position;
                playTrack(playPosition);
                logEvent = true;
                break;
            }

            case 16: // Pause.
            {
                int pausePosition = position;

                if(audioService != null && playlist != null)
                {
                    // Pause and stop apply only when the service is playing this playlist and the
                    // chosen row is its current track; other rows are ignored.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pausePosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause_intent);
                    }
                }

                break;
            }

            case 17: // Stop.
            {
                int stopPosition = position;

                if(audioService != null && playlist != null)
                {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(stopPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop_intent);
                    }
                }

                break;
            }

            case 18: // Reset playback position.
            {
                int resetPosition = position;

                if(audioService != null && playlist != null)
                {
                    boolean forceListUpdate = false;

                    // On the current track both the player position and the cached progress are
                    // reset. On another track only the cached progress is reset, and only when the
                    // cache service is bound. In both cases the list is redrawn so the row shows
                    // the cleared progress.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resetPosition))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(resetPosition), 0);
                        }

                        forceListUpdate = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(resetPosition), 0);
                        forceListUpdate = true;
                    }

                    if(forceListUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: // Delete download.
            {
                if(playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if(track != null)
                    {
                        // The bound cache service deletes directly; otherwise a DELETE intent asks
                        // the cache service to do it.
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCache(track.uri);
                        }
                        else
                        {
                            Intent delete_intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            delete_intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            this.startService(delete_intent);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        if(logEvent)
        {
            getEventName();
            this.getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * @param item Selected menu item.
     * @return True to consume item selection, otherwise false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // handled stays true for actions fully dealt with here. The shuffle cases set it false
        // even after acting, so the superclass also receives those items. The repeat cases do the
        // same when there is no playlist.
        int itemId = item.getItemId();
        boolean handled = true;

        switch(itemId)
        {
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop_intent);
                }

                break;
            }

            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                // This screen always answers "no current track" for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.share:
            {
                String message = "";

                // When the service has a track, the share text is its now-playing text (unless it
                // is the no_track placeholder) followed by the item's shareable uri. Without a
                // service track, the current playlist item is described by describeTrack. If both
                // give nothing, the app name is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();

                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem current_track = audioService.getCurrentItem();

                    if (current_track != null && current_track.hasShareableUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += current_track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current_item = playlist.getCurrentItem();
                    String description = describeTrack(current_item);
                    message = description;
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }

            default:
            {
                handled = false;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * @param menu The options menu as last shown or first initialized
     *             by onCreateOptionsMenu().
     *
     * @return Return true for the menu to be displayed, otherwise false.
     * True is returned by default.
     */
    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started in setTrackSound. Codes 1, 2 and 3 map to
     * ringtone, notification and alarm and use the stored position in pendingTrackType. An empty
     * or denied result does nothing. The pending values are cleared for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {

        case 1:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case 2:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case 3:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Returns the stored PLAYLIST_MODE. Without one it falls back to the local playlist's mode,
     * then the service's, then SEQUENTIAL. A stored name that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        final SharedPreferences settings = getAudioPreferences();
        final String storedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons and list, and restores the
     * dialog and refresh state. It then reads auto-play requests from the launching intent and
     * starts getting the playlist. If the manager is already loading or expanding, it waits for
     * its broadcast. Otherwise an expandable playlist is loaded from file, and a plain one is
     * built straight from resource arrays and shown.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // localBroadcastManager is set before anything else because onStart registers receivers on
        // it.
        setToolbarTitle(R.string.Radio257264_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();

            if (stubInflated == null)
            {
                // If inflation returned nothing, the stub is hidden so the layout reserves no
                // space for controls.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppInfo.getAppNameRes(this);
        }

        boolean showingInfoDialog = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the info fetch was in progress; showingInfoDialog then
            // forces a fresh playlist load below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
            {
                showingInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // Auto-play requests from the intent apply only on a fresh start, not on recreation.
            // For example, "AutoPlayTrack" 2 plays track 2 once playlist and service are both
            // ready, if the service is stopped or paused on another list.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (Radio257264_PlaylistManager.isLoadingOrExpanding(this))
        {

            // While the manager is busy, the flags are computed on a fresh start only; a restored
            // instance keeps its saved values. If the manager is expanding, the refresh progress
            // is shown.
            if (savedInstanceState == null)
            {
                playlistExpandable = playlistIsExpandable();
                needRefreshAction = playlistExpandable;
            }

            if (Radio257264_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }
        else
        {
            playlistExpandable = playlistIsExpandable();

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A restored track info dialog forces a fresh load; otherwise a day-old playlist is accepted.
                long maxAge = showingTrackInfo || showingInfoDialog ? 0 : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the list can be shown at once without the manager service.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257264/radio_playlist_964542_661033_257264";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio257264_track_files, R.array.Radio257264_track_titles, R.array.Radio257264_track_descriptions, R.array.Radio257264_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * A swatch colour of -1 means none was found, so the controls keep their background. The
     * foreground colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int foregroundColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (mainLayout != null)
            {
                mainLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    /**
     * Named preferences file for the audio modes (PLAYLIST_MODE, REPEAT_MODE), separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        final SharedPreferences result = getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible (the
     * layout manager returns -1). It also stores the playlist's playback state name and current
     * index. commit() writes synchronously, so the values are on disk before the activity may be
     * killed.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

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
     * Creates the two dialogs used here. Id 2 inflates the track info layout and keeps it in
     * trackInfoView, which onPrepareDialog and onSaveInstanceState look into. Id 3 is an
     * indeterminate progress dialog shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog result;

        switch (id)
        {
            case 2:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancel_listener).create();
                break;
            }

            case 3:
            {
                ProgressDialog progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) creates and prepares it afresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };

                progress_dialog.setOnCancelListener(cancel_listener);
                result = progress_dialog;
                break;
            }

            default:
            {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the bound audio service. On connect it updates the controls, resumes blinking if
     * this playlist is paused, and syncs playlists: an empty service list gets this one, and an
     * equal list is adopted so index and state come from the service. Any pending auto-play then
     * runs under the same stopped-or-paused-on-other-list rule as refreshList.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // The service's instance replaces the local one and the adapter is pointed at
                    // it, so the list and the player then share one object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Worked out after the sync above, so a paused service with this same list is not
                // restarted.
                boolean newContent = !playlist.isSameAs(audioService.getPlaylist());

                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && newContent)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || audioService.isPaused() && newContent)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the bound cache service, switches it to the shared cache file and prefetches this
     * screen's cache file. Disconnection clears the bound flag and any cache operation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257264_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            cacheOperation = null;
        }
    };

    /**
     * Colours the control icons and text. foregroundColor -1 means the toolbar theme's primary
     * colour is used (when the theme attribute is set); otherwise the given colour is used. The
     * tint colour is also worked out from the theme's accent, but the icons and text here all use
     * toolbarTextColor. SRC_IN replaces each icon's colours while keeping its alpha shape.
     */
    private void applyToolbarColor(int foregroundColor)
    {
        if (foregroundColor == -1)
        { // We're using the default palette colors.
            int toolbarThemeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarThemeId));
            }
        }
        else
        {
            toolbarTextColor = foregroundColor;
        }

        toolbarTintColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarThemeId), toolbarTextColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitlePanel = (TextView) findViewById(R.id.track_title);

        if (trackTitlePanel != null)
        {
            trackTitlePanel.setTextColor(toolbarTextColor);
        }

        TextView timeCurrentPanel = (TextView) findViewById(R.id.time_current);

        if (timeCurrentPanel != null)
        {
            timeCurrentPanel.setTextColor(toolbarTextColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);

        if (stopIcon != null)
        {
            stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks up the elapsed-time view on first use and caches it; setting text is skipped if the
     * layout has no such view.
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same as this one. Broadcast handling and the control updates all depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return result;
    }

    /**
     * Syncs the controls with the service, but only when it is playing this playlist. A position
     * of -1 shows "0:00". While playing, progressUpdater is scheduled one second ahead to keep the
     * time moving.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTimeText(time);

                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    String time = "0:00";
                    setTimeText(time);
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Records the text in statusText so it survives recreation, then shows it once the title view
     * can be found.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * From API 23 (M) writing system settings needs a user grant; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * True when no TelephonyManager is available or the device reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the given position. It marks the index current, takes the item from the adapter,
     * hands the playlist to the service and sends its play action with the index. Nothing is sent
     * when the adapter has no item there or the service isn't bound yet.
     */
    private void playTrack(final int current_index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(current_index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? adapter.getItem(current_index) : null;

        if (currentTrack != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", current_index);
                startService(intent);
                // Cleared so updatePlaybackUi rewrites the title with the new track.
                trackTitleView = null;

                // With no live binding, the play intent is also used to bind; updatePlaybackUi
                // then runs from onServiceConnected instead.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once a second. It reschedules itself only while the
     * service reports playing, so pausing or stopping ends the loop. It posts through the seek bar
     * when present, otherwise through the time view.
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
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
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
     * Handles the control buttons. Play sends this playlist with its current index (0 without a
     * playlist). Prev and next go to the service when it is playing this list, and otherwise move
     * the local index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(final View view)
    {
        if(view != null)
        {
            int i = view.getId();

            if(i == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int requestedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    play_intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", requestedIndex);
                    play_intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(play_intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(i == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause_intent);
                }
            }
            else if(i == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop_intent);
                }
            }
            else if(i == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent previous_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previous_intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(i == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent next_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next_intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(i == R.id.indicator_shuffle)
            {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(i == R.id.indicator_repeat)
            {
                switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Collapses the refresh action view that shows progress and clears any pending request to
     * start it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Expands the refresh action view to show progress. If the menu isn't built yet, it sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshItem()
    {
        boolean startingProgress;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startingProgress = false;
        }
        else
        { // The menu isn't ready yet; start the progress once it is.
            startingProgress = true;
        }

        progressWhenReady = startingProgress;
    }

    /**
     * Updates the controls from audio service broadcasts. Everything is ignored unless the service
     * is playing this playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch(playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Stopping clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null)
                        {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the list so row indicators match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seek_position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setTimeText(TimeFormatter.format(seek_position));
                }
                else
                {
                    int seek_position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seek_position));
                }
            }
            else if("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Text that arrives while the service
                // is stopped blanks the title, unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action needed.
            }
            else if("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new list, merge it
     * with the service's list and refresh the UI. NOT_LOADED falls back to expanding from the
     * sources. An ERROR while expanding stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old list before it is replaced, so updateService means
                // the service had no list or the previous one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio257264_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // A loaded list always starts with repeat OFF and the stored shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if(audioService != null && loadedPlaylist != null)
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        // The service keeps its own list when that list is unrelated to the loaded one.
                        boolean useNewList = true;

                        if (serviceList != null)
                        {
                            // Called before the list comparisons below.
                            Playlist.ensureInitialized();

                            // If the service list matches, the new list replaces it. If it is only
                            // the same list in another form, the service's current track is found
                            // in the new list. Otherwise the service keeps its own list.
                            if (!serviceList.matches(playlist))
                            {
                                if (serviceList.isSameAs(loadedPlaylist))
                                {
                                    int index = serviceList.getCurrentIndex();

                                    // The service's index is trusted only while it still points at
                                    // the service's current item. If not, the item is searched in
                                    // the new list, first as an item and then by uri. For example,
                                    // a track at index 4 that sits at 2 after reordering makes
                                    // index 2 current.
                                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        index = currentItem != null ? loadedPlaylist.indexOf(currentItem) : -1;

                                        if (index == -1 && currentItem != null)
                                        {
                                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                                        }
                                    }

                                    if (loadedPlaylist.isValidIndex(index))
                                    {
                                        loadedPlaylist.setCurrentIndex(index);
                                    }
                                }
                                else
                                {
                                    useNewList = false;
                                }
                            }

                            if (useNewList)
                            {
                                // The new list takes over the player's state so the rows show
                                // whether it is playing or paused.
                                loadedPlaylist.playbackState = audioService.getState();
                            }
                        }

                        if (useNewList)
                        {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 3;
                        }
                    }

                    refreshList();
                    // The merged list is written back to file straight after loading.
                    savePlaylist();
                    // When updateService was true, the service is switched to the new list even if
                    // the block above chose to keep its own.
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this list resumes the time blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same merge as PLAYLIST_LOADED, but nothing is saved here because the expand
                // request asked the manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio257264_PlaylistManager.getCurrentPlaylist();

                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if(audioService != null && expandedPlaylist != null)
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        // The service keeps its own list when that list is unrelated to the expanded one.
                        boolean useNewList = true;

                        if (serviceList != null)
                        {
                            Playlist.ensureInitialized();

                            if (!serviceList.matches(playlist))
                            {
                                if (serviceList.isSameAs(expandedPlaylist))
                                {
                                    int index = serviceList.getCurrentIndex();

                                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        index = currentItem != null ? expandedPlaylist.indexOf(currentItem) : -1;

                                        if (index == -1 && currentItem != null)
                                        {
                                            index = expandedPlaylist.indexOfUri(currentItem.uri);
                                        }
                                    }

                                    if (expandedPlaylist.isValidIndex(index))
                                    {
                                        expandedPlaylist.setCurrentIndex(index);
                                    }
                                }
                                else
                                {
                                    useNewList = false;
                                }
                            }

                            if (useNewList)
                            {
                                expandedPlaylist.playbackState = audioService.getState();
                            }
                        }

                        if (useNewList)
                        {
                            audioService.setPlaylist(expandedPlaylist);
                            audioService.playerType = 3;
                        }
                    }

                    refreshList();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Progress stops even if no expanded list was available.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev661033.app964542.Radio257264.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String action_status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

                if(action_status != null)
                {
                    // The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(action_status);

                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the player, off the UI thread.
     * activity must be set before execute. It returns whether any entry changed, and onPostExecute
     * then redraws the list. With a service bound it also corrects playing, streaming and paused
     * statuses. Without one it only checks file presence. The loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257264 activity;

        @Override
        protected Object doInBackground(final Object[] items)
        {
            final Playlist list = activity.playlist;
            boolean changed = false;

            if(list != null && activity.audioCacheService != null)
            {
                final boolean persistent = CacheSettings.isCacheEnabled();
                final boolean auto_start = CacheSettings.isDownloadEnabled();

                if(activity.audioService != null)
                {
                    // The service's current track counts only when the service is playing this
                    // playlist; otherwise an empty item is used so no row is active.
                    final boolean synced = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem current_track = synced ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int list_size = activity.playlist.size();

                    for(int index = 0; index < list_size && !isCancelled(); ++index)
                    {
                        final AudioItem track = activity.playlist.getItem(index);

                        if(track != null)
                        {
                            final String source = track.uri;
                            final boolean is_active = track.isSameAs(current_track);

                            if(activity.audioCacheService.isDownloaded(source))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(source);

                                if (item.cached)
                                {
                                    // A file counts as present only when persistent caching is on,
                                    // the entry has a file name, and that file exists at the cache
                                    // path. With caching off, every cached flag is therefore
                                    // cleared.
                                    boolean file_present = persistent && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(item.fileName))).exists();

                                    if (!file_present)
                                    {
                                        activity.audioCacheService.setFlag(source, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean file_present = persistent && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(item.fileName))).exists();

                                    if (file_present)
                                    {
                                        activity.audioCacheService.setFlag(source, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Read from the item fetched before the updates above.
                                CacheItem.CacheState status = item.state;

                                // Queued entries start downloading when automatic download is
                                // enabled, except live streams and tracks that can't be
                                // downloaded.
                                if (auto_start && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A row left marked as playing or streaming that isn't the
                                    // service's active track is set to STOPPED.
                                    if (!synced || !is_active)
                                    {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if(synced && is_active)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    final int list_size = activity.playlist.size();

                    for(int index = 0; index < list_size && !isCancelled(); ++index)
                    {
                        final AudioItem track = activity.playlist.getItem(index);

                        if(track != null)
                        {
                            final String source = track.uri;

                            if(activity.audioCacheService.isDownloaded(source))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(source);
                                boolean file_present;

                                if (item.cached)
                                {
                                    file_present = persistent && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(item.fileName))).exists();

                                    // Cached and present: nothing changes, so the row is skipped
                                    // without setting changed.
                                    if (file_present)
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setFlag(source, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries need checking when there is no
                                    // cached flag.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    file_present = persistent && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(item.fileName))).exists();

                                    if (file_present)
                                    {
                                        activity.audioCacheService.setFlag(source, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task's generic result type is Object; onPostExecute
            // casts it back.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(final Object newData)
        {
            final Boolean changed = (Boolean) newData;

            if(!isCancelled())
            {
                // The list is redrawn only if something changed, keeping the redraw off quiet
                // passes.
                if(changed.booleanValue())
                {
                    if(activity.recyclerView != null)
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
    }
}
