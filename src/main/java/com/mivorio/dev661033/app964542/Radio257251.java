/*
 * Runs a playlist screen for radio streams and audio tracks. It lists the tracks in a RecyclerView
 * and drives a bound AudioService through intents and direct calls, and it follows playback
 * through local broadcasts. The playlist is either built straight from resource arrays or
 * requested from the Radio257251_PlaylistManager service, which answers through
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them. Shared state in the `playlist`, `audioService`, track-info
 * and pending-permission fields links the UI callbacks, the receivers, the dialogs and the
 * background tasks. Track info follows a fixed chain: a context-menu choice, a progress dialog, a
 * fetch task, a callback and then the info dialog.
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
 * Acts as its own click listener for the playback buttons and as the adapter's row-click and
 * context-menu listener. PlaylistAdapter is created with `this` for both listener roles in
 * updateList.
 */
public class Radio257251 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Builds the text used for sharing one track. The title comes first, then any of artist, album
     * and year in parentheses joined by ", ", then the URI when the item reports a shareable one.
     * The result is passed to the listening_to format. Example: title "Song", artist "A", no
     * album, year "1999" and a non-shareable URI give "Song (A, 1999)". With a null item the
     * format still receives an empty argument.
     */
    private String describeTrack(final AudioItem item) {
        String currentTrack = "";
        if (item != null) {
            final String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if (haveArtist || haveAlbum || haveYear) {
                    currentTrack = trackTitle + " (";
                    // Fields are appended in the fixed order artist, album, year, and the
                    // separator goes only between fields that are present, so there is never a
                    // leading ", ".
                    if (haveArtist) {
                        currentTrack += artist;
                        if (haveAlbum) {
                            currentTrack += ", " + album;
                        }
                        if (haveYear) {
                            currentTrack += ", " + year;
                        }
                    } else if (haveAlbum) {
                        currentTrack += album;
                        if (haveYear) {
                            currentTrack += ", " + year;
                        }
                    } else if (haveYear) {
                        currentTrack += year;
                    }
                    currentTrack += ")";
                } else {
                    currentTrack = trackTitle;
                }
                // The URI follows the description after a single space, and only when the item
                // says its URI may be shared.
                if (item.hasShareableUri()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += item.uri;
                }
            } else {
                // With no title, the item's URI stands in as the whole description, and it stays
                // empty when the URI is empty too.
                final String remoteUrl = item.uri;
                if (remoteUrl != null && remoteUrl.length() > 0) {
                    currentTrack = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Records the sound type and track index in the pending fields before any asynchronous step.
     * The rationale dialog, the system request and onRequestPermissionsResult all read them later.
     * The type constant is also the request code, so the result callback switches on the same
     * values. When the permission is already held, the sound is set at once.
     */
    private void ensureStoragePermissionThenSet (final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanatory dialog runs first,
            // and only its OK button triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is reused as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio257251.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                break;

                            // Cancel, any other button and dismissal all reset both pending fields
                            // to the -1 "nothing pending" sentinel.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, positiveListener, cancelListener);
            } else {
                // Without a rationale, the system prompt is requested directly with the type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so the request constant is mapped to its
            // RingtoneManager type. Unknown values do nothing.
            switch (type) {
                case REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending values are cleared after use so a later onActivityResult does not apply
            // them again.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, which is accepted only if
     * it is no older than maxAgeMilliseconds. The answer comes back as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast. onCreate passes 0 while track info is pending and
     * one day otherwise (24 * 60 * 60 * 1000 = 86,400,000 ms).
     */
    private void loadPlaylist (final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.action.LOAD", null,
                this, Radio257251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257251" + "_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info fields from stream metadata and opens the info dialog. The work is
     * posted to the handler, so the dialog calls run on the thread that created the activity.
     * trackInfoItem and trackInfoTask are cleared first, so onSaveInstanceState no longer records
     * a request in flight.
     */
    private void showTrackInfo (final AudioItem item, final StreamInfo info) {
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String status = "";
                    // Info that is null, or is the very object returned by StreamInfo.empty() (a
                    // reference comparison), gives just the item title and no status text.
                    if (info != null && info != StreamInfo.empty()) {
                        final String eoln = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // When the stream reports a current song, the title shows as the item
                            // title, a blank line, and then the song. For example, "Station" and
                            // "Song" give "Station", an empty line, then "Song".
                            trackInfoTitle = item.title + eoln + eoln + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block is five lines: online or offline depending on whether
                        // status is non-zero, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        status = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eoln
                                + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)  + eoln
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + eoln
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eoln
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The stream status goes into the shoutcast section. Artist, album and year
                    // are blanked so onPrepareDialog hides those rows.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset and showingTrackInfo is set before showDialog,
                    // because onPrepareDialog fills the views only while that flag is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different object. The mode's name is then stored under PLAYLIST_MODE, where
     * getPlaylistMode reads it back with valueOf. commit writes synchronously, so the next read
     * already sees the new mode. The toast appears only for a non-empty message, and the menu
     * paths pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPrefs = getPlaybackPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, on the activity's playlist and in the playback
     * preferences under REPEAT_MODE. Playlists delivered by PlaylistManagerReceiver are reset to
     * OFF again, whatever is stored here.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPrefs = getPlaybackPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener is attached to both buttons, and the listener's switch on `which` tells OK
     * from Cancel. Back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        final Dialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only when `playing` is true and the service holds this activity's
     * playlist. In every other case the play button shows. For example, playing=true while the
     * service plays another playlist still shows play. The button views are looked up once and
     * cached.
     */
    private void setPlayingControls(boolean playing) {
        boolean playerPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playerPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playerPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true for a non-null URL other than the one recorded by StreamInfoCallback.onError.
     * onPrepareDialog uses it to skip querying a stream that already failed.
     */
    private boolean isNewUrl (String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Used when the app may not yet change system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult then continues with
     * ensureStoragePermissionThenSet. The pending fields carry the sound type and track across
     * that round trip.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface arg0) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, positiveListener, cancelListener);
    }

    /**
     * Reuses one Toast instance so a new message replaces the text on screen instead of queuing
     * behind the old one. Null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "derive from the toolbar theme's primary color". If the theme attribute
     * is 0 in that case, themeColor keeps its current value. toolbarTint is worked out from the
     * theme's accent, while the views below are tinted with themeColor. Play, pause and stop get
     * an SRC_IN color filter, and the title and time text get the same color.
     */
    private void applyThemeColor (final int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context defaultColor = ThemeUtils.loadTheme(this, toolbarTheme);
                themeColor = ThemeUtils.getPrimaryColor(defaultColor);
            }
        } else {
            themeColor = color;
        }
        toolbarTint = themeColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTheme), themeColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones only, that the device is a
     * phone. Each failure shows a long toast naming the reason. When every check passes,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. It
     * reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setTrackAsSound(final int track, final int type) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range or -1 track ends in the "could
                // not get selected item" toast.
                AudioItem audioItem = playlist.isValidIndex(track)
                        ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view once and caches it; onStop does not clear this cache.
     */
    private void setTimeText (String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter, so the adapter must already
     * be set by updateList. With both an item and a service, the playlist goes to the service and
     * a play-action intent carries the index. Clearing trackTitleView makes refreshPlaybackUi
     * reload the title, because it sets the title only when that field is null. If the service is
     * not bound yet, binding it leads to onServiceConnected, which refreshes the UI instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem playAudioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            playAudioItem = adapter.getItem(index);
        }
        if (playAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            // serviceBindRequested is set before bindService so onStart does not bind a second
            // time while this bind is pending.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the last title shown. It is saved under "StatusText" and compared against
     * the no_track text by the broadcast receiver.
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
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException; the callers here pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(final int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    /**
     * Evaluates to "radio_event": "Radio" lowercased plus the suffix.
     */
    private static String getEventName () {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Set by onToolbarSwatchReady and used as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the current title text. The Stopped and NOW_PLAYING_TEXT_CHANGED branches read it to
     * decide whether to blank the title.
     */
    private String statusText;

    // Music service

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws on an
                // unknown name or a missing (null) extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing loads the title from the service and shows pause. It stops the
                    // time blinker and forces the time visible, because the blinker may have left
                    // it hidden, and resets the seek bar and the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingControls(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing goes through refreshPlaybackUi, which also schedules the one-second
                    // progress updater. Then the time display is steadied.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayingControls(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, which flips the time display between visible and
                    // invisible on each tick.
                    case Paused:
                        setPlayingControls(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Stopped resets the position to zero and shows play. The title is blanked
                    // unless it is null or already the no_track text, which then stays on screen.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayingControls(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so the per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results of the playlist manager's load, expand and error broadcasts. It swaps in the
     * manager's playlist, pushes it to the service and refreshes the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced, because afterwards the comparison
                // would be against the new list. It is also true when the service has no playlist
                // at all.
                boolean currentPlaylistIsPlaying =
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat OFF, while shuffle comes from the
                // stored preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager exposes its result through a static getter rather than the intent. A
                // null result leaves the current playlist and list untouched.
                Playlist newPlaylist = Radio257251_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    updateList();
                    // Saving right after a load also registers this playlist as the manager's
                    // current one (see savePlaylist).
                    savePlaylist();
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service gets the blinking time display back after the list is
                    // rebuilt.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylistIsPlaying =
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257251_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    updateList();
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, because valueOf throws otherwise.
                // Only ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

        // Carries the current track position and player state over to the new playlist
        // before handing it to the audio service.
        private void setPlaylistOnService(final Playlist newPlaylist) {
            // When the service already holds a playlist that neither matches the activity's
            // playlist nor is the same as the new one, the method returns early and the service
            // keeps its own list.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureInitialized();
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        // The service's current index is trusted only when the item at that index
                        // is the service's current item. Otherwise the current item is looked up
                        // in the new playlist, first as an item and then by URI. The result is -1
                        // if neither lookup finds it or the service has no current item.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // Only a valid index moves the new playlist's cursor, so -1 leaves it
                        // where it was.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The service's playback state is copied onto the new playlist whenever the
                    // service already had one, even when the index step above was skipped.
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background pass that brings the cache service's records into line with the files on disk and
     * the player's state. Its `activity` field must be set before execution, because
     * doInBackground reads it at once. The work runs on a pool thread and checks cancellation
     * before each item. It returns whether any record changed, and a true result redraws the list
     * in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio257251 activity;
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // Live-state marks are applied only when the service holds this playlist.
                    // Otherwise the comparison track is AudioItem.empty().
                    final boolean isCurrentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playerTrack = isCurrentPlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String remoteUrl = item.uri;
                                boolean isTrack = item.isSameAs(playerTrack);
                                // Only URLs the cache service already knows as downloaded are
                                // reconciled; other items go straight to the playing-state step
                                // below.
                                if (activity.audioCacheService.isDownloaded(remoteUrl)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(remoteUrl);
                                    // A record flagged as cached keeps the flag only if caching is
                                    // enabled and the named file exists. With caching disabled,
                                    // the file counts as missing and the flag is cleared.
                                    if (cacheItem.cached) {
                                        boolean cacheFileExists = cachingEnabled
                                                && (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (!cacheFileExists) {
                                            activity.audioCacheService.setFlag(remoteUrl, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = cachingEnabled
                                                && (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setFlag(remoteUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(remoteUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued downloads are restarted only when the download
                                    // setting is on and the item is downloadable and not a live
                                    // stream.
                                    if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylistPlaying || !isTrack) {
                                            activity.audioCacheService.setStatus(remoteUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The track now playing gets STREAMING or PLAYING while the
                                // service plays, and PAUSED while it is paused. Other service
                                // states leave the mark unchanged.
                                if (isCurrentPlaylistPlaying && isTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(remoteUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(remoteUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(remoteUrl, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String remoteUrl = item.uri;
                                if (activity.audioCacheService.isDownloaded(remoteUrl)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(remoteUrl);
                                    if (cacheItem.cached) {
                                        boolean cacheFileExists = cachingEnabled
                                                && (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (!cacheFileExists) {
                                            activity.audioCacheService.setFlag(remoteUrl, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = cachingEnabled
                                                && (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setFlag(remoteUrl, true);
                                        } else {
                                            activity.audioCacheService.setStatus(remoteUrl, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(final Boolean changed) {
            // A cancelled task or a pass with no changes leaves the list alone.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;

    // Play as...
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate the context-menu entries. With the values set here, only track info and
     * share are offered.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is forced into the toolbar with its own icon; when false, it is
     * removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Flipped by each blinker tick to alternate the time display's visibility.
     */
    private boolean timeVisible = false;

    /**
     * Restored into the info dialog's scroll view after layout, and captured again in
     * onSaveInstanceState while the dialog shows.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info request is pending. It is saved as a Parcelable so a recreated
     * activity sets trackInfoPending and asks again.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written by StreamInfoCallback.onError and read by isNewUrl, and volatile so the write is
     * seen across threads.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment the info dialog is filled until OK or cancel. It is saved so the dialog
     * is restored on recreation.
     */
    boolean showingTrackInfo;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Request ids
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * The three storage codes double as sound-type tags and permission request codes. Their values
     * 1 to 3 equal the context-menu group ids that lead to them.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND = 3;

    /**
     * Keys in the playback preferences file from getPlaybackPreferences.
     */
    private static final String PREF_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT = "REPEAT_MODE";

    /**
     * Written by saveListPosition into the activity's own preferences, together with LIST_INDEX.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Chooses between loading or expanding through the manager service and building directly from
     * resources. It also decides whether onRestart refreshes and onStop saves, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification. It is consumed by whichever of
     * onServiceConnected and updateList first has both a playlist and a service.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * -1 in both fields means no sound assignment is waiting for a permission result.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private static final String LIST_INDEX = "listIndex";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshItem;

    /**
     * Asks for the refresh animation when the refresh menu item does not exist yet.
     * onCreateOptionsMenu starts the animation once it does, and the flag is saved across
     * recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh action in the menu, and is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private PlayerType playerPreference = PlayerType.STREAM;

    private Toast toast = null;

    private Playlist playlist;

    private CacheLoader cacheDialogHelper;

    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    private int themeColor = -536870913;
    private int toolbarTint = -536870913;

    private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * -1 until onCreate resolves the app name resource, which the share fallback text uses.
     */
    int appNameRes = -1;

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String START_PROGRESS_WHEN_ACTION_READY
            = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect.
     * serviceBindRequested blocks a second bindService while one is pending, and onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Bundle key for lastFailedUrl.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Created with the activity, so posted runnables run on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    // Playback UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick toggles the time view's visibility. It is started when playback pauses and stopped
     * on Preparing, Playing or Stopped, which also force the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Handle rotation
    private int lastRotation = -1;

    /**
     * Track index taken from the launch intent on a fresh create, with -1 meaning none. It is
     * cleared once auto-play has been decided.
     */
    private int autoPlayTrack = -1;

    // Connection to the background music service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                       	  final IBinder service) {
            // The service comes from the binder's serviceRef. The null checks below cover the case
            // where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes at once so a track already playing shows its title, time and controls.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // Three cases follow. A service with no or an empty playlist is given this one. A
            // service holding the same playlist has its instance adopted, so the activity, adapter
            // and service share one object. A service on a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist, so a playback in progress is never taken over. For example, paused on
                // another list gives true, and paused on this list gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track wins over the generic "play first track" request. Both are
                // cleared whether or not playback starts, so auto-play is tried only once.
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
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only the bound flag is cleared, and the audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the background cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName classname,
                                       	  final IBinder service) {
            // The cache service is taken from the binder, then switched to its shared cache file
            // and told to prefetch this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257251_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            // Dropping the helper makes any later cache dialog work start from a fresh helper.
            cacheDialogHelper = null;
        }
    };

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing. The chain ends on the first poll after playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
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

    // Manage track list
    private void expandPlaylist () {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257251_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257251/radio_playlist_964542_661033_257251";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id onCreate gives a directly built
        // playlist.
        expander.id = this.getClass().getName();
        Radio257251_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257251_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257251_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257251_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257251_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257251" + "_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, and scrolls back to
     * the saved LIST_INDEX position. Pending auto-play is then handled when the service is already
     * connected, with the same rule onServiceConnected uses.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio257251));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(audioServicePlaylist);
                // Plays only when the service is stopped, or paused on another playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared only when both a playlist and a service exist. Otherwise onServiceConnected
            // still sees the request.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlaybackPreferences () {
        // A named preferences file rather than getPreferences, so the shuffle and repeat keys do
        // not depend on this activity's class name.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins. Without one, the mode comes from the playlist, then from the
     * service, then defaults to SEQUENTIAL. A stored name that matches no ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getPlaybackPreferences();
        String storedMode = sharedPrefs != null ? sharedPrefs.getString(PREF_MODE, null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, plus the playlist's
     * playback state and current index. It runs on onPause and before a manual refresh, so
     * updateList can restore the scroll position afterwards.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, in any playback state and not only while
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings () {
        // Before Android M the write-settings check is treated as already granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a device as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and a missing
     * TelephonyManager also counts as a phone. This gates the ringtone menu entry and
     * setTrackAsSound.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            isPhone = true;
        } else if (telephonyManager.getPhoneType()
                == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }
        return isPhone;
    }

    @Override
    public final void onItemClick (int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        } else {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onDestroy () {
        // Cancelling the fetch keeps its callback from reaching a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio257251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable () {
        // Delegates to the shared ParentChecker with the "material" argument.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate (Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257251_activity_title);
        // The radio controls layout replaces the stub, and NO_ID keeps the stub's own id on the
        // inflated view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Playback controls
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

        // Initialize the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean trackInfoPending = false;

        // trackInfoPending becomes true when the info dialog was showing or a fetch was in flight.
        // That forces the playlist reload below to accept no stale copy.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastFailedUrl = bundle.getString(LAST_BAD_URL);
            trackInfoItem = bundle.getParcelable(TAG_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved title is put back before any broadcast arrives.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(IS_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh create, so a rotation never replays it.
            autoPlayTrack = bundle == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // A fresh launch plays the first track unless it came from a notification or names a
        // track.
        autoPlayPending = bundle == null && !fromNotification;

        // While the manager is idle, an expandable playlist is loaded from its saved JSON, with
        // max age 0 when track info is pending and one day otherwise, and gets a refresh action.
        // Any other playlist is built synchronously from the resource arrays and shown at once.
        if (! Radio257251_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257251_track_types,
                    R.array.Radio257251_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoPending
                        ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257251/radio_playlist_964542_661033_257251";
                expander = expander.withResources(this,
                        R.array.Radio257251_track_files,
                        R.array.Radio257251_track_titles,
                        R.array.Radio257251_track_descriptions,
                        R.array.Radio257251_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                updateList();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257251_track_types,
                        R.array.Radio257251_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257251_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Handle rotation
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's primary color until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder metaBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                final Dialog dialog = metaBuilder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(
                                    final DialogInterface dialog, final int which) {
                                // Closing the info dialog by OK or cancel clears the flag, so it
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(
                                final DialogInterface dialog) {
                            // Cancelling the progress dialog stops the running fetch and forgets
                            // the request, so nothing pops up later.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout once the delayed load fires.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    // Menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is set to show as an action with its icon.
        if (shareAsAction) {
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
        // The refresh item exists only for expandable playlists. An animation requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entries left with handled false go on to the base class. The shuffle entries change the
        // mode and still fall through, since they set handled to false.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat entries act only when a playlist exists, and otherwise go to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            // Share prefers the service's now-playing text (unless it is no_track) plus a
            // shareable URI. That text is used even when the service plays another playlist. With
            // no service track it describes the playlist's current item, and with nothing at all
            // it falls back to "listening to" the app name.
            case R.id.share:
                String shareTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0
                            && !track.equals(getString(R.string.no_track))) {
                        shareTrack = getString(R.string.listening_to, track);
                    }
                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null && serviceAudioItem.hasShareableUri()) {
                        if (shareTrack.length() > 0) {
                            shareTrack += " ";
                        }
                        shareTrack += serviceAudioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    shareTrack = describeTrack(playlist.getCurrentItem());
                }
                if (shareTrack.length() == 0) {
                    shareTrack = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // The scroll position is saved first because updateList restores it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }

            default:
                handled = false;
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    // Handle configuration changes
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // UI updates from receivers
    private void refreshPlaybackUi () {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            setPlayingControls(audioService.isPlaying());
        }
    }

    // Start and end refresh animation
    private void startRefreshAnimation () {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation () {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    private void savePlaylist () {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.action.SAVE", null,
                this, Radio257251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257251" + "_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent,
        // so the service saves this exact instance.
        Radio257251_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // System activity results
    @Override
    protected void onActivityResult (int request, int result, Intent intent) {
        switch (request) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingPermissionTrack != -1) {
                        ensureStoragePermissionThenSet(pendingPermissionType,
                                pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        } else {
            int id = clickedView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts at its current
                    // index. It passes 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go through the service.
                // Otherwise only the local cursor moves and the list is redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle toggle reads the stored mode, so it flips whatever the preferences
                // hold rather than the service's mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a null mode
                // treated as OFF. For example, OFF becomes ONE_TRACK with the "repeating current
                // song" toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu, and -1 marks an entry
        // not made for a row.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 assign a sound. When the app may change settings, the
            // storage-permission step runs next. Otherwise it goes to the write-settings screen
            // first.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(
                                REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(
                                REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(
                                REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND, index);
                    }
                }
                break;
            // Share sends the track description from describeTrack as plain text. Errors are
            // reported as toasts and then no intent starts.
            case 4:
                if (shareAllowed) {
                    Intent contextShareIntent = null;
                    if (playlist != null) {
                        AudioItem shareAudioItem = playlist.getItem(index);
                        if (shareAudioItem != null) {
                            String shareTrack = describeTrack(shareAudioItem);
                            if (shareTrack.length() == 0) {
                                shareTrack = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }
                            contextShareIntent = new Intent(Intent.ACTION_SEND);
                            contextShareIntent.setType("text/plain");
                            contextShareIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (contextShareIntent != null) {
                        startActivity(contextShareIntent);
                    }
                }
                break;
            // Track info only records the item and opens the progress dialog. onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Download-then-play builds a PendingIntent that tells AudioService to play this index
            // from this playlist. It nests a second PendingIntent that reloads the saved playlist.
            // The cache service gets the pair through a direct call when bound, or through a
            // DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);
                    if (playItem != null && playItem.isDownloadable()
                            && !playItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. With flags 0 a matching
                        // PendingIntent would be reused with its old extras, so earlier downloads
                        // would replay the wrong track.
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = playItem.title;
                        Intent onCompleteIntent = new Intent(
                            "com.mivorio.dev661033.app964542.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        onCompleteIntent.putExtra(
                            "com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                        onCompleteIntent.putExtra(
                            "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE",
                            3);
                        if (playlistCopy != null) {
                            onCompleteIntent.putExtra(
                                    "com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }
                        onCompleteIntent.putExtra(
                                "com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257251_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            onCompleteIntent.putExtra(
                            "com.mivorio.dev661033.app964542.extra.TITLE",
                            title);
                        }
                        String filename = "Radio257251" + "_playlist.json";
                        Intent loadIntent =
                                Radio257251_PlaylistManager.createLoadIntent(this, filename);
                        onCompleteIntent.putExtra(
                                "com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, onCompleteIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playItem.uri,
                                        false, true, autoPlayIntent);
                            } else {
                                Intent cacheService = new Intent(
                                    "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheService.putExtra(
                                        "com.mivorio.dev661033.app964542.extra.FROM_URI",
                                        playItem.uri);
                                cacheService.putExtra(
                                        "com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                cacheService.putExtra(
                                        "com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheService);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download for a downloadable non-live item, sent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable()
                            && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
	                                    null,
	                                    getApplicationContext(),
	                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev661033.app964542.extra.FROM_URI",
                                    cacheItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service, and nothing happens without it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current item of the playlist the
            // service holds.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(audioServicePlaylist)
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(audioServicePlaylist)
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    }
                }
                break;
            // Restart from the beginning: for the current track this resets the service position
            // and the cached progress, and for any other track only the cached progress. The list
            // is redrawn when something was reset.
            case 18:
                boolean rebind = false;
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(audioServicePlaylist)
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(index),
                                    0);
                        }
                        rebind = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getUri(index),
                            0);
                        rebind = true;
                    }
                }
                if (rebind) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(deleteItem.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent(
                                "com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            deleteCacheIntent.putExtra(
                                    "com.mivorio.dev661033.app964542.extra.FROM_URI",
                                    deleteItem.uri);
                        startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback cursor each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoCallback callback =
                                new StreamInfoCallback(this, item);
                            trackInfoTask = new StreamInfoTask(callback);
                            ((StreamInfoTask)trackInfoTask).execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataCallback callback =
                            new MetadataCallback(this, item);
                        if (item.isAsset()) {
                            trackInfoTask = new AssetMetadataTask(callback);
                            try {
                                String soundFile = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // An asset path is resolved inside the playlist folder. For
                                // example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    soundFile = audioFolder + "/" + soundFile;
                                }
                                AssetFileDescriptor descriptor =
                                        getAssets().openFd(soundFile);
                                ((AssetMetadataTask)trackInfoTask).execute(descriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the request is dropped and the
                                // info dialog still appears with the title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new RemoteMetadataTask(callback);
                            ((RemoteMetadataTask)trackInfoTask).execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoUnavailableRunnable(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Fills the info dialog only while showingTrackInfo is true. Each optional section
                // shows its heading, divider and text when the value is non-empty, and all three
                // are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title is replaced by the "track has no title" text.
                        titleText.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading;
                    View line;
                    TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollview =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted because the scroll view has no laid-out content yet, and
                                // scrolling right away would be clamped to zero.
                                scrollview.post(new Runnable() {
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus
                    = Radio257251_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(TAG_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_URL, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog shows. Without it the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart () {
        super.onStart();

        playerPreference = PodcastPreferences.getPlayerType(this);

        // A bind started by playTrack or an earlier onStart is not repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

		// AudioServiceReceiver follows the five playback broadcasts: state, now-playing text,
		// position, track change and error.
		if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
		}

		// PLAYLIST_SAVED is in the filter too, though only loaded, not-loaded, expanded and error
		// cause any work in the receiver.
		if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
		}

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && ! Radio257251_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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

        // Cached views are dropped so they are looked up again. A null trackTitleView also makes
        // the next refreshPlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {

            toolbarColor = color;

            // Update control colors
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Routes StreamInfoTask results to showTrackInfo, which posts its UI work to the activity's
     * handler.
     */
    static final class StreamInfoCallback implements StreamInfoTask.ResultListener {
        final Radio257251 radio;
        final AudioItem item;

        StreamInfoCallback(Radio257251 radio, AudioItem audioItem) {
            this.radio = radio;
            item = audioItem;
        }

        @Override
        public final void onResult(StreamInfo info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only error codes -3 and -1 record the URL. After that, isNewUrl is false for it and
            // the next info request shows empty stream info without querying.
            if (errorCode == -3 || errorCode == -1) {
                radio.lastFailedUrl = url;
            }
        }
    }

    /**
     * Receives asset or remote metadata and fills the track-info fields. A null TrackInfo gives
     * empty artist, album and year. The progress dialog is removed first, then the info dialog
     * opens.
     */
    static final class MetadataCallback implements TrackInfoCallback {
        final Radio257251 radio;
        final AudioItem item;

        MetadataCallback(Radio257251 radio, AudioItem audioItem) {
            this.radio = radio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            }
            else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // All fields are set before the dialog is shown.
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the asset cannot be opened. It shows the info dialog with only the title and
     * description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio257251 radio;
        final AudioItem item;

        TrackInfoErrorRunnable(Radio257251 radio, AudioItem audioItem) {
            this.radio = radio;
            item = audioItem;
        }

        @Override
        public final void run() {
            radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog has no item to query. It closes that dialog and shows a
     * toast.
     */
    static final class TrackInfoUnavailableRunnable implements Runnable {
        final Radio257251 radio;

        TrackInfoUnavailableRunnable(Radio257251 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
