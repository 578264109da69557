/*
 * Robolectric tests that start AudioCacheService through Host, drive it by intents or direct
 * calls, call host.run() and then check item state, files on disk and the intents host.all returns
 * by name. The helpers give items real paths, so eviction and DELETE act on real files.
 */
package com.valtavel.abdelhamid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Start and bind, items through the bound interface, delete, capacity. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Host host = new Host();

    private File file;
    private File busy;

    static void downloaded(AudioCacheService service, String uri, File file) {
        // The path goes straight into cacheMap because setPath is not on the service's interface;
        // the status stays at its READY default.
        service.cacheMap.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);
    }

    /** A started service with two items downloaded: a file, and a folder that can't be deleted. */
    private AudioCacheService startWithTwoFiles() throws Exception {
        AudioCacheService service = host.start();
        file = File.createTempFile("song", ".mp3");
        busy = Files.createTempDirectory("busy").toFile();
        // A folder that still holds a file can't be removed by File.delete, which gives the
        // failure case.
        assertTrue(new File(busy, "inside").createNewFile());
        downloaded(service, "http://h/file", file);
        downloaded(service, "http://h/busy", busy);
        return service;
    }

    @Test
    public void startMakesTheChannelAndBindingGivesTheService() throws Exception {
        AudioCacheService service = host.start();
        host.send(new Intent("com.example.audioapp.AudioCache.action.START"));
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // The binder hands back the started service itself, checked by identity.
        assertSame(service, host.bind());
    }

    @Test
    public void boundInterfaceEditsItemsAndReportsEachStatus() throws Exception {
        host.start();
        AudioCacheInterface cache = host.bind();
        List<String> heard = new ArrayList<>();
        // Only setItem's READY and setStatus's QUEUED are heard; setFileSize and setDownloaded add
        // nothing, as the two-entry list below requires.
        cache.setStatusListener((key, status) -> heard.add(key + " " + status));
        cache.setItem("http://h/a.mp3", 5, CacheItem.Status.READY);
        cache.setStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        cache.setFileSize("http://h/a.mp3", 7);
        cache.setDownloaded("http://h/a.mp3", true);
        host.run();
        assertEquals(List.of("http://h/a.mp3 READY", "http://h/a.mp3 QUEUED"), heard);
        List<Intent> changes = host.all("AudioCache.broadcast.STATUS_CHANGE");
        // Index 1 is the QUEUED change, which comes after setItem's READY at index 0.
        assertEquals("QUEUED", changes.get(1).getStringExtra("com.example.audioapp.extra.STATUS"));
        assertEquals("http://h/a.mp3", changes.get(1).getStringExtra("com.example.audioapp.extra.FILE"));
        CacheItem item = cache.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.QUEUED, item.getStatus());
        assertEquals(7, item.getFileSize());
        assertTrue(cache.contains("http://h/a.mp3") && cache.isDownloaded("http://h/a.mp3"));
        // contains and isDownloaded on an unknown URI create no item.
        assertFalse(cache.contains("http://h/b.mp3") || cache.isDownloaded("http://h/b.mp3"));
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        AudioCacheService service = startWithTwoFiles();
        // This URI's file never existed: delete still clears downloaded but broadcasts no DELETED.
        downloaded(service, "http://h/gone", new File(busy.getParentFile(), "gone.mp3"));
        for (String uri : new String[] {"http://h/file", "http://h/busy", "http://h/gone"}) {
            host.send(new Intent("com.example.audioapp.AudioCache.action.DELETE").putExtra("com.example.audioapp.extra.FROM_URI", uri));
        }
        host.run();
        assertFalse(file.exists());
        Intent deleted = host.all("AudioCache.broadcast.DELETED").get(0);
        assertEquals("http://h/file", deleted.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.example.audioapp.extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/file").getStatus());
        Intent error = host.all("AudioCache.broadcast.ERROR").get(0);
        assertEquals("http://h/busy", error.getStringExtra("com.example.audioapp.extra.FILE"));
        // The folder can't be deleted, so its item stays downloaded and gets an ERROR naming its
        // path.
        assertEquals("Unable to delete " + busy, error.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE"));
        assertTrue(service.isDownloaded("http://h/busy"));
        assertFalse(service.isDownloaded("http://h/gone"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/gone").getStatus());
        assertEquals(1, host.all("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemGoes() throws Exception {
        AudioCacheService service = startWithTwoFiles();
        // Reading the file item moves it after busy in access order, which fixes the order of
        // eviction.
        service.getItem("http://h/file");
        // With capacity N, the adds take the map from 2 items toward N+2: the (N-1)th add evicts
        // busy, the Nth evicts file, and item 0 survives because it came after both.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItem("http://h/" + i, 1, CacheItem.Status.READY);
        }
        host.run();
        assertFalse(service.contains("http://h/busy") || service.contains("http://h/file"));
        assertTrue(service.contains("http://h/0"));
        assertFalse(file.exists());
        List<Intent> ends = new ArrayList<>(host.all("AudioCache.broadcast.ERROR"));
        ends.addAll(host.all("AudioCache.broadcast.DELETED"));
        assertEquals("Unable to delete " + busy, ends.get(0).getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE"));
        assertEquals(file.getPath(), ends.get(1).getStringExtra("com.example.audioapp.extra.TO_PATH"));
        // Busy's ERROR must come before file's DELETED, matching the eviction order.
        assertTrue(host.events.indexOf(ends.get(0)) < host.events.indexOf(ends.get(1)));
    }
}
