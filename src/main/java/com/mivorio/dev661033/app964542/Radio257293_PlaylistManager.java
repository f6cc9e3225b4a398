/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast and mirrors the current PlaylistStatus into a private
 * SharedPreferences entry that other components read through the static helpers. A load reads a
 * named file through a PlaylistLoader and may reject it as too old. An expand feeds the cached
 * lastPlaylist and four string-array resources to a PlaylistExpander and can chain into a save,
 * while a save writes lastPlaylist. Cancel intents act at once in onStartCommand by marking the
 * volatile flag, loader and expander that the worker checks after its steps. Successful loads and
 * expands replace the static lastPlaylist, so expand needs a load, an expand or setLastPlaylist to
 * have run first, and save fails without one.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;

/**
 * A background service that responds to Intents.
 * <ul>
 * <li>{@link #ACTION_LOAD} loads a saved playlist.</li>
 * <li>{@link #ACTION_EXPAND} builds an expanded playlist from the last playlist and the
 * given array resources.</li>
 * <li>{@link #ACTION_SAVE} saves the last playlist.</li>
 * <li>{@link #ACTION_CANCEL} cancels any running operation.</li>
 * </ul>
 * <p/>
 * {@link #ACTION_SAVE} can be invoked automatically after {@link #ACTION_EXPAND}.
 * <p/>
 * The service keeps a {@link PlaylistStatus} in a {@link android.content.SharedPreferences}
 * file named {@link #PREFERENCES_NAME}, under the key {@link #PREFERENCE_STATUS_KEY}, so that
 * it is accessible to other components. Results are sent as local broadcasts.
 */

public class Radio257293_PlaylistManager extends IntentService {

  /**
   * Written through setStatus by the worker thread; volatile because onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Loader of the current load or save; the main thread marks it cancelled in onStartCommand and
   * onDestroy while the worker uses it, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Expander of the current expand; cancelled from the main thread while the worker runs it, hence
   * volatile.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a cancel intent on the main thread and read by the worker after a load or before
   * an expand.
   */
  private volatile boolean cancelled;

  // Cache the last loaded or expanded playlist to be used for the next operation.
  private static Playlist lastPlaylist;

  private LocalBroadcastManager broadcastManager;

