/*
 * Answers cache option queries with constants: both methods always return true, and the private
 * constructor keeps the class from being instantiated.
 */
package com.mivorio.dev661033.app964542;

/**
 * Cache options: whether downloaded files are kept in the cache, and whether queued tracks are
 * downloaded in the background. The app has no screen to change them, so both are on.
 */
public final class CacheSettings {

  private CacheSettings() {
  }

  public static boolean isCacheEnabled() {
    return true;
  }

  public static boolean isDownloadEnabled() {
    return true;
  }
}
