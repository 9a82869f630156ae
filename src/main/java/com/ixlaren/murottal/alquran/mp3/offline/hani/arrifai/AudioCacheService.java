/*
 * Keeps an in-memory map from audio URIs to local files for one selected cache file, and
 * coordinates the helper services that download, load, save and update it. Public methods and
 * start-command actions queue downloads through FileDownloader, start AudioCacheLoader and
 * AudioCacheSaver, and delete files. Results come back as local broadcasts to four inner
 * receivers, which are registered in onCreate and removed in onDestroy. Each status change of the
 * current map is rebroadcast and timestamped, and saveIfChanged compares that timestamp with the
 * last successful save to decide whether to write. While downloads are counted as active, the
 * service stays in the foreground with a progress notification; when the count reaches zero it
 * saves if changed and leaves the foreground.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service holding an AudioCacheMap for the current cache file.
 * Handles asynchronous download, load and save actions.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    // Preferences for storing what files are not found on disk
    private static final String CACHE_SERVICE_PREFERENCES = "AudioCacheService";
    /**
     * The key prefix for a not-found flag in the preferences: a file named "cache.dat" is stored
     * under the key NOTFOUND_PREFIX + "cache.dat".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    // AudioCacheMaps fetched from memory or loaded from disk
    private static Map<String, AudioCacheMap> cacheMaps;

    // Certain Intent actions are broadcast using a LocalBroadcastManager
    LocalBroadcastManager localBroadcaster;

    // Optional listener for status changes of cache items
    private AudioCacheListener.CacheEventListener listener;

    // Currently selected, saving, loading and pending cache files
    String currentFilename = "";
    /**
     * Guards startSave: while a save of this filename is running, another save request for the
     * same name is ignored. The saver receiver resets it to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Guards loadCache in the same way. It is reset to "" when the loader reports a result for
     * this filename.
     */
    private String loadingFilename;
    /**
     * A filename whose load waits until the running save ends; "" means none. The saver receiver
     * loads it after any save result.
     */
    private String pendingFilename = "";

    // Intents received by listeners from downloader, saver and loader services
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver handles only the result actions listed in its IntentFilter in onCreate.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // For displaying active downloads in the Status Bar
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so that progress updates edit the same notification instead of
     * building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The number of downloads this service put in the foreground for. Results count it down and
     * clamp it at 0; reaching 0 saves and ends the foreground state.
     */
    private int activeDownloads;

    // Timestamps for last save and last change of AudioCacheMap
    private long lastSaveTime;
    /**
     * isChanged compares this with lastSaveTime. Each status change and each completed load or
     * merge sets it.
     */
    private long lastChangeTime;

    // Keeps track of files pending download
    private Set<String> pendingSet;

    // Listens to certain events in AudioCacheMap and allows them to be
    // communicated by broadcasting them.
    private AudioCacheListener.CacheEventListener itemListener =
            new AudioCacheListener.CacheEventListener() {
                // Runs for every status change in the map it is attached to. setCurrentFilename,
                // onCreate and the loader merge attach it, so only the map that is current at that
                // point reports here.
                @Override
                public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                    // Marks the map dirty for isChanged. For example, a change at 1000 ms after a
                    // save at 900 ms makes saveIfChanged write again.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.STATUS", status.name());
                    intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILE", fromUri);
                    localBroadcaster.sendBroadcast(intent);
                    // The bound client is told after the local broadcast. It is optional and stays
                    // null until setListener is called.
                    if (listener != null) {
                        listener.onStatusChanged(fromUri, status);
                    }
                }
            };

    // Listens to deletion results from AudioCacheMap and broadcasts them,
    // with a localized text describing the error on failure
    private AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
        // Passed to every AudioCacheMap this service creates or adopts, so deletions done inside
        // the map report here.
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The failure text is the localized string with the file path filled into its
                // format argument.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Current audio cache map
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Publishes a map in the process-wide table by filename, and a null map removes the entry.
     * ConcurrentHashMap rejects null keys and values, so an empty or null name is ignored and a
     * null map is turned into a remove instead of a put. The table is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    // Removing an absent name does nothing.
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reports whether markNotFound has flagged this cache file. An empty name, or a name that was
     * never flagged, gives false because of the default in getBoolean.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the not-found flag for a cache file in the private preferences. An empty or null name
     * is skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background, so the caller does not block.
                    editor.apply();
                }
            }
        }
    }

    /**
     * True only when a status change, load or merge happened after the last confirmed save. Both
     * values start at 0, so a fresh service counts as unchanged.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Writes the current map under currentFilename only when it is dirty. It is called when the
     * active download count reaches 0 and in onDestroy.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Start a service to save the given filename and AudioCacheMap using
     * AudioCacheSaver.
     *
     * @param filename file name of the file to save to
     * @param map AudioCacheMap to save
     */
    private void startSave(String filename, AudioCacheMap map) {
        // Skips an empty name, a missing map, or a filename that is already being saved. A second
        // request for the same file while its save is running is dropped, not queued.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is published under the filename before the saver starts, so the saver
            // receives only the name and can look the map up with getCacheMap.
            putCacheMap(filename, map);
            intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME", filename);
            savingFilename = filename;
            // startForegroundService is used for the saver, while the loader in loadCache is
            // started with plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been published, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate.
            // Only-alert-once stops each progress update from sounding again, and ongoing keeps
            // the notification from being swiped away while it is in the foreground.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily because the receivers set it back to null whenever it becomes
     * empty. ArraySet ignores a URI that is already present.
     */
    private void addPending(String fromUri) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<String>();
        }
        pendingSet.add(fromUri);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE. It is used when no specific
     * text is available, such as after a failed load or save, or a download error without a
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast here adds the DEFAULT category, so a receiving IntentFilter must also
        // list it, as the filters registered in onCreate do for incoming results.
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Replaces any earlier listener, and null detaches it. Only one listener is kept at a time.
     */
    public final void setListener(AudioCacheListener.CacheEventListener listener) {
        this.listener = listener;
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename. This is how
     * SAVE_CACHE can write the map to another file.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * With no current map, for example after onDestroy, progress and status updates are silently
     * dropped.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Tells clients that a file is now on disk. It is sent by the downloader and updater receivers
     * once a download is recorded.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Switches the current map. If no map is published for the name, a fresh empty map becomes
     * current and a load of that file starts. When the loader later reports LOADED for this name,
     * the receiver calls this again with force set. Whatever map is then published for the name
     * takes the listeners and merges in the interim map, so items added while loading are not
     * lost.
     */
    final void setCurrentFilename(String newFilename, boolean force) {
        AudioCacheMap map = getCacheMap(newFilename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            // The constructor supplies only the delete listener, so status changes must be
            // attached here to reach itemListener.
            cacheMap.statusListener = itemListener;
            putCacheMap(newFilename, cacheMap);
            loadCache(newFilename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = itemListener;
            // Without force, an existing published map simply replaces the current one and nothing
            // is merged. The identity check avoids merging a map into itself.
            if (force && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // This is assigned after loadCache has been started. loadCache does not read
        // currentFilename.
        currentFilename = newFilename;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to FileDownloader. It returns false for no map, a null or empty URI, or an
     * unavailable network. For example, a cached URI whose file was removed falls through to a new
     * download while online. With overwrite set, the cache check is skipped entirely.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result;
        // A URI that is already pending counts as success without starting a second download.
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
                result = false;
            } else {
                result = false;
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    // A cache entry only counts if its file still exists. Otherwise result stays
                    // false and a new download is attempted below.
                    if (new File(toPath).exists()) {
                        result = true;
                        // Marking the item READY goes through itemListener, so clients see a
                        // STATUS_CHANGE before the ALREADY_IN_CACHE broadcast.
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI", fromUri);
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(intent);
                    }
                }
                if (!result) {
                    // Offline, nothing is queued and the item's status is left as it was, so the
                    // caller gets false.
                    if (NetworkChecker.isAvailable()) {
                        result = true;
                        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // The return value of mkdirs is not checked; an existing directory also
                        // yields false there.
                        new File(cacheMap.getDirectory()).mkdirs();
                        String path = cacheMap.createPath(fromUri);
                        // The new path is recorded in the map before the download starts and then
                        // read back for the TO_PATH extra, so the map and the downloader agree on
                        // the target.
                        cacheMap.setPath(fromUri, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI", fromUri);
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH", cacheMap.getPath(fromUri));
                        // Audio is requested through the Accept header, while text/html is listed
                        // below as an unacceptable response type.
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUTOPLAY", autoplay);
                        // Each download is tagged with the cache file that was current when it was
                        // queued. The receiver compares this tag with currentFilename to tell
                        // whether the result belongs to the map shown now or must go to
                        // AudioCacheUpdater.
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        // Only a download handed to FileDownloader is counted and puts the
                        // service in the foreground; its result counts it down again.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // The count goes up before startForeground, so the first result that
                        // brings it back to 0 ends the foreground state.
                        activeDownloads += 1;
                        // The same notification id is used for progress updates, so those updates
                        // replace this notification instead of adding another.
                        startForeground(R.id.audio_download_notification, notification);
                        startService(intent);
                        // The URI is pending from here on, which makes a repeated download call
                        // return true at once.
                        addPending(fromUri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading. A request for
     * a different file replaces loadingFilename, so results for the earlier file no longer match
     * it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A file queued in pendingFilename is now being loaded, so it is no longer waiting.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Sent after a file is removed, either by the map's own deletion or by deleteItem's
     * FileDeleter.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The downloaded flag is set without checking that a file exists.
     */
    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Clients get the failing URI or filename in FILE and a human-readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILE", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null URI or before any download has been queued; both give false.
     */
    final boolean isPending(String fromUri) {
        return (pendingSet != null) && (fromUri != null) && (pendingSet.contains(fromUri));
    }

    /**
     * A plain queued download: an existing cached file is reused, and nothing is played when it
     * finishes.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false when there is nothing cached to delete. Otherwise it returns true even when
     * the file deletion is still running, because that outcome arrives later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        boolean result;
        // Deletion returns false when there is no map, the uri is empty, or the item is not
        // cached.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !cacheMap.isCached(fromUri)) {
            result = false;
        } else {
            String path = cacheMap.getPath(fromUri);
            // A cached entry with no path has no file to remove. It reports true and leaves the
            // item unchanged.
            if (path == null || path.length() <= 0) {
                result = true;
            } else {
                if (new File(path).exists()) {
                    // The deletion runs through FileDeleter. The map is only reset once onDeleted
                    // confirms the file is gone, so a failed delete keeps the item marked as
                    // downloaded.
                    new FileDeleter(new FileDeleter.FileDeleteListener() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    result = true;
                } else {
                    // The file is already missing, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers never get null from this path.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem result;
        if (cacheMap == null) {
            result = CacheItem.empty();
        } else {
            result = cacheMap.getItem(fromUri);
        }
        return result;
    }

    /**
     * Checks whether the current map has an entry for the URI, cached or not.
     */
    public final boolean hasItem(String fromUri) {
        if (cacheMap == null) {
            return false;
        } else {
            return cacheMap.hasItem(fromUri);
        }
    }

    /**
     * isCached looks only at the map's record; unlike download, it does not check that the file
     * exists.
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap == null) {
            return false;
        } else {
            return cacheMap.isCached(fromUri);
        }
    }

    /**
     * Returns "" when there is no map; otherwise it returns whatever path the map holds, which may
     * be unset.
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap == null) return "";
        else {
            return cacheMap.getPath(fromUri);
        }
    }

    /**
     * Signals that a cache file's map is now usable, either loaded as current or merged into the
     * current one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so clients see one CANCELLED action carrying the
     * filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, giving bound clients direct
     * calls to the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Must run before any download, load or save, because every method that broadcasts uses
     * localBroadcaster, which is assigned here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The LOW importance and the disabled
        // lights, vibration and badge keep the download notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",  getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the download notification on the lock screen.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // If existing cache map not found, create a new one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // itemListener broadcasts through localBroadcaster, so it is attached only after the
        // broadcaster exists.
        cacheMap.statusListener = itemListener;

        // Register local receiver for the results of downloads, loads and saves
        // and initialize loading and saving filenames to empty strings
        if (downloaderReceiver == null) {
            // Each receiver is registered only if its field is null, and onDestroy clears the
            // fields, so one service instance registers each receiver once.
            IntentFilter downloaderFilter = new IntentFilter("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // A freshly constructed receiver is never null, so this branch always registers.
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // Clearing the guard here lets the first save after creation proceed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Clears the load guard in the same way for the first load.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // The updater reports downloads it recorded for other cache files. Those results
                // are handled by AudioCacheUpdaterReceiver.
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The receivers are removed first, so no results arrive while the service is being torn down.
     * The save runs while cacheMap is still set, because startSave needs a map. After that, the
     * listeners are detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A dirty map is written under currentFilename as the service goes away. startSave does
        // not wait for the saver to finish.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can remain in the static table after this service is gone, so its callbacks
            // are detached from this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only the default behaviour runs here; no cache data is released or saved.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action: SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE do work. START and
     * SET_ITEM only keep the service running. Any other action falls through without effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.action.START")) {
            if (action.equals("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.action.SAVE_CACHE")) {
                String newFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                if (newFilename == null || newFilename.length() == 0) {
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        newFilename = currentFilename;
                    }
                }
                // With ONLY_IF_CHANGED absent or false, the save always runs. When it is true, the
                // save runs only if isChanged reports newer changes than the last save.
                if (!intent.getBooleanExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                    saveCache(newFilename);
                }
            } else if (action.equals("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.action.LOAD_CACHE")) {
                String newFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                // An empty FILENAME falls back to the current file. If that is empty too,
                // loadCache receives an empty or null name and does nothing.
                if (newFilename == null || newFilename.length() == 0) {
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        newFilename = currentFilename;
                    }
                }
                loadCache(newFilename);
            } else if (!action.equals("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.action.DOWNLOAD")) {
                    // Missing extras give a null URI, which download rejects, and false for both
                    // overwrite and autoplay.
                    download(intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI"), intent.getBooleanExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.OVERWRITE", false), intent.getBooleanExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUTOPLAY", false), intent.getParcelableExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Removing the app task changes nothing here beyond the default handling.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receiver for the results of FileDownloader downloads
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * The results are matched to the current map by the cache filename each download was
         * tagged with in download(). A result for another file is still applied when the current
         * map already holds that URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so such results depend on the current map already having
            // the URI.
            boolean isSameFilename = (audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename));
            if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download is starting: add to  set of pending downloads
                String fromUri = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING re-adds the URI to the pending set, so downloads started
                    // elsewhere and reported here are also tracked.
                    if (isSameFilename || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // This is a separate if rather than an else-if, but the actions are exclusive, so at
            // most one branch below runs.
            if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Downloaded: mark the item as downloaded in cacheMap.
                String fromUri = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSameFilename || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a STATUS_CHANGE
                        // listener that reads the item sees it as downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download is still
                                    // recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URI is removed from the set, because the removal below
                        // would make isPending false.
                        boolean isPending = (isSameFilename || isPending(fromUri));

                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads for the current file or tracked as pending count down.
                        // For example, with 2 active downloads, the first result leaves 1 and
                        // stays in the foreground. The second reaches 0, saves if changed, and
                        // removes the notification.
                        if (isPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // If the download belongs to another cache file, let
                    // AudioCacheUpdater record it in that file
                    if (!isSameFilename) {
                        // This runs even when the current map also had the URI, so a download
                        // tagged for another file is recorded there as well.
                        String toPath = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The updater receiver reads those same extras from
                            // the SAVED result.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.PATH", toPath);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress updated; show it in the status bar
                // notification with the downloaded file's name
                String fromUri = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isSameFilename || cacheMap.hasItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.TO_PATH");
                    String to = "";
                    if (toPath != null) {
                        to = toPath;
                        // Only the file name is shown: "/music/cache/001.mp3" becomes "001.mp3".
                        // If there is no '/', the last '\\' is used instead, and a path with
                        // neither separator is shown whole.
                        int index = to.lastIndexOf('/');
                        if (index < 0)
                            index = toPath.lastIndexOf('\\');
                        if (index >= 0)
                            to = to.substring(index + 1);
                    }
                    // The byte counts are cast to int for the progress bar, for example 1,250,000
                    // of 5,000,000 bytes shows a quarter-full bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(to)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // This replaces the foreground notification posted in download(), because both
                    // use the same id.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                String fromUri = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isSameFilename || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The pending cleanup and the count-down follow the same rule as for
                    // DOWNLOADED. Cancellation sets the status only and sends no extra broadcast
                    // besides the resulting STATUS_CHANGE.
                    if (isSameFilename || isPending(fromUri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.broadcast.ERROR".equals(action)) {
                // Downloading status was changed to error
                String fromUri = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isSameFilename || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // The downloader's own message is passed through when present. Otherwise
                    // clients get the generic error with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    // An errored download stops counting as active, just as a finished or
                    // cancelled one does.
                    if (isSameFilename || isPending(fromUri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for the results of AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * A loaded file becomes the current map only when it is the current file. The
         * MERGE_AND_DELETE extra instead folds another loaded file into the current map and
         * removes that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // In merge mode, the map published for the loaded filename absorbs the current
                    // map and then takes its place under currentFilename.
                    boolean merge = intent.getBooleanExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        // A file cannot be merged into itself, so merge mode does nothing for the
                        // current filename.
                        if (!loadedFilename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(loadedFilename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = itemListener;

                                // The old map's items are merged into the loaded map, which then
                                // becomes current, so entries from both files survive.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is republished under the current name so that the
                                // next startSave writes it there.
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged-away file is deleted.
                                final File file = getFileStreamPath(loadedFilename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.FileDeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                            // Nothing to do once the merged file is deleted
                                        }
                                    }).execute(path);
                                }

                                // The merged file is flagged as not found, so isNotFound reports
                                // it as gone from now on, and its map is dropped from the table.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(loadedFilename);
                                }
                                merged = true;
                            }
                        }
                        // The dirty mark and the LOADED broadcast are sent only if a merge
                        // actually happened.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else {
                        // A plain load of a file that is no longer current is ignored, and
                        // loadingFilename keeps its value.
                        if (loadedFilename.equals(currentFilename)) {
                            // force merges the map used while loading into the loaded one; see
                            // setCurrentFilename.
                            setCurrentFilename(loadedFilename, true);

                            if (loadedFilename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);

                            // Clearing the guard allows the same file to be loaded again later.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                // A cancellation counts only for the file currently loading; a stale cancellation
                // for an earlier request is ignored.
                if (cancelledFilename != null && cancelledFilename.equals(loadingFilename)) {
                    broadcastCancelled(cancelledFilename);
                    loadingFilename = "";
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only flagged; no error is broadcast, because
                // the current map is unaffected.
                if (merge) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                } else {
                    // Without merge, the error is reported only for the file being loaded, and the
                    // guard is cleared so it can be retried.
                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.MERGE_AND_DELETE", false);
                // Load errors in merge mode are dropped without any broadcast.
                if (!merge) {
                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for the results of AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each result is applied only when it names the file currently being saved. After any
         * result, a load waiting in pendingFilename starts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Successfully saved
                String savedFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // The save time is taken when SAVED arrives, so isChanged stays false until
                    // the next status change, load or merge.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME", savedFilename);
                    localBroadcaster.sendBroadcast(broadcastIntent);

                    // Clearing the guard allows further saves of the same filename.
                    savingFilename = "";
                    // Saving is done, so a load that was waiting for it starts now.
                    if (pendingFilename != null && !pendingFilename.isEmpty()) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Save was cancelled
                String savedFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty for the
                // next saveIfChanged.
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastCancelled(savedFilename);
                    savingFilename = "";
                    if (pendingFilename != null && !pendingFilename.isEmpty()) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Save error
                String savedFilename = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.FILENAME");
                // A failed save also leaves the map dirty. Clients get only the generic error.
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which records downloads that were tagged with a
     * cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED always broadcasts DOWNLOADED for the key. Only a pending key also leaves the
            // pending set and counts the active downloads down.
            if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.PATH");
                    // Autoplay fires here for downloads recorded in another file. When the current
                    // map also held the URI, the downloader receiver may already have sent it.
                    if (intent.getBooleanExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a pending download is removed from the pending set
                    // and counted down from the active downloads
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        // The broadcast comes before the count-down, so clients hear of the file
                        // before the foreground state may end.
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending: only broadcast the download
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Update was cancelled: decrement active downloads and remove
                // from pending set if pending
                String key = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.KEY");
                // A cancelled update releases its pending slot and counts down like a cancelled
                // download; a key that is not pending is ignored.
                if ((key!=null) && (key.length() > 0) && isPending(key)) {
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Update error: decrement active downloads and remove from pending
                // set if pending
                String key = intent.getStringExtra("com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.extra.KEY");
                // An update error is handled like a cancellation: only a pending key is removed
                // and counted down, and no error broadcast is sent.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
