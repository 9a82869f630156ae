/*
 * Robolectric tests that drive AudioCacheService in two ways: through its bound methods and
 * through start intents. They check the local broadcasts the service and its helper services send,
 * the files it downloads, and the cache files it saves, which are read back with AudioCacheLoader.
 * Each test starts a loopback HTTP server that returns the same 3 MiB body for every path. Each
 * test also registers a fresh Broadcasts recorder with startServices set, so any service the code
 * starts runs inline while the test awaits a broadcast.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix from which every action, broadcast and extra name in these tests is built.
     */
    private static final String P = "com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The server returns this body for every path, so each downloaded file must equal it byte for
     * byte.
     */
    private final byte[] body = Broadcasts.bytes(3 * 1024 * 1024);
    private HttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The context path "/" matches every request path, so any "/jN/NNN.mp3" URL is served with
        // a 200.
        server = Broadcasts.serve("/", Broadcasts.respond(200, "audio/mpeg", body));
        // Listens for every cache broadcast, plus the updater's own CANCELLED, which uses a
        // different prefix.
        broadcasts = new Broadcasts(context, CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
                CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "ERROR", CACHE + "LOADED", CACHE + "SAVED",
                CACHE + "CANCELLED", P + "AudioCacheUpdater.broadcast.CANCELLED");
        // With this set, await also creates and starts each service the code under test asks to
        // start, such as the saver, loader or downloader.
        broadcasts.startServices = true;
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder hands back the service instance itself, so tests call its methods directly on
        // the test thread.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, context, AudioCacheService.class);
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Starts a DOWNLOAD for a server path with the given OVERWRITE flag and returns the full URI,
     * which is the key the service uses for that item.
     */
    private String download(String path, boolean overwrite) {
        String uri = Broadcasts.url(server, path);
        start(action("DOWNLOAD").putExtra(FROM_URI, uri).putExtra(P + "extra.OVERWRITE", overwrite));
        return uri;
    }

    /**
     * Reads a saved cache file into a fresh map, apart from the service's state, so assertions see
     * only what reached storage.
     */
    private static AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheLoader.read(RuntimeEnvironment.getApplication(), filename, map);
        return map;
    }

    @Test
    public void currentFilenameLoadsTheSavedCacheFile() {
        service.setCurrentFilename("j1.cache", false);
        // The first load of a filename that has no file yet ends in ERROR, with an empty FILE
        // extra.
        assertEquals("", broadcasts.await(CACHE + "ERROR").getStringExtra(P + "extra.FILE"));
        service.setItemFlag("u1", true);
        service.saveCache("j1.cache");
        broadcasts.await(CACHE + "SAVED");

        // Dropping the in-memory map for j1.cache forces the switch back to it to load from
        // storage, so isCached stays false until LOADED arrives.
        AudioCacheService.putCacheMap("j1.cache", null);
        service.setCurrentFilename("other.cache", false);
        service.setCurrentFilename("j1.cache", false);
        assertFalse(service.isCached("u1"));
        assertEquals("j1.cache", broadcasts.await(CACHE + "LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached("u1"));
    }

    @Test
    public void downloadsAreCachedReportedAndSaved() throws Exception {
        Map<String, List<String>> heard = new HashMap<>();
        List<Notification> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Records each status per URI and captures the download notification at the moment a
        // DOWNLOADED status is reported.
        service.setListener((file, status) -> {
            heard.computeIfAbsent(file, key -> new ArrayList<>()).add(status.name());
            if (status == CacheItem.Status.DOWNLOADED) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        });
        service.setCurrentFilename("j2.cache", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String first = download("/j2/001.mp3", false);
        String second = Broadcasts.url(server, "/j2/002.mp3");
        start(action("DOWNLOAD").putExtra(FROM_URI, second).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        broadcasts.await(CACHE + "DOWNLOADED", 2);
        assertEquals(2, broadcasts.all(CACHE + "DOWNLOADING").size());
        // Each of the two downloads passes QUEUED, DOWNLOADING and DOWNLOADED, so 2 × 3 = 6 status
        // broadcasts arrive.
        assertEquals(6, broadcasts.all(CACHE + "STATUS_CHANGE").size());
        for (String uri : Arrays.asList(first, second)) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard.get(uri));
            assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        }
        assertTrue(shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals("test.AUTOPLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // Once both finish, the service saves the current cache file and leaves the foreground.
        assertEquals("j2.cache", broadcasts.await(CACHE + "SAVED").getStringExtra(FILENAME));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        AudioCacheMap saved = readCacheFile("j2.cache");
        assertTrue(saved.isCached(first) && saved.isCached(second));
    }

    @Test
    public void cachedFileIsKeptOrReplacedOnOverwrite() throws Exception {
        service.setCurrentFilename("j3.cache", false);
        String uri = download("/j3/003.mp3", false);
        broadcasts.await(CACHE + "DOWNLOADED");
        String oldPath = service.getFilePath(uri);

        // A second download without overwrite finds the cached file: it answers ALREADY_IN_CACHE
        // with the old path and leaves the status READY.
        download("/j3/003.mp3", false);
        assertEquals(oldPath, broadcasts.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // With overwrite, the old file is deleted first, and then a new DOWNLOADED (the second
        // overall) stores the file under a different path.
        download("/j3/003.mp3", true);
        assertEquals(oldPath, broadcasts.await(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        broadcasts.await(CACHE + "DOWNLOADED", 2);
        assertFalse(new File(oldPath).exists());
        assertFalse(oldPath.equals(service.getFilePath(uri)));
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        service.setCurrentFilename("j4.cache", false);
        // Plants a file in the map's directory and records it by hand, so DELETE has a cached item
        // to remove.
        File file = new File(service.cacheMap.getDirectory(), "j4.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        service.cacheMap.setPath("u4", file.getPath());
        service.setItemFlag("u4", true);

        start(action("DELETE").putExtra(FROM_URI, "u4"));
        assertEquals(file.getPath(), broadcasts.await(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("u4"));

        // An unknown key makes deleteItem return false and does not create an entry.
        assertFalse(service.deleteItem("unknown"));
        assertFalse(service.hasItem("unknown"));
    }

    @Test
    public void saveCacheAndLoadCacheActions() throws Exception {
        service.setCurrentFilename("j5.cache", false);
        // Waits for the initial load to fail first, so it cannot finish later and overwrite the
        // state set below.
        broadcasts.await(CACHE + "ERROR");
        service.setStatus("u5", CacheItem.Status.QUEUED);
        start(action("SAVE_CACHE"));
        assertEquals("j5.cache", broadcasts.await(CACHE + "SAVED").getStringExtra(FILENAME));
        assertTrue(readCacheFile("j5.cache").hasItem("u5"));

        Thread.sleep(5);
        // Nothing changed since the save, so ONLY_IF_CHANGED starts no saver service.
        start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(context).peekNextStartedService());

        start(action("LOAD_CACHE"));
        assertEquals("j5.cache", broadcasts.await(CACHE + "LOADED").getStringExtra(FILENAME));
    }

    @Test
    public void boundCallsReadAndChangeTheCurrentMap() {
        service.setCurrentFilename("j6.cache", false);
        assertFalse(service.hasItem("u6"));
        // An unknown key yields a default item with status READY and an empty path, without adding
        // it to the map.
        assertEquals(CacheItem.Status.READY, service.getItem("u6").status);
        assertEquals("", service.getFilePath("u6"));

        service.setStatus("u6", CacheItem.Status.QUEUED);
        service.setStatus("u6", CacheItem.Status.QUEUED);
        service.setProgress("u6", 40);
        service.setItemFlag("u6", true);
        assertTrue(service.hasItem("u6"));
        assertTrue(service.isCached("u6"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("u6").status);
        assertEquals(40, service.getItem("u6").progress);
        broadcasts.await(CACHE + "STATUS_CHANGE");
        assertEquals(1, broadcasts.all(CACHE + "STATUS_CHANGE").size());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedInIt() throws Exception {
        service.setCurrentFilename("j7a.cache", false);
        String uri = download("/j7/007.mp3", false);
        // Switching files before the download completes: the result must go into the saved
        // j7a.cache, not into the map now current.
        service.setCurrentFilename("j7b.cache", false);

        assertEquals(uri, broadcasts.await(CACHE + "DOWNLOADED").getStringExtra(FROM_URI));
        assertFalse(service.hasItem(uri));
        AudioCacheMap earlier = readCacheFile("j7a.cache");
        assertTrue(earlier.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, earlier.getItem(uri).status);
    }

    @Test
    public void mergeLoadAddsAnOlderFileAndDeletesIt() throws Exception {
        service.setCurrentFilename("j8old.cache", false);
        // The first load finds no file; left running, it could read the saved one and report LOADED.
        broadcasts.await(CACHE + "ERROR");
        service.setItemFlag("old", true);
        service.saveCache("j8old.cache");
        broadcasts.await(CACHE + "SAVED");
        service.setCurrentFilename("j8.cache", false);
        service.setItemFlag("new", true);

        // Loads j8old.cache into the current j8.cache map, then deletes the old file.
        Intent merge = new Intent(context, AudioCacheLoader.class).putExtra(FILENAME, "j8old.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        assertEquals("j8old.cache", broadcasts.await(CACHE + "LOADED").getStringExtra(FILENAME));
        // After the merge, the current map holds both its own item and the item from the old file.
        assertTrue(service.isCached("old") && service.isCached("new"));
        assertTrue(AudioCacheService.isNotFound(context, "j8old.cache"));
        // The merged file is deleted in the background.
        for (int i = 0; i < 500 && context.getFileStreamPath("j8old.cache").exists(); i++) {
            // Polls at most 500 times, 10 ms apart, about five seconds in all, before the
            // assertion below decides.
            Thread.sleep(10);
        }
        assertFalse(context.getFileStreamPath("j8old.cache").exists());
    }

    @Test
    public void cancelledSaveLoadAndUpdateAreReported() {
        // Services are started by hand here, each with its worker paused, so that its cancel
        // intent lands while the request is still pending.
        broadcasts.startServices = false;
        service.saveCache("j9.cache");
        Broadcasts.startThenCancel(Robolectric.buildService(AudioCacheSaver.class).create(),
                shadowOf(context).getNextStartedService(), new Intent(P + "AudioCacheSaver.action.CANCEL"));
        assertEquals("j9.cache", broadcasts.await(CACHE + "CANCELLED").getStringExtra(FILENAME));

        service.loadCache("j9.cache");
        Broadcasts.startThenCancel(Robolectric.buildService(AudioCacheLoader.class).create(),
                shadowOf(context).getNextStartedService(), new Intent(P + "AudioCacheLoader.action.CANCEL"));
        // The second CANCELLED is the loader's; the first was the saver's, and both carry the
        // filename.
        assertEquals("j9.cache", broadcasts.await(CACHE + "CANCELLED", 2).getStringExtra(FILENAME));

        // A request for the updater to mark key u9 as downloaded at a path, built with no
        // component because the controller is given it directly.
        Intent update = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "j9.cache")
                .putExtra(P + "extra.KEY", "u9").putExtra(P + "extra.PATH", "/sdcard/q/009.mp3");
        Broadcasts.startThenCancel(Robolectric.buildService(AudioCacheUpdater.class).create(),
                update, new Intent(P + "AudioCacheUpdater.action.CANCEL"));
        // The updater reports its cancellation under its own prefix, with the key of the request
        // it dropped.
        assertEquals("u9", broadcasts.await(P + "AudioCacheUpdater.broadcast.CANCELLED", 2).getStringExtra(P + "extra.KEY"));
    }
}
