/*
 * Runs AudioCacheService under Robolectric as a command-line demo: it opens a cache file, queues
 * one ACTION_DOWNLOAD per URL from the urls property, runs the started services and prints the
 * cache directory and file paths.
 */
package com.dorrano.embutikizi;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: opens the -Dcache file, downloads each of the comma-separated -Durls into
 * it, and prints every local broadcast of the service as it comes. Robolectric is the host here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
    @Test
    public void run() {
        Host host = new Host();
        host.out = System.out;
        String cache = System.getProperty("cache", "songs.cache");
        host.open(cache);
        for (String url : System.getProperty("urls", "").split(",")) {
            // Empty pieces are skipped, such as the single empty piece that split returns when
            // urls is unset.
            if (url.length() > 0) {
                host.send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
            }
        }
        host.runServices();
        System.out.println("cache directory: " + host.service.getCacheDirectory());
        // Destroying the service and then running services again lets the work started on stop
        // finish before the cache file path is printed.
        host.controller.destroy();
        host.runServices();
        System.out.println("cache file: " + host.app.getFileStreamPath(cache));
    }
}
