/*
 * Opens FROM_URI on a worker thread, rejects non-2xx answers and refused content types, copies the
 * body to TO_PATH and reports each stage as a local broadcast. Every broadcast carries a copy of
 * the starting extras, so AudioCacheService can match it to its item. Any IOException deletes
 * TO_PATH before ERROR goes out.
 */
package com.valtavel.abdelhamid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on its own thread, and tells AudioCacheService how it
 * goes: DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR, each with the extras it was started with.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /** Broadcasts the action with all the extras of the given intent. */
    static void broadcast(Context context, String action, Intent extras) {
        // CATEGORY_DEFAULT is added because a receiver's filter must list every category an intent
        // carries; DownloadTest's filter adds it to match.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String prefix = "com.example.audioapp.FileDownloader.broadcast.";
        File file = new File(intent.getStringExtra("com.example.audioapp.extra.TO_PATH"));
        // Sent before connecting, so the status changes even when the connection then fails.
        broadcast(this, prefix + "DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it ends as ERROR
            // too.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.audioapp.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // A 404 gives 4 and fails, any code from 200 to 299 gives 2 and passes, and the -1 of
            // a reply that is not valid HTTP gives 0 and fails.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
            // "text/html; charset=utf-8" becomes "text/html" before the lookup, so refused types
            // must be listed in lower case without parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // This is -1 when the server sends no length; then done never equals total and only
            // the time rule sends progress.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // at most ten progress broadcasts a second, and always the last bytes
                    if (SystemClock.uptimeMillis() - lastProgress >= 100 || done == total) {
                        lastProgress = SystemClock.uptimeMillis();
                        // A copy of the intent, so the progress extras never reach the DOWNLOADED
                        // broadcast, which reuses the original.
                        broadcast(this, prefix + "PROGRESS", new Intent(intent)
                                .putExtra("com.example.audioapp.extra.PROGRESS_BYTES", done)
                                .putExtra("com.example.audioapp.extra.TOTAL_BYTES", total));
                    }
                }
            }
            broadcast(this, prefix + "DOWNLOADED", intent);
        } catch (IOException e) {
            file.delete();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcast(this, prefix + "ERROR", new Intent(intent).putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
