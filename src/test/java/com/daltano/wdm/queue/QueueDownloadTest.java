/*
 * Runs a real download of a three-task queue against a local HTTP server and checks that the tasks
 * are fetched one at a time in queue order. A JDK HttpServer answers any path with the body
 * "content of <name>" and records each path the first time it is requested. The save and temp
 * folders are written to the default shared preferences before the queue is stored with its
 * members in the order three, one, two. The detail activity's service intent is captured and run
 * through a Robolectric-built DownloadService, and the resume menu item then starts the queue. The
 * server field is shared with the @After method, which stops it.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityQueueDetail;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueDownloadTest {
    private HttpServer server;

    @After
    public void stop() {
        // A zero delay means stop closes the listener without waiting for open exchanges to
        // finish.
        server.stop(0);
    }

    @Test
    public void startedQueueDownloadsItsTasksOneByOneInQueueOrder() throws Exception {
        final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, which is read back below to build the base URL;
        // a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // A path may be requested more than once, for instance by HEAD and then GET. Only the
            // first request per path is recorded, so the list keeps start order.
            if (!fetched.contains(name)) fetched.add(name);
            byte[] body = ("content of " + name).getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // For HEAD, a length of -1 tells HttpServer that no body follows; for GET it is the
            // exact byte count written next.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(exchange.getRequestMethod()))
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Jobs.grant();
        // Downloads go under the shared storage root, as on a device (the host's default
        // app folders lie outside it).
        File saveDir = new File(Environment.getExternalStorageDirectory(), "Download");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_dir", saveDir.getAbsolutePath())
                .putString("temp_dir", new File(Environment.getExternalStorageDirectory(), "temp").getAbsolutePath()).commit();
        Realm realm = Realm.getDefaultInstance();
        int one = Jobs.task(realm, "one", base + "one.txt"), two = Jobs.task(realm, "two", base + "two.txt"),
                three = Jobs.task(realm, "three", base + "three.txt");
        int id = Jobs.queue(realm, "Q");
        realm.executeTransaction(r -> {
            DownloadTask queue = r.where(DownloadTask.class).equalTo("id", id).findFirst();
            queue.setFrequency(1);
            queue.setTrial(1);
            // Items are appended to the queue in this order, so the expected fetch order is
            // three.txt, one.txt, two.txt rather than creation order.
            for (int task : new int[] {three, one, two}) {
                DownloadItem item = r.where(DownloadItem.class).equalTo("id", task).findFirst();
                item.setGroupLevel(1);
                item.setState(1);
                queue.addItem(item);
            }
        });

        ActivityQueueDetail activity = Robolectric.buildActivity(ActivityQueueDetail.class,
                new Intent().putExtra("id", id)).setup().get();
        // The activity asks for the service as it starts, but Robolectric only records that
        // intent, so the service is built and sent its start command by hand.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        Jobs.idle();
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_resume));

        // Waits until all three tasks reach state 8, then compares the order in which the server
        // saw their paths.
        Jobs.await(20000, () -> realm.where(DownloadItem.class).equalTo("state", 8).count() == 3);
        assertEquals(Arrays.asList("three.txt", "one.txt", "two.txt"), fetched);
        DownloadItem second = realm.where(DownloadItem.class).equalTo("id", two).findFirst();
        // One file on disk is compared byte for byte with the body the server sent, under the file
        // name the task stores.
        assertArrayEquals("content of two.txt".getBytes(),
                Files.readAllBytes(new File(saveDir, second.getFullFileName()).toPath()));
        assertEquals(2, realm.where(DownloadTask.class).equalTo("id", id).findFirst().getStatus());
        realm.close();
    }
}
