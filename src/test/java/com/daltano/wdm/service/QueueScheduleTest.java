/*
 * Drives queues and schedules end to end through an Engine test fixture. Tasks are added by URL
 * and actions are sent as the app sends them, and the tests poll the default Realm until the
 * expected state appears. addQueue and addSchedule store a DownloadTask queue or a DownloadQueue
 * schedule directly in Realm, setting each member item's group level the way the app does.
 * addSchedule also arms an AlarmManager alarm aimed at AppReceiver. Alarms go through
 * Robolectric's shadow, so firing, counting and resetting them is done by hand. setUp builds a
 * fresh Engine before every test and tearDown closes it, so no test sees another's fixture.
 */
package com.daltano.wdm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.receiver.AppReceiver;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Collections;

/** Queues and schedules, driven through DownloadService and AppReceiver as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class QueueScheduleTest {
    private Engine engine;
    /**
     * Peak number of running items seen by any queueDone poll; a test that checks it must start
     * from a fresh instance, which JUnit gives each test.
     */
    private int[] maxRunning = new int[1];

    @Before public void setUp() throws Exception {
        engine = new Engine();
    }

    @After public void tearDown() {
        engine.close();
    }

    /** A queue with the given limit holding new tasks, stored as DialogNewQueue and FragmentQueueDetails do. */
    private int addQueue(int limit, int... taskIds) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        DownloadTask queue = new DownloadTask("q");
        // The queue id comes from the same shared generator the app uses, so it cannot clash with
        // ids drawn by other tests in the run.
        queue.setId(DownloadManager.idGenerator.nextQueueId());
        // The frequency field carries the queue's limit on tasks running at once, as the first
        // test's maxRunning check shows.
        queue.setFrequency(limit);
        queue.setStatus(0);
        // copyToRealm returns the managed copy; items must be added to that copy for the links to
        // be stored.
        queue = realm.copyToRealm(queue);
        for (int id : taskIds) {
            DownloadItem item = realm.where(DownloadItem.class).equalTo("id", id).findFirst();
            // Group level marks membership: a plain item becomes 1 when queued, and an item
            // already at 2 from addSchedule becomes 3. addSchedule mirrors this, turning 0 into 2
            // and anything else into 3.
            item.setGroupLevel(item.getGroupLevel() == 2 ? 3 : 1);
            queue.addItem(item);
        }
        realm.commitTransaction();
        realm.close();
        return queue.getId();
    }

    /**
     * Looks the queue up again on each call, so every poll reads the stored row rather than a copy
     * held by the test.
     */
    private static DownloadTask queue(int id) {
        return Realm.getDefaultInstance().where(DownloadTask.class).equalTo("id", id).findFirst();
    }

    /**
     * Counts every item in states 3, 5, 6, 7 or 16 and up as running, across all items rather than
     * only this queue's. It records the peak as a side effect of polling and reports done once the
     * queue's status reaches 2.
     */
    private boolean queueDone(int id) {
        int running = (int) Realm.getDefaultInstance().where(DownloadItem.class).in("state", new Integer[] {3, 5, 6, 7})
                .or().greaterThanOrEqualTo("state", 16).count();
        maxRunning[0] = Math.max(maxRunning[0], running);
        return queue(id).getStatus() == 2;
    }

    @Test public void queueRunsItsTasksWithinItsLimitAndCompletes() throws Exception {
        final int queueId = addQueue(1, engine.addTask(engine.url("/file")), engine.addTask(engine.url("/plain.bin")));
        engine.send(ActionType.START_QUEUE, "queue_id", queueId);
        Engine.await(() -> queueDone(queueId));

        // With a limit of 1 and two tasks, the peak of running items must never exceed one, and
        // both items must end in state 8.
        assertEquals(1, maxRunning[0]);
        assertEquals(2, queue(queueId).getItems().where().equalTo("state", 8).count());
    }

    @Test public void pausedQueueRedownloads() throws Exception {
        // A nonzero slow is set before starting, so the wait for state 3 can catch a task
        // mid-transfer and the pause lands while tasks run.
        engine.slow = 150;
        final int queueId = addQueue(2, engine.addTask(engine.url("/file")), engine.addTask(engine.url("/plain.bin")));
        engine.send(ActionType.START_QUEUE, "queue_id", queueId);
        Engine.await(() -> queue(queueId).getItems().where().equalTo("state", 3).count() > 0);
        engine.send(ActionType.PAUSE_QUEUE, "queue_id", queueId);
        Engine.await(() -> queue(queueId).getStatus() == 0 && queue(queueId).getItems().where().equalTo("state", 3).count() == 0);
        // Paused workers still end their last read; the redownload starts once they have.
        Engine.await(Engine::threadsEnded);

        engine.slow = 0;
        // slow is cleared before the redownload so it finishes quickly, and the queue must reach
        // status 2 with both items back in state 8.
        engine.send(ActionType.REDOWNLOAD_QUEUE, "queue_id", queueId);
        Engine.await(() -> queue(queueId).getStatus() == 2);
        assertEquals(2, queue(queueId).getItems().where().equalTo("state", 8).count());
    }

    /**
     * Robolectric backs this manager with ShadowAlarmManager, so alarms set here can be listed,
     * fired and reset by the tests.
     */
    private final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);

    /** A running schedule of one task, stored and armed as DialogNewSchedule does with "start now". */
    private int addSchedule(int taskId, long when) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        DownloadQueue schedule = new DownloadQueue();
        schedule.setId(DownloadManager.idGenerator.nextScheduleId());
        // A null label keeps the schedule unnamed; only the trigger time matters to these tests.
        schedule.setLabelAndWhen(null, when);
        schedule.setActive(true);
        schedule.setItem(realm.where(DownloadItem.class).equalTo("id", taskId).findFirst());
        // Schedule membership sets level 2 on a free item and 3 on an item already queued,
        // matching the rule addQueue applies from the other side.
        schedule.getItem().setGroupLevel(schedule.getItem().getGroupLevel() == 0 ? 2 : 3);
        realm.insertOrUpdate(schedule);
        realm.commitTransaction();
        realm.close();
        // The schedule id is the request code, so each schedule gets its own PendingIntent and
        // alarm. FLAG_UPDATE_CURRENT only refreshes the extras of the same schedule's intent.
        alarms.set(AlarmManager.RTC_WAKEUP, when, PendingIntent.getBroadcast(engine.context, schedule.getId(),
                new Intent(engine.context, AppReceiver.class).putExtra("scheduleId", schedule.getId()),
                PendingIntent.FLAG_UPDATE_CURRENT));
        return schedule.getId();
    }

    private static DownloadQueue schedule(int id) {
        return Realm.getDefaultInstance().where(DownloadQueue.class).equalTo("id", id).findFirst();
    }

    @Test public void scheduleAlarmStartsItsTaskThroughTheService() throws Exception {
        final int taskId = engine.addTask(engine.url("/file"));
        int scheduleId = addSchedule(taskId, System.currentTimeMillis() + 120000);

        // Any network is allowed here, so the network check cannot stop the schedule after the
        // alarm fires.
        PreferenceManager.getDefaultSharedPreferences(engine.context).edit().putBoolean("use_any_avail_network", true).commit();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        final Intent[] started = new Intent[1];
        // The receiver may start the service after the fire call returns, so the test polls for it
        // and keeps the intent it finds.
        Engine.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Intent start = started[0];
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals(ActionType.SCHEDULE_NOW, start.getParcelableExtra("receive_task_from_activity_to_service"));
        // Robolectric only records startService calls, so the recorded intent is delivered to the
        // service by hand to let the download run.
        engine.service.withIntent(start).startCommand(0, 1);

        Engine.await(() -> Engine.task(taskId).getState() == 8);
        // After running its task the schedule is left inactive.
        assertFalse(schedule(scheduleId).isActive());
    }

    @Test public void runningQueueKeptWhenItsScheduleIsDeletedCompletes() throws Exception {
        engine.slow = 150;
        final int queueId = addQueue(1, engine.addTask(engine.url("/file")));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Here the schedule wraps a queue rather than a single item, and the queue is flagged as
        // scheduled to match.
        DownloadQueue schedule = new DownloadQueue(queue(queueId), null, System.currentTimeMillis() + 120000);
        schedule.setId(DownloadManager.idGenerator.nextScheduleId());
        queue(queueId).setScheduled(true);
        realm.insertOrUpdate(schedule);
        realm.commitTransaction();
        engine.send(ActionType.START_QUEUE, "queue_id", queueId);
        Engine.await(() -> queue(queueId).getItems().where().equalTo("state", 3).count() > 0);
        // "Delete the queues too" deletes only queues that are not running.
        realm.beginTransaction();
        DownloadManager.removeSchedules(engine.context, realm, Collections.singletonList(schedule.getId()), false, true, false);
        realm.commitTransaction();
        engine.slow = 0;
        // The queue survives the removal of its schedule, and its running task still brings it to
        // status 2.
        Engine.await(() -> queueDone(queueId));
    }

    @Test public void stopScheduleCancelsItsAlarmAndBootRestoresIt() throws Exception {
        int scheduleId = addSchedule(engine.addTask(engine.url("/file")), System.currentTimeMillis() + 120000);
        engine.send(ActionType.STOP_SCHEDULE, "schedule_id", scheduleId);
        // Stopping cancels the alarm and deactivates the schedule.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(schedule(scheduleId).isActive());

        // Starting it again reactivates the schedule and arms exactly one alarm.
        engine.send(ActionType.SCHEDULE_NOW, "schedule_id", scheduleId);
        assertTrue(schedule(scheduleId).isActive());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Clearing all shadow alarms is how a reboot is simulated; only the boot broadcast can
        // bring the alarm back.
        ShadowAlarmManager.reset();
        PreferenceManager.getDefaultSharedPreferences(engine.context).edit().putBoolean("restart_schedule_on_boot", true).commit();
        new AppReceiver().onReceive(engine.context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The restored alarm fires at the time stored on the schedule, not at a time computed
        // anew.
        assertEquals(schedule(scheduleId).getWhen(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test public void eachRunningScheduleHasItsOwnAlarmAndStoppingOneLeavesTheOther() throws Exception {
        int first = addSchedule(engine.addTask(engine.url("/file")), System.currentTimeMillis() + 120000);
        int second = addSchedule(engine.addTask(engine.url("/plain.bin")), System.currentTimeMillis() + 180000);
        // One action can carry several schedule ids, and each id is stopped or started on its own.
        engine.send(ActionType.STOP_SCHEDULE, "schedule_id", first, second);
        engine.send(ActionType.SCHEDULE_NOW, "schedule_id", first, second);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        engine.send(ActionType.STOP_SCHEDULE, "schedule_id", first);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The alarm left is the second schedule's, identified by the scheduleId extra inside its
        // PendingIntent.
        assertEquals(second, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("scheduleId", 0));
    }

    @Test public void scheduleNeedingWifiWaitsForItsConnectionBeforeStarting() throws Exception {
        // Wi-Fi is on but the device is on mobile data, and no network is saved for schedules.
        PreferenceManager.getDefaultSharedPreferences(engine.context).edit().putBoolean("use_any_avail_network", false).commit();
        // The Wi-Fi and mobile-data state described above comes from Robolectric's default
        // connectivity shadow; the test itself only turns off use_any_avail_network.
        final int scheduleId = addSchedule(engine.addTask(engine.url("/file")), System.currentTimeMillis() + 120000);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Firing the alarm deactivates the schedule even though its task does not start.
        Engine.await(() -> !schedule(scheduleId).isActive());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Twenty-five seconds of main-looper time pass without the service starting, and the
        // notification with id -3 is then expected to be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        NotificationManager notifications = (NotificationManager) engine.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(-3));
    }

    @Test public void cancellingAQueuesLastUnfinishedTaskCompletesTheQueue() throws Exception {
        final int done = engine.addTask(engine.url("/file"));
        // The first task is downloaded before the queue exists, so the queue starts with one
        // finished item and one pending one.
        engine.send(ActionType.DOWNLOAD, "task_id", done);
        Engine.await(() -> Engine.task(done).getState() == 8);
        int pending = engine.addTask(engine.url("/plain.bin"));
        int queueId = addQueue(1, done, pending);

        // as the task list's delete does
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Cancelling the only unfinished member leaves nothing to run, so the queue must already
        // be at status 2 when the transaction commits.
        DownloadManager.cancelTasks(engine.context, realm, Collections.singletonList(pending), false);
        realm.commitTransaction();
        realm.close();
        assertEquals(2, queue(queueId).getStatus());
    }

    @Test public void queueSurvivesParceling() {
        Parcel parcel = Parcel.obtain();
        new DownloadTask("q").writeToParcel(parcel, 0);
        // Writing leaves the parcel positioned at its end, so it is rewound before the copy reads
        // it.
        parcel.setDataPosition(0);
        DownloadTask copy = DownloadTask.CREATOR.createFromParcel(parcel);
        assertEquals("q", copy.getName());
        // The item list of the copy is empty rather than null, so callers can iterate it without a
        // check.
        assertTrue(copy.getItems().isEmpty());
    }
}
