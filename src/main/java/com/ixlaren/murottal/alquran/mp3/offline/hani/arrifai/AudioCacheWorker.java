package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The part that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: one request per
 * intent on a worker thread, its result as a local broadcast carrying the request's extras, and a
 * CANCEL action that is handled at once, as FileDownloader handles it.
 */
abstract class AudioCacheWorker extends IntentService {

    static final String PACKAGE = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai";
    static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";

    // Kept apart from R's ids, so that a worker's notification does not replace the one
    // AudioCacheService shows for its downloads.
    private static final int NOTIFICATION_ID = 1;

    private final String prefix;
    private final String filenameExtra;
    private final boolean foreground;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile Intent request;

    /**
     * @param name          the class's simple name, which starts its actions and broadcasts
     * @param filenameExtra the extra naming the cache file that a CANCEL is matched against
     * @param foreground    true for a worker started with startForegroundService
     */
    AudioCacheWorker(String name, String filenameExtra, boolean foreground) {
        super(name);
        this.prefix = PACKAGE + "." + name + ".";
        this.filenameExtra = filenameExtra;
        this.foreground = foreground;
    }

    /**
     * Does the request and returns the name of the broadcast that reports it, such as "SAVED".
     */
    abstract String handle(Intent intent, String filename);

    boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
            // A null filename cancels whatever runs; otherwise it must name the running request.
            // The broadcast carries the running request's extras when there is one.
            Intent running = request;
            String filename = intent.getStringExtra(filenameExtra);
            if (filename == null || running != null && filename.equals(running.getStringExtra(filenameExtra))) {
                cancelled = true;
                broadcast("CANCELLED", running != null ? running : intent);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (prefix + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        request = intent;
        if (foreground) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
        String result;
        try {
            result = handle(intent, intent.getStringExtra(filenameExtra));
        } finally {
            if (foreground) {
                stopForeground(true);
            }
        }
        // Checked after the work returns, so a cancelled request reports CANCELLED.
        broadcast(cancelled ? "CANCELLED" : result, intent);
        request = null;
    }

    private void broadcast(String name, Intent originalIntent) {
        Intent intent = new Intent(prefix + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied from the intent itself, so a request with no extras copies none.
        intent.putExtras(originalIntent);
        broadcastManager.sendBroadcast(intent);
    }
}
