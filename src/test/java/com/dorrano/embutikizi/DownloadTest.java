/*
 * Runs real downloads through AudioCacheService, FileDownloader, the saver and the updater against
 * a local HttpServer, with Robolectric running the started services. The server sends each path
 * back as the body and sets the type by extension. Paths starting "/missing" get 404, those
 * starting "/slow" stall halfway until a latch opens, and the rest get 200. The tests check
 * broadcasts, files on disk, cache entries, the saved cache file and the foreground state.
 */
package com.dorrano.embutikizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Host host = new Host();
    private final AudioCacheService service = host.service;
    /**
     * Holds the slow response halfway until the test or stop counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    public DownloadTest() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the path itself, for example "/b.mp3", so a downloaded file can be
            // checked against its URL.
            byte[] body = path.getBytes();
            // Paths ending ".mp3" are typed audio/mpeg and the rest text/html with a charset,
            // which the error test expects to be refused.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            if (path.startsWith("/missing")) {
                // Length -1 sends no body, so the client gets a bare 404.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // Half the body, then the rest once the test has stopped the download.
                exchange.sendResponseHeaders(200, 2000);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[1000]);
                // Flushing pushes the first 1000 bytes to the client, so the downloader can write
                // them before the stop.
                out.flush();
                try {
                    release.await();
                } catch (InterruptedException ignore) { }
                out.write(new byte[1000]);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Opening the latch first lets a handler still stalled on a slow response finish.
        release.countDown();
        host.controller.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsEndInTheCacheAndTheLastOneSavesIt() throws Exception {
        host.open("downloads.cache");
        // An immutable broadcast PendingIntent with action "play", passed as autoPlayIntent.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(url("/a.mp3"), false, true, play));
        host.send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url("/b.mp3")));
        // Right after the request, before any service runs, the second URL is already QUEUED and
        // the service is in the foreground.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url("/b.mp3")).status);
        assertFalse(shadowOf(service).isForegroundStopped());
        host.runServices();

        // Each of the two downloads reports DOWNLOADING and DOWNLOADED exactly once.
        assertEquals(2, Collections.frequency(host.actions(), "DOWNLOADING"));
        assertEquals(2, Collections.frequency(host.actions(), "DOWNLOADED"));
        assertEquals("/b.mp3", new String(Files.readAllBytes(new File(service.getFilePath(url("/b.mp3"))).toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/a.mp3")).status);
        assertTrue(service.isCached(url("/a.mp3")));
        // The first broadcast the app sent is the "play" intent, for the download requested with
        // autoPlay.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // After the last download the current file is saved with the new entry, and the service
        // leaves the foreground.
        assertEquals("downloads.cache", host.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap saved = host.readCacheFile("downloads.cache");
        assertTrue(saved.isCached(url("/b.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: nothing to download, and the count of downloads stays right.
        host.broadcasts.clear();
        // A cached URL answers true and sends ALREADY_IN_CACHE with the file's path as TO_PATH,
        // and no service is started.
        assertTrue(service.downloadIfNeeded(url("/a.mp3")));
        host.idle();
        assertEquals(service.getFilePath(url("/a.mp3")), host.last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(host.app).peekNextStartedService());
        // A later real download still ends with SAVED and the service leaving the foreground.
        service.downloadIfNeeded(url("/c.mp3"));
        host.runServices();
        assertEquals("downloads.cache", host.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypesAndHttpErrorsGiveErrorWithTheMessage() {
        host.open("errors.cache");
        // The text/html answer is refused: ERROR names the URL as FILE and has the type in its
        // message, and no file is left at the entry's path.
        service.downloadIfNeeded(url("/page"));
        host.runServices();
        Intent error = host.last("ERROR");
        assertEquals(url("/page"), error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(service.getFilePath(url("/page"))).exists());

        // A 404 gives an ERROR message holding the code, the entry ends as ERROR, and the current
        // file is saved.
        service.downloadIfNeeded(url("/missing.mp3"));
        host.runServices();
        assertTrue(host.last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.mp3")).status);
        assertEquals("errors.cache", host.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void aStoppedDownloadIsCancelledAndItsFileRemoved() {
        host.open("cancel.cache");
        service.downloadIfNeeded(url("/slow.mp3"));
        File file = new File(service.getFilePath(url("/slow.mp3")));
        // The path is known as soon as the request is made; clearing any file there means a
        // non-zero length shows the downloader has written.
        file.delete();
        host.idle();
        // The downloader is started by hand so the test holds its controller and can destroy it
        // mid-copy.
        org.robolectric.android.controller.ServiceController<?> downloader = host.start(shadowOf(host.app).getNextStartedService());
        // Waits for the first 1000 bytes to reach the disk.
        host.await(() -> file.length() > 0);
        // Destroying sets the downloader's stop flag. Opening the latch then lets the blocked read
        // return, so the loop sees the flag, deletes the file and reports CANCELLED.
        downloader.destroy();
        release.countDown();
        host.await(() -> service.getItem(url("/slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        host.open("first.cache");
        // The download is queued under first.cache, and its path is read before the switch.
        service.downloadIfNeeded(url("/x.mp3"));
        String path = service.getFilePath(url("/x.mp3"));
        // The service switches to second.cache before any started service runs, so the download
        // finishes after the switch.
        service.switchTo("second.cache", false);
        host.runServices();

        // The finished download is recorded in first.cache with the path chosen when it was
        // requested, while the current map for second.cache does not hold it and SAVED names
        // second.cache.
        AudioCacheMap first = host.readCacheFile("first.cache");
        assertTrue(first.isCached(url("/x.mp3")));
        assertEquals(path, first.getPath(url("/x.mp3")));
        assertEquals(url("/x.mp3"), host.last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals("second.cache", host.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(service.isCached(url("/x.mp3")));
    }
}
