/*
 * Reads a cache file on an IntentService worker thread into a fresh map, hands it to
 * AudioCacheService under the file's name, then broadcasts the outcome with the starting intent's
 * extras so receivers get FILENAME back. AudioCacheUpdater shares read, which must read fields in
 * exactly the order AudioCacheSaver.write writes them.
 */
package com.valtavel.abdelhamid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map, publishes it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, which it extends, so a missing
            // file is told apart from a damaged one.
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Status.valueOf on a name the enum lacks; a
            // truncated file ends in EOFException, an IOException.
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.example.audioapp.AudioCacheLoader.broadcast." + result, intent);
    }

    /** Reads what AudioCacheSaver.write wrote. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // With the default capacity, a file holding more items keeps only the last ones read,
            // and with no delete listener any eviction here goes unreported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.directory = in.readUTF();
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.path = in.readUTF();
                item.fileSize = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }
    }
}
