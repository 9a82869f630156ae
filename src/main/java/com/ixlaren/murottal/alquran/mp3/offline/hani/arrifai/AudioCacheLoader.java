package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app private cache file named by the FILENAME extra into a new AudioCacheMap and
 * registers it with AudioCacheService. Reports LOADED, FILE_NOT_FOUND (also for a name marked not
 * found, which is not read) or ERROR; MERGE_AND_DELETE comes back with the other extras.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", EXTRA_FILENAME, false);
    }

    @Override
    String handle(Intent intent, String filename) {
        if (filename == null) {
            return "ERROR";
        }
        if (AudioCacheService.isNotFound(this, filename)) {
            return "FILE_NOT_FOUND";
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            read(this, filename, map);
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
        if (!isCancelled()) {
            AudioCacheService.putCacheMap(filename, map);
        }
        return "LOADED";
    }

    static void read(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            map.read(in);
        }
    }
}
