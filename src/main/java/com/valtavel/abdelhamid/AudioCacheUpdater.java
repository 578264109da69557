/*
 * Runs on a foreground worker thread for a download whose cache file is no longer the one
 * AudioCacheService has current. It edits the published map when that file is still published, so
 * the map's later saves keep the change; otherwise it uses the file's contents. Either way it
 * writes the result straight back to the file.
 */
package com.valtavel.abdelhamid;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under another cache file than the current one: the item KEY
 * becomes downloaded at PATH in the cache file AUDIO_CACHE_FILENAME. It broadcasts SAVED, or
 * ERROR when the file can't be read or written, with the extras it was started with.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet starts an empty map, so this item becomes the file's first.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // set without the map's status listener, which belongs to the service's main thread
            synchronized (map) {
                // setPath runs first because it creates the item; getItem on a missing key would
                // return an unstored copy, and the status set on it would be lost.
                map.setPath(key, intent.getStringExtra("com.example.audioapp.extra.PATH"));
                map.setDownloaded(key, true);
                map.getItem(key).status = CacheItem.Status.DOWNLOADED;
            }
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.example.audioapp.AudioCacheUpdater.broadcast." + result, intent);
    }
}
