/*
 * Robolectric tests of downloads against a real HttpServer on a free local port: a full download
 * with progress, notification, autoplay and saving; downloads skipped because the file is cached
 * or the device is offline; and failures from a 404 and from a refused content type. serve and uri
 * are shared with CacheFileTest, and each test instance starts its own server, which is stopped
 * after the test.
 */
package com.valtavel.abdelhamid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Downloads over HTTP from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * serve fills this from a fixed Random seed, so every server sends the same 100,000 bytes and
     * file contents can be compared byte for byte.
     */
    static final byte[] SONG = new byte[100_000];
    private final Host host = new Host();
    private final HttpServer server = serve();

    /** Serves SONG as audio/mpeg under /song*, a text/html page under /page, and 404 elsewhere. */
    static HttpServer serve() {
        try {
            new Random(7).nextBytes(SONG);
            // Port 0 lets the system choose a free port, which uri reads back.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Any path starting with /song, so both /song.mp3 and /song2.mp3, gets the song;
                // everything else gets the small html body.
                byte[] body = path.startsWith("/song") ? SONG : "<html></html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/song") ? "audio/mpeg" : "text/html; charset=utf-8");
                // A fixed body length sets Content-Length, so the downloader knows the total of
                // 100,000 and sends a final progress when done equals total.
                exchange.sendResponseHeaders(path.startsWith("/song") || path.startsWith("/page") ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            return server;
        } catch (java.io.IOException e) {
            // serve runs in a field initializer, where a checked IOException can't be thrown, so
            // it is rethrown unchecked.
            throw new AssertionError(e);
        }
    }

    static String uri(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent download(String uri) {
        return new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD").putExtra("com.example.audioapp.extra.FROM_URI", uri);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndRecordsIt() throws Exception {
        AudioCacheService service = host.start();
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
        // The downloader's broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the download notification's progress at each PROGRESS broadcast, so the
                // list records what the notification showed.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        // Makes "downloads" the current cache file, which the saver writes later.
        host.send(new Intent("com.example.audioapp.AudioCache.action.LOAD_CACHE").putExtra("com.example.audioapp.extra.FILENAME", "downloads"));
        host.run();
        PendingIntent play = PendingIntent.getBroadcast(service, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String song = uri(server, "/song.mp3");
        // The first download asks for autoplay through a PendingIntent whose action is "play".
        host.send(download(song).putExtra("com.example.audioapp.extra.AUTOPLAY", true)
                .putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", play));
        host.send(download(uri(server, "/song2.mp3")));
        host.run();

        List<String> statuses = new ArrayList<>();
        for (Intent change : host.all("AudioCache.broadcast.STATUS_CHANGE")) {
            if (song.equals(change.getStringExtra("com.example.audioapp.extra.FILE"))) {
                statuses.add(change.getStringExtra("com.example.audioapp.extra.STATUS"));
            }
        }
        // Only the first song's changes are kept, in order; the second song's are filtered out.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        List<Intent> done = host.all("AudioCache.broadcast.DOWNLOADED");
        List<String> paths = new ArrayList<>();
        for (Intent each : done) {
            paths.add(each.getStringExtra("com.example.audioapp.extra.FROM_URI") + " " + each.getStringExtra("com.example.audioapp.extra.TO_PATH"));
        }
        String path = service.getLocalPath(song);
        assertTrue(paths.contains(song + " " + path));
        // Both songs finish, and the first lands in the cache directory with exactly SONG's bytes.
        assertEquals(2, paths.size());
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        AudioCacheInterface cache = host.bind();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(song).getStatus());
        assertTrue(cache.isDownloaded(song));
        // The notification reached the full 100,000 bytes, then was removed, with the service out
        // of the foreground.
        assertTrue(progress.contains(SONG.length));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent was sent once the download ended.
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        Intent saver = host.all("AudioCacheSaver").get(0);
        assertEquals("downloads", saver.getStringExtra("com.example.audioapp.extra.FILENAME"));
        // The cache file is saved only after the second DOWNLOADED broadcast.
        assertTrue(host.events.indexOf(done.get(1)) < host.events.indexOf(saver));
    }

    @Test
    public void downloadStartsNothingWhenInCacheOrOffline() throws Exception {
        AudioCacheService service = host.start();
        File file = File.createTempFile("song", ".mp3");
        AudioCacheServiceTest.downloaded(service, "http://h/kept", file);
        // An item marked downloaded with an existing file makes download return true without
        // fetching, broadcast ALREADY_IN_CACHE with its path and leave the status READY.
        assertTrue(service.download("http://h/kept", false, false, null));
        host.run();
        Intent kept = host.all("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(file.getPath(), kept.getStringExtra("com.example.audioapp.extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/kept").getStatus());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, requestDownload returns false, starts no FileDownloader and adds
        // no item.
        shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(uri(server, "/song.mp3")));
        host.run();
        assertTrue(host.all("FileDownloader").isEmpty());
        assertFalse(service.contains(uri(server, "/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void serverErrorsAndRefusedTypesGiveAnError() throws Exception {
        AudioCacheService service = host.start();
        // /missing.mp3 draws a 404, and /page.html answers 200 with text/html, which the test
        // expects to be refused.
        String[] uris = {uri(server, "/missing.mp3"), uri(server, "/page.html")};
        for (String uri : uris) {
            host.send(download(uri));
        }
        host.run();
        List<Intent> errors = host.all("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        for (Intent error : errors) {
            String uri = error.getStringExtra("com.example.audioapp.extra.FILE");
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).getStatus());
            assertFalse(error.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE").isEmpty());
            // Neither error leaves a file at the item's local path.
            assertFalse(new File(service.getLocalPath(uri)).exists());
        }
        assertTrue(List.of(uris).contains(errors.get(0).getStringExtra("com.example.audioapp.extra.FILE")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
