package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

/**
 * State of one audio uri in an AudioCacheMap: its status, download progress, the path of its file
 * and whether that file has been downloaded.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public volatile Status status = Status.READY;
    public volatile int progress;
    public volatile String path = "";
    public volatile boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
