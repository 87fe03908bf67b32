/*
 * Test fixture shared by the engine tests. Constructing it fills a 1.5 MiB buffer from a seeded
 * Random, grants storage permissions and points the save and temp folders under
 * DefaultPaths.DEFAULT_PATH. It then starts an HTTP server on a free loopback port and creates
 * DownloadService. The server answers redirects, an HTML page, a 404, and the buffer with or
 * without byte ranges; it counts range bytes and can be slowed so a test can act mid-body. Tests
 * add tasks, send commands as local broadcasts, then poll with await, which also runs the main
 * looper so work posted there can go on. close must run after every test.
 */
package com.daltano.wdm.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.scheduler.DownloadThread;
import com.daltano.wdm.core.scheduler.DownloadWorker;
import com.daltano.wdm.core.scheduler.Rebuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Shared set-up of the engine tests: a web server on 127.0.0.1 and the service as the host starts it. */
final class Engine {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * 1536 × 1024 = 1,572,864 bytes, exactly 24 blocks of the 65,536 bytes serve writes at a time.
     */
    final byte[] data = new byte[1536 * 1024];
    HttpServer server;
    /**
     * Tests may destroy this service and put a new controller here; close destroys whatever it
     * holds then.
     */
    ServiceController<DownloadService> service;
    /** Delay in ms between 64 KiB blocks of a body, to let a test pause in the middle. */
    volatile int slow;
    /** Bytes asked for by Range requests so far. */
    volatile int ranged;
    /** Content-Disposition of the served file. */
    volatile String disposition = "attachment; filename=\"data.zip\"";

    Engine() throws Exception {
        // A fixed seed gives the same content on every run. Since the bytes are not uniform, a
        // byte-for-byte compare catches a chunk written in the wrong place.
        new Random(7).nextBytes(data);
        // Both storage permissions are granted, as the user would grant them, before the service
        // first runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Save and temp folders on the primary storage root the app took at start, as on a device.
        String root = DefaultPaths.DEFAULT_PATH;
        new File(root, "Download").mkdirs();
        // commit writes the settings before it returns, so they are stored before the service is
        // created below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("save_dir", root + "/Download")
                .putString("temp_dir", root + "/temp").commit();
        // Port 0 makes the system pick a free port, and url reads the one actually bound; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets several chunk connections stream at the same time. This matters when slow
        // sleeps between blocks.
        server.setExecutor(Executors.newFixedThreadPool(12));
        // Every path is handled by serve.
        server.createContext("/", this::serve);
        server.start();
        service = Robolectric.buildService(DownloadService.class).create();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // "/moved" and "/moved308" redirect with the relative Location "/file": 308 when the path
        // ends in 308, otherwise 302. A length of -1 sends no body.
        if (path.startsWith("/moved")) {
            ex.getResponseHeaders().add("Location", "/file");
            ex.sendResponseHeaders(path.endsWith("308") ? 308 : 302, -1);
            ex.close();
            return;
        }
        // A small HTML body labelled text/html, for the case where a download link turns out to be
        // a web page.
        if (path.startsWith("/page")) {
            byte[] page = "<html><body>hi</body></html>".getBytes();
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
            return;
        }
        // Any other path gets a 404 with no body.
        if (!path.equals("/file") && !path.equals("/plain.bin")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // Only "/file" supports ranges. "/plain.bin" gets neither Content-Disposition nor
        // Accept-Ranges and ignores any Range header, always sending all bytes with 200.
        boolean ranges = !path.startsWith("/plain");
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if (ranges)
            ex.getResponseHeaders().add("Content-Disposition", disposition);
        int from = 0, to = data.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ranges) ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (ranges && range != null) {
            // substring(6) drops "bytes=". For "bytes=1000-" the split gives one element, because
            // split drops a trailing empty string. to then stays at 1,572,863 and the 206 body is
            // 1,571,864 bytes.
            String[] r = range.substring(6).split("-");
            from = Integer.parseInt(r[0]);
            // An end past the last byte is cut to it.
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            ex.sendResponseHeaders(206, to - from + 1);
            // Several pool threads may add at once, and += on a volatile field is not atomic,
            // hence the lock.
            synchronized (this) {
                ranged += to - from + 1;
            }
        } else ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            // For example, with slow at 150 a full 24-block body takes about 3.6 seconds.
            for (int p = from; p <= to; p += 65536) {
                out.write(data, p, Math.min(65536, to + 1 - p));
                if (slow > 0) Thread.sleep(slow);
            }
        } catch (Exception ignored) {
        }
    }

    /** Stores a task the way DialogNewTask does and returns its id. */
    int addTask(String url) {
        // A task id comes from the same generator the app uses, and the task is stored by
        // insertOrUpdate inside a transaction.
        DownloadItem task = new DownloadItem(context, PreferenceManager.getDefaultSharedPreferences(context), null, url);
        task.setId(DownloadManager.idGenerator.nextTaskId());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insertOrUpdate(task);
        realm.commitTransaction();
        realm.close();
        return task.getId();
    }

    /** Sends a command the way the screens do. */
    void send(ActionType action, String idsKey, Integer... ids) {
        // The cast selects the Parcelable overload of putExtra. With no ids the list is empty, as
        // in the PAUSE_ALL_TASK call in close.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                .putExtra("receive_task_from_activity_to_service", (Parcelable) action)
                .putIntegerArrayListExtra(idsKey, new ArrayList<>(Arrays.asList(ids))));
        // LocalBroadcastManager delivers through a handler on the main looper, so the receivers
        // only run once it is idled.
        idle();
    }

    static DownloadItem task(int id) {
        // Gives the first task with that id, or null once it is gone.
        return Realm.getDefaultInstance().where(DownloadItem.class).equalTo("id", id).findFirst();
    }

    static void idle() {
        // Robolectric's main looper runs nothing by itself here; idle runs everything posted to it
        // so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // The loop polls every 20 ms for up to 20 seconds, idling the main looper between checks.
        // The idle after success runs work posted at the moment the condition turned true, before
        // the test asserts.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** No probe, chunk worker or rebuild thread of the engine is alive. */
    static boolean threadsEnded() {
        // Checks every live thread by its type.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DownloadThread || t instanceof DownloadWorker || t instanceof Rebuilder);
    }

    void close() {
        // A download left running would go on against the next test's tasks, which may reuse its id.
        send(ActionType.PAUSE_ALL_TASK, "task_id");
        try {
            // Waiting for the engine threads before destroying the service means no thread is
            // still writing while its files are deleted.
            await(Engine::threadsEnded);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        service.destroy();
        server.stop(0);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // All tasks go, and the plain files in both folders are deleted, so each test starts with
        // an empty database and empty folders.
        realm.where(DownloadItem.class).findAll().deleteAllFromRealm();
        for (String dir : new String[] {"Download", "temp"}) {
            File[] files = new File(DefaultPaths.DEFAULT_PATH, dir).listFiles();
            for (File file : files != null ? files : new File[0]) file.delete();
        }
        realm.commitTransaction();
        realm.close();
    }
}
