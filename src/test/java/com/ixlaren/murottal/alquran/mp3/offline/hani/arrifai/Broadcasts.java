/*
 * Helper shared by the service tests. It provides a receiver registered on a fresh
 * LocalBroadcastManager that keeps every matching intent, and an await that polls by running the
 * main looper until a given count of one action has arrived. It also holds a routine that cancels
 * an IntentService during a request, and small factories for a loopback HttpServer, its URLs and a
 * patterned body.
 */
package com.ixlaren.murottal.alquran.mp3.offline.hani.arrifai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the local broadcasts of the given actions, waits for them while the main looper runs
 * (starting, when asked to, each service the app starts, as the host would), and serves files over
 * HTTP on 127.0.0.1 for the download tests.
 */
final class Broadcasts extends BroadcastReceiver {

    /**
     * Copy-on-write, so the loops in all and actions are never disturbed by an add made during the
     * iteration.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * When true, await builds and starts each service the application has queued to start.
     */
    boolean startServices;

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The manager is a static that outlives a test, with the receivers of its services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits until count broadcasts of the action have arrived and returns the last of them. */
    Intent await(String action, int count) {
        // The wait gives up after 15 seconds and then fails the test, listing every action
        // received so far.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Running the main looper delivers any pending local broadcasts and main-thread work.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Repeats until the queue is empty, because a service started here may itself start
            // another.
            while (startServices && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(serviceClass(started), started).create().startCommand(0, 1);
            }
            List<Intent> matching = all(action);
            if (matching.size() >= count) {
                // Returns the count-th match: for example, await(X, 2) returns the second X even
                // if three have arrived.
                return matching.get(count - 1);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no broadcast " + action + " #" + count + "; got " + actions());
        // fail throws, so this return only satisfies the compiler.
        return null;
    }

    Intent await(String action) {
        return await(action, 1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Requires an explicit intent, because the class comes from its component name.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds the IntentService's worker thread so that the cancel arrives while the request is under way. */
    static void startThenCancel(ServiceController<? extends IntentService> service, Intent request, Intent cancel) {
        // The IntentService keeps its worker looper in this field; pausing it holds queued
        // requests until unPause.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).pause();
        service.withIntent(request).startCommand(0, 1);
        // A distinct startId, so the cancel is queued as a second command behind the request.
        service.withIntent(cancel).startCommand(0, 2);
        shadowOf(worker).unPause();
    }

    List<Intent> all(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            result.add(intent.getAction());
        }
        return result;
    }

    static HttpHandler respond(int status, String contentType, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Sends a fixed Content-Length equal to the body length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    static HttpServer serve(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // i * 31 truncated to a byte gives varying content, so a shifted or missing byte makes
            // the comparison fail.
            body[i] = (byte) (i * 31);
        }
        return body;
    }
}
