package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

/**
 * Listeners for changes in an AudioCacheMap.
 */
public interface AudioCacheListener {

    interface CacheEventListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
