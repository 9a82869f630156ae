/*
 * Robolectric tests for the FileDownloader service. Each request is started on one service
 * controller and checked through the local broadcasts it sends, with files served by a loopback
 * HTTP server. Every request carries the test-only TAG extra, which the broadcasts are expected to
 * echo back. A slow path sends one copy of the body and then blocks on a latch until the test or
 * tearDown releases it, which gives the cancel tests a transfer that is still running.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import static com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String TAG = "test.TAG";
    private final Application context = RuntimeEnvironment.getApplication();
    private final byte[] body = Broadcasts.bytes(3 * 1024 * 1024);
    /**
     * Holds the slow handler midway until it is counted down; a count of one means a single
     * release frees it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<FileDownloader> service;

    @Before
    public void setUp() throws Exception {
        server = Broadcasts.serve("/audio/001.mp3", Broadcasts.respond(200, "audio/mpeg", body));
        // Serves the same bytes as HTML, so that a request rejecting text/html has a MIME type to
        // refuse.
        server.createContext("/page.html", Broadcasts.respond(200, "text/html; charset=utf-8", body));
        // Sends part of the body, then waits until the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            // A length of 0 makes the response chunked, so no total size is announced.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                // Waits at most 10 seconds, so a test that never releases the latch still lets the
                // handler end.
                release.await(10, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException ignored) {
            }
        });
        broadcasts = new Broadcasts(context, BROADCAST_DOWNLOADING, BROADCAST_PROGRESS,
                BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED);
        service = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // Releases the slow handler before stopping the server, so that its thread is not left
        // blocked.
        release.countDown();
        server.stop(0);
    }

    private void start(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * A null path leaves out FROM_URI, which produces the invalid-parameters error; TAG stores the
     * bare path for echo checks.
     */
    private Intent request(String path, String toPath) {
        Intent intent = new Intent(context, FileDownloader.class);
        if (path != null) {
            intent.putExtra(EXTRA_FROM_URI, Broadcasts.url(server, path));
        }
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(TAG, path);
        return intent;
    }

    @Test
    public void downloadsIntoFolderWithProgressAndRequestExtras() throws Exception {
        File folder = context.getDir("downloads", 0);
        // A folder as TO_PATH makes the file take the last segment of the URI, here 001.mp3.
        start(request("/audio/001.mp3", folder.getPath()));

        Intent downloaded = broadcasts.await(BROADCAST_DOWNLOADED);
        File file = new File(folder, "001.mp3");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        Intent progress = broadcasts.await(BROADCAST_PROGRESS);
        assertEquals(body.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        // The single progress broadcast reports at least 2 MiB of the 3 MiB body.
        assertTrue(progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0) >= 2 * 1024 * 1024);
        // Exactly one of each broadcast arrives, in this order.
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED), broadcasts.actions());
        for (Intent intent : broadcasts.received) {
            assertEquals("/audio/001.mp3", intent.getStringExtra(TAG));
        }
    }

    @Test
    public void errorsAreBroadcastWithoutDownloading() {
        String toPath = new File(context.getFilesDir(), "x.mp3").getPath();
        start(request(null, toPath));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));

        start(request("/missing.mp3", toPath));
        // No server context matches /missing.mp3, so the server answers 404, and the message must
        // mention it.
        assertTrue(broadcasts.await(BROADCAST_ERROR, 2).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));

        Intent html = request("/page.html", toPath);
        html.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        start(html);
        Intent error = broadcasts.await(BROADCAST_ERROR, 3);
        // Even a rejection echoes the request's extras, so the TAG identifies which request
        // failed.
        assertEquals("/page.html", error.getStringExtra(TAG));
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));

        // An intent with no extras at all is also rejected as invalid parameters.
        start(new Intent(context, FileDownloader.class));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                broadcasts.await(BROADCAST_ERROR, 4).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(broadcasts.all(BROADCAST_DOWNLOADED).isEmpty());
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File file = new File(context.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Intent intent = request("/audio/001.mp3", file.getPath());
        // With overwrite off, an existing target is reported as DOWNLOADED at once and keeps its
        // old three bytes.
        intent.putExtra(EXTRA_OVERWRITE, false);
        start(intent);

        assertEquals(file.getAbsolutePath(), broadcasts.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        // No DOWNLOADING or PROGRESS is sent, since no transfer takes place.
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADED), broadcasts.actions());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        start(request("/slow.mp3", new File(context.getFilesDir(), "slow.mp3").getPath()));
        // The first progress broadcast shows that the transfer is under way before the cancel is
        // sent.
        broadcasts.await(BROADCAST_PROGRESS);

        start(new Intent(ACTION_CANCEL, null, context, FileDownloader.class).putExtra(EXTRA_FROM_URI, (String) null));
        Intent cancelled = broadcasts.await(BROADCAST_CANCELLED);
        // The cancel with a null FROM_URI names the running download's URI in its CANCELLED
        // broadcast.
        assertEquals(Broadcasts.url(server, "/slow.mp3"), cancelled.getStringExtra(EXTRA_FROM_URI));
        // Lets the handler finish, so the worker's transfer stops and it can send its own report.
        release.countDown();
        // The worker reports CANCELLED too once the transfer stops, and never DOWNLOADED.
        broadcasts.await(BROADCAST_CANCELLED, 2);
        assertTrue(broadcasts.all(BROADCAST_DOWNLOADED).isEmpty());
    }

    @Test
    public void cancelMatchingNoDownloadIsNotQueuedAsOne() {
        start(new Intent(ACTION_CANCEL, null, context, FileDownloader.class).putExtra(EXTRA_FROM_URI, Broadcasts.url(server, "/other.mp3")));
        // With no extras at all it cancels whatever runs, here nothing.
        start(new Intent(ACTION_CANCEL, null, context, FileDownloader.class));
        broadcasts.await(BROADCAST_CANCELLED);
        // Lets the worker handle whatever was queued, then delivers what it broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither cancel started a download, and only one CANCELLED arrived across both requests.
        assertEquals(Arrays.asList(BROADCAST_CANCELLED), broadcasts.actions());
    }
}
