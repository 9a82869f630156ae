package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the listener on the main thread whether
 * all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
