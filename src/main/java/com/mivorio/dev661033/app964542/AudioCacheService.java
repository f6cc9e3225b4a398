/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, and drives
 * separate loader, saver, updater and downloader services through intents whose results come back
 * as local broadcasts. The static registry audioCacheMaps passes map objects to the saver and
 * loader by file name, so a map is registered there before a saver is started. Status changes on
 * the current map stamp lastChangeTime and are rebroadcast, and saves run only when that stamp is
 * newer than the last confirmed save. Downloads are tracked by activeDownloadCount and the
 * pendingDownloads set. When the count returns to zero, the current cache is saved and the
 * foreground notification is dropped. The four inner receivers are registered in onCreate and
 * unregistered in onDestroy, which must happen before the shared fields they touch are cleared.
 */
package com.mivorio.dev661033.app964542;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service; it is also the CacheLoader. All state lives in plain fields that are
 * read and written from receiver callbacks and public calls on the main thread, and from the
 * delete-task callbacks.
 */
public class AudioCacheService extends Service implements CacheLoader {

  // Preference strings

  private static final String SETTINGS = "AudioCacheService";

  /**
   * Prefix for boolean preference keys that mark a cache file as unavailable. For the file name
   * "songs", markNotFound writes "notfound_songs" = true, and prefetchCache reads that key to skip
   * the file.
   */
  private static final String PREF_NOT_FOUND = "notfound_";

  /**
   * Process-wide registry of maps keyed by cache file name, created lazily by putCache. Because it
   * is static, entries outlive any one service instance. Null values are never stored: putCache
   * turns a null cache into a removal, which ConcurrentHashMap requires.
   */
  private static Map<String, AudioCacheMap> audioCacheMaps = null;

  // Instance variables

  LocalBroadcastManager localBroadcastManager;

  /**
   * Name of the cache file the current map belongs to. An empty string means none is selected yet,
   * and switchCache treats that case as a first load that merges into the new file.
   */
  private String currentFileName = "";
  /**
   * Name of the save currently in flight. startSaver refuses a second save for the same name until
   * the saver receiver gets SAVED, CANCELLED or ERROR for it and resets this to "".
   */
  private String savingFileName;
  /**
   * Name of the load currently in flight. startLoader skips a repeat request for the same name,
   * and the loader receiver resets it to "" once that name's result is handled.
   */
  private String loadingFileName;
  /**
   * Load deferred until the running save finishes. Each saver result starts it and clears it, and
   * startLoader also clears it when it starts that same name directly.
   */
  private String pendingLoadFileName = "";

  /**
   * Every decrement site clamps this back to 0. A result that arrives after the count has already
   * reached zero therefore cannot leave it negative.
   */
  private int activeDownloadCount;

  /**
   * Wall-clock time of the last status change or merged load. Compared with lastSaveTime by
   * hasUnsavedChanges.
   */
  private long lastChangeTime;
  /**
   * Set only when the saver confirms a save of savingFileName, to the time the confirmation is
   * received.
   */
  private long lastSaveTime;

  /**
   * URIs with a download started or reported in progress. It is null whenever empty, because every
   * removal site resets it to null, so isPendingDownload checks for null first. ArraySet collapses
   * repeats of the same URI.
   */
  private Set<String> pendingDownloads;

  /**
   * Used to repost progress under the same id that startForeground used, so the foreground
   * notification is updated in place.
   */
  private NotificationManager notificationManager;
  /**
   * Built once and reused. Each use only changes the content text and progress before calling
   * build again.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Receives the outcome of deletions done inside AudioCacheMap. It turns a success into a DELETED
   * broadcast and a failure into an ERROR broadcast carrying the path.
   */
  private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDelete(String key, String path, boolean deleted) {
      if (deleted) broadcastDeleted(key, path);
      else broadcastError(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * The initial map has no status listener. onCreate attaches statusListenerCallback before any
   * downloads can change item states.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);

  /**
   * Attached to whichever map is current. Every state change passes through here, so saving and
   * observers stay in step with the map.
   */
  private StatusListener statusListenerCallback = new StatusListener() {

    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState state) {

      // Stamping the change time makes hasUnsavedChanges true. The next saveCurrentCache, for
      // example when the download count reaches zero, will then start a save.
      lastChangeTime = System.currentTimeMillis();

      // Broadcast a "status changed" message
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev661033.app964542.extra.STATUS", state.name());
      intent.putExtra("com.mivorio.dev661033.app964542.extra.FILE", key);
      // The broadcast carries the enum constant name, so receivers must map the string back with
      // CacheState.valueOf.
      localBroadcastManager.sendBroadcast(intent);

      // Notify the listener
      if (listener != null) listener.onStatusChanged(key, state);
    }
  };

