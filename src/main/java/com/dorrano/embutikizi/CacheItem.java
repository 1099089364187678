/*
 * Holds one URI's entry as plain mutable fields, starting with no path, not downloaded, progress 0
 * and READY; empty() returns such a fresh item.
 */
package com.dorrano.embutikizi;

/**
 * One entry of an AudioCacheMap: where the audio of a URI is stored and how far it got.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
