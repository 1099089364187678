/*
 * Keeps one cache file's entries in memory and moves them to and from a tab-separated text file. A
 * LinkedHashMap in access order tracks recency, so every get or put moves an entry to the most
 * recent end. Its removeEldestEntry hook evicts the least recent entry and deletes its file once
 * the size passes maxSize. Every setter goes through item(), which creates a default entry on
 * first use, while getItem hands back a throwaway item for unknown keys. Reading and merging both
 * go through put(line), and writing and merging both take a snapshot through lines().
 */
package com.dorrano.embutikizi;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache of one cache file: URI to CacheItem, from the least to the most recently used entry.
 * Past maxSize entries the least recently used one leaves and its file is deleted, which
 * deleteCallback is told of. The saver, loader and updater use maps off the main thread, so every
 * method holds the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With maxSize 0 every put is evicted at once, so this map never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    StatusListener statusListener;

    private final int maxSize;
    /**
     * The third constructor argument, true, gives access order, which eviction relies on. For
     * example, with maxSize 2 holding a then b, get(a) makes b the eldest, so putting c evicts b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Checked after each insert, so the map holds maxSize+1 entries only for an instant
            // and one entry leaves per put.
            boolean evict = size() > maxSize;
            if (evict) {
                // Runs inside the put, still under the caller's lock, so the file deletion and the
                // callback both happen on that thread before put returns.
                deleteFile(eldest.getKey(), eldest.getValue().path);
            }
            return evict;
        }
    };

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    private void deleteFile(String key, String path) {
        File file = new File(path);
        // Entries whose path was never set, and files already gone, are skipped without calling
        // deleteCallback; a delete that fails is still reported, with deleted false.
        if ((path.length() > 0) && file.exists()) {
            boolean deleted = file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(key, path, deleted);
            }
        }
    }

    /**
     * Unsynchronized helper whose callers hold the lock. A new key gets a default CacheItem, and
     * that put can evict another entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey is not an access in a LinkedHashMap, so this check leaves the recency order
     * alone.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the key is held and its audio was downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    /**
     * For a held key the map's own item is returned, and the get marks it most recent. For an
     * unknown key a fresh default item is returned without being stored, so the lookup never
     * evicts anything.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** The file name is the URI's last path segment, e.g. "song.mp3", in getDirectory(). */
    public String createPath(String from) {
        String name = Uri.parse(from).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            // Fallback for a URI with no last segment: the hex form of the string's hashCode
            // becomes the name.
            name = Integer.toHexString(from.hashCode());
        }
        return new File(getDirectory(), name).getPath();
    }

    /** "audio_cache" in the temporary folder, which Android sets to the app's cache folder. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The listener is called while the lock is held, on the caller's thread, after the status is
     * stored. The three-argument setProgress sets progress first, so the listener already sees the
     * new progress.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    /** Copies every entry of other into this map; other's entry wins where both hold a key. */
    public void merge(AudioCacheMap other) {
        // other's lines are taken under other's lock before this map's lock is taken. The two
        // locks are therefore never held together, so two maps merging into each other cannot
        // deadlock.
        List<String> lines = other.lines();
        synchronized (this) {
            for (String line : lines) {
                // Each put replaces any entry under the same key and makes it most recent, which
                // can evict entries of this map past maxSize.
                put(line);
            }
        }
    }

    /**
     * A cache file holds one line an entry, least recently used first:
     * key, path, downloaded, progress and status, split by tabs.
     */
    private synchronized List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            lines.add(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.progress + "\t" + item.status.name());
        }
        return lines;
    }

    private void put(String line) {
        // Limit -1 keeps trailing empty fields, so the count covers the whole line. For example,
        // "bad line" has one field and is rejected, while a line with an empty path still has
        // five.
        String[] fields = line.split("\t", -1);
        if (fields.length != 5) {
            throw new IllegalArgumentException("Bad cache line: " + line);
        }
        CacheItem item = new CacheItem();
        item.path = fields[1];
        // parseBoolean gives false for anything but "true" in any case. parseInt and valueOf throw
        // NumberFormatException or IllegalArgumentException on bad fields, and readFrom turns
        // either into IOException.
        item.downloaded = Boolean.parseBoolean(fields[2]);
        item.progress = Integer.parseInt(fields[3]);
        item.status = CacheItem.Status.valueOf(fields[4]);
        items.put(fields[0], item);
    }

    public void writeTo(File file) throws IOException {
        // The lines are copied under the lock, but the file is written outside it, so other
        // threads are not held up by slow disk writes.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String line : lines()) {
                writer.write(line + "\n");
            }
        }
    }

    /**
     * Lines read before a bad one stay in the map; the exception ends the read there, and
     * try-with-resources closes the reader.
     */
    public synchronized void readFrom(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                put(line);
            }
        } catch (IllegalArgumentException e) {
            // Wrapping lets callers treat bad content and I/O failure through the one IOException
            // path.
            throw new IOException(e);
        }
    }
}
