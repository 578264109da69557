/*
 * The calls a bound caller makes on AudioCacheService, all keyed by the remote URI string: reading
 * and editing the items of the current cache map, starting downloads and deleting downloaded
 * files.
 */
package com.valtavel.abdelhamid;

import android.app.PendingIntent;

/**
 * What a bound caller gets from AudioCacheService through its ServiceBinder.
 */
public interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * The listener hears the statuses passed to setItem and setStatus, as the service test shows,
     * but nothing from setFileSize or setDownloaded.
     */
    void setStatusListener(StatusListener listener);

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    String getCacheDirectory();

    String getLocalPath(String fromUri);

    String getFileName(String fromUriHash);

    void setItem(String key, int fileSize, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFileSize(String key, int fileSize);

    void setDownloaded(String key, boolean downloaded);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean delete(String fromUri);
}
