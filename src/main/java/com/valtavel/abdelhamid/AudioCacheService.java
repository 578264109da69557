/*
 * Keeps an in-memory cache map for one named cache file, keyed by source URI, and drives
 * downloads, loads and saves by starting helper services and reacting to their local broadcasts.
 * Requests arrive through onStartCommand actions or the bound AudioCacheInterface methods.
 * download starts FileDownloader, records the URI as pending, counts active downloads and holds a
 * foreground progress notification. The receivers turn downloader, loader, saver and updater
 * results into status changes and AudioCache broadcasts. Status changes mark the cache as changed,
 * and when the active count falls to zero the current map is saved if it changed. Maps pass to the
 * saver and loader through a static registry keyed by file name, and a load requested during a
 * save waits until the save reports back.
 */
package com.valtavel.abdelhamid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service driven by intent actions and as a bound service whose public
 * methods read and change the current cacheMap directly, so every accessor must tolerate cacheMap
 * being null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Capacity handed to every AudioCacheMap this service creates, whether in the field
     * initializer, onCreate or loadCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * URIs whose download was started here or reported as DOWNLOADING and has not yet finished,
     * cancelled or failed. It is set back to null whenever it empties, so every reader must check
     * for null first, and an ArraySet means a URI is held once however often it is added.
     */
    private Set<String> pendingDownloads;

    /**
     * Time of the last status change, load or merge. hasChanges compares it with lastSaveTime; for
     * example, a change at 5000 ms and a save at 4000 ms means the map still needs saving.
     */
    private long lastChangeTime;

    /**
     * Set only when the saver confirms the file currently being saved, so a cancelled or failed
     * save leaves hasChanges true and the next saveCurrent tries again.
     */
    private long lastSaveTime;

    /**
     * Name of the cache file that cacheMap belongs to. Downloads carry it as an extra so
     * FileDownloaderReceiver can tell whether a result belongs to the map now in memory. It is
     * empty until loadCache first runs.
     */
    String currentFileName = "";

    /**
     * Each call counts one more active download, and finishDownload balances it. Reusing one
     * notification id means repeated calls replace the shown notification instead of adding new
     * ones.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Downloads counted by startForegroundNotification and not yet balanced by finishDownload. It
     * is clamped so it never stays below zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;

    private void markChanged() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    private NotificationCompat.Builder notificationBuilder;

    private void markSaved() {
        this.lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download that belongs to a different cache file to AudioCacheUpdater, so
     * that file's stored map records it. Nothing happens unless all three strings are non-empty.
     * The updater reports back through AudioCacheUpdaterReceiver.
     */
    private void startDownloadedUpdate(String cacheFileName, String fromUri, String toPath, Intent intent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()){
            Intent updateIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            if (intent !=null) {
                // The downloader's extras, including the autoplay ones, are copied first, so the
                // three putExtra calls below override any copied values under the same keys.
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updateIntent.putExtra("com.example.audioapp.extra.KEY", fromUri);
            updateIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the file name. An empty name
     * or a missing flag gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        SharedPreferences sharedPreferences;
        if (filename.length()>0 &&
                (sharedPreferences  = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE))!=null) {
            return sharedPreferences.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Process-wide registry from cache file name to map. It is how a map reaches AudioCacheSaver
     * and comes back from AudioCacheLoader, since those run as separate services. It is created
     * lazily as a ConcurrentHashMap because the services may touch it from different threads.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Receives the outcome of a file deletion performed by an AudioCacheMap. Success becomes a
     * DELETED broadcast, and failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String fromUri, final String toPath, boolean result) {
            if (result){
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            }else{
                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
            }
        }
    };

    /**
     * The map currently in use. loadCache and mergeCache replace it, and onDestroy sets it to
     * null. This initializer runs before onCreate, which attaches statusListener and replaces the
     * map if it is AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.mapDeleteListener);

    /**
     * Starts a save unless the same file is already being saved. The map is registered in caches
     * under the file name so the saver can fetch it with getCacheMap. savingFileName is set before
     * the saver starts so that loadFile defers any load until one of the saver's result broadcasts
     * clears it.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length()>0 && cacheMap!=null) {
            if (!key.equals(this.savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(key, cacheMap);
                intent.putExtra("com.example.audioapp.extra.FILENAME", key);
                savingFileName = key;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A null map removes the entry for that key, and an empty or null key is ignored.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length()>0) {
            if (caches == null){
                caches = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                caches.put(key, cacheMap);
            } else {
                caches.remove(key);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Acts only on saver results for the file named in savingFileName, so results for any other
     * name are ignored. Every outcome clears savingFileName and then runs any load that loadFile
     * deferred. Only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // loadFile recorded this name while the save was running. It can now start the
                    // loader because savingFileName was cleared just above. Clearing the name here
                    // also covers the case where loadFile skips it because that file is already
                    // loading.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the download was tagged with the current cache file name. Otherwise
     * each branch acts on the current map only if it already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFileName!=null && cacheFileName.equals(currentFileName);
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0 &&
                        (isCurrent || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marking the URI as pending makes a later DOWNLOADED, CANCELLED or ERROR for
                    // it call finishDownload.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)){
                        final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is skipped silently, so autoplay failure never
                        // stops the rest of the download bookkeeping.
                        if (autoplay){
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent!=null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Pending status is read before removePendingDownload clears it, so that
                        // finishDownload runs only for a download this service counted or one
                        // tagged with the current file.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending){
                            finishDownload();
                        }
                    }
                    // A result tagged with another cache file is forwarded to that file even when
                    // the current map also holds the URI. For example, a download started while
                    // file "a" was current, which completes after "b" is loaded, is recorded in
                    // "a" through AudioCacheUpdater.
                    if (!isCurrent){
                        // the download belongs to another cache file, so record it there
                        final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        startDownloadedUpdate(cacheFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if ((isCurrent || cacheMap.contains(fromUri))) {
                        long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        String text = "";
                        if (toPath != null) {
                            text = fileNameFromPath(toPath);
                        }
                        // The same notification id as the foreground notification is used, so
                        // progress updates replace it in place. For example, 2,500,000 of
                        // 10,000,000 bytes shows a quarter-full bar. When both byte extras are
                        // missing, both values are 0, which the platform shows as no progress bar.
                        Notification notification = getOrCreateNotificationBuilder().setContentText(text).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0){
                    if (isCurrent || (cacheMap.contains(fromUri))){
                        // The status is updated for any URI the current map knows, but the active
                        // count is lowered only for downloads counted as pending or tagged with
                        // the current file.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || (cacheMap.contains(fromUri))) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A downloader message is passed on together with the URI. Without one,
                        // the generic ERROR broadcast is sent with an empty FILE extra.
                        String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }


    private String savingFileName;

    /**
     * Saves only when something changed since the last confirmed save. startSaver ignores an empty
     * currentFileName, so nothing is saved before a cache file has been loaded.
     */
    private void saveCurrent() {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent when download finds the file already on disk, in place of starting the downloader.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The comparison is strict, so a change and a save stamped in the same millisecond count as
     * saved.
     */
    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles two kinds of load. A MERGE_AND_DELETE load folds another file's map into the current
     * one. A normal load is applied only when it is for currentFileName, so a result for a file
     * that is no longer current is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            markChanged();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // loadCache now finds the loader's map in caches. Passing true merges the
                        // placeholder map that loadCache created earlier into the loaded map, so
                        // downloads started during the load are kept; if the registry still holds
                        // that same placeholder, no merge happens.
                        loadCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        markChanged();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is only recorded as not found, and no error is
                    // broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Errors from merge loads are ignored, and only errors from the load in progress
                // reach listeners.
                if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the file name in this service's private preferences.
     * apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length()>0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Unlike saveCurrent, this saves whether or not anything changed, although startSaver still
     * skips a file that is already being saved.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Returns null for an empty name, a name with no entry, or a registry not yet created.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
            result = AudioCacheService.caches.get(filename);
        }
        return result;
    }

    /**
     * While a save is running, the request is only remembered, and a later request replaces an
     * earlier one. A request for the file already loading is dropped. The loader is started with
     * startService, not as a foreground service.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (savingFileName != null && savingFileName.length() > 0) {
                pendingLoadFileName = filename;
            } else if (!filename.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                this.loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    // Merges a loaded cache file into the current cache, then deletes that file and marks it as gone
    private boolean mergeCache(String filename) {
        // The current file is never merged into itself. Nothing happens unless the loader has
        // already put the other file's map into caches.
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap loadedCache = getCacheMap(filename);
            if (loadedCache != null) {
                loadedCache.deleteListener = this.mapDeleteListener;
                loadedCache.statusListener = this.statusListener;
                if (loadedCache != cacheMap && cacheMap != null) {
                    // The current map's entries are merged into the loaded map, which then becomes
                    // the current map registered under currentFileName. Which side wins on a
                    // shared key is decided inside AudioCacheMap.merge.
                    loadedCache.merge(cacheMap);
                }
                cacheMap = loadedCache;
                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                // The merged file lives in the app's private files directory. It is deleted
                // asynchronously and the result is ignored, and it is marked not found and dropped
                // from the registry whether or not the delete succeeds.
                File file = this.getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            // do nothing
                        }
                    });
                    deleter.execute(path);
                }
                markNotFound(this, filename);
                if (AudioCacheService.caches != null) {
                    AudioCacheService.caches.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * If no map is registered for the name, an empty map is registered in its place and the loader
     * is started; when LOADED arrives, this method runs again with true. The current name switches
     * immediately, so downloads started meanwhile are tagged with the new file. The flag only
     * decides whether the previous map is merged into a registered map that is found: LOAD_CACHE
     * passes false and drops the previous map.
     */
    final void loadCache(String filename, boolean createIfNotExist) {
        AudioCacheMap loadedCache = getCacheMap(filename);
        if (loadedCache == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.mapDeleteListener);
            cacheMap.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else{
            loadedCache.deleteListener = this.mapDeleteListener;
            loadedCache.statusListener = this.statusListener;
            if (createIfNotExist && cacheMap!=null && loadedCache != cacheMap) {
                loadedCache.merge(cacheMap);
            }
            cacheMap = loadedCache;
        }
        currentFileName = filename;
    }

    /**
     * A URI that is already pending returns true without touching the active count. Every other
     * call raises it first, before the input and network checks, and lowers it again when no
     * download is started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        if (this.isPending(fromUri)){
            return true;
        }
        // The notification is shown and the count raised before any check, so every path below
        // that starts no download must call finishDownload.
        this.startForegroundNotification(this.getOrCreateNotificationBuilder().setContentText("").build());

        // A downloaded entry whose file still exists is reported as already cached and the count
        // is balanced at once. If the file has gone, control falls through and the URI is
        // downloaded again.
        if (cacheMap != null && fromUri != null && fromUri.length()>0) {
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String localPath = cacheMap.getPath(fromUri);
                File file = new File(localPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, localPath);
                    finishDownload();
                    return true;
                }
            }
            // With no connection, control leaves both blocks and reaches finishDownload, and the
            // call returns false.
            if (NetworkChecker.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created first so the downloader can write to the path
                // that createPath builds. The path is stored in the map before the intent reads it
                // back.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null){
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here. The overwrite argument only decides
                // whether the already-cached shortcut above is skipped.
                intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                this.startService(intent);
                // The URI is marked pending only after the downloader is started. An identical
                // request arriving later returns at the isPending check without raising the count
                // again.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Built lazily once and shared by the foreground start and progress updates, so a content text
     * set by one is kept until the next call replaces it. The "audio_cache" channel it names is
     * created in onCreate on Android O and later. setOnlyAlertOnce keeps progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getOrCreateNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set is released when it empties, which isPending and addPendingDownload both handle.
     */
    private void removePendingDownload(String key) {
        if (this.pendingDownloads!=null){
            this.pendingDownloads.remove(key);
            if (this.pendingDownloads.isEmpty()){
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * For example, two downloads raise the count to 2. The first finish lowers it to 1 and does
     * nothing else. The second lowers it to 0, saves the map if it changed, and removes the
     * foreground notification. Extra calls are clamped to 0, so the next download counts from 1
     * again.
     */
    private void finishDownload() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrent();
            this.stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' when there is no '/'. For example,
     * "a/b/c.mp3" gives "c.mp3", "c.mp3" is returned unchanged, "a/" gives an empty string, and
     * null gives an empty string.
     */
    static String fileNameFromPath(String path) {
        String text = "";
        if (path == null){
            return text;
        }
        text = path;

        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            text = path.substring(pos + 1);
        }
        return text;
    }

    private void addPendingDownload(String key) {
        if (this.pendingDownloads==null){
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Holds at most one load waiting for a save to finish. It is empty when none is waiting.
     */
    private String pendingLoadFileName = "";

    /**
     * Receives the results of startDownloadedUpdate, keyed by source URI. SAVED always sends the
     * autoplay intent, if one was requested, and the DOWNLOADED broadcast. The active count is
     * lowered only for a URI that is still pending, and CANCELLED or ERROR for a URI that is not
     * pending is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    String localPath = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, localPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, localPath);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkChecker.setContext(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is replaced so that later status updates and downloads go to a map
        // this service owns.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY){
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.mapDeleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(this.saverReceiver, filter);
            savingFileName = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(this.loaderReceiver, filter);
            loadingFileName = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cacheFileName;
        String action = intent.getAction();
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            cacheFileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length()>0) {
                    cacheFileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true; otherwise it
            // always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            cacheFileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }
            loadCache(cacheFileName, false);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            this.delete(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * This setter and the three below are no-ops once onDestroy has cleared cacheMap.
     */
    public final void setFileSize(String key, int fileSize) {
        if (cacheMap != null) {
            cacheMap.setFileSize(key, fileSize);
        }
    }

    public final void setItem(String key, int fileSize, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItem(key, fileSize, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * An optional single external listener. statusListener forwards every change to it after
     * broadcasting.
     */
    private AudioCacheInterface.StatusListener listener;

    public final void setStatusListener(AudioCacheInterface.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Attached to each map this service adopts. Every status change marks the cache as changed,
     * which is what later makes saveCurrent and finishDownload save. Each change is then broadcast
     * with the enum name and key, and finally passed to the external listener if one is set.
     */
    private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.markChanged();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.audioapp.extra.STATUS", status.name());
            statusIntent.putExtra("com.example.audioapp.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries an empty FILE extra because it is used where no specific key or message is
     * available.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FILE", "");
        this.broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        statusIntent.putExtra("com.example.audioapp.extra.FILE", key);
        this.broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDeleted(String fromUri, final String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * The same as download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri,false, false, null);
    }

    /**
     * Returns true whenever there is a connection and the URI is marked downloaded, even when no
     * path is stored. The actual delete runs asynchronously and is reported later by a DELETED or
     * ERROR broadcast. A file already missing from disk only has its flags reset, with no
     * broadcast. The call returns false when offline, when the URI is not downloaded, or after
     * destroy.
     */
    public final boolean delete(final String fromUri) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isConnected() && cacheMap.isDownloaded(fromUri)) {
                final String localPath = cacheMap.getPath(fromUri);
                if (localPath != null && localPath.length()>0) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(fromUri, localPath);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, localPath);
                                    AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                                }
                            }
                        });
                        deleter.execute(localPath);
                    } else { // file does not exist
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                result = true;

            }
        }
        return result;
    }

    /**
     * After destroy, this returns CacheItem.empty() in place of null, and the accessors below
     * return false or an empty string.
     */
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean contains(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    public final boolean isDownloaded(String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final String getLocalPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    public final String getFileName(String fromUriHash) {
        return cacheMap != null ? cacheMap.getFileName(fromUriHash) : "";
    }
}
