/*
 * Holds the mutable state of one cached audio entry as public fields: its download or playback
 * state, whether it is kept, its file name and its progress.
 */
package com.mivorio.dev661033.app964542;

/**
 * One entry of an audio cache map, keyed by the track's URI. fileName is the name of the cached
 * file inside the cache directory; cached is set while the file is kept in the cache.
 */
public class CacheItem {

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
  }

  public CacheState state = CacheState.NONE;
  public boolean cached;
  public String fileName = "";
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
