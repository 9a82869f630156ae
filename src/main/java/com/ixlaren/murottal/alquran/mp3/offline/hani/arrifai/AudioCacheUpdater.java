package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: marks KEY downloaded at
 * PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file, else a new map) and
 * writes that file. Reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public static final String ACTION_SET_DOWNLOADED = PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", EXTRA_AUDIO_CACHE_FILENAME, true);
    }

    @Override
    String handle(Intent intent, String filename) {
        String key = intent.getStringExtra(PACKAGE + ".extra.KEY");
        String path = intent.getStringExtra(PACKAGE + ".extra.PATH");
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || key == null || path == null) {
            return "ERROR";
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    AudioCacheLoader.read(this, filename, map);
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts from the new, empty map.
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
