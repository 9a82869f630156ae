package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under the FILENAME extra to that app
 * private file, and reports SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", EXTRA_FILENAME, true);
    }

    @Override
    String handle(Intent intent, String filename) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            return "ERROR";
        }
        try {
            write(this, filename, map);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }
}
