/*
 * Provides the shared helpers for the task tests: storage permission, deterministic byte content,
 * a local HTTP server that honours Range requests and can be slowed, Realm helpers to store, read
 * and wipe tasks, and helpers that find list rows by title and press them with touch events. Tests
 * grant storage, start a server, store tasks with storeTask, build activities, and then poll with
 * waitFor, which advances the main looper and also gives background threads real time. task()
 * refreshes its Realm before each lookup so polls see commits from other threads.
 */
package com.daltano.wdm.task;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;

import io.realm.Realm;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the task job tests: a web server on 127.0.0.1 serving files with Range
 * support, and a bounded wait that keeps the main looper running.
 */
final class TaskTestSupport {

    private TaskTestSupport() {
    }

    /** Grants storage; everything else stays at the app's own defaults. */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Test content of the given length. */
    static byte[] content(int length) {
        byte[] body = new byte[length];
        // Each byte is i*31+7 cut to 8 bits, so content is deterministic and the pattern repeats
        // every 256 bytes.
        for (int i = 0; i < length; i++) body[i] = (byte) (i * 31 + 7);
        return body;
    }

    /**
     * Serves body under /file/NAME (resumable, with Range) and /page (an HTML page); anything else
     * is 404. delayMs slows each 1 KB written, so a download stays running for a while.
     */
    static HttpServer server(final String name, final byte[] body, final int delayMs) throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/file/" + name)) {
                    int start = 0, end = body.length - 1;
                    String range = exchange.getRequestHeaders().getFirst("Range");
                    exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
                    if (range != null && range.startsWith("bytes=")) {
                        // The -1 limit keeps a trailing empty field: bytes=1000- gives start 1000
                        // with end left at the last byte, while bytes=0-99 caps end at 99.
                        String[] se = range.substring(6).split("-", -1);
                        start = Integer.parseInt(se[0]);
                        if (se.length > 1 && !se[1].isEmpty()) end = Math.min(end, Integer.parseInt(se[1]));
                        exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                        // For bytes=1000-1999 this sends 206 with a length of 1,000.
                        exchange.sendResponseHeaders(206, end - start + 1);
                    } else
                        exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        // Sent in 1,024-byte chunks, each flushed and followed by delayMs, so a
                        // transfer takes about ceil(length / 1024) times delayMs.
                        for (int i = start; i <= end; i += 1024) {
                            out.write(body, i, Math.min(1024, end + 1 - i));
                            out.flush();
                            if (delayMs > 0) Thread.sleep(delayMs);
                        }
                    }
                } else if (path.equals("/page")) {
                    byte[] html = "<html><body>page</body></html>".getBytes();
                    exchange.getResponseHeaders().add("Content-Type", "text/html");
                    exchange.sendResponseHeaders(200, html.length);
                    exchange.getResponseBody().write(html);
                } else
                    exchange.sendResponseHeaders(404, -1);
            } catch (Exception ignored) {
            } finally {
                // Any error, including the client dropping the connection mid-transfer, is
                // swallowed, and the exchange is always closed here.
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits up to timeoutMs for condition, idling the main looper between checks. */
    static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        // The deadline uses real time because downloads run on real threads, while the looper is
        // advanced in simulated 20 ms steps.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked before the deadline, so one that turns true on the last
            // pass still succeeds.
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            // The short real sleep gives server and download threads time to progress between
            // checks.
            Thread.sleep(10);
        }
    }

    /** Stores a task the way the new-task dialog does, with the given state and label. */
    static DownloadItem storeTask(String name, String url, int state, String label) {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the application context and default preferences, then given the next task id
        // from the app's own generator.
        DownloadItem task = new DownloadItem(context, PreferenceManager.getDefaultSharedPreferences(context), name, url);
        task.setId(DownloadManager.idGenerator.nextTaskId());
        task.setState(state);
        task.setLabel(label);
        Realm realm = Realm.getDefaultInstance();
        // insertOrUpdate writes a copy, so the returned object stays unmanaged and remains usable
        // after the Realm is closed.
        realm.executeTransaction(r -> r.insertOrUpdate(task));
        realm.close();
        return task;
    }

    static void deleteAllTasks() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.where(DownloadItem.class).findAll().deleteAllFromRealm());
        realm.close();
    }

    static DownloadItem task(Realm realm, int id) {
        // refresh moves this Realm to the newest committed version so commits from service threads
        // are seen; a deleted task yields null.
        realm.refresh();
        return realm.where(DownloadItem.class).equalTo("id", id).findFirst();
    }

    /** The title shown in each task row of the list, in order. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, and children without an
        // android.R.id.title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(android.R.id.title);
            if (view != null && view.getText().toString().equals(title)) return list.getChildAt(i);
        }
        // The error lists the visible titles to show what was on screen instead.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /** Presses a row as a finger does: down, held past the long-press time, up. */
    static void press(RecyclerView list, String title, boolean longPress) {
        View row = row(list, title);
        // The touch lands at the row's centre in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for one simulated second lets the long-press timeout fire before the up event.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both events share the same down time, as a real gesture does; the final idle runs the
        // click or long-click handlers.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
