/*
 * Robolectric tests of the cache file round trip through AudioCacheService: SAVE_CACHE and
 * LOAD_CACHE intents, the ONLY_IF_CHANGED save, loading a missing file, AudioCacheLoader runs with
 * MERGE_AND_DELETE, and a download that ends after the current file changed. saved builds the
 * common starting point, a service with two items written to a named file.
 */
package com.valtavel.abdelhamid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving, loading, merging and updating cache files. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private final Host host = new Host();

    static Intent save(String filename) {
        return new Intent("com.example.audioapp.AudioCache.action.SAVE_CACHE").putExtra("com.example.audioapp.extra.FILENAME", filename);
    }

    static Intent load(String filename) {
        return new Intent("com.example.audioapp.AudioCache.action.LOAD_CACHE").putExtra("com.example.audioapp.extra.FILENAME", filename);
    }

    /** A service whose file holds two items, saved through the given host. */
    static AudioCacheService saved(Host host, String filename) throws Exception {
        AudioCacheService service = host.start();
        service.setItem("http://h/a.mp3", 3, CacheItem.Status.READY);
        service.setItem("http://h/b.mp3", 4, CacheItem.Status.ERROR);
        // b gets a path, downloaded true and ERROR status, so every field differs from CacheItem's
        // defaults and the round trip checks each one.
        service.cacheMap.setPath("http://h/b.mp3", "/x/b.audio");
        service.setDownloaded("http://h/b.mp3", true);
        host.send(save(filename));
        host.run();
        return service;
    }

    @Test
    public void saveWritesTheFileUnlessNothingChanged() throws Exception {
        AudioCacheService service = saved(host, "saved.cache");
        assertEquals("saved.cache", host.all("AudioCache.broadcast.SAVED").get(0).getStringExtra("com.example.audioapp.extra.FILENAME"));
        // Reads the file directly rather than through the service, so the assertions see exactly
        // what was written.
        AudioCacheMap map = AudioCacheLoader.read(service, "saved.cache");
        assertEquals(2, map.items.size());
        assertEquals(service.getCacheDirectory(), map.getDirectory());
        Intent onlyIfChanged = save("saved.cache").putExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", true);
        host.send(onlyIfChanged);
        host.run();
        // Nothing changed since the first save, so no second AudioCacheSaver is started and the
        // count stays at 1.
        assertEquals(1, host.all("AudioCacheSaver").size());
        // One status change marks the map changed, and the same intent now starts a second saver.
        service.setStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        host.send(onlyIfChanged);
        host.run();
        assertEquals(2, host.all("AudioCacheSaver").size());
    }

    @Test
    public void loadGivesBackTheItemsOrAnErrorWithTheNameStillCurrent() throws Exception {
        saved(host, "loaded.cache");
        // The first service is destroyed and its published map cleared, so the fresh service must
        // read the file instead of reusing that map.
        host.controller.destroy();
        AudioCacheService.putCacheMap("loaded.cache", null);  // as a new process finds it
        Host fresh = new Host();
        AudioCacheService service = fresh.start();
        fresh.send(load("loaded.cache"));
        fresh.run();
        assertEquals("loaded.cache", fresh.all("AudioCache.broadcast.LOADED").get(0).getStringExtra("com.example.audioapp.extra.FILENAME"));
        CacheItem item = fresh.bind().getItem("http://h/b.mp3");
        assertEquals(CacheItem.Status.ERROR, item.getStatus());
        assertEquals(4, item.getFileSize());
        assertTrue(item.isDownloaded());
        assertEquals("/x/b.audio", item.getPath());
        assertEquals(3, service.getItem("http://h/a.mp3").getFileSize());

        // A missing file gives one ERROR, yet the later SAVE_CACHE with no FILENAME writes
        // none.cache, so the name that failed to load stays current.
        fresh.send(load("none.cache"));
        fresh.run();
        assertEquals(1, fresh.all("AudioCache.broadcast.ERROR").size());
        service.setItem("http://h/c.mp3", 1, CacheItem.Status.READY);
        fresh.send(new Intent("com.example.audioapp.AudioCache.action.SAVE_CACHE"));
        fresh.run();
        assertTrue(service.getFileStreamPath("none.cache").exists());
    }

    @Test
    public void loadAskedForWhileASaveRunsStartsAfterIt() throws Exception {
        AudioCacheService service = host.start();
        service.setItem("http://h/a.mp3", 3, CacheItem.Status.READY);
        // Both are sent before run, so the load is requested while the save is pending; the SAVED
        // broadcast must come before the loader starts.
        host.send(save("first.cache"));
        host.send(load("second.cache"));
        host.run();
        int saved = host.events.indexOf(host.all("AudioCache.broadcast.SAVED").get(0));
        assertTrue(saved < host.events.indexOf(host.all("AudioCacheLoader").get(0)));
    }

    @Test
    public void mergeFoldsAnOldFileInAndDeletesIt() throws Exception {
        // old.cache is written by a separate host's service and holds items a and b.
        AudioCacheService old = saved(new Host(), "old.cache");
        AudioCacheService service = host.start();
        host.send(load("current.cache"));
        service.setItem("http://h/c.mp3", 5, CacheItem.Status.READY);
        for (String filename : new String[] {"old.cache", "missing.cache"}) {
            // The loader is started directly with MERGE_AND_DELETE, once for a real file and once
            // for one that doesn't exist.
            host.send(new Intent().setComponent(new ComponentName(service, AudioCacheLoader.class))
                    .putExtra("com.example.audioapp.extra.FILENAME", filename)
                    .putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true));
        }
        host.run();
        // b's size of 4 comes from old.cache, while c, set only on the current map, keeps its 5,
        // so the merge adds items without dropping any.
        assertEquals(4, service.getItem("http://h/b.mp3").getFileSize());
        assertEquals(5, service.getItem("http://h/c.mp3").getFileSize());
        // The merged file is deleted, and both merge sources count as not found afterwards.
        assertFalse(old.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(service, "old.cache"));
        assertTrue(AudioCacheService.isNotFound(service, "missing.cache"));
        assertFalse(AudioCacheService.isNotFound(service, "current.cache"));
        // the one error is current.cache's, a new file: the missing merge source gives none
        assertEquals(1, host.all("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void downloadEndingUnderAnotherFileIsRecordedThere() throws Exception {
        HttpServer server = DownloadTest.serve();
        AudioCacheService service = host.start();
        host.send(load("started.cache"));
        String song = DownloadTest.uri(server, "/song.mp3");
        // The download and the switch to later.cache are both queued before run, so the download
        // ends after started.cache has stopped being current.
        host.send(DownloadTest.download(song));
        host.send(load("later.cache"));
        host.run();
        server.stop(0);
        // Read from the file, because the service's current map no longer holds the song.
        CacheItem item = AudioCacheLoader.read(service, "started.cache").getItem(song);
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        assertTrue(item.isDownloaded());
        Intent done = host.all("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(item.getPath(), done.getStringExtra("com.example.audioapp.extra.TO_PATH"));
        // The updater's SAVED comes before the service's DOWNLOADED broadcast.
        assertTrue(host.events.indexOf(host.all("AudioCacheUpdater.broadcast.SAVED").get(0)) < host.events.indexOf(done));
        assertFalse(service.contains(song));
    }
}
