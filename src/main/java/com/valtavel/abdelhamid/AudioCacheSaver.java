/*
 * Reads the live map published under FILENAME on an IntentService worker thread, writes it with
 * write, and sends the outcome as a local broadcast carrying the starting intent's extras. The
 * foreground notification goes up in onCreate, before the first intent is handled, and
 * AudioCacheUpdater reuses it through showForeground.
 */
package com.valtavel.abdelhamid;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map that AudioCacheService published under FILENAME to the app's file of that name,
 * in the foreground, and broadcasts SAVED, ERROR when writing fails, or CANCELLED when no map is
 * published under the name.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    /** The foreground notification of a service that writes a cache file, on the "audio_cache" channel. */
    static void showForeground(Service service) {
        // Both writers pass the same notification id, so they share one notification rather than
        // stacking two.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A null map leaves any existing file untouched.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        FileDownloader.broadcast(this, "com.example.audioapp.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * A cache file holds the map's directory, the number of items, then each item: key, status,
     * downloaded, path and file size. AudioCacheLoader.read reads it back.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces whatever the file held before.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The lock covers the whole loop because even a get on the access-ordered map reorders
            // it, which would make this iteration throw ConcurrentModificationException.
            synchronized (map) {
                out.writeUTF(map.getDirectory());
                out.writeInt(map.items.size());
                // Iteration starts at the least recently used item, and AudioCacheLoader.read puts
                // items back in this order, so recency survives a save and a load.
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.path);
                    out.writeInt(item.fileSize);
                }
            }
        }
    }
}
