/*
 * Records a completed download outside the map in use. onHandleIntent takes the map from the
 * registry, else reads it with AudioCacheLoader.readCache, else starts an empty one. It then marks
 * KEY as downloaded at PATH and writes the map back with AudioCacheSaver.writeCache. Like the
 * saver, it runs in the foreground with the shared cache notification.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME that is no longer current, and saves that file. The map comes from the
 * registry, else from the file, else it is new. Answers SAVED or ERROR with the request's extras,
 * so AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents with any other action get no answer broadcast at all.
    if (!"com.mivorio.dev661033.app964542.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

    String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.KEY");
    String path = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.PATH");
    String action = "com.mivorio.dev661033.app964542.AudioCacheUpdater.broadcast.SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      if (map == null) {
        try {
          map = AudioCacheLoader.readCache(this, fileName);
        } catch (FileNotFoundException e) {
          // A missing file is not an error here: the record starts a new map, and writeCache then
          // creates the file.
          map = new AudioCacheMap(null);
        }
      }
      // The path is stored first, so it is in place when setCached and setState notify any
      // StatusListener.
      map.setPath(key, path);
      map.setCached(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.writeCache(this, fileName, map);
    } catch (IOException | JSONException | IllegalArgumentException e) {
      e.printStackTrace();
      action = "com.mivorio.dev661033.app964542.AudioCacheUpdater.broadcast.ERROR";
    }
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // All request extras are copied, so a receiver can match the answer to its request by KEY and
    // file name.
    broadcast.putExtras(intent.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
