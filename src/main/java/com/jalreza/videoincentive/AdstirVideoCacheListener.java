/*
 * Receives the outcome of one AdstirVideoCache.cache call: a local file path or an error.
 */
package com.jalreza.videoincentive;

public interface AdstirVideoCacheListener {
  public void cacheCompleted(String path);
  public void cacheFailed(AdstirVideoIncentivizedError error);
}
