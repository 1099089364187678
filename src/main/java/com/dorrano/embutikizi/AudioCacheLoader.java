/*
 * Loads one saved cache file on the IntentService worker thread. The file is parsed into a fresh
 * map of the default size, and that map is registered with AudioCacheService under the same name
 * only when every line parsed. The outcome is then broadcast locally with all of the request's
 * extras copied over.
 */
package com.dorrano.embutikizi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named EXTRA_FILENAME into a new map, registers it under that name
 * and answers LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE travels back as it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // A missing file is not a failure: nothing is parsed or registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // With no delete callback, entries evicted while reading past the default size lose
            // their files without any report.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cache.readFrom(file);
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException e) {
                // A malformed line reaches here as IOException from readFrom, so the partly read
                // map is dropped unregistered.
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result(request, "com.dorrano.embutikizi.AudioCacheLoader.broadcast." + result));
    }
}
