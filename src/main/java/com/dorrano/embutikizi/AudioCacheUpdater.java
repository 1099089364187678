/*
 * Marks one key as downloaded in a named cache file, even when that file is not the current one.
 * It edits the registered map if there is one, otherwise the map read from disk or a new map, and
 * writes the result back to the file. The answer, SAVED or ERROR, goes out as a local broadcast
 * carrying the request's extras.
 */
package com.dorrano.embutikizi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after the service switched files (action SET_DOWNLOADED) in the
 * cache file it was asked for under, AUDIO_CACHE_FILENAME, and answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The target file comes from AUDIO_CACHE_FILENAME, the file the download was requested
        // under, not from EXTRA_FILENAME.
        String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra("com.dorrano.embutikizi.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // The registered map, else the one in the file, else a new one.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    // A missing file is not an error: the new map starts empty, and the write
                    // creates the file.
                    cache.readFrom(file);
                }
            }
            // Path, flag and status are all set before the write, so the file holds all three. On
            // a registered map they also change the in-memory entry, and setStatus notifies that
            // map's listener.
            cache.setPath(key, request.getStringExtra("com.dorrano.embutikizi.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A map built here is written but never registered, so it is dropped when this method
            // returns.
            cache.writeTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result(request, "com.dorrano.embutikizi.AudioCacheUpdater.broadcast." + result));
    }
}
