/*
 * Declares the two cache-map loads a client asks for, each by file name, with no result returned.
 */
package com.mivorio.dev661033.app964542;

/**
 * Loads the audio cache maps a bound client works with: the shared map it switches to and a
 * station's own map that is merged into it.
 */
public interface CacheLoader {
  void switchCache(String fileName);

  void prefetchCache(String fileName);
}
