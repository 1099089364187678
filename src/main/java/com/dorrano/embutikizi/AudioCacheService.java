/*
 * Keeps an in-memory map from audio URIs to local files, starts downloads and deletions for it,
 * and loads or saves that map as named cache files through helper services. Work goes out by
 * intent to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their results
 * come back as local broadcasts to four inner receivers. Those receivers update shared fields
 * (cache, currentFilename, loadingFilename, savingFilename, queuedFilename, pendingUrls,
 * activeDownloads) and announce outcomes under this class's own ACTION_ constants. A static
 * registry from file name to map lets a map built by a load be picked up by switchTo or merged,
 * and a load asked for while a save runs waits in queuedFilename until the saver reports back.
 * Starting a download puts the service in the foreground; when the active-download count falls to
 * zero, the map is saved if it changed and the notification is removed.
 */
package com.dorrano.embutikizi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the public methods through the binder returned by onBind, and other components
 * through the actions handled in onStartCommand; every accessor checks cache for null, because
 * onDestroy sets it to null.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {

    /**
     * Handles the loader's four outcomes. For plain loads it acts only on the name held in
     * currentFilename or loadingFilename. For loads flagged MERGE_AND_DELETE it folds the loaded
     * map into the current one and then deletes the source file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED broadcast with a missing or empty file name is ignored entirely.
            if ("com.dorrano.embutikizi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // The flag separates merge loads from plain loads; when it is absent, the load
                    // is treated as plain.
                    boolean mergedAndDeleted = intent.getBooleanExtra("com.dorrano.embutikizi.extra.MERGE_AND_DELETE", false);
                    if (mergedAndDeleted) {
                        // Another cache file was loaded to be merged into the current cache and then dropped.
                        boolean isAnotherFile = ((filename.length() > 0) && !filename.equals(currentFilename));
                        // A merge load naming the current file does nothing, so the current file
                        // is never merged into itself and deleted.
                        if (isAnotherFile) {
                            boolean found = false;
                            // Looks up the map registered under the loaded name; when none is
                            // registered, the whole merge is skipped and no LOADED broadcast is
                            // sent.
                            AudioCacheMap cache = findCache(filename);
                            if (cache != null) {
                                found = true;
                                // The loaded map takes over this service's delete callback and
                                // status listener, as switchTo does, so its events are reported
                                // here.
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusListener;
                                // Calls merge on the loaded map with the current map as argument,
                                // skipped when both are the same object or there is no current
                                // map.
                                if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                // The merged cache now stands for the current file.
                                AudioCacheService.this.cache = cache;
                                // After the swap, findCache(currentFilename) returns the loaded
                                // map; the entry under the merged name is removed further down.
                                registerCache(currentFilename, AudioCacheService.this.cache);

                                // The merged file itself is no longer needed.
                                File mergedFile = getFileStreamPath(filename);
                                String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // The delete runs through FileDeleteTask with an empty
                                    // callback, so whether the file was actually removed is not
                                    // reported to anyone.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    }).execute(mergedPath);
                                }
                                // Sets the notfound_ preference flag for the merged name, the same
                                // mark a missing merge source gets in the FILE_NOT_FOUND branch.
                                markNotFound(AudioCacheService.this, filename);

                                // Once removed, a later findCache or switchTo for this name no
                                // longer finds the map.
                                if ((filename.length() > 0) && (cacheByName != null)) {
                                    cacheByName.remove(filename);
                                }
                            }
                            if (found) {
                                // Stamping lastModifiedTime makes needsSave return true, so the
                                // next saveCurrent writes the merged map.
                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A LOADED for a file that is not current leaves its map registered
                        // under that name for a later switchTo, and frees the loading slot.
                        if (filename.equals(currentFilename)) {
                            // Switch cache before broadcasting success.
                            switchTo(filename, true);
                            // The queued load for this name is now satisfied; clearing it stops
                            // the saver receiver from starting it again after the next save.
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.dorrano.embutikizi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel is honoured only for the name in loadingFilename, so a late cancel for
                // an earlier load cannot free the slot of a newer one.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dorrano.embutikizi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For merge loads the only effect is the notfound_ mark; no broadcast is sent and
                // loadingFilename is left as it is.
                boolean mergedAndDeleted = intent.getBooleanExtra("com.dorrano.embutikizi.extra.MERGE_AND_DELETE", false);
                if (mergedAndDeleted) {
                    // Remember that the file to merge was not found.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A plain load reports a generic ERROR, whose EXTRA_FILE is empty, and frees
                    // the loading slot.
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.dorrano.embutikizi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergedAndDeleted = intent.getBooleanExtra("com.dorrano.embutikizi.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads and errors for names other than loadingFilename produce
                // no broadcast.
                if (!mergedAndDeleted && (filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles the saver's three outcomes, only for the name in savingFilename. Each outcome frees
     * the saving slot and then starts any load that was queued while the save ran.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorrano.embutikizi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // needsSave compares against this stamp, so the map counts as saved until a
                    // later status change moves lastModifiedTime past it.
                    lastSavedTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction(ACTION_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(saved);
                    // The saving status becomes free after the broadcast.
                    savingFilename = "";
                    // This must come after savingFilename is cleared: startLoader queues any name
                    // while a save is recorded, so otherwise the queued name would only be queued
                    // again.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        // startLoader already clears the queue when it starts this name; this also
                        // clears it when startLoader drops the name because it equals
                        // loadingFilename.
                        queuedFilename = "";
                    }
                }
            } else if ("com.dorrano.embutikizi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSavedTime unchanged, so needsSave stays true and
                    // the next saveCurrent tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dorrano.embutikizi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The same holds for a failed save: the map still counts as unsaved.
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to a cache file other than the current one. For a pending key, each outcome
     * clears it from pendingUrls and counts one download as finished.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorrano.embutikizi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorrano.embutikizi.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dorrano.embutikizi.extra.PATH");

                    // A CanceledException from the autoplay intent is swallowed, so a cancelled
                    // intent does not stop the bookkeeping below.
                    boolean autoPlay = intent.getBooleanExtra("com.dorrano.embutikizi.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dorrano.embutikizi.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) { }
                        }
                    }

                    // A key that is not pending still gets a DOWNLOADED broadcast but leaves the
                    // download counter alone.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // The set is dropped once empty; markPending recreates it, and
                            // isPending treats null as empty.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // The clamp keeps the count from going negative. For example, with a count
                        // of 1 and two completions, it goes 1 to 0 and then -1 back to 0, and
                        // saveCurrent and stopForeground run both times.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache once the last download is over.
                            saveCurrent();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dorrano.embutikizi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update does only the bookkeeping; clients get no broadcast from this
                // branch.
                String key = intent.getStringExtra("com.dorrano.embutikizi.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache once the last download is over.
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dorrano.embutikizi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one, with no error broadcast.
                String key = intent.getStringExtra("com.dorrano.embutikizi.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache once the last download is over.
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader events. The EXTRA_AUDIO_CACHE_FILENAME extra, set in download(),
     * tells whether the download belongs to the current cache file. Events for another file are
     * still tracked when the current map contains the URI.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path;
            String from;
            String action = intent.getAction();

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing file-name extra counts as not current.
            boolean isCurrentCache = (filename != null) && filename.equals(currentFilename);

            if ("com.dorrano.embutikizi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    // Downloads for another cache file are followed here only when the current map
                    // also holds the same URI.
                    if (isCurrentCache || cache.contains(from)) {
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // The set ignores duplicates, so a URI already marked by download() stays
                        // a single pending entry.
                        markPending(from);
                        broadcastDownloading(from, path);
                    }
                }
            }
            if ("com.dorrano.embutikizi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentCache || cache.contains(from)) {
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the entry as downloaded first and then sets its status to
                        // DOWNLOADED.
                        cache.setDownloaded(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.dorrano.embutikizi.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dorrano.embutikizi.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) { }
                            }
                        }

                        // A download for the current file always counts against activeDownloads,
                        // and one for another file only when its URI is pending. For example, a
                        // download started for "a" that finishes after switching to "b" decrements
                        // the count only if its URI is still in pendingUrls.
                        boolean wasPending = isCurrentCache;
                        if (!wasPending) {
                            wasPending = isPending(from);
                        }
                        // The URI leaves pendingUrls whether or not it counted as pending, before
                        // clients are told.
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, path);

                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache once the last download is over.
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentCache) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // The handoff to AudioCacheUpdater happens whether or not the current map
                        // holds the URI, but only when the cache file name, URI and target path
                        // are all non-empty.
                        if ((filename != null) && !filename.isEmpty() && (from != null) && !from.isEmpty()) {
                            if ((to != null) && !to.isEmpty()) {
                                Intent i = new Intent(
                                        "com.dorrano.embutikizi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class
                                );

                                if (intent != null) {
                                    // Copies every extra of the received broadcast, autoplay ones
                                    // included; the three puts below then override the file name,
                                    // key and path.
                                    i.putExtras(intent.getExtras());
                                }
                                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                i.putExtra("com.dorrano.embutikizi.extra.KEY", from);
                                i.putExtra("com.dorrano.embutikizi.extra.PATH", to);

                                ContextCompat.startForegroundService(AudioCacheService.this, i);
                            }
                        }
                    }
                }
            } else if ("com.dorrano.embutikizi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only refreshes the shared notification; no client broadcast is sent.
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentCache || cache.contains(from)) {
                        long progress = intent.getLongExtra("com.dorrano.embutikizi.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dorrano.embutikizi.extra.TOTAL_BYTES", 0);
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = "";
                        if (path != null) {
                            // Takes the part after the last slash, or after the last backslash
                            // when there is no slash. For example, "/data/x/song.mp3" gives
                            // "song.mp3", and a path with no separator is used whole; a null path
                            // leaves the text empty.
                            int lastSeparatorIndex = path.lastIndexOf('/');
                            if (lastSeparatorIndex < 0) {
                                lastSeparatorIndex = path.lastIndexOf('\\');
                            }
                            if (lastSeparatorIndex >= 0) {
                                name = path.substring(lastSeparatorIndex + 1);
                            }
                            else {
                                name = path;
                            }
                        }

                        // This notification is cleared by stopForeground once the last download is over.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dorrano.embutikizi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentCache || cache.contains(from)) {
                        // A cancelled download only changes the entry's status; clients get no
                        // broadcast from this branch.
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache once the last download is over.
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dorrano.embutikizi.FileDownloader.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentCache || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.Status.ERROR);

                        // With a message, clients get an ERROR carrying the message and the URI;
                        // without one, they get a generic ERROR with an empty EXTRA_FILE.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(from, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache once the last download is over.
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefix of the preference keys that markNotFound writes.
     */
    private static final String NotFoundKeyPrefix = "notfound_";
    private static final String AudioCacheServicePrefsName = "AudioCacheService";
    /**
     * The channel created in onCreate and the notification builder both use this id; on Android O
     * and later they must match for the notification to show.
     */
    static final String AudioCacheNotificationChannelId = "audio_cache";

    /**
     * Actions accepted by onStartCommand; any other action is ignored.
     */
    public static final String ACTION_START = "com.dorrano.embutikizi.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.dorrano.embutikizi.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dorrano.embutikizi.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_DOWNLOAD = "com.dorrano.embutikizi.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dorrano.embutikizi.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to other parts of the app.
     */
    public static final String ACTION_DOWNLOADING = "com.dorrano.embutikizi.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.dorrano.embutikizi.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.dorrano.embutikizi.AudioCache.broadcast.DELETED";
    public static final String ACTION_ALREADY_CACHED = "com.dorrano.embutikizi.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_LOADED = "com.dorrano.embutikizi.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.dorrano.embutikizi.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.dorrano.embutikizi.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.dorrano.embutikizi.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = "com.dorrano.embutikizi.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Names a cache file in load and save intents and in the LOADED, SAVED and CANCELLED
     * broadcasts.
     */
    public final static String EXTRA_FILENAME = "com.dorrano.embutikizi.extra.FILENAME";

    public final static String EXTRA_TO_PATH = "com.dorrano.embutikizi.extra.TO_PATH";
    public final static String EXTRA_FROM_URI = "com.dorrano.embutikizi.extra.FROM_URI";
    /**
     * Read from ACTION_DOWNLOAD intents; download() always sends false to FileDownloader itself.
     */
    public final static String EXTRA_OVERWRITE = "com.dorrano.embutikizi.extra.OVERWRITE";

    /**
     * Carries the URI key in status and error broadcasts, and is empty in the generic ERROR.
     */
    public final static String EXTRA_FILE = "com.dorrano.embutikizi.extra.FILE";
    public final static String EXTRA_STATUS = "com.dorrano.embutikizi.extra.STATUS";
    public final static String EXTRA_ERROR_MESSAGE = "com.dorrano.embutikizi.extra.ERROR_MESSAGE";
    /**
     * Names the cache file a download was started for, so the receivers can match it against
     * currentFilename.
     */
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.dorrano.embutikizi.extra.AUDIO_CACHE_FILENAME";

    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs with a download in flight; null rather than empty when none are pending.
     */
    private Set<String> pendingUrls;
    /**
     * Both stamps start at 0, so a new service needs no save until some change stamps
     * lastModifiedTime.
     */
    private long lastSavedTime;
    private long lastModifiedTime;

    /**
     * savingFilename and loadingFilename name the file whose save or load is running and are empty
     * when idle; onCreate sets them to empty when it registers the receivers.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Name of the file the map in cache belongs to; download() tags each download with it.
     */
    String currentFilename = "";
    /**
     * A load asked for while a save runs; the saver receiver starts it once the save ends.
     */
    private String queuedFilename = "";

    /**
     * Optional extra listener; statusListener forwards each status change to it when it is
     * non-null.
     */
    private StatusListener listener;

    /**
     * Shared by every instance in the process and created lazily by registerCache. Being a
     * ConcurrentHashMap, it takes no null values, which is why registerCache removes the entry
     * instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheByName;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads handed to FileDownloader that have not yet finished, been cancelled or failed; the
     * receivers never let it go below zero.
     */
    private int activeDownloads;

    // Shows the download notification and keeps the service in the foreground while downloading.
    private void showForeground(Notification notification) {
        // Incremented for every download that download() hands to FileDownloader.
        activeDownloads++;
        // Calling startForeground again with the same id only updates the existing notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the current map only when it changed since the last successful save; startSaver also
     * ignores an empty currentFilename.
     */
    private void saveCurrent() {
        if (needsSave()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed, and registers it under
     * that name as well.
     */
    void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips null or empty names, a missing map, and a name already being saved. A save of a
     * different name while one runs replaces savingFilename, so the saver receiver then ignores
     * results for the earlier name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFilename)) {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The intent carries only the name; registering first makes findCache(filename) return
            // this map.
            registerCache(filename, cache);
            saver.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            // The saver is started as a foreground service, while the loader below uses plain
            // startService.
            ContextCompat.startForegroundService(AudioCacheService.this, saver);
        }
    }

    void startLoader(String filename) {
        // A load asked for while a save runs waits in queuedFilename until the save ends; a load
        // for the name already being loaded is dropped.
        if ((savingFilename != null) && (savingFilename.length() > 0) && (filename != null) && (filename.length() > 0)) {
            queuedFilename = filename;
        }
        else if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loader);
            // When the queued name itself starts loading, the queue is cleared so the saver
            // receiver does not start it twice.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Adds or replaces the map under a name, or removes the entry when the map is null; null or
     * empty names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheByName == null) {
                cacheByName = new ConcurrentHashMap<>();
            }
            if (cacheByName != null) {
                if (cache != null) {
                    cacheByName.put(filename, cache);
                }
                else {
                    cacheByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0) && (cacheByName != null)) {
            result = cacheByName.get(filename);
        }

        return result;
    }

    /**
     * Makes the map registered under filename current. For example, switchTo("b", false) with
     * nothing registered for "b" creates a fresh map, registers it as "b", starts its load and
     * sets currentFilename to "b". With a registered map and merge false, that map simply replaces
     * the current one.
     */
    void switchTo(String filename, boolean merge) {
        AudioCacheMap nextCache = findCache(filename);
        if (nextCache == null) {
            // The fresh map is a new object, so the previous current map is not merged into it
            // even when merge is true.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            // Register the fresh cache under its file name and have the loader fill it.
            registerCache(filename, cache);
            startLoader(filename);
        }
        else {
            nextCache.deleteCallback = deleteCallback;
            nextCache.statusListener = statusListener;
            if (merge && ((cache != null) && (nextCache != cache))) {
                nextCache.merge(cache);
            }
            cache = nextCache;
        }
        // Set in both branches, after the map swap, so download() tags later downloads with the
        // new name.
        currentFilename = filename;
    }

    /**
     * Uses a strict comparison, so equal stamps mean there is nothing to save.
     */
    private boolean needsSave() {
        return lastModifiedTime > lastSavedTime;
    }

    private void markPending(String from) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(from);
    }

    boolean isPending(String from) {
        return (pendingUrls != null) && (from != null) && pendingUrls.contains(from);
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * new download was started.
     */
    public final boolean downloadIfNeeded(String from) {
        return download(from, false, false, null);
    }

    /**
     * Built once and reused; the title, icon and ongoing flag stay the same for every download
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheNotificationChannelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true without a new download when the URI is already pending, or when its cached file
     * exists, in which case it sends ALREADY_IN_CACHE and sets READY. Returns false for a null or
     * empty URI, when there is no map, or when NetworkChecker reports no network.
     */
    public final boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        boolean result = false;
        if (isPending(from)) {
            result = true;
        }
        else {
            if (cache != null) {
                if ((from != null) && (from.length() > 0)) {
                    // With overwrite true the cache check is skipped and a new download always
                    // starts when the network is available.
                    boolean proceed = overwrite;

                    if (!proceed) {
                        if (cache.isCached(from)) {
                            String path = cache.getPath(from);
                            File file = new File(path);
                            // A map entry whose file has vanished from disk leads to a fresh
                            // download.
                            if (file.exists()) {
                                cache.setStatus(from, CacheItem.Status.READY);
                                result = true;
                                broadcastAlreadyCached(from, path);
                            } else {
                                proceed = true;
                            }
                        } else {
                            proceed = true;
                        }
                    }

                    if (proceed) {
                        // Without network nothing changes: the status stays as it was and false is
                        // returned.
                        if (NetworkChecker.isAvailable()) {
                            cache.setStatus(from, CacheItem.Status.QUEUED);

                            // Make sure the cache folder exists.
                            File subfolder = new File(cache.getDirectory());
                            subfolder.mkdirs();

                            // The new path is stored in the map before the intent is built, and
                            // the intent reads it back with getPath.
                            String outputPath = cache.createPath(from);
                            cache.setPath(from, outputPath);

                            Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
                            download.putExtra(EXTRA_FROM_URI, from);
                            download.putExtra(EXTRA_TO_PATH, cache.getPath(from));
                            download.putExtra("com.dorrano.embutikizi.extra.ACCEPT_HEADER", "audio/*");

                            // Lets the receivers tell which cache file the download belongs to.
                            download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                            download.putExtra("com.dorrano.embutikizi.extra.TIMESTAMP", System.currentTimeMillis());

                            download.putExtra("com.dorrano.embutikizi.extra.AUTOPLAY", autoPlay);
                            if (autoPlayIntent != null) {
                                download.putExtra("com.dorrano.embutikizi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            }
                            // The overwrite argument only decides whether the cache check above is
                            // bypassed; the downloader is always told not to overwrite.
                            download.putExtra(EXTRA_OVERWRITE, false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            download.putStringArrayListExtra(
                                    "com.dorrano.embutikizi.extra.UNACCEPTABLE_MIME_TYPES",
                                    unacceptableMimeTypes
                            );
                            startService(download);
                            // Go foreground once a download is handed to FileDownloader.
                            Notification notification = getNotificationBuilder().setContentText("")
                                    .build();
                            // Adds one to activeDownloads; the receivers take it off when this URI
                            // completes, is cancelled or fails.
                            showForeground(notification);

                            result = true;
                            // Marking pending means a repeated call for the same URI returns true
                            // at the top without starting a second download.
                            markPending(from);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true whenever the map knows the URI, even though the file is removed later; the
     * delete is local and needs no network. The outcome arrives as DELETED or ERROR.
     */
    public final boolean delete(String from) {
        boolean result = false;

        if ((cache != null) && (from != null) && (from.length() > 0)) {
            // Returns true for any URI the map reports as cached, even when its stored path is
            // empty and nothing is done.
            if (cache.isCached(from)) {
                final String path = cache.getPath(from);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        final String key = from;
                        FileDeleteTask.Callback callback = new FileDeleteTask.Callback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                                // On success the entry goes back to READY with downloaded false,
                                // and clients get DELETED with the path.
                                if (deleted) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(callback);
                        deleteTask.execute(path);
                    }
                    else {
                        cache.setDownloaded(from, false);
                        cache.setStatus(from, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns an empty string when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }

        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String from) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(from);
        }
        else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * Uses contains, whereas isCached below asks the map's isCached, so the two can answer
     * differently for the same URI.
     */
    public final boolean isDownloaded(String from) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(from);
        }

        return result;
    }

    public final boolean isCached(String from) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(from);
        }

        return result;
    }

    /**
     * This and the setters below forward to the current map and do nothing when there is none.
     */
    public final void setFlag(String from, boolean value) {
        if (cache != null) {
            cache.setDownloaded(from, value);
        }
    }

    public final void setProgress2(String from, int progress) {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    public final void setStatus(String from, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    public final void setProgressStatus(String from, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(from, progress, status);
        }
    }

    public final String getFilePath(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(from);
        }

        return result;
    }

    public final String getFileName(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(from);
        }

        return result;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients use this binder to call the public methods of this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, Android does not recreate the service on its own after killing
        // it.
        int result = Service.START_NOT_STICKY;

        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Starting the service is all this action asks for.
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to currentFilename; when both are empty, startSaver ignores
            // the request.
            if (((name == null) || (name.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                name = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless needsSave is true.
            boolean ifChanged = intent.getBooleanExtra("com.dorrano.embutikizi.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || needsSave()) {
                saveCache(name);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // The same fallback as for saving; an empty result is ignored by startLoader.
            if (((name == null) || (name.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                name = currentFilename;
            }
            startLoader(name);
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra("com.dorrano.embutikizi.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dorrano.embutikizi.extra.AUTOPLAY_INTENT");

            // The return value is not used; callers learn the outcome from the DOWNLOADING,
            // DOWNLOADED, ALREADY_IN_CACHE or ERROR broadcasts.
            download(from, overwrite, autoPlay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);

            // The outcome reaches callers as DELETED or ERROR broadcasts.
            delete(from);
        }

        return result;
    }

    @Override public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
                    notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE
                    );
                    // The channel exists only on Android O and later; it has low importance, is
                    // hidden on the lock screen, and has no badge, lights or vibration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The user-visible name of the channel.
                        CharSequence channelName = getString(R.string.audio_manager_notification_channel);
                        int importance = NotificationManager.IMPORTANCE_LOW;

                        NotificationChannel notificationChannel = new NotificationChannel(AudioCacheNotificationChannelId, channelName, importance);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                        notificationChannel.setShowBadge(false);
                        notificationChannel.enableLights(false);
                        notificationChannel.enableVibration(false);

                        notificationManager.createNotificationChannel(notificationChannel);
                    }

        // The field initializer already created a map; it is replaced only when it is null or the
        // EMPTY instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(
                    defaultCacheSize(),
                    deleteCallback
            );
        }
        // The listener is attached to whichever map is current, so status changes stamp
        // lastModifiedTime.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrano.embutikizi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorrano.embutikizi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorrano.embutikizi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorrano.embutikizi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorrano.embutikizi.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrano.embutikizi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorrano.embutikizi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorrano.embutikizi.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the slot at registration means no stale name can make startSaver treat
                // a save as already running.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrano.embutikizi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorrano.embutikizi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorrano.embutikizi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorrano.embutikizi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, a stale loading name cannot make startLoader drop a request.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrano.embutikizi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorrano.embutikizi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorrano.embutikizi.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so results that arrive later are not processed, then saves
     * the map if it changed and detaches it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared above, so the running-save check never blocks this final
        // save; its SAVED result is no longer received.
        saveCurrent();

        // Removes the callbacks this service put on the map, which may stay reachable through the
        // static registry after the service is gone.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        // From here on, every accessor returns its default because cache is null.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Like the other broadcast helpers below, this sends within the app through
     * LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    final void broadcastDownloaded(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_CACHED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is empty, so receivers cannot tie this error to a URI or a file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; receivers tell the two apart by a non-empty
     * EXTRA_FILE and the message extra.
     */
    final void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, from);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change stamps lastModifiedTime, which makes needsSave true until the next
     * successful save. It then sends STATUS_CHANGE with the status name and the key, and finally
     * forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it takes the context it needs to reach the preferences; null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // The key is the prefix plus the name, so "a.cache" becomes "notfound_a.cache". apply
            // writes to disk in the background.
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheServicePrefsName, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(NotFoundKeyPrefix + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reports deletions made by the map itself as DELETED or as an ERROR naming the path; the
     * loader receiver and switchTo copy it onto maps that become current.
     */
    private AudioCacheMap.DeleteCallback deleteCallback;
    {
        deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleted(String key, String path, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(
                            R.string.unable_to_delete_file,
                            path
                    ));
                }
            }
        };
    }

    // Created after deleteCallback so that the map gets the callback.
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
}
