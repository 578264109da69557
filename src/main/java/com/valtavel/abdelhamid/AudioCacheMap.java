/*
 * Holds one cache file's items in an access-ordered LinkedHashMap, so every get or put moves an
 * item to the young end and a put past capacity evicts from the old end, deleting that item's
 * downloaded file. The synchronized methods lock the map object itself, the same lock
 * AudioCacheSaver.write and AudioCacheUpdater take, so a write never iterates while an item is
 * added or touched. Path building uses only the directory field and takes no lock.
 */
package com.valtavel.abdelhamid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, by URI. Past its capacity the least recently used item goes and
 * its downloaded file is deleted. Its items are read and changed under the map's lock, as the saver
 * writes them on its own thread while the service changes them on the main thread.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * With capacity 0 every item put is evicted at once, so EMPTY never holds anything.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheInterface.StatusListener statusListener;

    DeleteListener deleteListener;

    /** A folder of its own under java.io.tmpdir, which Android points at the app's cache directory. */
    String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order; get counts as an access, while containsKey
        // does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put; with capacity 2, for example, a third distinct key makes
                // size 3 and evicts the eldest.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    File file = new File(item.path);
                    // True when the file went or was already absent; a folder that still holds
                    // files fails both and reports false.
                    boolean result = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.path, result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates any missing item, and that put is what can evict another.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh unstored item, so writes to it touch nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setItem(String key, int fileSize, CacheItem.Status status) {
        // File size goes first, so a status listener already sees the new size.
        setFileSize(key, fileSize);
        setStatus(key, status);
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized void setFileSize(String key, int fileSize) {
        obtain(key).fileSize = fileSize;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    String getDirectory() {
        return directory;
    }

    String getFileName(String fromUriHash) {
        return fromUriHash + ".audio";
    }

    String createPath(String fromUri) {
        // A name-based UUID of the URI's UTF-8 bytes, so one URI always maps to the same file name
        // inside the directory.
        String hash = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), getFileName(hash)).getPath();
    }

    /** Puts the other map's items into this one, over any under the same URI. */
    void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }
}
