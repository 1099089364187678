/*
 * Saves a registered map on the IntentService worker thread. The map is looked up by file name,
 * its lines are written to the app's private file of that name, and SAVED or ERROR is broadcast
 * with the request's extras. Each start first puts the service in the foreground.
 */
package com.dorrano.embutikizi;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name, and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    // Any id but R.id.audio_download_notification, which the downloads' notification holds.
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService goes foreground at once. */
    static void goForeground(Service service) {
        // The notification has only a small icon, on AudioCacheService's channel.
        // AudioCacheUpdater passes itself here too, so both services use the same notification id.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, AudioCacheService.AudioCacheNotificationChannelId)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued for onHandleIntent.
        goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // No map registered under that name, or a failed write, both end as ERROR.
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ignore) { }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result(request, "com.dorrano.embutikizi.AudioCacheSaver.broadcast." + result));
    }
}
