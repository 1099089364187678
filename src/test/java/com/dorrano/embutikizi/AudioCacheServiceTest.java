/*
 * Exercises AudioCacheService under Robolectric through its public calls and its package-visible
 * cache field. The cases cover status broadcasts, lookups, deletion in its three outcomes,
 * least-recently-used eviction, and the AudioCacheMap file format and merge. Each test gets a
 * fresh Host and service, and the After method destroys the service. Asynchronous steps are
 * awaited through Host's record of broadcasts before the state is checked.
 */
package com.dorrano.embutikizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    private final AudioCacheService service = host.service;

    @After
    public void stop() {
        host.controller.destroy();
    }

    /**
     * Gives the key a real empty file in the temporary folder and marks it DOWNLOADED with its
     * flag set, so isCached answers true. The status is set first, then the path is written
     * straight into the service's map.
     */
    private String downloadedFile(String key) throws Exception {
        String path = folder.newFile().getPath();
        service.setStatus(key, CacheItem.Status.DOWNLOADED);
        service.cache.setPath(key, path);
        service.setFlag(key, true);
        return path;
    }

    @Test
    public void startCreatesTheChannelAndBindingGivesTheService() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // onBind, given any intent, hands back the service itself inside a ServiceBinder.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void statusChangesAreBroadcastAndLookUpsAnswerFromTheMap() throws Exception {
        service.setProgressStatus("http://h/a.mp3", 40, CacheItem.Status.DOWNLOADING);
        // idle lets the STATUS_CHANGE broadcast reach the record before it is read.
        host.idle();
        Intent change = host.last("STATUS_CHANGE");
        assertEquals("http://h/a.mp3", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADING", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(40, service.getItem("http://h/a.mp3").progress);
        assertFalse(service.isCached("http://h/a.mp3"));

        String path = downloadedFile("http://h/b.mp3");
        assertTrue(service.isCached("http://h/b.mp3"));
        assertEquals(path, service.getFilePath("http://h/b.mp3"));
        assertEquals(new File(path).getName(), service.getFileName("http://h/b.mp3"));
        // An unknown key answers with a default item rather than null.
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/none.mp3").status);
    }

    @Test
    public void deleteRemovesTheFileOrResetsTheFlagsOrReportsTheError() throws Exception {
        String path = downloadedFile("http://h/a.mp3");
        assertTrue(service.delete("http://h/a.mp3"));
        // Deleting an existing file finishes asynchronously, so the test waits for DELETED, which
        // carries the deleted path as TO_PATH.
        host.await(() -> host.last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertEquals(path, host.last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service.isCached("http://h/a.mp3"));

        // A file already gone: only the flags are reset.
        downloadedFile("http://h/b.mp3");
        new File(service.getFilePath("http://h/b.mp3")).delete();
        // Idling and then clearing drops the broadcasts from setup, so only those of this delete
        // are counted.
        host.idle();
        host.broadcasts.clear();
        assertTrue(service.delete("http://h/b.mp3"));
        host.idle();
        assertFalse(service.isCached("http://h/b.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/b.mp3").status);
        // With no file to delete, the only broadcast is the status change back to READY; neither
        // DELETED nor ERROR is sent.
        assertEquals("[STATUS_CHANGE]", host.actions().toString());

        // A folder that holds a file cannot be deleted.
        File folderPath = folder.newFolder();
        new File(folderPath, "x").createNewFile();
        service.cache.setPath("http://h/b.mp3", folderPath.getPath());
        service.setFlag("http://h/b.mp3", true);
        service.delete("http://h/b.mp3");
        host.await(() -> host.last("ERROR") != null);
        assertEquals("Unable to delete file " + folderPath.getPath(),
                host.last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals("http://h/b.mp3", host.last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        String older = downloadedFile("http://h/older.mp3");
        String newer = downloadedFile("http://h/newer.mp3");
        // getItem counts as an access, so "older" becomes the most recent entry and "newer" is now
        // the eldest.
        service.getItem("http://h/older.mp3");
        // Adds keys 2 up to defaultCacheSize(). With the two earlier entries that is one past the
        // size, so a size of 10 gives 2 + 9 = 11 and exactly one eviction, of "newer".
        for (int i = 2; i <= AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("http://h/" + i, CacheItem.Status.READY);
        }
        host.idle();
        assertFalse(new File(newer).exists());
        assertFalse(service.isDownloaded("http://h/newer.mp3"));
        // The eviction report carries the key as FROM_URI; the evicted key's file is gone, while
        // the file of "older" stays.
        assertEquals("http://h/newer.mp3", host.last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(new File(older).exists());
        assertTrue(service.isCached("http://h/older.mp3"));
    }

    @Test
    public void aCacheFileReadsBackAndMergeKeepsTheOtherMapsEntries() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("http://h/a.mp3", "/x/a.mp3");
        map.setDownloaded("http://h/a.mp3", true);
        // "b" never gets a path, so its line has an empty path field and still reads back with
        // five fields.
        map.setProgress("http://h/b.mp3", 7, CacheItem.Status.ERROR);
        File file = folder.newFile();
        map.writeTo(file);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(file);
        assertTrue(read.isCached("http://h/a.mp3"));
        assertEquals("/x/a.mp3", read.getPath("http://h/a.mp3"));
        assertEquals(7, read.getItem("http://h/b.mp3").progress);
        assertEquals(CacheItem.Status.ERROR, read.getItem("http://h/b.mp3").status);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://h/a.mp3", "/y/a.mp3");
        other.setStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        // other's path for "a" replaces read's, other's "c" is added, and "b", which other lacks,
        // is left as it was.
        read.merge(other);
        assertEquals("/y/a.mp3", read.getPath("http://h/a.mp3"));
        assertEquals(CacheItem.Status.QUEUED, read.getItem("http://h/c.mp3").status);
        assertEquals(7, read.getItem("http://h/b.mp3").progress);

        // A line with no tabs fails the five-field check, and readFrom raises it as IOException.
        java.nio.file.Files.write(file.toPath(), "bad line\n".getBytes());
        try {
            read.readFrom(file);
            throw new AssertionError("a bad line was read");
        } catch (java.io.IOException expected) { }
    }
}
