/*
 * Loads a saved cache map in the background. onHandleIntent takes the file name from the FILENAME
 * extra; readCache reads that private app file whole and parses it with AudioCacheMap.fromJson;
 * the map is then registered with AudioCacheService. The outcome goes out as a local broadcast in
 * the DEFAULT category. AudioCacheUpdater also uses readCache when no map is registered.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCache). Answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  static AudioCacheMap readCache(Context context, String fileName) throws IOException, JSONException {
    FileInputStream in = context.openFileInput(fileName);
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // Reads in 8 KB chunks until read returns -1. The bytes are decoded as UTF-8 only once all
      // are in, so a multi-byte character split across two chunks is not broken.
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) data.write(buffer, 0, n);
      return AudioCacheMap.fromJson(data.toString("UTF-8"));
    } finally {
      in.close();
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.FILENAME");
    String action = "com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.LOADED";
    try {
      AudioCacheService.putCache(fileName, readCache(this, fileName));
    } catch (FileNotFoundException e) {
      action = "com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } catch (IOException | JSONException | IllegalArgumentException e) {
      e.printStackTrace();
      action = "com.mivorio.dev661033.app964542.AudioCacheLoader.broadcast.ERROR";
    }
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev661033.app964542.extra.FILENAME", fileName);
    // MERGE_AND_DELETE is only passed back, false when absent; this service does not act on it.
    broadcast.putExtra("com.mivorio.dev661033.app964542.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.mivorio.dev661033.app964542.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
