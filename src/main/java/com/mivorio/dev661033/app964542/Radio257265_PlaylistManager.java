/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so the static query helpers can read it from any
 * context. A load reads a file through Playlist.PlaylistLoader and rejects it by timestamp age; on
 * success it becomes the static last playlist and AudioService is told. Expand rebuilds that last
 * playlist from four string-array resources and may then save it, while save writes the last
 * playlist to a named file. Cancel requests are acted on in onStartCommand, so they can reach work
 * already running.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257265_PlaylistManager extends IntentService {
  private static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.action.CANCEL";
  private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.action.SAVE";
  private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_ERROR = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.broadcast.ERROR";
  private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager";
  /**
   * Static, so it outlives any one service instance. It is set by a successful load or expand and
   * read by expand and save, so those two need a prior load or setLastPlaylist call, or they end
   * with an error status.
   */
  private static Playlist lastPlaylist = null;
  /**
   * Holds the last value passed to setStatus; broadcasts read it for EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile. Nothing in this class resets it, so after a cancel every later load or expand
   * on the same instance reports cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  public Radio257265_PlaylistManager() {
    super("Radio257265_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
   * timestamp.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio257265_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, or the loader reports cancelled or
   * failed. When cancelled no status is set here, so the caller's LOADING remains; when failed
   * the status is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before the read, and age is measured from it against the loader's
        // stored timestamp.
        long now = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long age = (now - playlistLoader.timestamp);
          // Example: with the default max age of 86,400,000 ms and a file stamped 90,000,000 ms
          // before now, age exceeds the limit, so the status is STALE and null is returned. A
          // negative age, meaning a timestamp after now, also counts as stale; a max age of 0 or
          // less skips the check.
          if (maxAgeMillis > 0l && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast goes out in
            // onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN until setStatus has stored a value, from this or any earlier instance.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return playlistStatus;
  }

  /**
   * Matches the start of every action and broadcast constant above, but not the extra keys, so a
   * string can be tested against it to recognise them.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev661033.app964542.Radio257265.PlaylistManager.";
  }

  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlistToSave, String filename) {
    // A null or empty filename counts as missing; the error broadcast then carries whatever
    // filename was passed.
    if (playlistToSave == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The loader is kept in the field while status is SAVING, so onDestroy leaves it running
    // instead of cancelling the write.
    playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    if (playlistLoader != null) {
      try {
        if (false) throw new IOException();
        playlistLoader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        // The saved broadcast carries only the filename, not the playlist id.
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
      }
      catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", this.status.name());
        editor.commit();
      }
    }
  }

  /**
   * The intent takes the current status field, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Like the helpers beside it, this reads the persisted status rather than a live instance, so it
   * reports the last step any instance recorded.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  @Override public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this, and IntentService runs onCreate before any onHandleIntent
    // call.
    broadcaster = LocalBroadcastManager.getInstance(this);

  }

  @Override public void onDestroy() {
    // During a save the loader is left alone so the write completes; otherwise a pending or
    // running loader is marked CANCELLED through its state field. A running expander is cancelled
    // in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        Playlist loadedPlaylist = null;

        // LOADING is stored before the file is read, so isLoadingOrExpanding is true for the whole
        // read.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent; buildLoadIntent always passes
        // 0.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1day
        if (filename != null && !"".equals(filename)) {
          loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked before the result, so a cancel wins even when a playlist came
          // back. This also covers a loader-side cancel, for which loadPlaylist set no status.
          if (cancelled
              || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The last playlist is stored before the broadcast, so receivers calling
              // getLastPlaylist already see it.
              setLastPlaylist(loadedPlaylist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else {
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // Reached when the filename extra is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        Playlist expandedPlaylist = null;

        setStatus(PlaylistStatus.EXPANDING);

        // A local copy of the static, so a later setLastPlaylist does not change the playlist
        // being expanded.
        final Playlist playlistToExpand = lastPlaylist;
        if (playlistToExpand != null) {
          String playlistId = (playlistToExpand != null) ? playlistToExpand.id : null;

          // Absent ids default to 0. getStringArray throws Resources.NotFoundException for id 0
          // and nothing here catches it, so callers must supply all four ids.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving is requested only when the filename is not empty. A null filename still passes
          // here and is then rejected by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding = ("".equals(expandedFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, (playlistToExpand != null) ? playlistToExpand.id : null);
            return;
          }
          else if (playlistToExpand != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander gets the id and folder; author, link, description and image URL are
              // copied next so the expanded playlist keeps them.
              playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
              if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descsResId);
                final String[] trackTypes = resources.getStringArray(typesResId);

                playlistExpander.author = playlistToExpand.author;
                playlistExpander.link = playlistToExpand.link;
                playlistExpander.description = playlistToExpand.description;
                playlistExpander.imageUrl = playlistToExpand.imageUrl;

                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // An expander cancelled from onStartCommand or onDestroy during expand lands here, ahead
          // of any result.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The order is AudioService, then the EXPANDED broadcast, then the optional save, so
            // listeners get EXPANDED before SAVED or ERROR.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setLastPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, expandedFilename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again and uses the static last playlist, so the playlist must
        // come from an earlier load or expand.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * This runs on the main thread when the request arrives, unlike onHandleIntent, so the cancel
   * flags reach a job already running on the worker thread.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which also cancels any loader or expander still pending or
        // running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
