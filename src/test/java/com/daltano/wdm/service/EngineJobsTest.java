/*
 * Tests engine jobs beyond a plain download. They cover a command sent as the service's start
 * intent, importing links from a text file, a 308 redirect with an odd file name, and an ftp link
 * that must not leave Realm locked. They also cover a rebuild that meets an unreadable part, a
 * scheduled queue, joining numbered parts, the quota, progress broadcasts and pausing from the
 * notification. Each test gets a fresh Engine, closed in tearDown. Commands go in through
 * Engine.send, or as a local broadcast built with command when they need extras other than ids.
 */
package com.daltano.wdm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Import, join, quota, progress reports and the service's own start path. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    private Engine engine;
    /**
     * The save folder the Engine set in preferences.
     */
    private final File dir = new File(DefaultPaths.DEFAULT_PATH, "Download");

    @Before public void setUp() throws Exception {
        engine = new Engine();
    }

    @After public void tearDown() {
        engine.close();
    }

    private static Intent command(ActionType action) {
        // Builds the same action and extra key as Engine.send but adds no ids, so each caller puts
        // in its own extras.
        return new Intent("receive_task_from_activity_to_service").putExtra("receive_task_from_activity_to_service", (Parcelable) action);
    }

    @Test public void downloadSentAsServiceStartIsCarriedOut() throws Exception {
        final int id = engine.addTask(engine.url("/file"));
        // startCommand hands the intent to onStartCommand with flags 0 and start id 1. This checks
        // the start path rather than the broadcast one.
        engine.service.withIntent(command(ActionType.DOWNLOAD)
                .putIntegerArrayListExtra("task_id", new ArrayList<>(Arrays.asList(id)))).startCommand(0, 1);
        Engine.await(() -> Engine.task(id).getState() == 8);
    }

    @Test public void textFileImportAddsItsUrlsWithPartRanges() throws Exception {
        File txt = new File(dir, "list.txt");
        // Of the five lines, "not a link" must be skipped, leaving four tasks. Only "3[10-50]"
        // becomes a part range (part 3, 10 % to 50 %). The tasks for the "2[-]" and "3[40]-" lines
        // get no segment.
        Files.write(txt.toPath(), (engine.url("/file") + "\nnot a link\n" + engine.url("/plain.bin") + " 3[10-50]\n"
                + engine.url("/file") + " 2[-]\n" + engine.url("/file") + " 3[40]-\n").getBytes());
        LocalBroadcastManager.getInstance(engine.context).sendBroadcast(command(ActionType.ADD_TASKS_FROM_TXT)
                .putExtra("downloadNow", false).putExtra("privateBox", false).putExtra("txt", txt.getAbsolutePath()));
        Engine.await(() -> Realm.getDefaultInstance().where(DownloadItem.class).count() == 4);

        // Sorting by id puts the tasks in the order of the lines they came from, which the
        // index-based checks below rely on.
        RealmResults<DownloadItem> tasks = Realm.getDefaultInstance().where(DownloadItem.class).sort("id").findAll();
        assertEquals(engine.url("/file"), tasks.get(0).getUrl());
        assertNull(tasks.get(0).getSegment());
        assertEquals(engine.url("/plain.bin"), tasks.get(1).getUrl());
        assertEquals(3, tasks.get(1).getSegment().getPartNumber());
        assertEquals(10, tasks.get(1).getSegment().getStartPercent());
        assertEquals(50, tasks.get(1).getSegment().getEndPercent());
        assertNull(tasks.get(2).getSegment());
        assertNull(tasks.get(3).getSegment());
    }

    @Test public void redirectOnTheServersPortAndOddFileNameDownload() throws Exception {
        // The filename is unquoted and holds a "%", and a further size parameter follows it. The
        // saved name must be literally "50%off.zip", not decoded.
        engine.disposition = "attachment; filename=50%off.zip; size=" + engine.data.length;
        final int id = engine.addTask(engine.url("/moved308"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        // Waiting for either end state makes a failure show up as a wrong state instead of a
        // timeout.
        Engine.await(() -> Engine.task(id).getState() == 8 || Engine.task(id).getState() == 9);
        assertEquals(8, Engine.task(id).getState());
        assertEquals("50%off.zip", Engine.task(id).getFullFileName());
    }

    @Test public void ftpLinkLeavesTheDatabaseWritable() throws Exception {
        final int id = engine.addTask("ftp://127.0.0.1/file.zip");
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        // The wait lasts until the state has bit 16 set and no engine thread is left.
        Engine.await(() -> (Engine.task(id).getState() & 16) != 0 && Engine.threadsEnded());
        // Realm lets one write transaction run at a time, so this begin would block if the engine
        // had left one open. The 5-second get then fails the test.
        Executors.newSingleThreadExecutor().submit(() -> {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.commitTransaction();
            realm.close();
        }).get(5, TimeUnit.SECONDS);
    }

    @Test public void unreadablePartStopsTheRebuildAndKeepsTheParts() throws Exception {
        // With 300 ms per block, the download is still running when state 3 is seen and everything
        // is paused.
        engine.slow = 300;
        final int id = engine.addTask(engine.url("/file"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> Engine.task(id).getState() == 3);
        engine.send(ActionType.PAUSE_ALL_TASK, "task_id");
        Engine.await(() -> Engine.task(id).getState() == 4 && Engine.threadsEnded());

        // All bytes are on disk, but the middle part is a folder that cannot be read.
        DownloadItem task = Engine.task(id);
        File temp = new File(task.getTempDir());
        // The parts are rewritten so that every byte is on disk. The first part gets the real
        // data, the middle one is replaced by a folder, and the last one gets zeros to make up the
        // task's size.
        int first = (int) task.getChunks().get(0).getLength();
        File middle = new File(temp, task.getChunks().get(1).getIndexText()), last = new File(temp, task.getChunks().get(2).getIndexText());
        Files.write(new File(temp, task.getChunks().get(0).getIndexText()).toPath(), Arrays.copyOf(engine.data, first));
        middle.delete();
        assertTrue(middle.mkdir());
        Files.write(last.toPath(), new byte[(int) (task.getSize() - first - middle.length())]);

        // Nothing is left to fetch, so the engine moves on to rebuilding and must fail on the
        // folder.
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        // State 5 is also set for a moment before the rebuild starts, so the wait is made twice.
        Callable<Boolean> settled = () -> (Engine.task(id).getState() == 5 || Engine.task(id).getState() == 8) && Engine.threadsEnded();
        Engine.await(settled);
        // The pause gives a passing state 5 time to move on, so the second wait sees the state the
        // job settles in.
        Thread.sleep(300);
        Engine.await(settled);
        assertEquals(5, Engine.task(id).getState());
        // The failed rebuild must keep the parts, so the last one still exists.
        assertTrue(last.exists());
    }

    @Test public void queueDoneWithinItsTimeLimitStaysDone() throws Exception {
        int taskId = engine.addTask(engine.url("/plain.bin"));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        DownloadTask queue = new DownloadTask("q");
        queue.setId(DownloadManager.idGenerator.nextQueueId());
        queue.setFrequency(1);
        queue.setScheduled(true);
        // copyToRealm returns the managed copy, and the item must be added to that copy for the
        // link to be stored.
        queue = realm.copyToRealm(queue);
        DownloadItem item = realm.where(DownloadItem.class).equalTo("id", taskId).findFirst();
        item.setGroupLevel(1);
        queue.addItem(item);
        DownloadQueue schedule = new DownloadQueue();
        schedule.setId(DownloadManager.idGenerator.nextScheduleId());
        // The schedule allows 3 seconds, and the test later checks the status after 4 seconds have
        // passed since the start.
        schedule.setPauseSeconds(3);
        schedule.setQueue(queue);
        realm.copyToRealm(schedule);
        realm.commitTransaction();
        realm.close();

        final int queueId = queue.getId();
        long start = System.currentTimeMillis();
        engine.send(ActionType.START_QUEUE, "queue_id", queueId);
        Engine.await(() -> Realm.getDefaultInstance().where(DownloadTask.class).equalTo("id", queueId).findFirst().getStatus() == 2);
        // Sleeping until 4 seconds after the start goes past the 3-second limit. The idle then
        // runs any main-looper work due by now before the status is read again.
        Thread.sleep(Math.max(0, start + 4000 - System.currentTimeMillis()));
        Engine.idle();
        assertEquals(2, Realm.getDefaultInstance().where(DownloadTask.class).equalTo("id", queueId).findFirst().getStatus());
    }

    @Test public void joinFileJoinsNumberedParts() throws Exception {
        File parts = new File(dir, "parts");
        parts.mkdirs();
        // 1,572,864 / 3 = 524,288 bytes per part; the last part takes whatever the division leaves
        // over.
        int third = engine.data.length / 3;
        for (int i = 0; i < 3; i++)
            Files.write(new File(parts, "movie.mkv.00" + (i + 1)).toPath(), Arrays.copyOfRange(engine.data, i * third, i == 2 ? engine.data.length : (i + 1) * third));
        final File out = new File(dir, "joined");
        // Only the path of the ".001" part is sent. The joiner must find ".002" and ".003" itself
        // and write "movie.mkv" into the "joined" folder.
        LocalBroadcastManager.getInstance(engine.context).sendBroadcast(command(ActionType.JOIN_FILE)
                .putExtra("file_001", new File(parts, "movie.mkv.001").getAbsolutePath()).putExtra("save_to", out.getAbsolutePath()));
        final File joined = new File(out, "movie.mkv");
        // The join sets no task state, so the wait is on the output reaching the full length.
        Engine.await(() -> joined.length() == engine.data.length);
        assertArrayEquals(engine.data, Files.readAllBytes(joined.toPath()));
    }

    @Test public void usedUpQuotaStopsTheDownload() throws Exception {
        // A quota of 1000 is far below the file size. State 4 with ranged still 0 shows the
        // download stopped before any Range request was made.
        PreferenceManager.getDefaultSharedPreferences(engine.context).edit().putBoolean("enable_quota", true)
                .putLong("quota", 1000).commit();
        final int id = engine.addTask(engine.url("/file"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> Engine.task(id).getState() == 4);
        assertEquals(0, engine.ranged);
    }

    @Test public void progressReachesListenersAndNotificationPausesAll() throws Exception {
        final List<String> received = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Each broadcast is recorded as its action plus markers for the "report" and
                // "speed_per_5min" extras, so one list can be searched for both kinds.
                received.add(intent.getAction() + (intent.hasExtra("report") ? ":report" : "") + (intent.hasExtra("speed_per_5min") ? ":speed" : ""));
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(engine.context);
        lbm.registerReceiver(listener, new IntentFilter("reportKey"));
        lbm.registerReceiver(listener, new IntentFilter("g_speed"));
        // 500 ms per block keeps the download running while the reports are awaited.
        engine.slow = 500;
        final int id = engine.addTask(engine.url("/file"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> received.contains("reportKey:report"));
        // The speed broadcast is only awaited after KEY_UPDATE_VIEW has been sent.
        lbm.sendBroadcast(command(ActionType.KEY_UPDATE_VIEW));
        Engine.await(() -> received.contains("g_speed:speed"));

        // A global broadcast of "notif_pause" sent by the app itself; the download must end up
        // paused.
        engine.context.sendBroadcast(new Intent("notif_pause"));
        Engine.await(() -> Engine.task(id).getState() == 4);
        // The paused download must not leave a file under its destination name in the save folder.
        assertFalse(new File(Engine.task(id).getSaveDir(), Engine.task(id).getDestinationName()).exists());
    }
}