  /**
   * Optional second receiver of status changes. The callback checks it for null before each call.
   */
  private StatusListener listener;

  // Static methods

  static public void putCache(String fileName, AudioCacheMap cache) {
    // Null or empty names are ignored entirely, so the registry never holds a key "". Passing a
    // null cache removes the entry for that name.
    if (fileName != null && fileName.length() > 0) {
      if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
      if (audioCacheMaps != null) {
        if (cache != null) audioCacheMaps.put(fileName, cache);
        else audioCacheMaps.remove(fileName);
      }
    }
  }

  static public AudioCacheMap getCache(String fileName) {
    // Returns null for a null or empty name, for a name never registered, and before the first
    // putCache has created the registry.
    if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
      AudioCacheMap map = audioCacheMaps.get(fileName);
      return map;
    }
    return null;
  }

  // Instance methods

  private void saveCurrentCache() {
    // Saves only when a status change happened after the last confirmed save. For example, a
    // change at 5000 ms and a save at 4000 ms gives a save, while equal stamps give none.
    if (hasUnsavedChanges()) {
      saveCache(currentFileName);
    }
  }

  /**
   * Persists the not-found flag so prefetchCache never starts a load for this name again. apply()
   * writes asynchronously, and a null or empty name is ignored.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(SETTINGS, MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putBoolean(PREF_NOT_FOUND + fileName, true);
          prefsEditor.apply();
        }
      }
    }
  }

  /**
   * The map itself is not put into the intent. It is placed in the static registry under fileName
   * first, and only the name travels in the extra. savingFileName is set before the start, so a
   * second call for the same name in the meantime does nothing.
   */
  private void startSaver(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCache(fileName, cacheMap);
      intent.putExtra("com.mivorio.dev661033.app964542.extra.FILENAME", fileName);
      savingFileName = fileName;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * If no map is registered for fileName, a fresh empty one becomes current, is registered and a
   * load is started, and the loaded result later arrives through the loader receiver. Otherwise
   * the registered map gets this service's listeners and becomes current. When load is true and it
   * is a different object, the previous current map is first passed to its merge.
   */
  private void setCurrentFile(String fileName, boolean load) {

    AudioCacheMap cache = getCache(fileName);

    if (cache == null) {
      cacheMap = new AudioCacheMap(cacheDeleteListener);
      cacheMap.statusListener = statusListenerCallback;
      putCache(fileName, cacheMap);
      startLoader(fileName);
    } else {
      cache.deleteListener = cacheDeleteListener;
      cache.statusListener = statusListenerCallback;
      if (load && cacheMap != null && cache != cacheMap) cache.merge(cacheMap);
      cacheMap = cache;
    }

    currentFileName = fileName;
  }

  private NotificationCompat.Builder getNotificationBuilder() {

    // Channel id "audio_cache" must match the channel that onCreate creates on Android O and
    // later, or the notification will not show there.
    if (notificationBuilder == null) {

      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  private boolean hasUnsavedChanges() {
    // Strictly greater than, so a change stamped in the same millisecond as the save confirmation
    // counts as saved.
    return lastChangeTime > lastSaveTime;
  }

  private void saveCache(String fileName) {
    // Always saves the current map, even when fileName names a different cache file, as can happen
    // when SAVE_CACHE passes an explicit name.
    startSaver(fileName, cacheMap);
  }

  private void updateDownloadedFrom(String fileName, String fromUri, String toPath, Intent intent) {
    // Used when a finished download belongs to a cache file other than the current one. All of the
    // downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first, and then the
    // file, key and path extras are set on top.
    Intent service = new Intent("com.mivorio.dev661033.app964542.AudioCacheUpdater.action.SET_DOWNLOADED", null,
        getApplicationContext(), AudioCacheUpdater.class);
    if (intent != null) {
      service.putExtras(intent.getExtras());
    }
    service.putExtra("com.mivorio.dev661033.app964542.extra.AUDIO_CACHE_FILENAME", fileName);
    service.putExtra("com.mivorio.dev661033.app964542.extra.KEY", fromUri);
    service.putExtra("com.mivorio.dev661033.app964542.extra.PATH", toPath);
    ContextCompat.startForegroundService(this, service);
  }

  private void addPendingDownload(String fromUri) {
    // Created lazily because every removal site sets the set back to null once it is empty.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  // Public methods

  public final void setStatus(String key, CacheItem.CacheState status) {
    // These delegates do nothing or return defaults once onDestroy has set cacheMap to null.
    if (cacheMap != null) cacheMap.setState(key, status);
  }

  public final void setProgress(String key, int progress) {
    if (cacheMap != null) cacheMap.setProgress(key, progress);
  }

  public final void setFlag(String key, boolean flag) {
    if (cacheMap != null) cacheMap.setCached(key, flag);
  }

  /**
   * Tells whether the map has an entry for the key, which differs from isInCache. An entry can
   * exist with its cached flag false, for example after a failed or cancelled download.
   */
  public final boolean isDownloaded(String key) {
    if (cacheMap != null) return cacheMap.contains(key);
    return false;
  }

  public final boolean isInCache(String key) {
    if (cacheMap != null) return cacheMap.isCached(key);
    return false;
  }

  /**
   * Returns "" rather than null when there is no current map.
   */
  public final String getCachePath(String key) {
    if (cacheMap != null) return cacheMap.getPath(key);
    return "";
  }

  public final void prefetchCache(String fileName) {
    // Starts a load flagged MERGE_AND_DELETE, so the loader receiver merges the result into the
    // current map instead of switching to it. Names marked not found, and the current name itself,
    // are skipped.
    if (fileName.length() > 0) {

      boolean notfound = false;

      if (fileName.length() > 0) {
        SharedPreferences prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        if (prefs != null) notfound = prefs.getBoolean(PREF_NOT_FOUND + fileName, false);
      }

      if (!notfound && !fileName.equals(currentFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev661033.app964542.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev661033.app964542.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Three cases follow. If the name is already current, nothing happens. If a previous name
   * exists, the old map is registered and saved under that name and the new file is then selected
   * without merging. If no name was set yet, the existing map is merged into the new file's map. A
   * null cacheMap goes straight to the non-merging switch.
   */
  public final void switchCache(final String fileName) {

    if (fileName.length() > 0) {

      if (cacheMap != null) {

        // Skip if already loaded

        if (fileName.equals(currentFileName)) {
          return;
        }

        // Save current cache

        if (currentFileName != null && currentFileName.length() > 0) {
          // Re-registering before saving matters because startSaver hands the map over only
          // through the registry. setCurrentFile then replaces cacheMap.
          putCache(currentFileName, cacheMap);
          saveCache(currentFileName);
        } else {
          // There wasn't a previous cache so perform a reload from existing one.
          setCurrentFile(fileName, true);
          return;
        }
      }

      // Load replacement cache

      setCurrentFile(fileName, false);
    }
  }

  public final CacheItem getCacheItem(String key) {
    // Falls back to CacheItem.empty() rather than null, so callers need no null check.
    if (cacheMap != null) return cacheMap.getItem(key);
    else return CacheItem.empty();
  }

  /**
   * Returns true whenever the key was cached and deletion was handled, even while an asynchronous
   * delete is still pending. It returns false when the key is not cached, storage is not writable,
   * or there is no map or key.
   */
  public final boolean deleteCache(final String key) {

    if (cacheMap != null && key != null && key.length() > 0 && StorageUtils.isStorageWritable()) {

      if (cacheMap.isCached(key)) {

        // Delete the cached file
        final String cachePath = cacheMap.getPath(key);

        // An empty stored path leaves the cached flag and state untouched but still reports
        // success.
        if (cachePath == null || cachePath.length() <= 0) {

          return true;
        } else {

          if (new File(cachePath).exists()) {
            // The flag and state are reset only in the callback once the file is really gone, so
            // the item stays cached while the task runs.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

              @Override
              public final void onDeleted(boolean deleted) {

                if (deleted) {
                  cacheMap.setCached(key, false);
                  cacheMap.setState(key, CacheItem.CacheState.READY);
                  broadcastDeleted(key, cachePath);
                } else {
                  broadcastError(key, getString(R.string.unable_to_delete_file, cachePath));
                }
              }
            });

            task.execute(cachePath);

            return true;
          } else {
            // The file is already missing, so the entry is reset at once and no DELETED broadcast
            // is sent.
            cacheMap.setCached(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Only QUEUED and DOWNLOADING items can be cancelled. The count and pending set are adjusted
   * later, when the downloader's CANCELLED broadcast arrives.
   */
  public final void cancelDownload(String fromUri) {

    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

      CacheItem.CacheState state = cacheMap.getState(fromUri);

      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

        Intent intent = new Intent("com.mivorio.dev661033.app964542.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);

        intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev661033.app964542.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev661033.app964542.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(intent);
      }
    }
  }

  public final boolean download(String fromUri) {
    return enqueueDownload(fromUri, false, false, null);
  }

  /**
   * Starts or skips one download and returns true when the URI is already pending, already cached
   * on disk, or newly queued. A repeat request for a pending URI returns before the notification
   * or count is touched.
   */
  public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean isPlay,
                                       PendingIntent autoplay) {

    if (isPendingDownload(fromUri)) return true;

    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();

    // The foreground notification is posted before the checks. Each early exit below removes it
    // only if no other download is still counted.
    startForeground(R.id.audio_download_notification, notification);

    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

      // If we already have a path don't try to download again

      if (!overwrite && cacheMap.isCached(fromUri)) {
        // The cached shortcut applies only when the file still exists on disk. Otherwise the code
        // falls through and downloads again to the same path produced by makePath.
        final String cachePath = cacheMap.getPath(fromUri);
        if (new File(cachePath).exists()) {
          cacheMap.setState(fromUri, CacheItem.CacheState.READY);

          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", fromUri);
          intent.putExtra("com.mivorio.dev661033.app964542.extra.TO_PATH", cachePath);
          localBroadcastManager.sendBroadcast(intent);

          if (activeDownloadCount <= 0) stopForeground(true);
          return true;
        }
      }

      if (StorageUtils.isStorageWritable()) {
        // Queued first, so the status callback broadcasts the change before the downloader starts.
        // mkdirs is harmless when the directory already exists.
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

        File storage = new File(cacheMap.getDirectory());
        storage.mkdirs();

        String toPath = cacheMap.makePath(fromUri);
        cacheMap.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev661033.app964542.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.mivorio.dev661033.app964542.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", isPlay);
        // The file name of the cache that was current at request time travels with the download.
        // The downloader receiver uses it to decide whether results belong to the current map or
        // must go to the updater.
        intent.putExtra("com.mivorio.dev661033.app964542.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev661033.app964542.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplay != null) {
          intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoplay);
        }

        // The overwrite argument only bypasses the already-cached check above, and the downloader
        // is always sent false here.
        intent.putExtra("com.mivorio.dev661033.app964542.extra.OVERWRITE", false);

        ArrayList<String> wrongMime = new ArrayList<>();
        wrongMime.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev661033.app964542.extra.UNACCEPTABLE_MIME_TYPES",
            wrongMime);

        // Each started download adds one here. The count goes down on a DOWNLOADED, CANCELLED or
        // ERROR broadcast for a counted URI, or on an updater result for a pending one. At zero the
        // current cache is saved and the notification is removed.
        activeDownloadCount++;

        startService(intent);

        // Marked pending only after the count is raised. Later duplicate requests stop at the
        // isPendingDownload check and never count twice.
        addPendingDownload(fromUri);

        return true;
      }
    }
    // Reached when there is no map, the URI is empty, or storage is not writable. The notification
    // posted above is dropped unless other downloads are active.
    if (activeDownloadCount <= 0) stopForeground(true);
    return false;
  }

  final boolean isPendingDownload(String key) {
    return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
  }

  // Loader methods

  final void startLoader(String fileName) {
    // A load already running for the same name is not restarted. Starting the name that was
    // deferred also clears the deferral.
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev661033.app964542.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);

      if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }
  }

  // Broadcast receivers

  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    /**
     * Handles saver results only for the name in savingFileName, so stale results for other names
     * are ignored. Each handled outcome frees the saver slot and starts any deferred load, since a
     * load waiting for this save is now allowed to run.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

      Intent broadcastIntent;
      String action = intent.getAction();

      if ("com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.SAVED".equals(action)) {

        String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");

        if (fileName != null && fileName.equals(savingFileName)) {
          // Recording the save time makes hasUnsavedChanges false until the next status change.
          lastSaveTime = System.currentTimeMillis();
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mivorio.dev661033.app964542.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            startLoader(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if ("com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

        String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");

        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            startLoader(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if ("com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.ERROR".equals(action)) {

        String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");

        if (fileName != null && fileName.equals(savingFileName)) {
          // Save failures are reported with the same generic ERROR broadcast as load failures,
          // carrying an empty FILE extra.
          broadcastLoadError();
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            startLoader(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results. Plain loads switch the current map to the loaded one. Prefetch loads,
   * flagged MERGE_AND_DELETE, are folded into the current map and then discarded.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.LOADED".equals(action)) {

        final String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");

        if (fileName != null && fileName.length() > 0) {

          // Prefetch path: the loaded map takes the current items via merge and becomes current
          // under currentFileName. The source file in internal storage is deleted, the name is
          // marked not found and dropped from the registry, and the change stamp is set so the
          // merged result is saved later.
          if (intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.MERGE_AND_DELETE", false)) {

            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

              AudioCacheMap tempCache = getCache(fileName);

              if (tempCache != null) {
                // Merge the loaded cache with the current one
                if (tempCache != null) {
                  tempCache.deleteListener = cacheDeleteListener;
                  tempCache.statusListener = statusListenerCallback;
                  if (tempCache != cacheMap && cacheMap != null)
                    tempCache.merge(cacheMap);
                  cacheMap = tempCache;
                  // If no current file name is set yet, putCache ignores the empty name, and the
                  // merged map is held only in cacheMap.
                  putCache(currentFileName, cacheMap);
                }

                // Delete prefetch from internal storage

                final File file = getFileStreamPath(fileName);
                final String cachePath = file.getAbsolutePath();

                if (file.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public final void onDeleted(boolean deleted) {

                      // Nothing to do once the file is deleted
                    }
                  });

                  task.execute(cachePath);
                }

                // Add to list of unavailable caches

                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                // Remove the cache from the map

                if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
                  // Removing the entry means a later getCache for the prefetched name returns
                  // null.
                  audioCacheMaps.remove(fileName);
                }

                // Register the cache loading as a change

                lastChangeTime = System.currentTimeMillis();

                // Broadcast loaded

                broadcastLoaded(fileName);
              }
            }
          } else {
            // Results for a name that is no longer current are ignored. setCurrentFile with load
            // true merges the map that was current while loading into the registered, loaded one.
            if (fileName.equals(currentFileName)) {
              setCurrentFile(fileName, true);
              if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
          }
        }
      } else if ("com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

        final String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");

        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

        final String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");

        // A prefetch target that is missing is marked not found so prefetchCache stops retrying
        // it. A missing file for a plain load is reported as an error instead.
        if (intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.MERGE_AND_DELETE", false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastLoadError();
            loadingFileName = "";
          }
        }
      } else if ("com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.ERROR".equals(action)) {

        final String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");

        // Loader errors for prefetches are silently dropped. Only a plain load for loadingFileName
        // produces an error broadcast.
        if (!intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastLoadError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Downloader results are applied to the current map when the download was requested for the
   * current cache file, or when the URI already has an entry in the current map. Only results for
   * current or pending URIs move activeDownloadCount.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      String downloadCacheFileName = intent.getStringExtra(
          "com.mivorio.dev661033.app964542.extra.AUDIO_CACHE_FILENAME");
      // A null file name in the result makes isCurrent false, so only the contains checks below
      // can accept it.
      boolean isCurrent = downloadCacheFileName != null && downloadCacheFileName.equals(currentFileName);

      if ("com.mivorio.dev661033.app964542.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

        final String fromUri = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {

          String toPath = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.TO_PATH");

          cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

          // Adding the URI here also tracks downloads this instance did not queue itself, so their
          // completion is counted too.
          addPendingDownload(fromUri);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.DOWNLOADING");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", fromUri);
          broadcastIntent.putExtra("com.mivorio.dev661033.app964542.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      }

      if ("com.mivorio.dev661033.app964542.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

        final String fromUri = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {

          if (isCurrent || cacheMap.contains(fromUri)) {

            final String toPath = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.TO_PATH");

            // Mark as cached

            cacheMap.setCached(fromUri, true);

            // Register the downloaded file

            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            // Send the autoplay intent if requested

            if (intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false)) {

              // Autoplay fires only when the downloader reports AUTOPLAY true and a PendingIntent
              // came back. A cancelled PendingIntent is ignored.
              PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT");

              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                }
              }
            }

            // Decided before the URI leaves the pending set, because afterwards isPendingDownload
            // would always be false.
            boolean countExtraCount = isCurrent || isPendingDownload(fromUri);

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            // Broadcast to any observers

            broadcastDownloaded(fromUri, toPath);

            // We don't count other caches

            if (countExtraCount) {

              activeDownloadCount--;

              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }

          // Do we need to update another cache?

          if (!isCurrent) {

            // For another cache file, the updater records the download there. Take a URI that is
            // not in the current map: it stays in the pending set here, so the updater's SAVED
            // result decrements the count later. A URI in the map was already removed and counted
            // above, and its SAVED result only broadcasts.
            String toPath = intent.getStringExtra(
                "com.mivorio.dev661033.app964542.extra.TO_PATH");

            if (downloadCacheFileName != null && downloadCacheFileName.length() > 0) {

              if (fromUri != null && fromUri.length() > 0) {

                if (toPath != null && toPath.length() > 0) {

                  updateDownloadedFrom(downloadCacheFileName, fromUri, toPath, intent);
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev661033.app964542.FileDownloader.broadcast.PROGRESS".equals(action)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {

          long current = intent.getLongExtra("com.mivorio.dev661033.app964542.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.mivorio.dev661033.app964542.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.TO_PATH");

          if (toPath == null) toPath = "";
          else {
            // Reduces the path to its last segment for display, so "/music/a.mp3" becomes "a.mp3".
            // A path with no separators is shown whole.
            int i = toPath.lastIndexOf('/');

            if (i < 0) i = toPath.lastIndexOf('\\');

            if (i >= 0) toPath = toPath.substring(i + 1);
          }

          // The long byte counts are narrowed to int for setProgress. With a total of 0, the bar
          // is set to max 0 and progress 0.
          Notification notification = getNotificationBuilder()
              .setContentText(toPath)
              .setProgress((int) total, (int) current, false)
              .build();

          // Same id as startForeground, so the foreground notification is replaced rather than a
          // second one posted.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.mivorio.dev661033.app964542.FileDownloader.broadcast.CANCELLED".equals(action)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FROM_URI");

        // The state is always set to CANCELLED for an accepted URI. The count moves only if it
        // belonged to the current file or is still pending.
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {

          cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

          boolean countExtraCount = isCurrent || isPendingDownload(fromUri);

          if (countExtraCount) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            activeDownloadCount--;

            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("com.mivorio.dev661033.app964542.FileDownloader.broadcast.ERROR".equals(action)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {

          cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

          // A supplied message is rebroadcast in the FILE extra. Without one, the generic error
          // with an empty FILE extra is sent.
          String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev661033.app964542.extra.FILE", errorMessage);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          } else {
            broadcastLoadError();
          }

          boolean countExtraCount = isCurrent || isPendingDownload(fromUri);

          if (countExtraCount) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            activeDownloadCount--;

            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles results of recording a download into another cache file. Only URIs still in the
   * pending set are counted down, which avoids a second decrement for downloads already counted by
   * the downloader receiver.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev661033.app964542.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

        final String fromUri = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.KEY");

        if (fromUri != null && fromUri.length() > 0) {

          final String toPath = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.PATH");

          // The AUTOPLAY extras arrive here because updateDownloadedFrom copied the downloader's
          // extras into the updater request.
          if (intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false)) {

            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT");

            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException ex) {
              }
            }
          }

          // DOWNLOADED is broadcast in both branches. Being pending decides only whether the count
          // and pending set change.
          if (isPendingDownload(fromUri)) {

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            activeDownloadCount--;

            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          } else {

            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("com.mivorio.dev661033.app964542.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.KEY");

        // Cancelled and failed updates only release the count for a still-pending URI, and no
        // broadcast is sent.
        if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }

          activeDownloadCount--;

          if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      } else if ("com.mivorio.dev661033.app964542.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.KEY");

        if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }

          activeDownloadCount--;

          if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Each stays non-null while registered. onCreate checks for null so that a receiver is never
   * registered twice.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Sent for fresh downloads and for downloads recorded by the updater. The ALREADY_IN_CACHE case
   * in enqueueDownload uses its own action.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Puts the message in ERROR_MESSAGE and the key in FILE. This is unlike the downloader error
   * path, which puts the message in FILE.
   */
  final void broadcastError(String key, String error) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent both by the map's delete listener and by the deleteCache callback.
   */
  final void broadcastDeleted(String url, String path) {

    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", url);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.TO_PATH", path);

    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {

    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName) {

    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic failure signal with an empty FILE extra, used for load, save and message-less download
   * errors.
   */
  final void broadcastLoadError() {

    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev661033.app964542.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev661033.app964542.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent arg0) {
    // Binding clients get a ServiceBinder around this instance and call its public methods
    // directly.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {

    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * Creates the notification channel and wires the local broadcast receivers. This must finish
   * before any download or load is started, since their results arrive only through these
   * receivers.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(-1);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Guarantees a real, mutable map before the status listener is attached.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(cacheDeleteListener);
    }

    cacheMap.statusListener = statusListenerCallback;

    if (downloaderReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.FileDownloader.broadcast.DOWNLOADED");

      intentFilter.addAction("com.mivorio.dev661033.app964542.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev661033.app964542.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev661033.app964542.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev661033.app964542.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }

    if (saverReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.SAVED");

      intentFilter.addAction("com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Clearing the slot on registration frees it for the first save.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.LOADED");

      intentFilter.addAction("com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.AudioCacheUpdater.broadcast.SAVED");

      intentFilter.addAction("com.mivorio.dev661033.app964542.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev661033.app964542.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Receivers are removed first, so no result can touch the state being torn down. The final save
   * starts the saver, but its SAVED result will not be received. Listeners are then detached so
   * the map, which may still be in the registry, no longer calls back into this instance.
   */
  @Override
  public void onDestroy() {

    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before cacheMap is cleared, because saveCache hands over cacheMap.
    saveCurrentCache();

    // Deregister listener and destroy cache

    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    // After this, the public methods return their defaults.
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches requests sent by action string. START and SET_ITEM cause no further work.
   * SAVE_CACHE and LOAD_CACHE fall back to the current file name when none is given.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    String action = intent.getAction();

    if (action.equals("com.mivorio.dev661033.app964542.AudioCache.action.START")) {
    } else if (action.equals("com.mivorio.dev661033.app964542.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the last
      // confirmed save. Without it, the save always runs.
      if (!intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.mivorio.dev661033.app964542.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      startLoader(fileName);
    } else if (action.equals("com.mivorio.dev661033.app964542.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD")) {

      enqueueDownload(intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FROM_URI"),
          intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false),
          (PendingIntent) intent.getParcelableExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.mivorio.dev661033.app964542.AudioCache.action.DELETE")) {

      deleteCache(intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FROM_URI"));
    }

    // Not sticky: if the process is killed, the system does not recreate the service just to
    // replay nothing.
    return START_NOT_STICKY;
  }
}
