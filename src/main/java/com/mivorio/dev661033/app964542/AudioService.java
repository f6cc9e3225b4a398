/*
 * Owns a single MediaPlayer and the current playlist, and runs as both a started and a bound
 * service. Stations bind it to read state and set the playlist, and send intents whose actions
 * onStartCommand routes to play, pause, stop and skip. startTrack picks the data source (asset
 * descriptor, cached file through AudioCacheService, or the uri itself), prepares it
 * asynchronously and enters Preparing. onPrepared then starts playback, onCompletion advances and
 * onError stops with a message. Every state change is written into the playlist and sent as a
 * local broadcast, and the foreground notification is refreshed while playing or paused.
 */
package com.mivorio.dev661033.app964542;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the stations' playlists on a MediaPlayer: live streams, tracks bundled in the assets and
 * remote files, from the audio cache where it holds them. The stations bind it, hand it their playlist and send it the play, pause, stop,
 * next and previous actions; it reports through local broadcasts and keeps a foreground
 * notification that reopens the playing station.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState {
    Stopped, Preparing, Playing, Paused
  }

  private static final String PREFIX = "com.mivorio.dev661033.app964542.";

  static final String ACTION_START = PREFIX + "audio.action.START";
  static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

  static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = PREFIX + "extra.STATE";
  static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

  static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  private static final String CHANNEL_ID = "audio_playback";

  /** The running service, told by the playlist managers about the playlists they load. */
  private static volatile AudioService instance;

  /** The stations' player type, sent back with every state change. */
  public int playerType;

  /**
   * Shared with the stations through getPlaylist and setPlaylist. The service moves its current
   * index and writes playbackState and repeatMode into it.
   */
  private Playlist playlist;
  private AudioItem currentItem;
  /**
   * Only setState changes this, so each change also reaches the playlist and the broadcast
   * receivers.
   */
  private PlaybackState state = PlaybackState.Stopped;
  private String nowPlayingText = "";
  /**
   * True only for a track played straight from an http or https uri; assets and cached files set
   * it to false.
   */
  private boolean streaming;
  private MediaPlayer player;

  // A play request for a playlist that its manager is still loading
  private boolean autoPlay;
  /**
   * Id of the playlist being waited for, and the track to start in it; -1 means the playlist's
   * current index.
   */
  private String pendingPlaylistId;
  private int pendingIndex = -1;

  /**
   * Null until the binding made in onCreate connects, and again after a disconnect. isCached then
   * answers false, so remote tracks play from their uri.
   */
  private AudioCacheService cacheService;
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  private LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  /**
   * Bound to the main looper, so playlist hand-offs from worker threads run on the same thread as
   * the intents and the player callbacks.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  // Called by the playlist managers, on their worker threads

  public static void onPlaylistLoaded(Playlist playlist) {
    playlistArrived(playlist);
  }

  /** Gets the newly expanded playlist. */
  public static void onPlaylistExpanded(Playlist playlist) {
    playlistArrived(playlist);
  }

  private static void playlistArrived(final Playlist loaded) {
    // instance is read once into a local, so the service that receives the post is the one that
    // was checked. With no service running, the playlist is dropped.
    final AudioService service = instance;
    if (service != null && loaded != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          service.startPendingPlaylist(loaded);
        }
      });
    }
  }

  private void startPendingPlaylist(Playlist loaded) {
    // Starts only if a play request is still waiting for exactly this playlist id. For example,
    // PLAY with PLAYLIST_ID "A" and TRACK_INDEX 3 sets pendingIndex 3, so track 3 starts when A
    // arrives. With index -1, A's current index is used, or 0 if that is negative.
    if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
      autoPlay = false;
      pendingPlaylistId = null;
      playlist = loaded;
      startTrack(pendingIndex >= 0 ? pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
    }
  }

  // Service

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first, so playlists arriving from now on can be handed to this service.
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26; on earlier versions NotificationCompat ignores
    // the channel id.
    if (Build.VERSION.SDK_INT >= 26) {
      notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
    // BIND_AUTO_CREATE creates AudioCacheService if needed; onDestroy undoes the binding.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A binding intent can also set the player type.
    readPlayerType(intent);
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (action != null) {
      readPlayerType(intent);
      if (ACTION_PLAY.equals(action)) {
        play(intent);
      } else if (ACTION_PAUSE.equals(action)) {
        pause();
      } else if (ACTION_STOP.equals(action)) {
        stop();
      } else if (ACTION_NEXT.equals(action)) {
        skip(true);
      } else if (ACTION_PREVIOUS.equals(action)) {
        skip(false);
      }
    }
    // START_NOT_STICKY means the system does not recreate the service after killing its process. A
    // null intent or one without an action just returns.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    unbindService(cacheConnection);
    // Cleared only if it still points here, so a newer instance that has already registered itself
    // is kept.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  private void readPlayerType(Intent intent) {
    // Keeps the previous type when the extra is absent.
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
  }

  // The actions the stations send

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  // What the stations read and set

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** false drops a pending start of a playlist that its manager is loading. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** True while the current track comes from the network rather than from the app. */
  public boolean isStreaming() {
    return streaming;
  }

  public boolean hasTrack() {
    return currentItem != null;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** Milliseconds into the current track, or -1 when there is none. */
  public int getPosition() {
    // Only Playing and Paused have a prepared player to ask. Preparing counts as position 0 and
    // Stopped as -1.
    if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
      return player.getCurrentPosition();
    }
    return state == PlaybackState.Preparing ? 0 : -1;
  }

  /** Lets the current track go, so that it starts from the beginning when played again. */
  public void resetPosition() {
    // Besides releasing the player, this ends the foreground state and calls stopSelf.
    stop();
  }

  // Playback

  private void play(Intent intent) {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      // A track downloaded for a playlist this service does not hold: its manager loads it, and
      // the track starts when onPlaylistLoaded hands it over.
      autoPlay = true;
      pendingPlaylistId = playlistId;
      pendingIndex = index;
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent != null) {
        try {
          // If the PendingIntent was cancelled, clearing autoPlay drops the request;
          // pendingPlaylistId stays, but nothing will start.
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          autoPlay = false;
        }
      }
      return;
    }
    if (playlist == null) {
      return;
    }
    if (index < 0) {
      // Without an index, the playlist's current one is used, clamped to 0 when it is -1.
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    AudioItem item = playlist.getItem(index);
    // Play on the track already loaded resumes a paused track where it stopped and is ignored
    // while the track is preparing or playing; every other case starts the track afresh.
    if (item != null && AudioItem.areSame(item, currentItem)) {
      playlist.setCurrentIndex(index);
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
        broadcastPosition(player.getCurrentPosition());
        return;
      }
      if (state != PlaybackState.Stopped) {
        return;
      }
    }
    startTrack(index);
  }

  private void startTrack(int index) {
    // The old player is released first, so only one MediaPlayer exists at a time. An invalid index
    // stops the service entirely.
    releasePlayer();
    if (playlist == null || !playlist.isValidIndex(index)) {
      stop();
      return;
    }
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    nowPlayingText = buildNowPlayingText(currentItem);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (currentItem.isAsset()) {
        String path = currentItem.uri;
        // Asset uris are relative to the playlist's folder; for example, folder "pl" and uri
        // "a.mp3" open the asset pl/a.mp3.
        if (playlist.folder != null && playlist.folder.length() > 0) {
          path = playlist.folder + "/" + path;
        }
        AssetFileDescriptor fd = getAssets().openFd(path);
        // The descriptor can cover the whole APK, so the offset and length select the track.
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        streaming = false;
      } else if (isCached(currentItem.uri)) {
        player.setDataSource(cacheService.getCachePath(currentItem.uri));
        streaming = false;
      } else {
        player.setDataSource(currentItem.uri);
        // streaming is true only for http and https uris; any other uri played directly counts as
        // local.
        streaming = currentItem.hasShareableUri();
      }
      // prepareAsync returns at once; onPrepared or onError follows later.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // Any failure while setting the source goes to fail, which stops the service and broadcasts
      // an error naming the track.
      fail();
      return;
    }
    setState(PlaybackState.Preparing);
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    // Foreground with the playback notification, so the service keeps running after the stations
    // unbind.
    startForeground(R.id.audio_playback_notification, buildNotification());
  }

  private boolean isCached(String uri) {
    // The file check catches a cache entry whose file has been deleted.
    return cacheService != null && cacheService.isInCache(uri) && new File(cacheService.getCachePath(uri)).exists();
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
      broadcastPosition(player.getCurrentPosition());
    }
  }

  private void stop() {
    releasePlayer();
    currentItem = null;
    streaming = false;
    nowPlayingText = "";
    // Stopping an already stopped service sends no broadcast, but it still ends the foreground
    // state and calls stopSelf.
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
      broadcastPosition(0);
    }
    stopForeground(true);
    // stopSelf ends the service only once no station is still bound.
    stopSelf();
  }

  /** Next or previous in the playlist's order; a stopped service only moves the index. */
  private void skip(boolean forward) {
    if (playlist == null) {
      return;
    }
    // next and previous return false when the playlist cannot move, and then nothing changes.
    boolean moved = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
    if (!moved) {
      return;
    }
    if (state == PlaybackState.Stopped) {
      // While stopped, only the index moves; the stations are told to show the new track without
      // it playing.
      broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    } else {
      startTrack(playlist.getCurrentIndex());
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void fail() {
    // The message is built before stop clears nowPlayingText, so it still names the failed track.
    String message = getString(R.string.audio_playback_error, nowPlayingText);
    stop();
    broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mp.start();
    setState(PlaybackState.Playing);
    broadcastPosition(0);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // When next returns false there is nothing further to play, and the service stops.
    if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
      startTrack(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
        .putExtra(EXTRA_PLAYER_TYPE, playerType));
    // Preparing and Stopped skip the update: startTrack posts the notification itself through
    // startForeground, and stop removes it.
    if (newState != PlaybackState.Stopped && newState != PlaybackState.Preparing) {
      notificationManager.notify(R.id.audio_playback_notification, buildNotification());
    }
  }

  private void broadcastPosition(int position) {
    broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
  }

  private void broadcast(Intent intent) {
    broadcastManager.sendBroadcast(intent);
  }

  // Title, or the uri of an untitled track, with artist, album and year when known
  private static String buildNowPlayingText(AudioItem item) {
    // For example, title Song, artist Band, no album and year 1999 give "Song (Band, 1999)".
    // Without a title, the uri is shown instead.
    if (item.title == null || item.title.length() == 0) {
      return item.uri != null ? item.uri : "";
    }
    StringBuilder details = new StringBuilder();
    for (String part : new String[] { item.artist, item.album, item.year }) {
      if (part != null && part.length() > 0) {
        details.append(details.length() > 0 ? ", " : "").append(part);
      }
    }
    return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
  }

  private Notification buildNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
        .setContentText(nowPlayingText)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOngoing(true);
    Class<?> station = stationClass();
    if (station != null) {
      Intent intent = new Intent(this, station).putExtra("fromNotification", true)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the one PendingIntent, so
      // the notification always opens the current station. SINGLE_TOP lets a station already on
      // top receive the intent instead of opening a new copy.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    return builder.build();
  }

  /**
   * The station that plays the current playlist. Its id is the station's class name, or a key
   * such as "Radio257248/radio_playlist_..." that starts with the station's simple name.
   */
  private Class<?> stationClass() {
    if (playlist == null || playlist.id == null) {
      return null;
    }
    String name = playlist.id;
    // For "Radio257248/radio_playlist_x", the part before the slash gets the package prefix,
    // giving com.mivorio.dev661033.app964542.Radio257248. An id without a slash is used as a full
    // class name.
    int slash = name.indexOf('/');
    if (slash >= 0) {
      name = PREFIX + name.substring(0, slash);
    }
    try {
      Class<?> station = Class.forName(name);
      // A class that is not an Activity, or no class at all, gives null, and the notification then
      // has no tap action.
      return Activity.class.isAssignableFrom(station) ? station : null;
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
