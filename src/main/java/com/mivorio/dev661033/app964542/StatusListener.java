/*
 * Callback interface that reports a cache entry's new state under that entry's key.
 */
package com.mivorio.dev661033.app964542;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheState state);
}
