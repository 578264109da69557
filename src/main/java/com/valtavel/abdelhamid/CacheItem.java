/*
 * Plain record whose package-private fields are set by AudioCacheMap, the loader and the updater;
 * outside the package it is read only through the getters.
 */
package com.valtavel.abdelhamid;

/**
 * What an AudioCacheMap records of one URI.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    Status status = Status.READY;
    boolean downloaded;
    /**
     * Starts empty rather than null, which the eviction check's length call and writeUTF both rely
     * on.
     */
    String path = "";
    int fileSize;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getPath() {
        return path;
    }

    public int getFileSize() {
        return fileSize;
    }
}
