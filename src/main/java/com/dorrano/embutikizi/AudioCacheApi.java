/*
 * Declares what a bound client can call on AudioCacheService, each entry named by its source URI
 * string. The tests reach it through the ServiceBinder that onBind returns, and the setters change
 * the same entries that the lookups answer from.
 */
package com.dorrano.embutikizi;

import android.app.PendingIntent;

/**
 * The calls that bound clients make on AudioCacheService.
 */
public interface AudioCacheApi {
    boolean downloadIfNeeded(String from);
    boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
    boolean delete(String from);
    String getCacheDirectory();
    CacheItem getItem(String from);
    boolean isDownloaded(String from);
    boolean isCached(String from);
    void setFlag(String from, boolean value);
    void setProgress2(String from, int progress);
    void setStatus(String from, CacheItem.Status status);
    void setProgressStatus(String from, int progress, CacheItem.Status status);
    String getFilePath(String from);
    String getFileName(String from);
}