  public Radio257293_PlaylistManager() {
    super("Radio257293_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist skip its age check, so any saved copy of the file is
   * accepted.
   */
  static Intent buildLoadIntent(Context info, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, info, Radio257293_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress keeps going: the loader is only marked cancelled when the status is not
    // SAVING, whereas a pending or running expander is always cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // IntentService handles intents one after another on its worker, so a cancel must act here
      // on the main thread to reach an operation that is already running; the intent still goes to
      // super and is later ignored by onHandleIntent.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; intents from
        // buildLoadIntent carry 0 instead.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancel source wins over the load result, so a playlist loaded just before a cancel
          // is not broadcast.
          if (cancelled || loader != null && loader.isCancelled()
              || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                // Send broadcast message after load completes.
                Intent notIntent = new Intent();
                notIntent.setAction(B_PLAYLIST_LOADED);
                notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // lastPlaylist changes only on success, so a failed or cancelled load leaves the
                // previous playlist for later expands and saves.
                lastPlaylist = playlist;
                notIntent.putExtra(EXTRA_FILENAME, filename);
                notIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(notIntent);
              }
            } else {
              // Send broadcast message after load fails.
              Intent notIntent = new Intent();
              notIntent.setAction(B_PLAYLIST_NOT_LOADED);
              notIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Status here is NOT_FOUND, STALE or ERROR_LOADING.
              notIntent.putExtra(EXTRA_STATUS, status.name());
              notIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String filename = null;
        Playlist playlist = null;
        // Read once into a local so the rest of this branch works on one playlist even if
        // setLastPlaylist is called meanwhile.
        Playlist current = lastPlaylist;
        if (current != null) {
          String playlistId = current.id;
          // Each of the four ids must name a string array resource; 0 is the default when an extra
          // is absent and is not a valid resource id.
          int entriesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a filename that is not empty; a null filename passes this
          // test and savePlaylist then reports ERROR_SAVING.
          boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else if (current != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander is stored in the field before expanding so a cancel arriving during
              // expand() can reach it.
              expander = new Playlist.PlaylistExpander(current.id, current.folder);
              if (expander != null) {
                String[] rawEntries = resources.getStringArray(entriesRes);
                String[] titles = resources.getStringArray(titlesRes);
                String[] rawDescriptions = resources.getStringArray(descriptionsRes);
                String[] trackTypes = resources.getStringArray(trackTypesRes);
                // The expander is seeded with the current playlist's lists before expand()
                // receives the raw resource arrays.
                expander.files = current.files;
                expander.titles = current.titles;
                expander.descriptions = current.descriptions;
                expander.trackTypes = current.trackTypes;
                playlist = expander.expand(rawEntries, titles, rawDescriptions, trackTypes).build();
              }
            }
          }
          // Checked before the result, so a cancel during expansion reports CANCELLED_EXPANDING
          // even if a playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            // AudioService and listeners get the expanded playlist before any save begins; with
            // shouldSave the status then moves on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              // Send broadcast message after expand completes.
              Intent notIntent = new Intent();
              notIntent.setAction(B_PLAYLIST_EXPANDED);
              notIntent.addCategory(Intent.CATEGORY_DEFAULT);
              lastPlaylist = playlist;
              notIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(notIntent);
            }
            if (shouldSave) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No cached playlist to expand, so the error carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Set here as well so an invalid save still passes through SAVING before savePlaylist sets
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Loads a playlist. Loading also builds the playlist from file entries.
   *
   * @param maxAgeMillis maximum age of the saved playlist, or 0 for no limit.
   * @return may be null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // Stored in the field so a cancel from the main thread can mark this loader.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus newStatus;
      try {
        // Taken before load() so the age is measured from when loading started.
        long nowMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // Returning null here leaves status at LOADING on a cancel, and the caller decides the
        // outcome from the cancel flags. A failed load sets ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // Example: a timestamp 90,000,000 ms before now with maxAgeMillis 86,400,000 is over the
        // limit and gives STALE; a timestamp after now gives a negative age and is STALE too.
        long ageMillis = nowMillis - loader.timestamp;
        if (maxAgeMillis > 0) {
          if (ageMillis < 0 || ageMillis > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException e) {
        playlist = null;
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) { 
        playlist = null;
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * Saves a playlist under the given filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING and a
    // B_ERROR broadcast carrying the filename.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The save loader replaces the field, so a cancel in onStartCommand marks it, while
      // onDestroy leaves it alone during SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent notIntent = new Intent();
        notIntent.setAction(B_PLAYLIST_SAVED);
        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);    
  }

  /**
   * Broadcasts an error together with the current status.
   */
  private void broadcastError(String filename, String playlistId) {
    // The status name is always attached so receivers can tell which step failed; filename and id
    // are added only when non-null.
    Intent notIntent = new Intent();
    notIntent.setAction(B_ERROR);
    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
    notIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      notIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      notIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(notIntent);
  }

  // Setters and getters for the playlist manager status.

  private void setStatus(PlaylistStatus status) {
    // The field is set first for the worker's own checks, then persisted; commit() writes
    // synchronously, so readStatus elsewhere sees the new value once this returns.
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREFERENCE_STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /** Returns the status read from preferences, not the local status. */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    // A missing key gives UNKNOWN; a stored value must be a PlaylistStatus constant name, since
    // valueOf throws IllegalArgumentException otherwise.
    String saved = PlaylistStatus.UNKNOWN.name();
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREFERENCE_STATUS_KEY)) {
        saved = preferences.getString(PREFERENCE_STATUS_KEY, saved);
        status = PlaylistStatus.valueOf(saved);
      }
    }
    return status;
  }

  /**
   * Each helper reads preferences anew, so it reflects the last setStatus even when called from
   * another component.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Lets other components supply the playlist that a later expand or save will use.
   */
  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app964542.Radio257293.PlaylistManager";
  private static final String PREFERENCE_STATUS_KEY = "STATUS";

  /**
   * Returns the prefix shared by the actions and broadcasts of this service.
   */
  public static String getActionPrefix() {
    // Same literal as ACTION_PREFIX, on which the action and broadcast names are built, so
    // receivers can match them.
    return "com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.";
  }

  private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

  // Broadcast Intent strings.
  private static final String B_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String B_PLAYLIST_LOADED = B_PREFIX + "PLAYLIST_LOADED";
  private static final String B_PLAYLIST_NOT_LOADED = B_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String B_ERROR = B_PREFIX + "ERROR";
  private static final String B_PLAYLIST_SAVED = B_PREFIX + "PLAYLIST_SAVED";
  private static final String B_PLAYLIST_EXPANDED = B_PREFIX + "PLAYLIST_EXPANDED";
}
