/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService by sending it
 * start-service intents for play, pause, stop, next and previous. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio257268_PlaylistManager. That manager's local broadcasts reach PlaylistManagerReceiver,
 * which adopts the new playlist and shares it with the service through syncServicePlaylist.
 * AudioServiceReceiver updates buttons, seek bar, time and title from service broadcasts, but only
 * while the service holds this activity's playlist. onStart binds the service and registers three
 * receivers, and onStop undoes both.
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
 * Acts as the click listener for the transport and mode buttons and as the PlaylistAdapter
 * callback for row taps and row context menus, so all three roles work on the same playlist and
 * audioService fields.
 */
public class Radio257268 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;

    /**
     * Builds share text for one item: the title, then any non-empty artist, album and year joined
     * by commas in parentheses, then the uri after a space when hasShareableUri is true. An item
     * with no title falls back to its bare uri without the shareable check, and a null item gives
     * an empty argument.
     */
    private String buildListeningText(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                s = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Blue", empty artist, album "Live", year "1999" gives "Blue
                // (Live, 1999)"; with artist, album and year all empty no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    s = s + " (";
                    if (hasArtist)
                    {
                        s = s + artist;
                        if (hasAlbum) s = s + ", " + album;
                        if (hasYear) s = s + ", " + year;
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) s = s + ", " + year;
                    } else if (hasYear) s = s + year;
                    s = s + ")";
                }

                if (item.hasShareableUri())
                {
                    if (s.length() > 0) s = s + " ";
                    s = s + item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) s = item.uri ;
        }

        // The assembled text is wrapped in the listening_to format string in every case, including
        // when it is empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * Reacts to the playlist manager's local broadcasts: a loaded or expanded playlist replaces
     * the field, is handed to the service and redrawn; a missing saved playlist triggers
     * expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String action = i.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so the service is compared with
                // the old playlist: coupled is true when the service has no playlist or holds one
                // that isSameAs the one this screen showed.
                boolean coupled = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) coupled = true;
                }
                // Repeat is reset to OFF on each load, while shuffle keeps the saved or current
                // order from currentPlaybackOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist loadedPlaylist = Radio257268_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before refreshList, so the adapter receives the playlist after
                    // its current index has been moved onto the service's playing track;
                    // savePlaylist then writes it back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // A coupled service also gets the new playlist here, which covers the case
                    // where syncServicePlaylist returned early without calling setPlaylist.
                    if (coupled)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track of this playlist restarts the blinking time text that marks
                    // the paused state.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was loaded, so the playlist is rebuilt from the resource arrays through
                // expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding, and without the
                // playback UI refresh.
                boolean coupled = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) coupled = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist loadedPlaylist = Radio257268_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (coupled)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no playlist, so the spinner started by
                // expandPlaylist does not keep spinning.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = i.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant;
                    // Enum.valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion failure needs UI work here, because expandPlaylist is
                        // what started the refresh spinner.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the service on the track it is already
     * playing. A service playlist that neither matches the playlist field nor isSameAs newPlaylist
     * is left in place. Nothing happens without a service or a new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist loadedByService = audioService.getPlaylist();
            // A service with no playlist simply receives newPlaylist; the index and state
            // carry-over below need an existing service playlist.
            if (loadedByService != null)
            {
                Playlist.ensureInitialized();
                // When the service playlist matches the playlist field, no index search is made
                // and only the playback state is copied.
                if (!loadedByService.matches(playlist))
                {
                    // Not the same playlist at all: return without calling setPlaylist, so the
                    // service keeps what it is playing.
                    if (!loadedByService.isSameAs(newPlaylist))
                        return;

                    // The service playlist's own current index is trusted only if the item at that
                    // index is the service's current item; otherwise, or when it is -1, the
                    // current item is searched in newPlaylist, first as an item and then by uri.
                    int loadedTrack = loadedByService.getCurrentIndex();
                    if (loadedTrack == -1 || !AudioItem.areSame(loadedByService.getItem(loadedTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        loadedTrack = -1;
                        if (currentTrack != null)
                        {
                            loadedTrack = newPlaylist.indexOf(currentTrack);
                            if (loadedTrack == -1)
                                loadedTrack = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                    }

                    // Example: the service plays item X and its playlist reports index 4 holding
                    // X, so index 4 becomes current in newPlaylist if valid there; if X is found
                    // nowhere loadedTrack stays -1 and newPlaylist keeps its own index.
                    if (newPlaylist.isValidIndex(loadedTrack))
                        newPlaylist.setCurrentIndex(loadedTrack);
                }
                // Copies the service's live playback state onto newPlaylist before the handover.
                newPlaylist.playbackState = audioService.getState();
            }
            // Every setPlaylist call on the service in this class is followed by setting
            // playerType to 3, as here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3 ;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts onto the transport controls. Every action is ignored unless
     * the service holds this activity's playlist, so playback of another playlist does not repaint
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
                {
                    String st = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws on any
                    // other value.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(st);
                    switch (playbackState)
                    {
                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        // A new track is starting: show its now-playing text and reset the seek
                        // bar and time text to zero before position updates arrive.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();
                            if (progressBar != null)
                            {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        // Stopped clears the title, except when it already shows the no_track
                        // text, which is kept.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && !(statusText.equals(getString(R.string.no_track))))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn on each state change so the list reflects the new playback
                    // state.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
                {
                    // SEEK_POSITION defaults to 0 when missing; without a seek bar only the time
                    // text is updated.
                    if (progressBar != null)
                    {
                        int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String s = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track message; when the service is
                    // already stopped, any other text is blanked unless the title still shows
                    // no_track, matching the Stopped handling above.
                    if (s == null || s.length() == 0)
                        s = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !(statusText.equals(getString(R.string.no_track))))
                        s = "";

                    setTrackTitle(s);
                }
                else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
                {
                    // The service's error text replaces the title; a null message leaves the title
                    // unchanged.
                    String s = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                    if (s != null)
                        setTrackTitle(s);
                }
            }
        }
    }

    /**
     * The blinker toggles the time text on each tick to mark a paused track.
     */
    private void startBlinking()
    {
        if (blinker != null) blinker.start();
    }

    /**
     * Stopping also forces the time text visible, so it is not left in the hidden half of a blink.
     * Nothing is stopped while the time view has not been found.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // onStop drops progressBar, so it is looked up again here on demand.
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null)
            progressBar.setProgress(0);

        setTimeText("0:00");
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause is shown only when playback is active on this activity's playlist; in every other
        // case play is shown. Example: the service plays another playlist, isPlaying is true but
        // thisPlaylist is false, so play stays visible.
        boolean thisPlaylist = isPlaying && this.isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (thisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (thisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Validates, then hands the job to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone also needs telephony. Each failed check shows its own toast. type is a
     * RingtoneManager TYPE_ value.
     */
    private void setAsSound(final int index, final int type)
    {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Can't make a stream the ringtone
                        String typeName = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs a phone: on a device whose phone type is
                        // NONE, notification and alarm sounds are still set while a ringtone shows
                        // the wifi toast.
                        boolean telephony = hasTelephony();

                        if (telephony || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; SetRingtoneReceiver listens for its
                            // RINGTONE_SET and ERROR actions.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
        else
        {
            // getSoundTypeName throws for unknown types, so this error path also needs a valid
            // RingtoneManager type.
            String typeName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; callers must pass
     * one of these three or get IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);

        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasTelephony() {
        // Assumes a phone when TelephonyManager is unavailable; only a reported PHONE_TYPE_NONE
        // counts as no telephony.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime check
        // here and are treated as allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Parks the sound request in permissionRequestCode and pendingSoundTarget, then asks the user
     * to open the system write-settings page. onActivityResult resumes it under request code 50;
     * declining or cancelling the dialog resets both fields to -1.
     */
    private void requestWriteSettings(final int type, final int detailIndex)
    {
        Radio257268.this.permissionRequestCode = type;
        Radio257268.this.pendingSoundTarget = detailIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen is opened for this app's own package through a package:
                    // URI.
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                    Radio257268.this.startActivityForResult(intent, 50);
                    break;
                // The negative button lands here too, because showConfirmDialog uses one listener
                // for both OK and Cancel.
                default:
                    Radio257268.this.permissionRequestCode = -1;
                    Radio257268.this.pendingSoundTarget = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Radio257268.this.permissionRequestCode = -1;
                Radio257268.this.pendingSoundTarget = -1;
            }
        };

        String promptText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(promptText, listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers dismissal by back press or outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * type is 1 for ringtone, 2 for notification, 3 for alarm, and doubles as the
     * runtime-permission request code so onRequestPermissionsResult can map a grant back to a
     * sound type. detailIndex is the playlist position. With storage permission already granted
     * the sound is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int type, int detailIndex)
    {
        permissionRequestCode = type;
        pendingSoundTarget = detailIndex;

        // Without WRITE_EXTERNAL_STORAGE the pending fields stay set, because the grant arrives
        // later in onRequestPermissionsResult, which reads pendingSoundTarget.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial a rationale dialog comes first; its OK then requests the
            // permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the field value set at the top of this method as the request
                            // code.
                            ActivityCompat.requestPermissions(Radio257268.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        default:
                            Radio257268.this.permissionRequestCode = -1;
                            Radio257268.this.pendingSoundTarget = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio257268.this.permissionRequestCode = -1;
                        Radio257268.this.pendingSoundTarget = -1;
                    }
                };

                String promptText = getString(R.string.file_save_permission_request);
                showConfirmDialog(promptText, listener, cancelListener);
            }
            else
            {
                // No rationale needed: request at once with type itself as the request code.
                ActivityCompat.requestPermissions(Radio257268.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // Returning here leaves the request pending until the permission result arrives.
            return;
        }

        // Any type other than 1, 2 or 3 sets nothing, though the pending fields are still cleared
        // below.
        switch (type)
        {
        case 1:
            setAsSound(pendingSoundTarget, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(pendingSoundTarget, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(pendingSoundTarget, RingtoneManager.TYPE_ALARM);
            break;
        }
        permissionRequestCode = -1;
        pendingSoundTarget = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 come from setSoundWithPermission; an empty grantResults, as for an
        // interrupted request, sets nothing. Any other code is passed to the superclass.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundTarget, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundTarget, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingSoundTarget, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared for every request code, granted or not, so a later result
        // cannot reuse a stale position.
        permissionRequestCode = -1;
        pendingSoundTarget = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettings. The result code is ignored and the
        // permission is checked again instead.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Re-enters setSoundWithPermission, which now goes on to the storage-permission
                // check before setting the sound.
                if (permissionRequestCode != -1 && pendingSoundTarget != -1)
                    setSoundWithPermission(permissionRequestCode, pendingSoundTarget);
            }
            else
            {
                // Write permission is still missing, so the pending request is dropped.
                permissionRequestCode = -1;
                pendingSoundTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void savePlaybackState()
    {
        // Skipped entirely until onCreate has created the layout manager.
        if (layoutManager != null)
        {
            // Remembers the first fully visible row, or 0 when none is, so refreshList can scroll
            // back to it. getPreferences is private to this activity.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    // Stores the list scroll row, the playlist's playback state name and its
                    // current index; refreshList reads listIndex back to restore the scroll
                    // position.
                    ed.putInt("listIndex", position);
                    if (playlist != null) ed.putString("playerState", playlist.playbackState.name()) ;
                    if (playlist != null) ed.putInt("currentTrack", playlist.getCurrentIndex());
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read in onCreate.
     * GETTING_TRACK_INFO holds the AudioItem whose info was being fetched, and
     * START_PROGRESS_WHEN_ACTION_READY holds refreshSpinning.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * track-info view and the indeterminate progress shown while info is fetched.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means no sound request is pending. permissionRequestCode holds the sound type code 1 to 3
     * and pendingSoundTarget the playlist position; both survive the trip through a permission
     * dialog or the write-settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundTarget = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Colour for the play, pause and stop icons and the title and time text; applyToolbarColors
     * replaces it with a theme or swatch colour when one is available.
     */
    private int accentColor = -536870913;
    private int toolbarColor ;
    private int toolbarTint = -536870913;
    /**
     * -1 until onCreate resolves it through AppInfo; used for the app-name fallback in share text.
     */
    int appNameRes = -1;

    private boolean configRetained;
    private int displayRotation = -1;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo and the trackInfo fields below hold the track-info dialog's content, so it
     * can be rebuilt with the same text and scroll offset after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; saved across
     * recreation and compared with no_track by the service receiver.
     */
    private String statusText;
    /**
     * Item whose info is being fetched. Task callbacks compare against it by identity, so results
     * of a cancelled or replaced request are dropped.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URI compared by isNewHtml: a live stream whose uri equals it skips the StreamInfoTask
     * and shows empty stream info. Restored from the instance-state Bundle.
     */
    volatile String lastBadHtml;

    /**
     * serviceStarted is set when a bind is requested and serviceBound when the connection arrives;
     * onStart binds only when both are false, which prevents a second bind while the first is
     * pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Context-menu switches. The three sound types start disabled, so their entries are not added
     * and their actions do nothing; sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * The options-menu refresh item, or null while the menu is not built or refresh is not
     * offered.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before refreshItem existed; onCreateOptionsMenu starts it
     * once the item is available. Carried across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item is offered; set for an expandable playlist.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It and autoPlayPending
     * are consumed once, by whichever of onServiceConnected and refreshList first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a first launch not opened from a notification; asks for track 0 to be played when no
     * explicit track was given.
     */
    private boolean autoPlayPending;
    /**
     * View references found lazily; progressBar and trackTitleView are dropped in onStop and
     * looked up again on demand.
     */
    private SeekBar progressBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean blinkVisible = false;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows or hides the time text and flips blinkVisible, producing the paused-state
     * blink; nothing happens before the time view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE) ;
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying is true, so the loop ends by itself when playback pauses or stops. A position of
     * -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; audioService may stay null if
            // that yields nothing, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            // An empty service receives this playlist without autoplay; a service already holding
            // a playlist that isSameAs this one is adopted instead, so activity and service share
            // one Playlist object and the adapter shows the service's copy.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist, since && binds tighter than ||. Example: paused on this playlist, or
                // playing anything, leaves playback alone; either way the pending request is used
                // up.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Radio257268.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once bound, audioCacheService lets the context-menu and
     * cache-sync code call the cache directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // The service switches to audio_cache.dat and prefetches this activity's own cache
            // file.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257268_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnect clears cacheBound and cacheLoader.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    protected boolean isDetailActivity()
    {
        return false;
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
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor)
    {
        // -1 means no swatch colour was found; the control bar then keeps its background and only
        // icon and text colours are applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(fallbackColor);
    }

    private void applyToolbarColors(int fallbackColor)
    {
        // fallbackColor -1 asks for the primary colour of the theme named by the toolbar_theme
        // attribute; with no such theme, accentColor keeps its previous value.
        if (fallbackColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                fallbackColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
                accentColor = fallbackColor;
            }
        }
        else
        {
            accentColor = fallbackColor;
        }

        // toolbarTint starts as accentColor and is replaced by ThemeUtils.getAccentColor when a
        // toolbar theme is set.
        toolbarTint = accentColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps each icon's shape and replaces its colour with accentColor.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView infoView = (TextView) findViewById(R.id.track_title);
        if (infoView != null)
        {
            infoView.setTextColor(accentColor);
        }

        infoView = (TextView) findViewById(R.id.time_current);
        if (infoView != null)
        {
            infoView.setTextColor(accentColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257268_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; all three receivers registered in
        // onStart go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257268_activity_title);

        // The control stub is inflated before the buttons are looked up below.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null)
            {
                // If inflation yields no view the stub is hidden so no empty space is kept for it.
                viewStub.setVisibility(View.GONE);
            }
        }

        // This activity handles all three button clicks in onClick.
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
        // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state, the pending info request, the title and the
        // refresh flags after recreation; gettingTrackInfo records whether an info fetch was under
        // way.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on first creation, so a rotation does not
            // restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a launch from the notification or
        // any recreation gives false.
        autoPlayPending = (!fromNotification && (savedInstanceState == null));

        // When the manager is already loading or expanding, this branch starts no new request and
        // only sets the refresh flags and spinner.
        boolean userPlaylistExists = Radio257268_PlaylistManager.isLoadingOrExpanding(this);
        if (!userPlaylistExists)
        {
            // Expandable playlists are loaded from the saved JSON file through the manager; others
            // are built at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257268_track_types, R.array.Radio257268_track_files);
            if (playlistExpandable)
            {
                // Playlist is expandable
                refreshNeeded = true;
                // On a normal start the maximum age is one day, 24*60*60*1000 = 86,400,000 ms;
                // while a track-info dialog is shown or being fetched, 0 is passed instead.
                long maxAgeMs = 0;
                if (!showingTrackInfo && !gettingTrackInfo)
                {
                    maxAgeMs = (24 * 60 * 60 * 1000) ;
                }
                loadPlaylist(maxAgeMs);
            }
            else
            {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, with repeat OFF and the current shuffle order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257268/radio_playlist_964542_661033_257268";
                expander = expander.withResources(this, R.array.Radio257268_track_files, R.array.Radio257268_track_titles, R.array.Radio257268_track_descriptions, R.array.Radio257268_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                // The id is the activity's class name, as in expandPlaylist, so both build paths
                // give playlists with the same id.
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Both flags are computed only on a first start; after recreation the values
                // restored from the Bundle are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257268_track_types, R.array.Radio257268_track_files);
            }
            // Shows the spinner for an expansion already running; before the menu exists,
            // startRefreshSpinner records the request for onCreateOptionsMenu.
            if (Radio257268_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout) ;
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 makes applyToolbarColors take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when no bind is active or pending. The START action and player type extra
        // travel with the bind intent, and BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers one of each.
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Has an effect only once audioService is set, for example from an earlier start;
        // otherwise onServiceConnected refreshes the controls.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio257268_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache-sync task is cancelled so it stops working on the playlist after the screen
        // stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so later updates look them up again; stopRefreshSpinner also clears
        // refreshSpinning.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an info fetch in flight and drops the references its callbacks compare against.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list scroll position and playlist state are saved on every pause.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState)
    {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout) ;
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        // Refresh records the scroll position and rebuilds the playlist from resources through the
        // manager.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            handled = true;
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        // Stop is sent to the service as its stop-action intent; nothing happens without a
        // service.
        case R.id.stop:
            if (audioService != null)
            {
                Intent originalIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(originalIntent);
            }
            handled = true;
            break;
        // This entry only reports that there is no current track to go to.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // Share prefers what the service plays: its now-playing text unless it is the no_track
            // placeholder, plus the current item's uri when shareable. Without a service track it
            // uses the playlist's current item; with neither it names the app.
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (text.length() > 0) text = text + " ";
                    text = text + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildListeningText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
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
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        // The shuffle items leave handled false, so after the mode is applied the item is also
        // passed to super.onOptionsItemSelected.
        case R.id.shuffle_mode_on:
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }

        // Unhandled items, including the repeat items when there is no playlist, go to the
        // superclass.
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED triggers a new expansion,
        // SAVED reloads the file with a one-day maximum age, and any other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio257268_PlaylistManager.readStatus(this);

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
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item whose info is being fetched is saved so onCreate can set gettingTrackInfo; the
        // task itself is not saved.
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Refresh flags and the title text are stored so onCreate can restore them.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void refreshList()
    {
        // Returns at once until onCreate has set up the list.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257268));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by savePlaybackState, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Consumes a pending autoplay by the same rule as onServiceConnected: play only when the
        // service is stopped, or paused on another playlist. Without both a playlist and a service
        // nothing is consumed, leaving it for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // No autoplay pending: return before touching the flag and leave playback alone.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void expandPlaylist()
    {
        // Publishes a playlist shell with this activity's path, id and modes as the manager's
        // current playlist; the resource array ids and file name travel as extras of the EXPAND
        // intent, and the manager is asked to save the result.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257268_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257268/radio_playlist_964542_661033_257268";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.id = getClass().getName();
        Radio257268_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257268_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257268_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257268_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257268_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257268_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status is received, or
        // until onStop.
        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Asks the manager to load the saved JSON file, passing maxAgeMillisecs as an extra;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.action.LOAD", null, this, Radio257268_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257268_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257268.PlaylistManager.action.SAVE", null, this, Radio257268_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257268_playlist.json");
        // The SAVE intent carries only the file name, so the playlist to save is handed over
        // through the manager's shared current-playlist slot.
        Radio257268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, used by
        // savePlaybackState, this file name is not tied to the activity class.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentPlaybackOrder()
    {
        // Precedence: saved PLAYLIST_MODE preference, then the playlist's own mode, then the
        // service's, then SEQUENTIAL. A saved value must be a ShuffleMode constant name or valueOf
        // throws. Example: nothing saved, no playlist, a service in SHUFFLE gives SHUFFLE.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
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

    private boolean isPlayingCurrentPlaylist()
    {
        // True only with a service whose playlist isSameAs this activity's playlist; the receivers
        // and transport buttons key off this.
        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist))
                    return true;
            }
        }

        return false;
    }

    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String toastTextOverride)
    {
        // Applies the mode to this playlist and to the service's playlist, which may be the same
        // object, stores it as PLAYLIST_MODE and toasts the override text when given. shuffleMode
        // must not be null, since its name is stored.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastTextOverride != null && toastTextOverride.length() > 0)
            showToast(toastTextOverride);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastTextOverride)
    {
        // Repeat goes to the service through setRepeatMode but to this playlist by field, then is
        // stored as REPEAT_MODE. Loading or expanding a playlist resets it to OFF.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastTextOverride != null && toastTextOverride.length() > 0)
            showToast(toastTextOverride);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The Toast is created once and reused; null or empty text shows nothing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEvent()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands this playlist to the service every time, switching it away from any other
            // playlist, and starts at the playlist's current index, or 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent originalIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                    originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(originalIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent originalIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(originalIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent originalIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(originalIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only while it holds this playlist; otherwise
                // they just move this playlist's current index and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist())
                {
                        Intent originalIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(originalIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                        Intent originalIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(originalIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle is decided by currentPlaybackOrder, so a saved preference wins over
                // the playlist's own field.
                if (currentPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
                // state; a missing playlist counts as OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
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
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrack(int index)
    {
        // Makes index current and asks the service to play it. The item is read through the
        // adapter, and nothing is sent when no item comes back or there is no service.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter a = recyclerView.getAdapter();
        AudioItem item = null;
        if (a != null)
            item = ((PlaylistAdapter)a).getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent originalIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                startService(originalIntent);

                // Dropping trackTitleView makes updatePlaybackUi write the new now-playing text,
                // since it sets the title only when that reference is null.
                trackTitleView = null;

                // When not bound, the play intent is also used to bind and onServiceConnected then
                // refreshes the controls; when bound they are refreshed at once.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(originalIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service holds this playlist. The title is written only when
        // trackTitleView is null, for example after onStop or playTrack dropped it, so a title set
        // by a broadcast is not overwritten.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                // Position -1 means none is known and shows as 0:00.
                String newText = pos != -1 ? TimeFormatter.format(pos) : "0:00";

                setTimeText(newText);

                // While playing, the once-a-second progressUpdater loop is started from here.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // Buttons follow the service's current playing flag.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is set before the view lookup so the text is saved with the instance state
        // even when the view is missing.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void startRefreshSpinner()
    {
        // Without a menu item, the request is stored in refreshSpinning and replayed by
        // onCreateOptionsMenu; with one, the action view is expanded now and the flag stays false.
        boolean delayRefresh = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delayRefresh = false;
        }
        refreshSpinning = delayRefresh;
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Clears the stored request too, so a later menu build does not restart the spinner.
        refreshSpinning = false;
    }

    private boolean fileExists(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty and the cache path for
        // it exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id selects the action and the item id carries the playlist position, as added
        // in onCreateItemContextMenu; an item id of -1 goes straight to the superclass.
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        Intent intent = null;

        if (itemId != -1)
        {
            switch (groupId)
            {
            // Sound groups 1 to 3 need their switch. Write-settings permission is checked first;
            // if it is missing, requestWriteSettings parks the request and setSoundWithPermission
            // runs once the settings screen returns with it granted.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                return true;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                return true;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                return true;
            // Share builds the text for the tapped row, falls back to the app name when it comes
            // out empty, and starts a plain-text ACTION_SEND.
            case 4:
                if (shareAllowed)
                {
                    String text = "";
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            text = buildListeningText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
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
                    }
                }
                return true;
            // Track info remembers the item and shows the progress dialog; onPrepareDialog starts
            // the matching fetch task.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(Radio257268.DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            // Download without playing: through the bound cache service when available, otherwise
            // as a DOWNLOAD intent with AUTOPLAY false. Live streams and non-downloadable items
            // are skipped.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent autoplayIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(autoplayIntent);
                        }
                    }
                }
                return true;
            // Pause applies only when the tapped row is the current index of the playlist the
            // service holds; any other row is ignored. Group 17 below does the same for stop.
            case 16:
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = false;
                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            if (playlist.isCurrentIndex(itemId))
                                isCurrentPlaylist = true;
                        }
                    }

                    if (isCurrentPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent originalIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(originalIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = false;
                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            if (playlist.isCurrentIndex(itemId))
                                isCurrentPlaylist = true;
                        }
                    }

                    if (isCurrentPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent originalIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(originalIntent);
                    }
                }
                return true;
            // Groups 14 and 15 both play the tapped row.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Resets the row's saved playback progress to 0. If the row is the service's current
            // track, the service position is reset too. Rows are redrawn only when a reset was
            // made, which for other rows needs the cache service.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = false;
                    boolean remove = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        if (playlist.isCurrentIndex(itemId))
                        {
                            isCurrentPlaylist = true;
                        }
                    }

                    if (isCurrentPlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        remove = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            remove = true;
                        }
                    }

                    if (remove)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Download then play: a PLAY intent for AudioService carrying the row index, player
            // type, playlist id, manager action prefix, title and a PendingIntent that reloads the
            // saved playlist is wrapped in a PendingIntent and handed to the cache service with
            // the download.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh IdGenerator request code per PendingIntent keeps them distinct,
                        // since PendingIntents whose intents differ only in extras and share a
                        // request code are treated as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent originalIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", itemId);
                        originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
                        originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257268_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio257268_PlaylistManager.createLoadIntent(this, "Radio257268_playlist.json");
                        originalIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        // A null PendingIntent shows the audio-service error toast instead of
                        // queuing anything.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, originalIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service queues the download directly; otherwise
                                // the same PendingIntent is sent in a DOWNLOAD intent with
                                // AUTOPLAY true.
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent autoplayIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(autoplayIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Deletes the row's cached copy, directly or by DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds a menu only for a valid position; each entry uses the row position as item id so
        // onContextItemSelected can find the row. Track info is offered only when the item exists,
        // and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share sits in the action bar with the share icon when shareInMenu is set; otherwise it
        // is removed.
        if (shareInMenu)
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

        // Refresh is kept only when refreshNeeded; a spinner requested before the menu existed
        // starts now that refreshItem is set.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
             refreshItem = null;
             menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            // When a fetch is running, cancelling cancels it and drops the pending item, so a late
            // result fails the identity check; removeDialog makes the next showDialog build a
            // fresh dialog.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            return dlg;
        case DIALOG_TRACK_INFO:
            LayoutInflater li = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            return
                    new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // Closing the dialog either way clears showingTrackInfo, so it is
                               // not restored after recreation and its scroll offset is not saved.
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
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        String message;
        switch (id)
        {
        // Fills the view only when showingTrackInfo is set. The title falls back to
        // track_has_no_title, and each of the artist, album, year, trackInfoShoutcast and
        // description sections, with heading, line and text, is shown only when its value is
        // non-empty.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
                message = getString(R.string.track_has_no_title);
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        message = trackInfoTitle;
                    titleView.setText(message);
                }

                View row = trackInfoView.findViewById(R.id.artist_heading);
                View header = trackInfoView.findViewById(R.id.artist_line);
                TextView footer = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (row != null) row.setVisibility(View.VISIBLE);
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (footer != null)
                    {
                        footer.setText(trackInfoArtist);
                        footer.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (row != null) row.setVisibility(View.GONE);
                    if (header != null) header.setVisibility(View.GONE);
                    if (footer != null)
                    {
                        footer.setVisibility(View.GONE);
                    }
                }

                row = trackInfoView.findViewById(R.id.album_heading);
                header = trackInfoView.findViewById(R.id.album_line);
                footer = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (row != null) row.setVisibility(View.VISIBLE);
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (footer != null)
                    {
                        footer.setText(trackInfoAlbum);
                        footer.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (row != null) row.setVisibility(View.GONE);
                    if (header != null) header.setVisibility(View.GONE);
                    if (footer != null)
                    {
                        footer.setVisibility(View.GONE);
                    }
                }

                row = trackInfoView.findViewById(R.id.year_heading);
                header = trackInfoView.findViewById(R.id.year_line);
                footer = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (row != null) row.setVisibility(View.VISIBLE);
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (footer != null)
                    {
                        footer.setText(trackInfoYear);
                        footer.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (row != null) row.setVisibility(View.GONE);
                    if (header != null) header.setVisibility(View.GONE);
                    if (footer != null)
                    {
                        footer.setVisibility(View.GONE);
                    }
                }

                row = trackInfoView.findViewById(R.id.shoutcast_heading);
                header = trackInfoView.findViewById(R.id.shoutcast_line);
                footer = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (row != null) row.setVisibility(View.VISIBLE);
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (footer != null)
                    {
                        footer.setText(trackInfoShoutcast);
                        footer.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (row != null) row.setVisibility(View.GONE);
                    if (header != null) header.setVisibility(View.GONE);
                    if (footer != null)
                    {
                        footer.setVisibility(View.GONE);
                    }
                }

                row = trackInfoView.findViewById(R.id.description_heading);
                header = trackInfoView.findViewById(R.id.description_line);
                footer = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (row != null) row.setVisibility(View.VISIBLE);
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (footer != null)
                    {
                        footer.setText(trackInfoDescription);
                        footer.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restoring the scroll offset is posted so it runs after layout;
                            // before layout the content has no height to scroll within.
                            scrollView.post(new Runnable() {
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
                    if (row != null) row.setVisibility(View.GONE);
                    if (header != null) header.setVisibility(View.GONE);
                    if (footer != null)
                    {
                        footer.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Runs each time the progress dialog is shown and starts the fetch for pendingItem:
        // StreamInfoTask for live streams unless their uri equals lastBadHtml, AssetMetadataTask
        // for assets, RemoteMetadataTask otherwise.
        case DIALOG_TRACK_INFO_PROGRESS:
            if (pendingItem != null)
            {
                final AudioItem audioItem = pendingItem;
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(final StreamInfo streamInfo)
                            {
                                // Only the current request may open the info dialog; a cancel or
                                // newer request changes pendingItem and the result is dropped.
                                if (audioItem == pendingItem)
                                {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                    else
                    {
                        // A stream marked bad skips the fetch and shows only the item's own title
                        // and description.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    // Listener for the file tasks; the TrackInfo callback routes to the two
                    // item-aware methods below.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        // The tasks report one result, null when the track can't be read.
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            if (info != null) onTrackInfo(audioItem, info); else onTrackError(audioItem, null);
                        }

                        public void onTrackInfo(AudioItem item, final TrackInfo info)
                        {
                            // Both the reported item and pendingItem must be this request's item;
                            // a stale result is ignored.
                            if (audioItem == item && audioItem == pendingItem)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    // Dialog and field changes are posted to the main-thread
                                    // handler, whatever thread the task reports on.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            // File tracks have no stream status, so that section
                                            // is emptied and the description comes from the
                                            // playlist item.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }

                        public void onTrackError(AudioItem item, String errorText)
                        {
                            // On error the item title and uri are shown; this check compares only
                            // pendingItem, not the item argument.
                            if (audioItem == pendingItem)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    Handler h = handler;
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = audioItem.title;
                                            // Empty artist, album, etc., just put the URL in the description
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            String url = audioItem.uri;
                                            trackInfoDescription = (url == null || url.length() == 0) ? "" : url;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            isNewHtml(audioItem.uri);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Assets are opened as an AssetFileDescriptor from the app's assets; any other
                    // item goes to the remote task by uri.
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try
                        {
                            String url = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri. Example:
                            // folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
                            // folder leaves the uri unchanged.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened gets the same fallback dialog as a
                            // failed fetch: the item title with the uri as description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = audioItem.title;
                                        // Empty artist, album, etc., just put the URL in the description
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        String url = audioItem.uri;
                                        trackInfoDescription = (url == null || url.length() == 0) ? "" : url;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else
            {
                // No pending item, for example after recreation without one: the progress dialog
                // is removed on a later main-loop pass rather than during preparation.
                final Handler h = handler;
                if (h != null)
                {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }

            break;
        default:
            break;
        }
    }

    /**
     * Example: with lastBadHtml "x", isNewHtml("x") is false and isNewHtml("y") is true; a null
     * uri is always false.
     */
    private boolean isNewHtml(String u)
    {
        return u != null && !(u.equals(lastBadHtml));
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
    {
        // Pending fields are cleared at once on the calling thread, so a repeated callback for the
        // same item fails the identity check; the UI work is posted.
        pendingTask = null;
        pendingItem = null;
        final Handler h = handler;
        if (h != null)
        {
            h.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Null, or the StreamInfo.empty() instance compared by identity, shows only
                    // the item title and no status block.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String c = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Blue" give "Station", two
                        // line separators, then "Blue"; an empty song title leaves just "Station".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? audioItem.title + c + c + info.getSongTitle() : audioItem.title;
                        // The status block lists online or offline, where any non-zero status
                        // counts as online, then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            c +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            c +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            c +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            c +
                            getString(R.string.metadata_bitrate, info.bitrate) ;
                    }
                    // Streams have no artist, album or year; the description comes from the
                    // playlist item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, with a bound service, with the player state. It stops early once cancelled and returns
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute, since
         * doInBackground dereferences it.
         */
        Radio257268 activity;

        @Override
        protected final Object doInBackground(Object[] param)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, every cached flag is cleared and every DOWNLOADED record
                // is reset to NONE.
                boolean cacheMp3 = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty()
                    // instead of the service's track.
                    AudioItem currentTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            // trackChanged is true when this item isSameAs the comparison track,
                            // the service's current item on this playlist.
                            final boolean trackChanged = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // Flagged as cached: keep the flag only when caching is on and the
                                // file exists. Unflagged but DOWNLOADED: set the flag when the
                                // file is present and caching is on, otherwise reset the record to
                                // NONE.
                                if (cacheItem.cached)
                                {
                                    boolean keepDownload = cacheMp3 && activity.fileExists(cacheItem.fileName);
                                    if (!keepDownload)
                                    {
                                        activity.audioCacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isCached = cacheMp3 && activity.fileExists(cacheItem.fileName);

                                        if (isCached)
                                            activity.audioCacheService.setFlag(key, true);
                                        else
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);

                                        changed = true;
                                    }
                                }

                                // Uses the state read before any update in this iteration. QUEUED
                                // items start downloading when auto-download is on and the item is
                                // downloadable and not live; PLAYING or STREAMING records become
                                // STOPPED unless they belong to the current track of the playing
                                // playlist.
                                CacheItem.CacheState playerState = cacheItem.state;

                                if (autoDownload && playerState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (playerState == CacheItem.CacheState.PLAYING || playerState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistIsPlaying || !trackChanged)
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service even without a downloaded record; a stopped
                            // service leaves its record untouched.
                            if (playlistIsPlaying && trackChanged)
                            {
                                CacheItem.CacheState playerState = CacheItem.CacheState.STOPPED;

                                if (activity.audioService.isPlaying())
                                {
                                    boolean reloading = activity.audioService.isStreaming();
                                    if (reloading)
                                        playerState = CacheItem.CacheState.STREAMING;
                                    else
                                        playerState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    playerState = CacheItem.CacheState.PAUSED;

                                if (playerState != CacheItem.CacheState.STOPPED)
                                {
                                    activity.audioCacheService.setStatus(key, playerState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No service: only the cached flags and DOWNLOADED records are reconciled, and
                    // player states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;

                            if (activity.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached)
                                {
                                    boolean keepDownload = cacheMp3 && activity.fileExists(cacheItem.fileName);
                                    if (!keepDownload)
                                    {
                                        activity.audioCacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = cacheMp3 && activity.fileExists(cacheItem.fileName);

                                    if (isCached)
                                        activity.audioCacheService.setFlag(key, true);
                                    else
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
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

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();
            // The list is redrawn only for a real change, on a task that was not cancelled, while
            // the activity still has its list.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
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

}
