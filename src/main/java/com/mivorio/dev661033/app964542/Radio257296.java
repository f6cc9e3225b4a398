/*
 * Drives a radio-style audio screen: it shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and keeps both in step with the playlist
 * that Radio257296_PlaylistManager loads or expands. Control comes in from button clicks, the
 * context and options menus, and three local broadcast receivers that are registered in onStart
 * and removed in onStop; the receivers update the title, elapsed time, seek bar and play/pause
 * buttons. The playlist field is shared by all of these paths and is replaced whenever the manager
 * reports a loaded or expanded list, after which syncWithService carries the service's current
 * track over. Autoplay waits until both the service connection and a playlist exist, whichever
 * comes last. Setting a ringtone passes through a settings-write check, a storage permission
 * request and then SetRingtoneService, with the chosen type and track held in pending fields
 * across the callbacks.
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
 * Activity that also acts as the click listener for the player buttons and as PlaylistAdapter's
 * item-click and context-menu callback, so it passes itself for several adapter arguments when the
 * adapter is created.
 */
public class Radio257296 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
  /**
   * Dialog IDs for the managed showDialog, onCreateDialog and onPrepareDialog cycle: preparing the
   * progress dialog (3) starts the metadata fetch, and the info dialog (2) shows what the fetch
   * stored in the trackInfo fields.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult. Runtime
   * permission requests use the ringtone type 1 to 3 as their code instead, and
   * onRequestPermissionsResult switches on that.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Views are looked up lazily and may be null. Several are reset to null in onStop or playTrackAt
   * so that the next use fetches them again with findViewById.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Last text put in the title view. It is saved in the instance bundle so the title survives
   * recreation, and the stop handling compares it with the no-track string.
   */
  private String statusText;

  /**
   * Visibility the blink timer applies on its next tick; it is flipped after each tick.
   */
  private boolean blinkVisible = false;

  /**
   * Handler bound to the thread that constructed the activity, used to move track-info results and
   * dialog changes onto the UI thread.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Receives the AudioService instance through ServiceBinder's serviceRef and then reconciles
   * playlists. If the service already holds an equal playlist, the activity adopts the service's
   * copy because that copy carries the playback state; otherwise the activity's own playlist is
   * pushed to the service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Redraws title, time and buttons now that the service state can be read.
      refreshPlayerUi();

      // A connection made while our playlist is paused restarts the blinking time display.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Nothing is reconciled until the playlist exists; the same autoplay check in
      // refreshPlaylistView covers a playlist that arrives later.
      if (playlist != null && audioService != null) {
        Playlist playlistFromService = audioService.getPlaylist();
        if (playlistFromService != null && playlistFromService.size() != 0) {
          // The service has a playlist.  If it is ours, use it since it has the playback state of the service.
          if (playlist.isSameAs(playlistFromService)) {
            playlist = playlistFromService;
            // playerType 3 and autoplay off are set each time this activity hands a playlist to
            // the service, here and in the other playback paths.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistFromService);
            }
          }
        }
        else {
          // Service doesn't have a playlist but we do.  Feed it to the service.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit track index takes priority over play-on-start. Both are cleared so autoplay
        // happens only once per activity start. It plays only when the service is stopped, or
        // paused on a different playlist.
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if(autoPlayTrack >= 0) {
          if (audioService.isStopped() ||
              audioService.isPaused() && !samePlaylist) {
            // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 starts;
            // if the service is already playing, nothing starts, but the request is still cleared.
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
          if (audioService.isStopped() ||
              audioService.isPaused() && !samePlaylist) {
            playTrackAt(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared, so onStop skips unbinding; the service reference itself
      // stays in place.
      serviceBound = false;
    }
  };

  /**
   * Connection to the download cache service. Once bound it switches to the shared cache file and
   * prefetches this screen's cache file; cacheService stays null until then, so menu actions fall
   * back to sending intents to the service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // Both calls need the bound instance, so they run here instead of in onCreate.
      cacheService.switchCache("audio_cache.dat");
      cacheService.prefetchCache("Radio257296_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingServiceTask = null;
    }
  };

  private boolean cacheBound;
  private AudioCacheService cacheService;

  /**
   * Builds the share line for one item: the title, then artist, album and year in parentheses if
   * any exist, then the item's URI when it is shareable. Example: title Song, artist Band, year
   * 1999 and no album give Song (Band, 1999). With no title the URI alone is used. The result
   * always goes through the listening_to format string, even when nowPlaying is still empty.
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String itemArtist = item.artist;
        String itemAlbum = item.album;
        String itemYear = item.year;

        boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
        boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
        boolean hasYear = (itemYear != null && itemYear.length() > 0);

        // Only the fields present are joined, with a comma between neighbours, so no stray
        // separators appear.
        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying = itemTitle + " (";
          if (hasArtist) {
            nowPlaying += itemArtist;
            if (hasAlbum) {
              nowPlaying += ", " + itemAlbum;
            }
            if (hasYear) {
              nowPlaying += ", " + itemYear;
            }
          }
          else if (hasAlbum) {
            nowPlaying += itemAlbum;
            if (hasYear) {
              nowPlaying += ", " + itemYear;
            }
          }
          else if (hasYear) {
            nowPlaying += itemYear;
          }
          nowPlaying += ")";
        }
        else {
          nowPlaying = itemTitle;
        }
        // A space is added only when there is already text before the URI.
        if (item.hasShareableUri()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      }
      else {
        // An untitled item falls back to its URI; an item with neither keeps nowPlaying empty.
        String itemFilename = item.uri;
        if (itemFilename != null && itemFilename.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * -1 means the app name resource has not been read yet; onCreate fills it once.
   */
  int appNameRes = -1;

  /**
   * Each tick toggles the elapsed-time view between visible and invisible; since blinkVisible
   * starts false, the first tick hides it. It is started on Paused and stopped on Preparing,
   * Playing and Stopped, where the view is forced visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Ringtone request held across permission dialogs and callbacks: type 1 ringtone, 2
   * notification, 3 alarm, and the playlist index of the track. A value of -1 in either means
   * nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;


  /**
   * Second stage of setting a sound, after the settings-write check. When external storage write
   * permission is held it maps type 1, 2 or 3 to the RingtoneManager constant and calls
   * setAsRingtone at once; otherwise it requests the permission, first through a rationale dialog
   * when the platform asks for one, and the work finishes in onRequestPermissionsResult.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // In the rationale dialog, negative, cancel and any other button clear the pending request;
      // only the positive button goes on to the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                   case DialogInterface.BUTTON_NEGATIVE:
                                     pendingRingtoneType = -1;
                                     pendingTrackIndex = -1;
                                     break;
                                   case DialogInterface.BUTTON_POSITIVE:
                                     // The ringtone type doubles as the request code, which is how
                                     // onRequestPermissionsResult knows which sound to set.
                                     ActivityCompat.requestPermissions(Radio257296.this,
                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                       pendingRingtoneType);
                                     break;
                                   default:
                                     pendingRingtoneType = -1;
                                     pendingTrackIndex = -1;
                                     break;
                                 }
                               }
                             },
                             new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                 pendingRingtoneType = -1;
                                 pendingTrackIndex = -1;
                               }
                             });
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          ringtoneType);
      }
    }
    else {
      switch (ringtoneType) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        // An unknown type code sets nothing but still clears the pending state below.
        default:
          break;
      }

      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Shows an OK/Cancel dialog whose two buttons share one listener, which tells them apart by the
   * which argument.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener dialogListener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogListener)
        .setNegativeButton(android.R.string.cancel, dialogListener)
        .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  /**
   * Validates the request and hands the item to SetRingtoneService via startService; results come
   * back as RINGTONE_SET or ERROR broadcasts. Checks run in order: external storage mounted,
   * playlist present, index valid, item not a live stream, and for the ringtone type a phone radio
   * reported. Each failure shows a long toast and returns.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // getTypeLabel accepts only the three RingtoneManager types, and every caller of this method
      // passes one of them.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                     Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                     Toast.LENGTH_LONG).show();
      return;
    }
    // isNotPhone is false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; then
    // ringtones are refused while notification and alarm sounds still go ahead.
    if (!isNotPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }


  /**
   * Refreshes the seek bar and elapsed time from the service position, then reposts itself on
   * whichever view exists. The chain ends on its own: a run that finds the service not playing
   * posts nothing further. refreshPlayerUi starts the chain.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // A position of -1 means the service has no position yet.
          int currentTime = audioService.getPosition();
          if(currentTime != -1) {
            seekBar.setProgress(currentTime);
            setTimeText(TimeFormatter.format(currentTime));
          }
          else {
            // Current time isn't ready.  Show zero.
            seekBar.setProgress(currentTime);
            setTimeText("0:00");
          }
          // If the audio is playing, keep updating once each second.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          int currentTime = audioService.getPosition();
          if (currentTime != -1) {
            setTimeText(TimeFormatter.format(currentTime));
          }
          else {
            // Current time isn't ready.  Show zero.
            setTimeText("0:00");
          }
          // If the audio is playing, keep updating once each second.
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks the time view up on first use; if the layout has no such view the text is dropped
   * without error.
   */
  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Makes the index current on our playlist, hands the playlist to the service and sends the play
   * action with TRACK_INDEX. The track is read through the adapter, so with no adapter item or no
   * service nothing plays, although the playlist's current index has already moved.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // Retrieve the selected track
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedTrack = (adapter != null) ? adapter.getItem(trackIndex) : null;
    if (selectedTrack != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      // Generate intent to start playing
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);

      startService(playIntent);

      // Clearing the cached title view makes refreshPlayerUi, which sets the title only when that
      // view is null, pull the new now-playing text.
      trackTitleView = null;

      // When not yet bound, it binds with the same intent and the connection callback refreshes
      // the UI.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerUi();
      }
    }
  }

  /**
   * Keeps the text in statusText, which onSaveInstanceState stores, then shows it if the view
   * exists.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType) {
    int labelId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(labelId);
  }

  /**
   * Lower-cases the fixed word and appends the suffix, giving radio_event.
   */
  private static String getEventKey() {
    return (("Radio").toLowerCase() + "_event");
  }

  /**
   * Shared by all instances; isParentReachable queries it with the fixed key material.
   */
  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

  private static boolean enabledByDefault = true;

  private int toolbarColor;

  /**
   * Switches for the context-menu entries; onContextItemSelected checks the same flags again
   * before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;


  /**
   * A negative position means no row was hit; otherwise the row position is used directly as the
   * track index.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the per-track context menu. Each entry's item ID is the track index and its group ID
   * picks the action in onContextItemSelected. The info entry is added only when the item
   * resolves, and the ringtone entry also requires isNotPhone.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
    if ((playlist == null) || !playlist.isValidIndex(itemPosition)) {
      return;
    }
    AudioItem selectedItem = playlist.getItem(itemPosition);
    if (selectedItem != null) {
      menu.setHeaderTitle(selectedItem.title);
      menu.add(AUDIO_TRACK_INFO_GROUP, itemPosition, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && isNotPhone()) {
      menu.add(RINGTONE_GROUP, itemPosition, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled) {
      menu.add(NOTIFICATION_SOUND_GROUP_ID, itemPosition, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      menu.add(ALARM_SOUND_GROUP_ID, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(SHARE_GROUP_ID, itemPosition, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Set in onCreate for a fresh start that did not come from a notification; cleared after the
   * first autoplay attempt.
   */
  private boolean autoPlayOnStart;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles local broadcasts from AudioService. Every message is dropped unless the service is
   * playing this activity's playlist, so playback of another playlist never touches these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If it doesn't match our playlist, ignore everything
      if(!Radio257296.this.isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
        // The state arrives as the enum constant's name and is turned back into the enum with
        // valueOf.
        String playbackStateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
        intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
        switch (playbackState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing counts as playing for the buttons, so pause is shown while the track
            // prepares.
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          // The seek bar may have been cleared in onStop, so it is looked up again before
          // resetting.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked on stop unless it already shows the no-track message, which
            // stays.
            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused hides the pause button and starts the blinking elapsed time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          default:
            break;
        }

        // The list is rebound after every state change so each row reflects the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
        // Both branches read SEEK_POSITION with 0 as default; only the seek bar update differs.
        int position;
        if (seekBar != null) {
          position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the no-track message. Non-empty text is blanked while the service is
        // stopped, unless the title already reads no-track. Example: stopped service, title Song,
        // new text Song gives an empty title.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // We're stopped, so blank the text.
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
        // Error text replaces the title only when the broadcast carries one.
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
        if (nowPlayingText != null) {
          setTrackTitle(nowPlayingText);
        }
      }
    }
  }

  /**
   * Initial tint values, kept until applyToolbarTheme assigns theme colours.
   */
  private int toolbarTint = 0x00000000 - 0x20000001;
  private int secondaryTint = 0x00000000 - 0x20000001;

  /**
   * Picks the controls' tint and applies it to the play, pause and stop icons and the title and
   * time text. A primaryTint of -1 asks for the toolbar theme's primary colour; if the theme
   * attribute is absent the previous toolbarTint stays. secondaryTint becomes the theme accent,
   * with toolbarTint passed as its fallback, but only toolbarTint is painted here.
   */
  private void applyToolbarTheme(int primaryTint) {
    if (primaryTint == -1) {
      int idx = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
      if (idx != 0) {
        Context theme = ThemeUtils.loadTheme(this, idx);
        primaryTint = ThemeUtils.getPrimaryColor(theme);
        toolbarTint = primaryTint;
      }
    }
    else {
      toolbarTint = primaryTint;
    }
    secondaryTint = toolbarTint;
    int idx = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
    if (idx != 0) {
      Context theme = ThemeUtils.loadTheme(this, idx);
      secondaryTint = ThemeUtils.getAccentColor(theme, toolbarTint);
    }

    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      // SRC_IN keeps each icon's shape and replaces its colour with the tint.
      imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarTint);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarTint);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
  }

  /** The service that does the actual playing */
  private AudioService audioService;
  /**
   * serviceBound is true between onServiceConnected and unbinding; serviceBindRequested keeps
   * onStart from calling bindService again while a bind is still pending. onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Receives SetRingtoneService results; both actions are matched and no UI change follows.
   */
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

  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  /**
   * Background pass that reconciles the cache service's records with the playlist and with the
   * service's current track. For each downloaded track it clears the cached flag when the file is
   * gone or caching is off, promotes a DOWNLOADED record whose file exists to cached, resets a
   * missing one to NONE, requeues QUEUED downloads and marks stale PLAYING or STREAMING records
   * STOPPED. It reads activity fields from the worker thread, so the activity field must be set
   * before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio257296 activity;
    @Override protected void onCancelled() {
    }
    @Override protected Object doInBackground(Object[] o) {
      boolean changed = false;
      // With no playlist or no cache service the pass returns false and nothing is redrawn.
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean cacheEnabled = CacheSettings.isCacheEnabled();
        final boolean downloadEnabled = CacheSettings.isDownloadEnabled();

        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          // When the service plays another playlist, an empty item is compared instead, so no
          // playlist track matches.
          AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String trackFile = trackItem.uri;
              boolean serviceMatch = trackItem.isSameAs(serviceItem);

              if (activity.cacheService.isDownloaded(trackFile)) {
                CacheItem cache = activity.cacheService.getCacheItem(trackFile);
                if (cache.cached) {
                  // Check that the downloaded file still exists.
                  boolean validFile = false;
                  // The file is checked only with caching enabled; with it off validFile stays
                  // false and every cached flag is cleared. Example: cache disabled and track
                  // cached give flag false and changed true.
                  if(cacheEnabled) {
                    validFile = activity.cacheService != null && cache.fileName != null &&
                                cache.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cache.fileName)).exists();
                  }
                  if (!validFile) {
                    activity.cacheService.setFlag(trackFile, false);
                    changed = true;
                  }
                }
                else {
                  // A DOWNLOADED record always counts as a change, whether its file is present
                  // (flag set) or gone (state reset to NONE).
                  if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                    // File is downloaded.  That doesn't mean it still exists.  Check to make sure.
                    boolean validFile = false;
                    if(cacheEnabled) {
                      validFile = activity.cacheService != null && cache.fileName != null &&
                                  cache.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cache.fileName)).exists();
                    }
                    if (validFile) {
                      activity.cacheService.setFlag(trackFile, true);
                    }
                    else {
                      activity.cacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }

                // Requeue queued items and stop stale now-playing states.
                CacheItem.CacheState state = cache.state;
                // Queued items restart only when downloads are allowed and the track is
                // downloadable and not a live stream.
                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    activity.cacheService.download(trackItem.uri);
                  }
                }
                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING record is stale unless it belongs to the service's
                  // current item on our playlist.
                  if(!samePlaylist || !serviceMatch) {
                    activity.cacheService.setStatus(trackFile, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // If it's the service's current item, get current status from service.
              if (samePlaylist && serviceMatch) {
                if (activity.audioService.isPlaying()) {
                  if(activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(trackFile, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setStatus(trackFile, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(trackFile, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run; playing states are left as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if(isCancelled()) {
              break;
            }
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String trackFile = trackItem.uri;
              if (activity.cacheService.isDownloaded(trackFile)) {
                CacheItem cache = activity.cacheService.getCacheItem(trackFile);
                if (cache.cached) {
                  // Check that the downloaded file still exists.
                  boolean validFile = false;
                  if(cacheEnabled) {
                    validFile = activity.cacheService != null && cache.fileName != null &&
                                cache.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cache.fileName)).exists();
                  }
                  if (!validFile) {
                    activity.cacheService.setFlag(trackFile, false);
                    changed = true;
                  }
                }
                else {
                  if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                    // File is downloaded.  That doesn't mean it still exists.  Check to make sure.
                    boolean validFile = false;
                    if(cacheEnabled) {
                      validFile = activity.cacheService != null && cache.fileName != null &&
                                  cache.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cache.fileName)).exists();
                    }
                    if (validFile) {
                      activity.cacheService.setFlag(trackFile, true);
                    }
                    else {
                      activity.cacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    /**
     * A cancelled task skips the redraw, which covers cancellation from onStop.
     */
    @Override protected void onPostExecute(Object o) {
      if (!isCancelled()) {
        boolean changed = (Boolean)o;
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /** Brings the given playlist in line with the playlist and state of the audio service and feeds it to the service. */
  private void syncWithService(Playlist newPlaylist) {
    // Nothing happens without both a service and a new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // When the service playlist does not match the current one but is the same list as the
        // incoming one, the service's current track is located in the new list: the stored index
        // first, then, if that is -1 or points at another item, by item, then by URI. Example:
        // service index 4 whose item sits at 5 in the new list makes 5 current.
        if (!servicePlaylist.matches(playlist)) {
          // A service playlist unrelated to the incoming list leaves everything unchanged,
          // including the service's playlist.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int newTrackIndex = servicePlaylist.getCurrentIndex();
          if (newTrackIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              newTrackIndex = newPlaylist.indexOf(item);
              if (newTrackIndex == -1) {
                // Find it using the track uri.
                newTrackIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              newTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(newTrackIndex)) {
            newPlaylist.setCurrentIndex(newTrackIndex);
          }
        }
        // The new playlist takes the service's playback state, which savePlaybackState later
        // writes to preferences.
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service has no playlist, which then simply receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Handles results from Radio257296_PlaylistManager. LOADED and EXPANDED both replace the
   * playlist with the manager's, set repeat OFF, keep the shuffle mode, sync with the service and
   * redraw; LOADED also saves and restarts blinking when paused, while EXPANDED ends the refresh
   * spinner. NOT_LOADED starts an expansion from the resource arrays, and an expansion error also
   * ends the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before it is replaced: true when a service exists and
        // has no playlist or has this one.
        boolean wasPlayingOurPlaylist =
            audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        // Read before the swap, so without a stored preference it falls back to the old playlist's
        // shuffle mode.
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

        Playlist newPlaylist = Radio257296_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;

          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          syncWithService(playlist);

          // Display the new playlist
          refreshPlaylistView();
          savePlaylist();

          // If applicable, feed the new playlist to the service
          if(wasPlayingOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlayerUi();

          if(audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlayingOurPlaylist =
            audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

        Playlist newPlaylist = Radio257296_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;

          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          syncWithService(playlist);

          // Display the new playlist
          refreshPlaylistView();

          // If applicable, feed the new playlist to the service
          if(wasPlayingOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshProgress();
      }
      else if ("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
        if(statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch(status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              // Stop the reload progress if it's running.
              hideRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }


  /** Whether the track info dialog is showing */
  boolean showingTrackInfo;

  /** Dialog with track info */
  private View trackInfoView;

  /** The details displayed in the track info dialog.  These are retained during configuration changes. */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /** Returns true if given HTML is different from what's currently in lastBadHtml.
   *
   * @param html HTML text to get compared
   * @return true if different, false otherwise
   */
  private boolean isDifferentFromLastBad(String html) {
    // True only for non-null input that differs from lastBadHtml; when lastBadHtml is null, any
    // non-null input counts as different.
    boolean isDifferent = html != null && !html.equals(lastBadHtml);
    return isDifferent;
  }

  /** The item we're getting track info about */
  AudioItem trackInfoItem;
  /** Task to get track info */
  TrackInfoTask trackInfoTask;
  /** The HTML last fetched from the stream that didn't contain metadata */
  volatile String lastBadHtml;

  /**
   * Whether the resource track list needs expanding through the playlist manager. When false,
   * onCreate builds the playlist directly and onStop does not save it.
   */
  private boolean playlistExpandable;

  /**
   * Sends the user to the system WRITE_SETTINGS screen after a confirming dialog, keeping the type
   * and index. On return onActivityResult checks canWrite again and resumes with
   * setRingtoneWithPermission; declining or cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                               case DialogInterface.BUTTON_NEGATIVE:
                                 pendingRingtoneType = -1;
                                 pendingTrackIndex = -1;
                                 break;
                               case DialogInterface.BUTTON_POSITIVE:
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 // The package URI opens the settings page for this app only.
                                 intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                 startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                 break;
                               default:
                                 pendingRingtoneType = -1;
                                 pendingTrackIndex = -1;
                                 break;
                             }
                           }
                         },
                         new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                             pendingRingtoneType = -1;
                             pendingTrackIndex = -1;
                           }
                         });
  }

  /**
   * Shows a short toast, reusing one Toast object and only changing its text; null or empty
   * messages are ignored.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  private Toast toast = null;

  /**
   * Asks the manager to load the saved playlist file, accepting it only if it is younger than
   * expiration milliseconds; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long expiration) {
    Intent expandIntent = new Intent("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.action.LOAD", null,
                                     this, Radio257296_PlaylistManager.class);
    expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257296_playlist.json");
    expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
    startService(expandIntent);
  }

  /**
   * Builds a fresh playlist with the current shuffle mode and repeat OFF, registers it as the
   * manager's current list, then starts EXPAND with the resource arrays and asks for a save
   * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.action.EXPAND", null,
                                     getApplicationContext(), Radio257296_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio257296/radio_playlist_964542_661033_257296";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id =  getClass().getName();
    Playlist newPlaylist = expander.build();

    Radio257296_PlaylistManager.setCurrentPlaylist(newPlaylist);

    expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257296_track_files);
    expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257296_track_titles);
    expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257296_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257296_track_types);
    expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257296_playlist.json");
    expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    updateRefreshMenu();
  }

  /**
   * Attaches the adapter on the first call and swaps the playlist afterwards, scrolls to the row
   * stored by savePlaybackState, then tries the pending autoplay. Because onServiceConnected makes
   * the same check, autoplay fires from whichever of playlist arrival and service connection comes
   * second.
   */
  private void refreshPlaylistView()
  {
    if(recyclerView == null) {
      return;
    }

    // An existing adapter keeps its state; only its playlist changes.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                  R.layout.audio_list_row_radio257296));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      // Defaults to row 0 when no position was stored yet.
      int topEntry = sharedPreferences.getInt("listIndex", 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(topEntry);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // The playlist arrives asynchronously, so the requested track is played once it is here.
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayOnStart = false;
      }
      else if (autoPlayOnStart) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
        autoPlayOnStart = false;
      }
    }
  }

  private Playlist playlist;

  /** Index of the track to start playing once the playlist is available, or -1. */
  private int autoPlayTrack = -1;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;

  private boolean configChanging;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Collapses the refresh action view and cancels any deferred start of the progress.
   */
  private void hideRefreshProgress() {
    if(refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * Shows refresh progress by expanding the refresh action view. Before the options menu exists it
   * only sets progressStartPending, which onCreateOptionsMenu acts on and onSaveInstanceState
   * keeps across recreation.
   */
  private void updateRefreshMenu() {
    // If the menu item isn't ready yet, start the progress when it is created in onCreateOptionsMenu.
    boolean startProgress = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgress = false;
    }

    progressStartPending = startProgress;
  }

  private MenuItem refreshMenuItem;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private boolean progressStartPending;
  private boolean refreshNeeded;

  /**
   * True only with a service and a playlist where the service holds this same playlist; it gates
   * every service-driven UI update.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Pulls the service state into the controls when it is playing our playlist: the title only if
   * the title view was reset, the elapsed time, the one-second updater if playing, and the
   * buttons. Otherwise nothing changes.
   */
  private void refreshPlayerUi() {
    if(audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentPosition = audioService.getPosition();
        setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Exactly one of play and pause is shown: pause only while playing our playlist, play in every
   * other case, including playback of another playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Shuffle mode comes from, in order, the PLAYLIST_MODE preference, the playlist, the service,
   * and finally SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getAppPreferences();
    String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    // A stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
    Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
    if(shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio257296_activity_title);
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

  /**
   * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE settings.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the shuffle mode to our playlist and to the service's playlist, which may be different
   * objects, stores it under PLAYLIST_MODE, and toasts the message when there is one.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
    // Set the mode on our playlist and on the service's playlist
    if(playlist != null) {
      playlist.shuffleMode = newMode;
    }

    Playlist playerPlaylist = null;
    if(audioService != null) {
      playerPlaylist = audioService.getPlaylist();
    }
    if(playerPlaylist != null) {
      playerPlaylist.shuffleMode = newMode;
    }

    // Record the new setting in user preferences
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The enum name is stored, which getShuffleMode turns back with valueOf.
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The repeat mode goes to the service through setRepeatMode and to our playlist directly, then
   * is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
    // Set the player if the service is running
    if(audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if(playlist != null) {
      playlist.repeatMode = newMode;
    }

    // Record the new setting in user preferences
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * True when no TelephonyManager is available or the device reports a phone type other than
   * PHONE_TYPE_NONE.
   */
  private boolean isNotPhone() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Context-menu group IDs select the action in onContextItemSelected, while the item ID carries
   * the track index.
   */
  private static final int AUDIO_TRACK_INFO_GROUP = 6;
  private static final int RINGTONE_GROUP = 1;
  private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
  private static final int ALARM_SOUND_GROUP_ID = 3;
  private static final int SHARE_GROUP_ID = 4;
  private static final int PLAY_CACHED_GROUP_ID = 11;
  private static final int CACHE_GROUP_ID = 12;
  private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
  private static final int PLAY_TRACK_GROUP_ID = 14;
  private static final int START_NOW_PLAYING_GROUP_ID = 15;
  private static final int PAUSE_NOW_PLAYING_GROUP_ID = 16;
  private static final int STOP_NOW_PLAYING_GROUP_ID = 17;
  private static final int HIDE_NOW_PLAYING_GROUP_ID = 18;
  private static final int UNCACHE_GROUP_ID = 19;

  /**
   * Dispatches context-menu choices by group ID, using the item ID as the playlist index; an item
   * ID of -1 or an unknown group goes to the superclass. The three sound entries first check
   * whether system settings can be written and route to the settings screen if not. Every handled
   * group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }

    boolean logEvent = false;
    switch(item.getGroupId()) {
      case AUDIO_TRACK_INFO_GROUP:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            trackInfoItem = selectedItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case RINGTONE_GROUP:
        if (ringtoneEnabled) {
          // Below Android M writing system settings needs no runtime grant, so the check passes as
          // true.
          boolean canWriteSettings = true;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
          }
          if (canWriteSettings) {
            setRingtoneWithPermission(1, itemIndex);
          }
          else {
            requestWriteSettingsPermission(1, itemIndex);
          }
        }
        break;

      case NOTIFICATION_SOUND_GROUP_ID:
        if (notificationSoundEnabled) {
          boolean canWriteSettings = true;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
          }
          if (canWriteSettings) {
            setRingtoneWithPermission(2, itemIndex);
          }
          else {
            requestWriteSettingsPermission(2, itemIndex);
          }
        }
        break;

      case ALARM_SOUND_GROUP_ID:
        if (alarmSoundEnabled) {
          boolean canWriteSettings = true;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
          }
          if (canWriteSettings) {
            setRingtoneWithPermission(3, itemIndex);
          }
          else {
            requestWriteSettingsPermission(3, itemIndex);
          }
        }
        break;

      case SHARE_GROUP_ID:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null)  {
              String body = formatNowPlaying(selectedItem);
              if (body.length() == 0) {
                body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case PLAY_CACHED_GROUP_ID:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            // Each PendingIntent gets a new request code; with equal intents and flags 0 the
            // platform would otherwise return the earlier PendingIntent, whose extras ignore
            // differences such as the track index.
            int uniqueId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = selectedItem.title;

            Intent intentToLaunch = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null,
                                               this, AudioService.class);
            intentToLaunch.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", itemIndex);
            intentToLaunch.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              intentToLaunch.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intentToLaunch.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257296_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              intentToLaunch.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", trackTitle);
            }

            // The playlist load intent is attached as a second PendingIntent with its own request
            // code.
            Intent loadIntent = Radio257296_PlaylistManager.createLoadIntent(this, "Radio257296_playlist.json");
            intentToLaunch.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                                             IdGenerator.next(), loadIntent,
                                                             0));

            PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, intentToLaunch, 0);
            if (pendingIntent != null) {
              // With the cache service bound, the download is queued directly; otherwise a
              // DOWNLOAD intent with AUTOPLAY true carries the play PendingIntent.
              if (cacheService != null) {
                cacheService.enqueueDownload(selectedItem.uri, false, true, pendingIntent);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              logEvent = true;
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case CACHE_GROUP_ID:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(selectedItem.uri);
            }
            else {
              Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                         getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case CANCEL_DOWNLOAD_GROUP_ID:
        if (playlist != null && cacheService != null) {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;

      case PLAY_TRACK_GROUP_ID:
      case START_NOW_PLAYING_GROUP_ID:
        playTrackAt(itemIndex);
        logEvent = true;
        break;

      case PAUSE_NOW_PLAYING_GROUP_ID:
        // Pause and stop act only when the chosen row is the current track of the service's
        // playlist.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;

      case STOP_NOW_PLAYING_GROUP_ID:
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;

      case HIDE_NOW_PLAYING_GROUP_ID:
      {
        boolean updated = false;
        if (audioService != null && playlist != null) {
          // For the service's current track the service position is reset as well as the stored
          // progress; for any other track only the cache progress is zeroed. The list redraws only
          // when something was reset.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(itemIndex), 0);
            }
            updated = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(itemIndex), 0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } break;

      case UNCACHE_GROUP_ID:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null) {
            if (cacheService != null) {
              cacheService.deleteCache(selectedItem.uri);
            }
            else {
              Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
                                         getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    if (logEvent) {
      getEventKey();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  /**
   * On return from the write-settings screen: if writing is now allowed and a request is pending,
   * resume at the storage-permission stage; if not, drop the request. Other request codes go
   * straight to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      // Below Android M the write check always passes.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          // Permission granted.  Do the transfer.
          setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      }
      else {
        pendingRingtoneType = -1;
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
   * Sets up controls and list, restores track-info and refresh state from the bundle and reads the
   * autoplay extras. Unless the manager is already loading or expanding, it then either starts a
   * load of the expandable playlist or builds the fixed playlist from resources at once. It ends
   * with the content ad, the display rotation and the theme tint.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Local copy used only to choose the load expiry; the field of the same name is set from the
    // bundle below.
    boolean showingTrackInfo = false;

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio257296_activity_title);

    ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsViewStub != null) {
      controlsViewStub.setLayoutResource(R.layout.radio_controls);
      // View.NO_ID keeps the layout's own id on the inflated controls.
      controlsViewStub.setInflatedId(View.NO_ID);

      View controlsView = controlsViewStub.inflate();

      if (controlsView == null) {
        controlsViewStub.setVisibility(View.GONE);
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
    if(stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if(stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if(appNameRes == -1) {
      appNameRes = AppInfo.getAppNameRes(this);
    }

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;

      // The key spelling has to match the one in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        // Track info was being fetched; the dialog needs bringing up again.
        showingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restore the last status text
      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null) {
        setTrackTitle(statusText);
      }

      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }


    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      if (savedInstanceState == null) {
        // AutoPlayTrack is honoured only on a fresh start, so recreation does not play the track
        // again.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Start playing automatically on a fresh start that doesn't come from a notification.
    autoPlayOnStart = savedInstanceState == null && !fromNotification;

    // If the manager is already busy, its broadcast will deliver the playlist, so only the
    // expandable flag and the spinner are handled here.
    if(!Radio257296_PlaylistManager.isLoadingOrExpanding(this)) {
      // Decided from the track type and file resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio257296_track_types, R.array.Radio257296_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // A pending track-info request forces a reload with maximum age 0; otherwise a saved list
        // up to 24 * 3600 * 1000 = 86,400,000 ms, one day, old is accepted.
        loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : 24 * 3600 * 1000);
      }
      else {
        // A list that needs no expansion is built synchronously from the resource arrays and shown
        // at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257296/radio_playlist_964542_661033_257296";
        expander = expander.withResources(this,
                                      R.array.Radio257296_track_files,
                                      R.array.Radio257296_track_titles,
                                      R.array.Radio257296_track_descriptions,
                                      R.array.Radio257296_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else {
      // On recreation the bundle has already restored these flags.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio257296_track_types, R.array.Radio257296_track_files);
        refreshNeeded = playlistExpandable;
      }

      // Only an expansion in progress shows the spinner, not a plain load.
      if(Radio257296_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout placeholder = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, placeholder);
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      rotation = display.getRotation();
    }

    applyToolbarTheme(-1);
  }

  /**
   * Loads the content ad again when the base class signals a delayed load.
   */
  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout placeholder = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, placeholder);
  }

  /**
   * Creates the two managed dialogs. Cancelling the progress dialog stops the running metadata
   * task and removes the dialog, so the next request builds a new one. The info dialog inflates
   * trackInfoView, which onPrepareDialog fills; OK or cancel clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // With no task running, cancelling only closes the dialog.
            if(trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;

      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Callback target for the metadata tasks: clears the task and item, then on the UI thread
   * replaces the progress dialog with the info dialog scrolled to the top. It may be called from a
   * worker thread because all view work is posted to uiHandler.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if(uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Stores the fields the info dialog shows. With stream info the title gets the current song
   * after a blank line, and the status block lists online state, listeners, peak, maximum and
   * bitrate, one per line; without it the title stands alone and the block is empty. Artist, album
   * and year are set empty, so onPrepareDialog hides those rows.
   */
  private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
    String shoutcastText;
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = streamInfo.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
          : item.title;
      StringBuilder statusString = new StringBuilder();
      // Any non-zero status counts as online.
      statusString.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      statusString.append(lineSeparator);
      statusString.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
      statusString.append(lineSeparator);
      statusString.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
      statusString.append(lineSeparator);
      statusString.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
      statusString.append(lineSeparator);
      statusString.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
      shoutcastText = statusString.toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Cancelling the metadata task here means AsyncTask will not call onPostExecute on it after the
   * activity is gone.
   */
  @Override
  protected void onDestroy()
  {
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Stores scroll position and playback state on every pause.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();

    configChanging = false;
  }

  /**
   * Fills or starts the dialog each time it is shown. For the info dialog each section with text
   * is shown and each empty one is hidden with its heading and divider. For the progress dialog it
   * starts the metadata task: stream info for live streams, an asset read for bundled files, a
   * remote read otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch(id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          View headingView, lineView;

          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                             getString(R.string.track_has_no_title));
          }
          // Show each of the track attributes only if it contains data.
          headingView = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollview != null) {
                // Posted so the scroll runs after the text has been laid out and the view has its
                // height.
                scrollview.post(new Runnable() { @Override public void run() { scrollview.scrollTo(0, trackInfoScrollY); } });
              }
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // A null item, for example after cancellation, just removes the progress dialog.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream whose URI equals lastBadHtml skips the network request and shows
            // static info.
            if (isDifferentFromLastBad(item.uri)) {
              trackInfoItem = item;

              StreamInfoResultListener handler = new StreamInfoResultListener(this, item);
              StreamInfoTask streamTask = new StreamInfoTask(handler);
              trackInfoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
            else {
              // Display static track info
              showTrackInfo(item, StreamInfo.empty());
            }
          }
          else {
            trackInfoItem = item;

            TrackInfoResultCallback handler = new TrackInfoResultCallback(this, item);
            if (item.isAsset()) {
              AssetMetadataTask localTask = new AssetMetadataTask(handler);
              trackInfoTask = localTask;
              try {
                String fileName = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Assets sit under the playlist folder when one is set; example: folder music and
                // uri a.mp3 open music/a.mp3.
                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              }
              catch(IOException ioException) {
                // If the asset cannot be opened the dialog still resolves, showing static info
                // through the UI handler.
                ioException.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, StreamInfo.empty());
                    }
                  });
                }
              }
            }
            else {
              RemoteMetadataTask remoteTask = new RemoteMetadataTask(handler);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With no item to fetch, the progress dialog is removed on the next UI pass.
          if (uiHandler != null) {
            uiHandler.post(new Runnable() { @Override public void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); } });
          }
        }
        break;

      default:
        break;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }


  /**
   * Stores everything onCreate restores: the track-info item being fetched, dialog fields and
   * scroll, spinner and refresh flags, expandability and the last title.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);

    // Only an item still being fetched is stored; onCreate treats its presence as a request to
    // show the info again.
    if (trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);

    // Scroll position is read from the live view only while the info dialog shows; otherwise the
    // key is not written.
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);

    bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save the last message to restore the text field
    bundle.putString("StatusText", statusText);
  }

  /**
   * Publishes the playlist as the manager's current list before starting the SAVE action on the
   * playlist file; the reply comes as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.action.SAVE", null,
                               this, Radio257296_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257296_playlist.json");
    Radio257296_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Writes the first fully visible row, or 0 when none is, plus playback state and current index
   * to the activity's private preferences; refreshPlaylistView scrolls back to listIndex.
   */
  private void savePlaybackState() {
    if(layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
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
   * Binds to AudioService once per start, registers the three local receivers if not yet
   * registered, and refreshes the controls. onStop undoes each registration, so the receivers only
   * run between the two calls.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null,
                                 this, AudioService.class);
      intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

      // BIND_AUTO_CREATE creates the service if needed; the connection callback does the rest.
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
      }
    }

    if(setRingtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    refreshPlayerUi();
  }

  /**
   * Cleared when the cache connection drops.
   */
  private CacheLoader pendingServiceTask;

  /**
   * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds,
   * unregisters all receivers and drops cached views so they are looked up again after restart.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      // Saving is skipped while the manager is saving or expanding.
      if (!Radio257296_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding only when bound; both flags are cleared so the next onStart binds again.
    if(serviceBound) {
      unbindService(audioConnection);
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

    // The seek bar and title view are found again by findViewById on their next use.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * A swatchColor of -1 leaves the controls background alone; a textColor of -1 makes
   * applyToolbarTheme fall back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /*
   * Player control button click handler.  Mostly sends commands to {@link AudioService} to change
   * the playback state.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    // Play always sends our playlist to the service and starts at its current index, or 0 without
    // a playlist. Previous and next drive the service only when it plays our playlist; otherwise
    // they just move the playlist's current index and redraw the rows.
    int buttonId = view.getId();
    if (buttonId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(), null,
                                   this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventKey();
        getActivityTitleForAnalytics();
      }
    }
    else if (buttonId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
                                   this, audioService.getClass());
        startService(intent);
      }
    }
    else if (buttonId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass());
        startService(intent);
      }
    }
    else if (buttonId == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                   this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (buttonId == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
                                   this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (buttonId == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (buttonId == R.id.indicator_repeat) {
      // Order is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or mode counts
      // as OFF.
      Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;

      // Cycle through the repeat modes
      switch (mode) {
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

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * When the screen is shown again, an expandable playlist is refreshed: expanded again if the
   * manager's last status was EXPANDED, or reloaded with a one-day maximum age if SAVED.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if(playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio257296_PlaylistManager.getStatus(this);
      // Any other status leaves the playlist as it is.
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  /**
   * Inflates the options menu; share is pinned to the action bar or removed, and refresh is kept
   * only when refreshNeeded, picking up a deferred spinner start.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item;
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // Only an expandable playlist keeps the refresh item; otherwise refreshMenuItem is cleared so
    // the spinner helpers do nothing.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        updateRefreshMenu();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request code is the ringtone request type passed to requestPermissions().
    switch (requestCode) {
      case 1:
        // An empty grantResults means the request was interrupted and counts as denied.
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

    // Clear it out because it's been handled
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Handles the toolbar menu. Refresh stores the scroll position and expands the playlist again.
   * Share prefers the service's now-playing text and shareable URI, then the current playlist
   * item, and finally the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
                                     this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();

        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
        String message = "";
        // The no-track message is never shared as a title.
        if(audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if(title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if(currentItem != null && currentItem.hasShareableUri()) {
            if(message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        }
        // If we're not playing something, share the selected item
        else if(playlist != null && playlist.getCurrentIndex() != -1) {
          // With no track in the service, the playlist's current item is shared instead.
          message = formatNowPlaying(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      default:
    }

    if(!handled) {
      boolean result = super.onOptionsItemSelected(item);
      if(result) {
        return true;
      }
      return false;
    }

    return true;
  }

}
