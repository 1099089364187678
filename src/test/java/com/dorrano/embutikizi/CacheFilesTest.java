/*
 * Covers switching, loading, saving and merging cache files through AudioCacheService, the loader
 * and the saver under Robolectric. Fixture files are written by an AudioCacheMap straight into the
 * app's private files, where the loader reads them. Started services are run through Host, and the
 * broadcast actions it records are compared in order.
 */
package com.dorrano.embutikizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private final Host host = new Host();
    private final AudioCacheService service = host.service;

    @After
    public void stop() {
        host.controller.destroy();
    }

    /**
     * Writes a one-entry file holding key as downloaded, at the same getFileStreamPath location
     * that the loader and saver use.
     */
    private File writeFile(String name, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.setDownloaded(key, true);
        File file = host.app.getFileStreamPath(name);
        map.writeTo(file);
        return file;
    }

    @Test
    public void switchToLoadsASavedFileAndReportsAMissingOne() throws Exception {
        service.switchTo("absent.cache", false);
        host.runServices();
        // A switch to a file that does not exist yields only ERROR in the record.
        assertEquals(Arrays.asList("ERROR"), host.actions());

        writeFile("open.cache", "http://h/a.mp3");
        service.switchTo("open.cache", false);
        host.runServices();
        assertEquals("open.cache", host.last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("http://h/a.mp3"));
    }

    @Test
    public void saveWritesWhenAskedOrChangedAndALoadWaitsForTheSave() throws Exception {
        host.open("save.cache");
        Intent ifChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra("com.dorrano.embutikizi.extra.ONLY_IF_CHANGED", true);
        // With nothing changed since the open, a save asked for ONLY_IF_CHANGED starts no service.
        host.send(ifChanged);
        assertNull(shadowOf(host.app).peekNextStartedService());

        service.setStatus("http://h/s.mp3", CacheItem.Status.DOWNLOADED);
        service.setFlag("http://h/s.mp3", true);
        host.idle();
        host.broadcasts.clear();
        host.send(ifChanged);
        // The load asked for during the save starts only once SAVED is in.
        host.send(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());
        // The saver is started by hand, and the test waits for SAVED before running the remaining
        // services, which now include the held-back load.
        host.start(saver);
        host.await(() -> host.last("SAVED") != null);
        host.runServices();
        // SAVED comes strictly before LOADED, and LOADED names the current file, whose reloaded
        // map still holds the entry.
        assertEquals(Arrays.asList("SAVED", "LOADED"), host.actions());
        assertEquals("save.cache", host.last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("http://h/s.mp3"));

        // EXTRA_FILENAME points the save at another file, and the test then reads that file from
        // disk to find the entry there.
        host.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "copy.cache"));
        host.runServices();
        assertEquals("copy.cache", host.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap saved = host.readCacheFile("copy.cache");
        assertTrue(saved.isCached("http://h/s.mp3"));

        // A load of a file that is not current is reported, and can be asked for again.
        host.broadcasts.clear();
        Intent loadCopy = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "copy.cache");
        host.send(loadCopy);
        // Running services between the two sends lets the first load finish before the second is
        // asked for.
        host.runServices();
        host.send(loadCopy);
        host.runServices();
        assertEquals(Arrays.asList("LOADED", "LOADED"), host.actions());
    }

    @Test
    public void mergeLoadJoinsTheOtherFileIntoTheCurrentAndDeletesIt() throws Exception {
        host.open("main.cache");
        service.setStatus("http://h/main.mp3", CacheItem.Status.DOWNLOADED);
        File other = writeFile("other.cache", "http://h/other.mp3");
        // The loader is started directly with MERGE_AND_DELETE, which it passes back on its
        // answer; the test then waits for both LOADED and the removal of the other file.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.cache")
                .putExtra("com.dorrano.embutikizi.extra.MERGE_AND_DELETE", true));
        host.await(() -> host.last("LOADED") != null);
        host.await(() -> !other.exists());

        // The current entry survives the merge and the other file's entry joins it. The current
        // name still maps to the service's map, and nothing stays registered under the other name.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://h/main.mp3").status);
        assertTrue(service.isCached("http://h/other.mp3"));
        assertEquals(service.cache, AudioCacheService.findCache("main.cache"));
        assertNull(AudioCacheService.findCache("other.cache"));
        // The test also expects a "notfound_" flag for the merged file in the "AudioCacheService"
        // preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));
    }

    @Test
    public void stopSavesAChangedMap() throws Exception {
        host.open("stop.cache");
        service.setStatus("http://h/d.mp3", CacheItem.Status.DOWNLOADED);
        service.setFlag("http://h/d.mp3", true);
        // Destroying the service writes the changed map to its file, yet no SAVED broadcast is
        // recorded for that write.
        host.controller.destroy();
        host.runServices();
        AudioCacheMap saved = host.readCacheFile("stop.cache");
        assertTrue(saved.isCached("http://h/d.mp3"));
        assertFalse(host.actions().contains("SAVED"));
    }
}
