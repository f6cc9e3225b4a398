/*
 * Persists a registered cache map on request. onHandleIntent looks the map up in
 * AudioCacheService's registry by the FILENAME extra, and writeCache serialises it with toJson and
 * overwrites the private app file of that name. The result goes out as a local broadcast carrying
 * the file name. onCreate first puts the service in the foreground with the notification that
 * buildNotification also supplies to AudioCacheUpdater.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's file of
 * that name. Answers SAVED, CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * AudioCacheService starts this service and the updater as foreground services, so each must
   * show a notification at once. The channel is the one AudioCacheService creates.
   */
  static Notification buildNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setOnlyAlertOnce(true)
        .build();
  }

  static void writeCache(Context context, String fileName, AudioCacheMap map)
      throws IOException, JSONException {
    // The JSON is encoded before the file is opened, so a serialisation failure leaves the old
    // file untouched; openFileOutput in MODE_PRIVATE truncates the file once it opens.
    byte[] data = map.toJson().getBytes("UTF-8");
    FileOutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
    try {
      out.write(data);
    } finally {
      out.close();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // This service and AudioCacheUpdater both use the id audio_cache_notification, so they show
    // one notification rather than two.
    startForeground(R.id.audio_cache_notification, buildNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    String action = "com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.SAVED";
    if (map == null) {
      // No registered map means nothing to write, which is answered as CANCELLED rather than as an
      // error.
      action = "com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.CANCELLED";
    } else {
      try {
        writeCache(this, fileName, map);
      } catch (IOException | JSONException e) {
        e.printStackTrace();
        action = "com.mivorio.dev661033.app964542.AudioCacheSaver.broadcast.ERROR";
      }
    }
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev661033.app964542.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
