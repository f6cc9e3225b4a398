/*
 * Helpers for external storage: a check that it is mounted writable, and the fixed AudioCache
 * folder under the app's external files path.
 */
package com.mivorio.dev661033.app964542;

import android.os.Environment;

import java.io.File;

/**
 * External storage checks and the folder that holds the downloaded audio files.
 */
public final class StorageUtils {

  private static final String AUDIO_CACHE_FOLDER =
      "Android/data/com.mivorio.dev661033.app964542/files/AudioCache";

  private StorageUtils() {
  }

  public static boolean isStorageWritable() {
    // MEDIA_MOUNTED means mounted for reading and writing; read-only storage reports a different
    // state.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The app's own folder on external storage, which needs no storage permission from API 19 on.
   */
  public static File getAudioCacheDirectory() {
    // Only builds the path; the folder is not created here.
    return new File(Environment.getExternalStorageDirectory(), AUDIO_CACHE_FOLDER);
  }
}
