/*
 * Drives DownloadService the way the screens do, through the shared Engine fixture. Each test
 * stores a task, sends a command as a local broadcast, then polls Realm until the task reaches a
 * state. Once it does, the test checks the task's fields or compares the saved file with the bytes
 * the local server served. A fresh Engine, with its own server and service, is built before every
 * test and closed after it. Closing pauses all work and wipes tasks and files, so one test's
 * downloads cannot reach the next.
 */
package com.daltano.wdm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadSegment;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Jobs of the download engine on single tasks, driven through DownloadService as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private Engine engine;

    @Before public void setUp() throws Exception {
        engine = new Engine();
    }

    @After public void tearDown() {
        engine.close();
    }

    /**
     * Reads the finished file from the task's save folder under its destination name, for a
     * byte-for-byte compare with engine.data.
     */
    private static byte[] fileOf(DownloadItem task) throws Exception {
        return Files.readAllBytes(new File(task.getSaveDir(), task.getDestinationName()).toPath());
    }

    /**
     * Sums the sizes of the part files in the temp folder. listFiles gives null while the folder
     * doesn't exist yet, which counts as 0 bytes.
     */
    private static long partBytes(String dir) {
        long total = 0;
        File[] parts = new File(dir).listFiles();
        for (File part : parts != null ? parts : new File[0]) total += part.length();
        return total;
    }

    @Test public void newTaskDownloadsInChunksAndRebuildsTheFile() throws Exception {
        // "/moved" answers 302 with Location "/file", so the task has to follow the redirect. Its
        // name comes from that response's Content-Disposition, "data.zip".
        final int id = engine.addTask(engine.url("/moved"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        // State 8 is awaited here, and the tests then find the whole file rebuilt on disk.
        Engine.await(() -> Engine.task(id).getState() == 8);

        DownloadItem task = Engine.task(id);
        assertEquals("data.zip", task.getFullFileName());
        // The content length must equal the 1,572,864 bytes the server sends for "/file".
        assertEquals(engine.data.length, task.getContentLength());
        assertTrue(task.isResumable());
        assertEquals("application/octet-stream", task.getContentType());
        assertEquals(3, task.getChunks().size());
        assertArrayEquals(engine.data, fileOf(task));
    }

    @Test public void serverWithoutRangesGivesOneChunk() throws Exception {
        // "/plain.bin" has no Accept-Ranges and no Content-Disposition, so the name falls back to
        // the path's last segment. The task cannot resume and gets a single chunk.
        final int id = engine.addTask(engine.url("/plain.bin"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> Engine.task(id).getState() == 8);

        DownloadItem task = Engine.task(id);
        assertEquals("plain.bin", task.getFullFileName());
        assertFalse(task.isResumable());
        assertEquals(1, task.getChunks().size());
        assertArrayEquals(engine.data, fileOf(task));
    }

    @Test public void failingUrlsEndInErrorWithTheirMessage() throws Exception {
        final int missing = engine.addTask(engine.url("/missing"));
        final int page = engine.addTask(engine.url("/page"));
        // Both ids go in one command, and both tasks must end in state 9 with their own message.
        engine.send(ActionType.DOWNLOAD, "task_id", missing, page);
        Engine.await(() -> Engine.task(missing).getState() == 9 && Engine.task(page).getState() == 9);

        // The message joins the 404 status with its reason phrase.
        assertEquals("404: Not Found", Engine.task(missing).getErrorMessage());
        assertEquals("The requested URL returned a web page. Open it in web browser.",
                Engine.task(page).getErrorMessage());
    }

    @Test public void pauseThenResumeContinuesFromBytesOnDisk() throws Exception {
        // Sleeping 150 ms after each 64 KiB block stretches the body over seconds, so the pause
        // lands once just over 100,000 bytes are in the part files.
        engine.slow = 150;
        final int id = engine.addTask(engine.url("/file"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> partBytes(Engine.task(id).getTempDir()) > 100000);
        engine.send(ActionType.PAUSE, "task_id", id);
        Engine.await(() -> Engine.task(id).getState() == 4);
        // A paused worker still writes the buffer it was reading; resume once it has ended.
        Engine.await(Engine::threadsEnded);

        // After the reset, ranged counts only the bytes asked for on resume. Less than the whole
        // file shows that the bytes already on disk were not fetched again.
        engine.slow = 0;
        engine.ranged = 0;
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> Engine.task(id).getState() == 8);
        assertTrue(engine.ranged < engine.data.length);
        assertArrayEquals(engine.data, fileOf(Engine.task(id)));
    }

    @Test public void redownloadStartsAgain() throws Exception {
        final int id = engine.addTask(engine.url("/file"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> Engine.task(id).getState() == 8);
        // The counter is cleared after the first run, so the redownload must request every byte
        // again by Range: exactly data.length.
        engine.ranged = 0;

        engine.send(ActionType.REDOWNLOAD_TASK, "task_id", id);
        Engine.await(() -> Engine.task(id).getState() == 8 && engine.ranged == engine.data.length);
        assertArrayEquals(engine.data, fileOf(Engine.task(id)));
    }

    /**
     * The shadow of this manager returns the service's notification under id -1.
     */
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    @Test public void onlyHoldersOfTheAppsPermissionReachTheNotificationActions() throws Exception {
        // The shadow package manager checks permissions against this mutable package info.
        // Emptying requestedPermissions makes the app itself fail the check for as long as it
        // stays empty.
        PackageInfo info = shadowOf(engine.context.getPackageManager()).getInternalMutablePackageInfo(engine.context.getPackageName());
        String[] requested = info.requestedPermissions;
        // a sender that does not hold the app's signature permission, as another app
        info.requestedPermissions = new String[0];
        // A plain broadcast of "notif_shutdown" from a sender without the permission must be
        // ignored, so the service keeps running.
        engine.context.sendBroadcast(new Intent("notif_shutdown"));
        Engine.idle();
        // The permissions are restored before the notification's own PendingIntent is sent.
        info.requestedPermissions = requested;
        assertFalse(shadowOf(engine.service.get()).isStoppedBySelf());

        // The second action of the posted notification is fired through its PendingIntent. The
        // idle delivers it, and the service must then stop itself.
        shadowOf(notifications).getNotification(-1).actions[1].actionIntent.send();
        Engine.idle();
        assertTrue(shadowOf(engine.service.get()).isStoppedBySelf());
    }

    @Test public void destroyedServiceNoLongerPostsItsNotification() throws Exception {
        // The service is destroyed first, so it must not react to the state change made below.
        engine.service.destroy();
        int id = engine.addTask(engine.url("/file"));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Setting state 3 directly in Realm is a change a running service could answer with a
        // notification; none may appear after it is destroyed.
        Engine.task(id).setState(3);
        realm.commitTransaction();
        realm.close();
        Engine.idle();
        assertNull(shadowOf(notifications).getNotification(-1));
        // paused again, so that tearDown's pause does not meet it before the new service is ready
        Realm paused = Realm.getDefaultInstance();
        paused.executeTransaction(r -> Engine.task(id).setState(4));
        paused.close();
        // a running service again for tearDown
        engine.service = Robolectric.buildService(DownloadService.class).create();
    }

    @Test public void partRangesOfAFileOver2GbGetTheirBytes() {
        // parts 0-80 % and 80-100 % as DialogNewTask stores them; the connect gives them the size
        DownloadSegment first = new DownloadSegment(1, 1, 0, 80), second = new DownloadSegment(2, 2, 80, 100);
        // 3,000,000,000 is above the int maximum of 2,147,483,647, so the byte positions only come
        // out right if they are worked in long.
        first.setTotalSize(3_000_000_000L);
        second.setTotalSize(3_000_000_000L);
        // 80 % of 3,000,000,000 is 2,400,000,000, where the first part ends. The second part
        // starts one byte later and ends at the total size.
        assertEquals(2_400_000_000L, first.getEndByte());
        assertEquals(2_400_000_001L, second.getStartByte());
        assertEquals(3_000_000_000L, second.getEndByte());
    }
}
