package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL into a file with an HTTP(S) GET, reporting progress through a callback that
 * can also stop the transfer.
 */
public final class Downloader {

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getProgressInterval();

        // Returns true to stop the download.
        boolean onProgress(long bytesSoFar);
    }

    private Downloader() {
    }

    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            // The MIME type is the Content-Type without its parameters, such as "; charset=utf-8".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int interval = callback.getProgressInterval();

            InputStream in = connection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
            try {
                byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                long nextProgress = interval;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    if (bytesSoFar >= nextProgress) {
                        nextProgress = bytesSoFar + interval;
                        if (callback.onProgress(bytesSoFar)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
