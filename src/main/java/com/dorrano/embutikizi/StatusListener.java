/*
 * Receives the key and new status each time AudioCacheMap.setStatus runs, even when the status is
 * the same as before.
 */
package com.dorrano.embutikizi;

/**
 * Told of every status an AudioCacheMap entry is given.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
