/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. The playlist comes from
 * Radio257265_PlaylistManager: this activity starts that service with LOAD, EXPAND or SAVE
 * actions, and the result returns as a local broadcast while the Playlist object itself passes
 * through the manager's static setLastPlaylist/getLastPlaylist. Three receivers registered in
 * onStart and removed in onStop keep the buttons, title, time text and list in step with the
 * service. A per-track context menu offers track info, share, download through AudioCacheService
 * and setting the track as a ringtone through SetRingtoneService after the write-settings and
 * storage permissions are granted. Most UI updates first check isPlaybackActive, so they apply
 * only while the service plays this activity's own playlist.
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

public class Radio257265 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * track-info dialog is reached by first showing the progress dialog, whose preparation starts
     * the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending set-as request, so it must differ from the runtime-permission codes below.
     */
    private static final int RESULT_REQUEST_WRITE_SETTINGS = 50;

    /**
     * These serve both as runtime-permission request codes and as the value kept in
     * pendingRequestCode; setAsWithPermission and onRequestPermissionsResult map them to ringtone
     * types 1, 2 and 4 in that order.
     */
    private static final int RESULT_REQUEST_SET_AS_RINGTONE = 1;
    private static final int RESULT_REQUEST_SET_AS_NOTIFICATION = 2;
    private static final int RESULT_REQUEST_SET_AS_ALARM = 3;

    /**
     * Context-menu group ids; onCreateItemContextMenu puts the action in the group id and the
     * playlist index in the item id, and onContextItemSelected switches on the group and reads the
     * index back from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY_LATER = 15;
    private static final int CONTEXT_MENU_PAUSE_AFTER_CURRENT = 16;
    private static final int CONTEXT_MENU_STOP_AFTER_CURRENT = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet looked up; onCreate resolves it once and the share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int appNameRes = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * A set-as request waiting on a permission: pendingRequestCode holds the RESULT_REQUEST_*
     * constant and pendingType holds the playlist index; -1 in either means nothing is pending,
     * and every dialog outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamSource = PlayerType.STREAM;
    private MenuItem refreshItem;

    /**
     * Contents of the track-info dialog; onPrepareDialog reads them to fill the view and
     * onSaveInstanceState stores them so the dialog can be rebuilt after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * gettingTrackInfo is the item whose metadata is being fetched and infoTask is that fetch;
     * both are cleared when the result or an error arrives, when the progress dialog is cancelled,
     * and in onDestroy.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask infoTask;
    /**
     * True while the track-info dialog is open; its OK and cancel listeners clear it, and onCreate
     * uses it to decide whether to reload the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
     * recomputes both values from the theme or the toolbar swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    private int swatchColor;

    private boolean playlistIsExpandable;
    /**
     * Set true when the system asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean instanceRetained;

    /**
     * startProgressWhenReady records that the refresh animation was asked for before the refresh
     * menu item existed; onCreateOptionsMenu starts it once the item is found. needRefreshAction
     * decides whether that item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string when playback stops.
     */
    private String statusText;

    /**
     * Read by isNewUrl; a live stream whose uri equals this value gets its info dialog without a
     * metadata request. It is saved and restored with the instance state.
     */
    volatile String lastFailedUrl;
    private Playlist playlist;

    private AudioService audioService;
    /**
     * serviceBound follows the audioConnection binding; serviceStarted stops onStart and playTrack
     * from binding twice while a bind is still pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These gate the ringtone, notification and alarm entries of the context menu and their
     * handlers; with the values set here only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Bound AudioCacheService and related state; when audioCacheService is null the download and
     * delete paths fall back to sending intents to the service instead.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader serviceTask;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * The blinker toggles blinkOn on each tick and shows or hides the elapsed-time text
     * accordingly, making the time flash while playback is paused; the Playing, Preparing and
     * Stopped states stop it and make the text visible again.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so runnables posted from metadata task
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * autoPlayTrack is the index requested by the launching intent, -1 for none; autoPlayOnStart
     * asks for track 0 on a fresh launch. Both are consumed once by refreshPlaylistView or
     * onServiceConnected, whichever sees the service and playlist first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                // A position of -1 means the service has none, and the time text falls back to
                // 0:00.
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself only while the service reports playing, so the loop
                // ends by itself when playback stops; refreshPlaybackUi starts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
                return;
            }

            // Without a seek bar the same update runs on the time text alone, posting through
            // currentTimeView to keep the one-second cadence.
            int pos = audioService.getPosition();
            if (pos != -1)
                setCurrentTimeText(TimeFormatter.format(pos));
            else
                setCurrentTimeText("0:00");
            if (audioService.isPlaying())
                currentTimeView.postDelayed(progressUpdater, 1000L);
        }
    };

    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION, comes from a row that is no longer
        // bound and is ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // An invalid index adds no entries, so no context menu is built for that row.
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        // Each entry carries the row index as its item id, which onContextItemSelected later uses
        // to fetch the same track.
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtones are offered only when isPhoneCapable reports a phone radio; startSetRingtone
        // repeats this check for type 1.
        if (ringtoneAllowed && isPhoneCapable())
            menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Ends in startSetRingtone once WRITE_EXTERNAL_STORAGE is held. If it is missing, the request
     * is remembered in the pending fields and the permission is asked for, optionally after a
     * rationale dialog; onRequestPermissionsResult then finishes the job using the same request
     * code.
     */
    private void setAsWithPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingType = index;
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the system request is made only after the user confirms,
            // and it reuses pendingRequestCode so the result reaches the matching case in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio257265.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
                return;
            }

            // No rationale needed: request straight away with the type as request code; the
            // pending fields stay set for the callback.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already held: map the request constant to a ringtone type, for example
        // RESULT_REQUEST_SET_AS_ALARM (3) gives startSetRingtone(index, 4), and
        // RESULT_REQUEST_SET_AS_NOTIFICATION (2) gives type 2.
        switch (type)
        {
        default:
            break;
        case RESULT_REQUEST_SET_AS_RINGTONE:
            startSetRingtone(index, 1);
            break;
        case RESULT_REQUEST_SET_AS_NOTIFICATION:
            startSetRingtone(index, 2);
            break;
        case RESULT_REQUEST_SET_AS_ALARM:
            startSetRingtone(index, 4);
            break;
        }

        // The request is complete, so the pending state is cleared to keep onActivityResult from
        // repeating it.
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file if it is no older than
     * maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the second leads to loadExpandedPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.action.LOAD", null, this, Radio257265_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257265_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds share text for one track. With title "Song", album "A", no artist and year "1999" the
     * inner text is "Song (A, 1999)"; a shareable uri is appended after a space. With no title the
     * uri alone is used. The result is always passed through the listening_to format, including
     * for a null item.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part lists whichever of album, artist and year are present, in
                // that order, separated by commas; with only an artist "X" it becomes " (X)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    itemTitle += " (";
                    if (hasAlbum)
                    {
                        itemTitle += album;
                        if (hasArtist)
                        {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        itemTitle += artist;
                        if (hasYear)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                if (item.hasShareableUri())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += item.uri;
                }

                text = itemTitle;
            }
            else
            {
                String itemUrl = item.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0))
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Called from metadata task callbacks as well as directly. It clears the task fields at once,
     * then posts the dialog work through handler so removing the progress dialog and showing the
     * info dialog happen on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String text = "";
                    // StreamInfo.empty() is compared by reference; that instance, like null, means
                    // no stream metadata, so only the item title is shown.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        // When the stream reports a current song, it goes under the item title
                        // after a blank line.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds the stream status block: online or offline from a non-zero
                        // status, then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        text = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        text += newline;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        text += newline;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        text += newline;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners);
                        text += newline;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    // Artist, album and year are blanked so values from an earlier dialog do not
                    // reappear; onPrepareDialog hides the sections whose text is empty.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog uses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
    }

    /**
     * The same listener handles both buttons, so callers switch on which; the cancel listener
     * covers dismissal by back or touch outside, where no button listener runs.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Keeps three copies of the shuffle mode in step: this activity's playlist, the service's
     * playlist and the PLAYLIST_MODE preference that getPlaylistMode reads first. commit writes
     * synchronously. A null or empty message suppresses the toast, as the options menu does.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = newMode;

        if (audioService != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
                svcPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern for repeat mode: the service, this activity's playlist and the REPEAT_MODE
     * preference are updated, then an optional toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * True only for a non-null url that differs from lastFailedUrl; a null url gives false, so for
     * a live stream with no uri onPrepareDialog shows the dialog without fetching metadata.
     */
    private boolean isNewUrl(String url)
    {
        boolean result = false;
        if (url != null)
        {
            if (!url.equals(lastFailedUrl))
                result = true;
        }

        return result;
    }

    /**
     * The playing look applies only when the service is playing this activity's playlist;
     * otherwise play is shown even if the service is busy with another list. Exactly one of the
     * two buttons is visible, and each is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Used on API 23 and up when the app cannot write system settings. After the user confirms,
     * the system write-settings screen for this app's own package opens, and onActivityResult,
     * keyed by RESULT_REQUEST_WRITE_SETTINGS, resumes the request stored in the pending fields.
     */
    private void requestWriteSettingsPermission(final int type, int index)
    {
        pendingRequestCode = type;
        pendingType = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                    startActivityForResult(intent, RESULT_REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the current track position where possible
    private void switchPlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;

        // If the service has no playlist, the new one is handed over without index or state
        // changes.
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
        {
            Playlist.ensureInitialized();
            // When the service is not on this activity's current list, the new list is adopted
            // only if it is the same list as the service's; otherwise the service keeps playing
            // its own list untouched.
            if (!svcPlaylist.matches(playlist))
            {
                if (!svcPlaylist.isSameAs(newPlaylist))
                    return;

                // The service's index is kept unless it is -1 or no longer points at the item
                // actually playing; then the playing item is looked up in the new list, first by
                // item and then by uri. For example, if the service sits at 4 but the playing item
                // is now at 5 in the new list, the index becomes 5.
                int index = svcPlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(current.uri);
                    }
                    else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // Copies the service's playback state so the adapter and later saves reflect what the
            // service is doing.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast is reused.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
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
     * A color of -1 means use the toolbar theme's primary color; if the theme attribute is
     * missing, toolbarColor keeps its previous value. The accent is then taken from the theme with
     * toolbarColor as its fallback, and the tint is applied to the play, pause and stop icons and
     * the title and time text.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context toolbarThemeStyle = ThemeUtils.loadTheme(this, toolbarTheme);
                color = toolbarColor = ThemeUtils.getPrimaryColor(toolbarThemeStyle);
            }
        }
        else
            toolbarColor = color;
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarThemeStyle = ThemeUtils.loadTheme(this, toolbarTheme);
            toolbarAccentColor = ThemeUtils.getAccentColor(toolbarThemeStyle, toolbarColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView player = (TextView) findViewById(R.id.track_title);
        if (player != null)
            player.setTextColor(toolbarColor);
        player = (TextView) findViewById(R.id.time_current);
        if (player != null)
            player.setTextColor(toolbarColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Type is 1, 2 or 4 as named by getRingtoneTypeName. The request is refused with a toast when
     * external storage is not mounted, the playlist or item is missing, the item is a live stream,
     * or a ringtone is asked for on a device without telephony; otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist pl = playlist;
        if (pl != null)
        {
            AudioItem item = null;
            if (pl.isValidIndex(index))
                item = pl.getItem(index);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneCapable() && (ringtoneType == 1))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up once and cached; onStop does not clear it, unlike the title view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist cursor, then reads the item from the adapter and stops if there is none.
     * The service gets this playlist and a play intent carrying the index; auto-play is turned
     * off. Clearing trackTitleView makes refreshPlaybackUi fetch the new now-playing title. If the
     * service is not bound yet, it is bound here and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Stores the text in statusText as well, so it survives recreation and the Stopped handling
     * can compare against it.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays. A playlist built locally from the
     * same path and modes is stored as the manager's last playlist before the EXPAND request is
     * sent, along with the array ids, the file name and SAVE_AFTER_EXPANDING. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void loadExpandedPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257265_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257265/radio_playlist_964542_661033_257265";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        // Repeat is reset to OFF for a rebuilt list, while shuffle follows getPlaylistMode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Playlist lastPlaylist = expander.build();
        Radio257265_PlaylistManager.setLastPlaylist(lastPlaylist);

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257265_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257265_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257265_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257265_track_types);

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257265_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one; then scrolls to the row saved by
     * savePlaylistState.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257265));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(first);
        }

        // Auto-play waits until both the playlist and the service exist; onServiceConnected
        // repeats the same check for the case where the playlist arrives first.
        if (playlist != null && audioService != null)
        {
            // An explicit track from the launch intent takes precedence over auto-play of track 0.
            // Either fires only if the service is stopped, or paused on a different list, so
            // playback already in progress is not interrupted; both flags are cleared so it
            // happens at most once.
            if (autoPlayTrack >= 0)
            {
                boolean sameAsPlaybackList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaybackList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean sameAsPlaybackList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaybackList))
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shared preference file holding the PLAYLIST_MODE and REPEAT_MODE values written by
     * setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getPlaylistPreferences()
    {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the saved preference, then this activity's playlist, then the service, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPlaylistPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        boolean hasMode = (shuffleMode != null);

        if (!hasMode)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
        }

        if (shuffleMode == null)
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index; refreshPlaylistView restores the scroll position from listIndex. Runs in
     * onPause and before a refresh.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
            return;

        int firstViewableIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstViewableIndex == RecyclerView.NO_POSITION)
            firstViewableIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstViewableIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The gate used across this class: true only when the service and playlist exist and the
     * service's playlist is the same list as this activity's.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean invalidateMenu = false;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else
            invalidateMenu = true;

        startProgressWhenReady = invalidateMenu;
    }

    /**
     * Also clears the deferred request, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this activity's list. The title is fetched from
     * the service only when trackTitleView is null, which playTrack and onStop arrange. The time
     * text is set from the current position and the one-second updater is started while playing;
     * the buttons are updated in either case.
     */
    private void refreshPlaybackUi()
    {
        if ((audioService == null) || !isPlaybackActive())
            return;

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
            {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int pos = audioService.getPosition();
            String timeText = "0:00";
            if (pos != -1)
                timeText = TimeFormatter.format(pos);
            setCurrentTimeText(timeText);
            if (audioService.isPlaying())
            {
                if (currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
            setCurrentTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist object is handed over through the manager's static slot before the SAVE intent
     * is sent, so the service saves this instance to the named file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.action.SAVE", null, this, Radio257265_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257265_playlist.json");
        Radio257265_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257265_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code of the settings screen is not used; canWriteSettings is checked again. If
     * writing is now allowed and a request is pending, setAsWithPermission resumes it and may
     * still ask for storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RESULT_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingType != -1))
                    setAsWithPermission(pendingRequestCode, pendingType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Connection for AudioService; the binder is a ServiceBinder whose serviceRef yields the
     * service instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh first so the buttons and time reflect the service before the playlist is
            // reconciled; a paused service on this list starts the blinking time.
            refreshPlaybackUi();

            if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                if (blinker != null)
                    blinker.start();

            if ((playlist != null) && (audioService != null))
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service gets this activity's playlist. If the service already holds the
                // same list, the activity adopts the service's instance so both share one cursor
                // and state, and the adapter is pointed at it.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // Same one-shot auto-play rule as in refreshPlaylistView: only when the service is
                // stopped, or paused on another list, and the flags are cleared afterwards.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is reset; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected it switches to the shared audio_cache.dat
     * cache and prefetches this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257265_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Handles the control buttons. Play hands this playlist to the service and asks it to play the
     * current index, or 0 when there is no playlist; pause and stop only forward an action to the
     * service.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaybackActive())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * The item id is the playlist index set in onCreateItemContextMenu, and -1 goes to the
     * superclass. Cases that break out of the switch still reach the final return true, so the
     * event is consumed even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId())
        {
        // Stores the track and shows the progress dialog; onPrepareDialog for that dialog reads
        // gettingTrackInfo and starts the metadata task.
        case CONTEXT_MENU_INFO:
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null)
                {
                    trackItem.type.isLiveStream();
                    gettingTrackInfo = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Set-as requests first need the write-settings permission on API 23 and up;
        // setAsWithPermission then handles the storage permission.
        case CONTEXT_MENU_RINGTONE:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    setAsWithPermission(RESULT_REQUEST_SET_AS_RINGTONE, itemId);
                else
                    requestWriteSettingsPermission(RESULT_REQUEST_SET_AS_RINGTONE, itemId);
                return true;
            }
            break;
        case CONTEXT_MENU_NOTIFICATION:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    setAsWithPermission(RESULT_REQUEST_SET_AS_NOTIFICATION, itemId);
                else
                    requestWriteSettingsPermission(RESULT_REQUEST_SET_AS_NOTIFICATION, itemId);
                return true;
            }
            break;
        case CONTEXT_MENU_ALARM:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    setAsWithPermission(RESULT_REQUEST_SET_AS_ALARM, itemId);
                else
                    requestWriteSettingsPermission(RESULT_REQUEST_SET_AS_ALARM, itemId);
                return true;
            }
            break;
        case CONTEXT_MENU_SHARE:
            if (shareAllowed)
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        // If the description comes back empty, the share text falls back to the
                        // app name in the listening_to format.
                        String text = describeTrack(track);
                        if (text.length() == 0)
                        {
                            String appName = AppInfo.getAppName(this, appNameRes);
                            text = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        // Play-now and play-later behave the same here: the track starts immediately.
        case CONTEXT_MENU_PLAY_NOW:
        case CONTEXT_MENU_PLAY_LATER:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Acts only when the selected row is the current track of the list the service is playing.
        case CONTEXT_MENU_PAUSE_AFTER_CURRENT:
            if (audioService != null)
            {
                boolean hasTrack = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (hasTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
            break;
        case CONTEXT_MENU_STOP_AFTER_CURRENT:
            if (audioService != null)
            {
                boolean hasTrack = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (hasTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
            break;
        // For the current track of the active list the service position is reset as well as the
        // cached progress; for any other track only the cache entry's progress is set to 0, which
        // needs the bound cache service.
        case CONTEXT_MENU_RESET_PROGRESS:
            if ((audioService != null) && (playlist != null))
            {
                boolean hasTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                boolean changed = false;
                if (hasTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Only downloadable tracks that are not live streams are downloaded; without a bound cache
        // service a DOWNLOAD intent with auto-play off is sent instead.
        case CONTEXT_MENU_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null)
                {
                    if (trackItem.isDownloadable())
                    {
                        if (!trackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(trackItem.uri);
                            else
                            {
                                intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
            }
            break;
        case CONTEXT_MENU_CANCEL:
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null)
                {
                    audioCacheService.cancelDownload(trackItem.uri);
                    return true;
                }
            }
            break;
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null)
                {
                    if (trackItem.isDownloadable())
                    {
                        if (!trackItem.type.isLiveStream())
                        {
                            // Builds the play request that should run once the download completes,
                            // wrapped in a PendingIntent. It carries the index, playlist id, the
                            // manager's action prefix and the title, plus a PendingIntent that
                            // reloads this playlist from its file. Separate request codes from
                            // IdGenerator keep the two PendingIntents from matching and replacing
                            // each other.
                            int requestCode = IdGenerator.next();
                            Playlist curList = playlist;
                            String title = trackItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", itemId);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                            if (curList != null)
                                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", curList.id);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257265_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);

                            // add load intent
                            Intent loadIntent = Radio257265_PlaylistManager.buildLoadIntent(this, "Radio257265_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            // The deferred play intent goes to the bound cache service, or to
                            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                    audioCacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                                else
                                {
                                    intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
            }
            break;
        case CONTEXT_MENU_DELETE:
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null)
                {
                    // Removes the track's cached file through the bound service, or with a DELETE
                    // intent when the service is not bound.
                    if (audioCacheService != null)
                        audioCacheService.deleteCache(trackItem.uri);
                    else
                    {
                        intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Set-up order matters: the control layout is inflated into its stub before the buttons are
     * looked up, the RecyclerView and layout manager exist before refreshPlaylistView can run, and
     * saved state is restored before the playlist loading decision.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257265_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps its own layout id instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes are declared not to change the RecyclerView's own size, which lets it
        // skip relayout of itself on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        boolean autoLoad = false;
        // Restores the dialog and status fields written by onSaveInstanceState; autoLoad is true
        // when a track-info dialog was open or being fetched.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            autoLoad = showingTrackInfo || (gettingTrackInfo != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The intent's auto-play track is honoured only on a fresh launch, not on recreation,
            // and auto-play of track 0 also needs the launch not to come from a notification.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);
        // If the manager is idle, an expandable playlist is loaded from its saved file, with max
        // age 0 when autoLoad is set and one day, 86400000 ms, otherwise. A non-expandable
        // playlist is built directly from the resource arrays and shown at once.
        if (!Radio257265_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257265_track_types, R.array.Radio257265_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                loadPlaylist(autoLoad ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257265/radio_playlist_964542_661033_257265";
                expander = expander.withResources(this, R.array.Radio257265_track_files, R.array.Radio257265_track_titles, R.array.Radio257265_track_descriptions, R.array.Radio257265_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy: this activity waits for its broadcast, recomputing
            // expandability only on a fresh launch, and shows the refresh animation if an
            // expansion is running.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio257265_track_types, R.array.Radio257265_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio257265_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Passing -1 applies the toolbar theme's primary color until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    /**
     * Dialogs are managed by the activity: onCreateDialog builds them once and onPrepareDialog
     * fills them on each showing. Closing the info dialog by OK or cancel clears showingTrackInfo,
     * and cancelling the progress dialog cancels the running fetch and drops the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced onto the action bar when visible. The refresh item is kept only when
     * needRefreshAction is set and is remembered for the animation, which starts here if it was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running metadata fetch and drops the service reference before the activity is
     * destroyed.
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

    /**
     * Repeat choices count as handled only with a playlist; unhandled items go to the superclass,
     * whose answer is used when it returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        String text = null;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            handled = false;
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            handled = false;
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Share text comes from the service's now-playing text when it has a track, unless that
        // text equals the no_track string, plus the current item's shareable uri; otherwise from
        // the playlist's current item. An empty result falls back to the app name.
        case R.id.share:
            text = "";
            if ((audioService != null) && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();

                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasShareableUri())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0)
            {
                String appName = AppInfo.getAppName(this, appNameRes);
                text = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        // Saves the scroll position and state before rebuilding the playlist, so
        // refreshPlaylistView can restore them when the expansion arrives.
        case R.id.refresh:
            savePlaylistState();

            loadExpandedPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        default:
            handled = false;
            break;
        }
        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here keeps the scroll row and playback state current whenever the activity leaves
        // the foreground.
        savePlaylistState();

        instanceRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, each section's heading,
     * divider and text are shown only when its value is non-empty; the title falls back to
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null)
                    info.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (info != null)
                    {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() { @Override
                                                             public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }} );
                        }

                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The progress dialog starts the fetch that will replace it. A live stream whose uri
            // is the last failed one gets the info dialog straight away without metadata; other
            // live streams are queried with StreamInfoTask.
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
                boolean isLive = item.type.isLiveStream();
                if (isLive)
                {
                    if (!isNewUrl(item.uri))
                        showTrackInfo(item, StreamInfo.empty());
                    else
                    {
                        gettingTrackInfo = item;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo info)
                            {
                                // A null result is treated as an error: the progress dialog is
                                // removed and an error toast shown, both posted through handler.
                                onMetadataAvailable(info, info == null);
                            }

                            public void onMetadataAvailable(StreamInfo info, boolean error)
                            {
                                if (!error)
                                {
                                    showTrackInfo(item, info);
                                }
                                else
                                {
                                    infoTask = null;
                                    gettingTrackInfo = null;
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                showToast(getString(R.string.error_retrieving_track_info));
                                            }
                                        });
                                }

                            }
                        };
                        infoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) infoTask).execute(item.uri);
                    }
                }
                else
                {
                    gettingTrackInfo = item;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener()
                    {
                        @Override
                        public void onTrackInfo(StreamInfo info)
                        {
                            onMetadataAvailable(info, info == null);
                        }

                        public void onMetadataAvailable(StreamInfo info, boolean error)
                        {
                            if (!error)
                                showTrackInfo(item, info);
                            else
                            {
                                infoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.error_retrieving_track_info));
                                        }
                                    });

                            }
                        }
                    };
                    // Bundled assets are read through a file descriptor from the asset manager,
                    // with the playlist folder prefixed when set; a file that cannot be opened
                    // ends the fetch with the same error toast. Other tracks use
                    // RemoteMetadataTask on the uri.
                    if (item.isAsset())
                    {
                        infoTask = new AssetMetadataTask(listener);

                        try
                        {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;

                            ((AssetMetadataTask) infoTask).execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_retrieving_track_info));
                                    }
                                });

                        }
                    }
                    else
                    {
                        infoTask = new RemoteMetadataTask(listener);
                        ((RemoteMetadataTask) infoTask).execute(item.uri);
                    }
                }
            }
            else
            {
                // No item to fetch, for example after recreation without one, so the progress
                // dialog is removed.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Finishes a set-as request once storage permission is granted, using the index kept in
     * pendingType; the request codes match the RESULT_REQUEST_* constants. The pending state is
     * cleared in every case, including a denial or a code forwarded to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        case RESULT_REQUEST_SET_AS_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                startSetRingtone(pendingType, 1);
            }
            break;
        case RESULT_REQUEST_SET_AS_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                startSetRingtone(pendingType, 2);
            }
            break;
        case RESULT_REQUEST_SET_AS_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                startSetRingtone(pendingType, 4);
            }
        }

        pendingRequestCode = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the activity an expandable playlist is refreshed according to the manager's
        // status: EXPANDED rebuilds it, SAVED reloads the file with a one-day max age.
        if (playlistIsExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio257265_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                loadExpandedPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the info dialog's scroll offset is taken from the live
     * view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless already bound or a bind is in progress, and registers the three
     * receivers; onStop undoes both, so these must stay paired. Each receiver is created only when
     * its field is null, which prevents double registration.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the UI up to date immediately when the service was already bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding.
        super.onStop();

        if (playlistIsExpandable && !Radio257265_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Cached views are dropped so the next refresh looks them up again, which also makes
        // refreshPlaybackUi fetch the title anew.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Colors the control bar with the swatch unless it is -1, then passes the text color on, where
     * -1 again means the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            swatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        applyToolbarColor(textColor);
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
     * Receives local broadcasts from the audio service and ignores them all unless the service is
     * playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
                return;

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                // Preparing shows the new title and the pause button and resets progress to 0:00
                // before the track starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                // Stopped resets progress and time, and blanks the title unless it already shows
                // the no_track text.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if ((blinker != null) && (currentTimeView != null))
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0, so a broadcast without it shows 0:00.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String stamp = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(stamp);
                }
                else
                {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    String stamp = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(stamp);
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while stopped, with a title other than
                // no_track already shown, the title is blanked instead.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. The new playlist is read from the manager's static
     * slot rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService is computed before the playlist field is replaced, because it
                // compares the service's list with the old playlist.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded list gets repeat OFF and the saved shuffle mode, is reconciled with the
                // service by switchPlaylist, shown, saved, and re-read by the UI; a paused service
                // on it starts the blinking time.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257265_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    switchPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        if (blinker != null)
                            blinker.start();
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from resources.
                loadExpandedPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as a load, but the list is not saved here, and the refresh
                // animation is always stopped, even if no playlist was delivered.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257265_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    switchPlaylist(playlist);

                    refreshPlaylistView();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status must name a PlaylistStatus constant; only an expansion error
                    // changes the UI, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background and returns whether anything
     * changed, so onPostExecute redraws the list only then. The activity field must be set before
     * execute, since every step reads through it. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257265 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // syncCache decides whether downloaded files are kept; queueCache decides whether
                // queued entries start downloading.
                boolean syncCache = CacheSettings.isCacheEnabled();
                boolean queueCache = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Current-track statuses are applied only when the service plays this list;
                    // otherwise an empty item is used, which matches no entry.
                    boolean usePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = usePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem folderItem = activity.audioCacheService.getCacheItem(url);
                            // if flagged as keep but cache is disabled, or if file doesn't exist, then item is no longer downloaded
                            if (folderItem.cached)
                            {
                                // A kept entry stays kept only with caching enabled and its file
                                // present in the cache path; otherwise the keep flag is cleared.
                                boolean needAutoSave = (syncCache && (activity.audioCacheService != null) && (folderItem.fileName != null) && (folderItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(folderItem.fileName))).exists());
                                if (!needAutoSave)
                                {
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (folderItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry not yet kept is flagged when caching is
                                // enabled and its file exists; otherwise its status goes back to
                                // NONE.
                                boolean needAutoSave = (syncCache && (activity.audioCacheService != null) && (folderItem.fileName != null) && (folderItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(folderItem.fileName))).exists());
                                if (needAutoSave)
                                    activity.audioCacheService.setFlag(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // Queued entries start downloading when downloads are enabled and the
                            // track is downloadable and not live; entries still marked playing or
                            // streaming that are not the current track are set to STOPPED.
                            CacheItem.CacheState newStatus = folderItem.state;
                            if (queueCache && (newStatus == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if (((newStatus == CacheItem.CacheState.PLAYING) || (newStatus == CacheItem.CacheState.STREAMING)) && (!usePlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (usePlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the keep-flag and downloaded-state checks
                    // run.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            // if flagged as keep but cache is disabled, or if file doesn't exist, then item is no longer downloaded
                            CacheItem folderItem = activity.audioCacheService.getCacheItem(url);
                            if (folderItem.cached)
                            {
                                boolean needAutoSave = (syncCache && (activity.audioCacheService != null) && (folderItem.fileName != null) && (folderItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(folderItem.fileName)).exists());
                                if (!needAutoSave)
                                {
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (folderItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean needAutoSave = (syncCache && (activity.audioCacheService != null) && (folderItem.fileName != null) && (folderItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(folderItem.fileName)).exists());
                                if (needAutoSave)
                                    activity.audioCacheService.setFlag(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed as a Boolean because the task's raw generic types carry Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean) obj;
            // Nothing to redraw if the task was cancelled, nothing changed, or the list view is
            // gone.
            if (isCancelled() || !result.booleanValue() || (activity.recyclerView == null))
                return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
