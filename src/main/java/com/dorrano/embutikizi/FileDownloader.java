/*
 * Fetches one URI per request on the IntentService worker thread into the file at TO_PATH,
 * checking the HTTP status and content type before any file is opened. Every stage is a local
 * broadcast built by result(), so receivers see the request's own extras, such as FROM_URI, next
 * to the stage name. The volatile stopped flag links onDestroy on the main thread with the copy
 * loop. A stopped or failed copy deletes the partial file.
 */
package com.dorrano.embutikizi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.dorrano.embutikizi.FileDownloader.broadcast.";

    /** The answer to a request: the action, and the request's extras. */
    static Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver tell which request an answer belongs to; the
        // saver, loader and updater build their answers here as well.
        intent.putExtras(request);
        return intent;
    }

    /**
     * Written by onDestroy on the main thread and read by the worker's loop, hence volatile. It is
     * never reset, so once set it stays set for this instance.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // A download still running ends as CANCELLED.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The output file is opened only after the checks below pass, so a refused or failed
        // response leaves no file of its own.
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast(request, "DOWNLOADING");
        try {
            URLConnection connection = new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra("com.dorrano.embutikizi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode connects and reads the status line, and dividing by 100 keeps
                // only the class. For example, 404 gives 4 and the message "HTTP 404 Not Found",
                // while 200 and 206 both pass.
                if (http.getResponseCode() / 100 != 2) {
                    error(request, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.dorrano.embutikizi.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null)) {
                for (String mimeType : refused) {
                    // Prefix match on the lower-cased type, so "text/html; charset=utf-8" starts
                    // with "text/html". The refused entries are not lower-cased, so they match
                    // only when given in lower case.
                    if (type.toLowerCase().startsWith(mimeType)) {
                        error(request, "Refused content type " + type);
                        return;
                    }
                }
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                // stopped is checked before each read, so a stop ends the copy once the read in
                // progress returns. Each chunk is written before it is added to done.
                while (!stopped && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per read, each covering up to 64 KiB. For example, a
                    // 2000-byte body arriving as two reads of 1000 gives PROGRESS_BYTES 1000 and
                    // then 2000, both with the same TOTAL_BYTES.
                    Intent progress = result(request, BROADCAST + "PROGRESS");
                    progress.putExtra("com.dorrano.embutikizi.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.dorrano.embutikizi.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Reached after both streams are closed, so the partial file can be deleted. A copy
            // that reached the end of the stream before the stop was seen still ends as
            // DOWNLOADED.
            if (stopped) {
                file.delete();
                broadcast(request, "CANCELLED");
            } else {
                broadcast(request, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Any IOException, from connecting through writing, removes whatever was written and
            // reports e.toString(), which begins with the exception's class name.
            file.delete();
            error(request, e.toString());
        }
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, BROADCAST + name));
    }

    private void error(Intent request, String message) {
        Intent intent = result(request, BROADCAST + "ERROR");
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
