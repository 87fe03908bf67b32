/*
 * Exercises the schedule screen's two tabs, one for task schedules and one for queue schedules,
 * using schedules stored by the schedule helper. On the task tab each action runs on a long-press
 * selection through the fragment's private action mode. Start now and stop send service requests
 * carrying the schedule id. Edit opens the schedule dialog and stores the new label. Delete
 * removes the schedule and frees its task. The queue tab is then checked for its row title and
 * pause text.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.dialog.DialogNewSchedule;
import com.daltano.wdm.fragment.FragmentSchedule;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleListTest {

    @Test
    public void taskAndQueueSchedulesStartNowStopEditDelete() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        int task = Jobs.task(realm, "song", "http://127.0.0.1:9/song.mp3");
        int queue = Jobs.queue(realm, "Night");
        // One hour ahead, 3,600,000 ms.
        long when = System.currentTimeMillis() + 3600_000L;
        int taskSchedule = schedule(realm, when, "work", realm.where(DownloadItem.class).equalTo("id", task).findFirst(), null);
        schedule(realm, when, null, null, realm.where(DownloadTask.class).equalTo("id", queue).findFirst());
        // Only the queue schedule has a queue set, so this finds it; 65 s is expected to read as 1
        // min 5 s on its row.
        realm.executeTransaction(r -> r.where(DownloadQueue.class).isNotNull("queue").findFirst().setPauseSeconds(65));
        List<Intent> sent = Jobs.serviceRequests();
        MainActivity activity = Jobs.main();
        Jobs.drawer(activity, R.id.schedule);

        TabLayout tabs = activity.findViewById(android.R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        FragmentSchedule tasks = Jobs.shown(activity, FragmentSchedule.class);
        RecyclerView list = tasks.getView().findViewById(R.id.recycler_view);
        // Two children on the task tab: the ad row plus the one task schedule.
        Jobs.await(5000, () -> list.getAdapter() != null && list.getChildCount() == 2);
        // The row title is expected to be the file name from the task URL, not the stored name
        // "song".
        assertEquals("song.mp3", title(list, 1));

        Jobs.longPress(list, list.getChildAt(1));
        actionMode(tasks).getMenu().performIdentifierAction(R.id.action_resume, 0);
        Jobs.idle();
        assertEquals(ActionType.SCHEDULE_NOW, last(sent).getParcelableExtra("receive_task_from_activity_to_service"));
        assertEquals(Collections.singletonList(taskSchedule), last(sent).getIntegerArrayListExtra("schedule_id"));
        // Start now also closes the action mode, so the next action needs a new long press.
        assertNull(actionMode(tasks));

        Jobs.longPress(list, list.getChildAt(1));
        actionMode(tasks).getMenu().performIdentifierAction(R.id.action_pause, 0);
        Jobs.idle();
        assertEquals(ActionType.STOP_SCHEDULE, last(sent).getParcelableExtra("receive_task_from_activity_to_service"));
        assertEquals(Collections.singletonList(taskSchedule), last(sent).getIntegerArrayListExtra("schedule_id"));

        Jobs.longPress(list, list.getChildAt(1));
        actionMode(tasks).getMenu().performIdentifierAction(R.id.action_edit, 0);
        Jobs.idle();
        // The dialog is a framework fragment, found through getFragmentManager under its tag. Its
        // dialog is a MaterialDialog whose label field is read and edited directly.
        DialogNewSchedule edit = (DialogNewSchedule) activity.getFragmentManager().findFragmentByTag("dlg_add_new_sch");
        MaterialDialog editor = (MaterialDialog) edit.getDialog();
        assertEquals("work", ((EditText) editor.findViewById(R.id.editor_label)).getText().toString());
        ((EditText) editor.findViewById(R.id.editor_label)).setText("home");
        editor.getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.await(5000, () -> "home".equals(realm.where(DownloadQueue.class).equalTo("id", taskSchedule).findFirst().getLabel()));

        // Edit leaves the action mode open with the row still selected.
        actionMode(tasks).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // One schedule is left (the queue's) and one child (the ad row). The task's group level
        // drops from the 2 set by the helper to 0.
        Jobs.await(5000, () -> realm.where(DownloadQueue.class).count() == 1 && list.getChildCount() == 1);
        assertEquals(0, realm.where(DownloadItem.class).equalTo("id", task).findFirst().getGroupLevel());

        tabs.getTabAt(1).select();
        Jobs.idle();
        FragmentSchedule queues = Jobs.shown(activity, FragmentSchedule.class);
        RecyclerView queueList = queues.getView().findViewById(R.id.recycler_view);
        // One child only, because this tab has no ad row.
        Jobs.await(5000, () -> queueList.getAdapter() != null && queueList.getChildCount() == 1);
        // Only the task tab carries the ad row.
        assertEquals("Night", title(queueList, 0));
        // 65 seconds split into 1 minute and 5 seconds.
        assertEquals("Pauses after 1 min 5 s", ((TextView) queueList.getChildAt(0).findViewById(R.id.tv_pause_after)).getText().toString());
        realm.close();
    }

    /** A schedule row as the new-schedule dialog stores it. */
    static int schedule(Realm realm, long when, String label, DownloadItem task, DownloadTask queue) {
        // The schedule is built unmanaged outside the transaction, taking its id from
        // DownloadManager's generator.
        DownloadQueue schedule = new DownloadQueue();
        schedule.setId(DownloadManager.idGenerator.nextScheduleId());
        schedule.setLabelAndWhen(label, when);
        realm.executeTransaction(r -> {
            // A non-null task wins; otherwise queue must be non-null or this throws. The managed
            // task or queue is changed inside the transaction because Realm only accepts writes to
            // managed objects there.
            if (task != null) {
                schedule.setItem(task);
                task.setGroupLevel(2);
            } else {
                schedule.setQueue(queue);
                queue.setScheduled(true);
            }
            // insertOrUpdate stores a copy of the unmanaged schedule, and the id returned below is
            // read from the unmanaged object itself.
            r.insertOrUpdate(schedule);
        });
        return schedule.getId();
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.title)).getText().toString();
    }

    private static Intent last(List<Intent> sent) {
        return sent.get(sent.size() - 1);
    }

    private static ActionMode actionMode(FragmentSchedule fragment) throws Exception {
        Field field = FragmentSchedule.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    @Test
    public void listLeftBeforeItsFirstLoad() {
        // As in the queue list test, there are no assertions of its own, so it passes unless the
        // helper throws.
        Jobs.leaveBeforeFirstLoad(Jobs.main(), FragmentSchedule.newInstanceByTabsFilter(6));
    }
}
