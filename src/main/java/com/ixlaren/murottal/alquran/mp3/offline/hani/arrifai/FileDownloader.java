/*
 * Downloads one file per request on the IntentService worker thread and reports each stage through
 * app-local broadcasts: downloading, progress, downloaded, error or cancelled. onHandleIntent
 * reads the request extras, downloadFile resolves the target file, holds a Wi-Fi lock and hands
 * the transfer to Downloader with a ProgressListener that turns callbacks into progress
 * broadcasts. Cancel requests are matched in onStartCommand on the main thread, which sets the
 * shared cancelled flags while the worker is still busy. Every broadcast starts from the extras of
 * the request, so receivers can tell which request it belongs to.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.DOWNLOADED";

    public static final String EXTRA_FROM_URI = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.ERROR_MESSAGE";

    /**
     * Describe the download in progress; the worker thread writes them and onStartCommand reads
     * them on the main thread to match cancels, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download
     * returns to choose between the cancelled and downloaded broadcasts.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, replaced on each downloadFile call; cancels set its own
     * flag so later progress callbacks stop reporting.
     */
    ProgressListener progressListener;

    /**
     * Bridges Downloader callbacks to progress broadcasts for one request, keeping a copy of the
     * request intent and the total size the downloader reports.
     */
    private final class ProgressListener implements Downloader.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Progress is reported every 5% of the total size, but at least 2 MB apart
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MB total gives 5% = 5 MB, above the 2 MB floor, so 5 MB is used; a 10
            // MB total gives 512 KB, so the 2 MB floor wins; an unknown total of 0 also yields 2
            // MB. The double-to-int cast clamps at Integer.MAX_VALUE for very large totals.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            // Once cancelled, no more progress broadcasts go out, and the flag is handed back to
            // Downloader as the return value.
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast, since every send helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service, for example through stopSelf after a cancel, also marks the
        // running download as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, whereas onHandleIntent works through a
        // queue; only here can a cancel reach a download that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side skips the check; otherwise an older cancel is
                // ignored, e.g. a cancel stamped 900 does not stop a download started at 1000, but
                // one stamped 1000 or later does.
                boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // && binds tighter than ||: a cancel without a from-URI stops whatever is running,
                // while one with a URI must be non-empty, equal the current URI and pass the
                // timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued by IntentService; onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued here, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Returns null after an error that has already been broadcast, so nothing more is sent
        // unless the download was cancelled.
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else {
            if (downloadedFile != null)
                sendDownloadedBroadcast(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);

        // Get the filename portion
        if (toFile.isDirectory()) {
            // When the target is a directory, the file name is guessed from the URL and the file
            // is placed inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file is returned untouched and onHandleIntent reports it
        // as downloaded.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // An acquire failure is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Broadcast that the download has started
            Intent intent = new Intent();
            intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            // The from-URI and the resolved absolute path replace any same-named extras copied
            // from the request.
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);

            // Stored in the field before the transfer starts so that a cancel from onStartCommand
            // or onDestroy can reach it.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes the error text of the broadcast.
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            if (wifiLock != null) {
                // Released only if held, since acquiring may have failed above.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copied from the intent itself, so a request with no extras copies none.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copied from the intent itself, so a request with no extras copies none.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // Carries the resolved path, which differs from the requested one when a directory was
        // given.
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for each progress callback that arrives before a cancel; both counts are in bytes.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
