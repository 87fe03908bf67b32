/*
 * Drives the queue detail screen end to end under Robolectric against the default Realm. After
 * each step it checks both the stored queue and the visible rows. Each test stores tasks and a
 * queue through Jobs and then opens the details in one of three ways: from the queue list, from an
 * explicit id extra, or in the two-pane layout. It then works the add dialog, reorder mode, action
 * mode and delete confirmation through the options or toolbar menu. Realm writes finish
 * asynchronously, so every change is followed by Jobs.idle or a polled Jobs.await before the
 * asserts. The helpers ids and field are shared by all tests, and clear empties both model tables
 * for tests that need a known start.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityQueueDetail;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.adapter.TaskRecyclerViewAdapter;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.helper.ReorderCallback;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueDetailsTest {

    @Test
    public void detailsAddReorderRemoveStartAndDelete() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Each call stores one task and returns its id, which is the value the queue's member list
        // and the assertions compare against, in creation order a, b, c.
        int a = Jobs.task(realm, "a", "http://127.0.0.1:9/a"), b = Jobs.task(realm, "b", "http://127.0.0.1:9/b"),
                c = Jobs.task(realm, "c", "http://127.0.0.1:9/c");
        int id = Jobs.queue(realm, "Q");
        // Captured service intents collect in this list as the screen sends them, so later checks
        // read its last entry for the most recent request.
        List<Intent> sent = Jobs.serviceRequests();

        MainActivity main = Jobs.main();
        Jobs.drawer(main, R.id.queue);
        RecyclerView queues = Jobs.shown(main, com.daltano.wdm.fragment.FragmentQueue.class).getView().findViewById(R.id.recycler_view);
        // Two children are expected: the ad header at row 0 and the single queue at row 1, which
        // the tap below opens.
        Jobs.await(5000, () -> queues.getChildCount() == 2);
        Jobs.tap(queues, queues.getChildAt(1));
        // Under Robolectric the tap only records the detail activity's intent, so the activity is
        // built by hand from that same intent and the queue id travels with it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityQueueDetail.class.getName(), open.getComponent().getClassName());

        ActivityQueueDetail activity = Robolectric.buildActivity(ActivityQueueDetail.class, open).setup().get();
        Jobs.idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_add));
        Jobs.idle();
        // Ticks the first three entries, and the queue must then hold them in the order a, b, c.
        // The group level of a goes from 0 to 1 once it is queued.
        Jobs.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0, 1, 2);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> list.getChildCount() == 3);
        assertEquals(Arrays.asList(a, b, c), ids(realm, id));
        assertEquals(1, realm.where(DownloadItem.class).equalTo("id", a).findFirst().getGroupLevel());

        // Reorder: drag "c" up over "b" and then over "a", as the ItemTouchHelper reports it.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_reorder));
        Jobs.idle();
        // The callback is read reflectively because the activity keeps it in a private field, and
        // onMove is called directly in place of a touch drag.
        ReorderCallback drag = (ReorderCallback) field(activity, "reorderCallback");
        // Worked trace: [a, b, c] becomes [a, c, b] after moving position 2 to 1, then [c, a, b]
        // after moving 1 to 0. That last order is what the OK step must store.
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1)));
        Jobs.idle();
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0)));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_reorder_ok));
        // The stored order is awaited first and the first row's title after it, because the list
        // only refreshes once the write has landed.
        Jobs.await(5000, () -> ids(realm, id).equals(Arrays.asList(c, a, b)));
        Jobs.await(5000, () -> "c".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(android.R.id.title)).getText().toString()));

        // Remove "a" by unticking it.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_add));
        Jobs.idle();
        Jobs.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
        Jobs.await(5000, () -> ids(realm, id).equals(Arrays.asList(c, b)));
        // Leaving the queue drops the group level of a from 1 back to 0.
        assertEquals(0, realm.where(DownloadItem.class).equalTo("id", a).findFirst().getGroupLevel());
        Jobs.await(5000, () -> list.getChildCount() == 2);

        // Start the queue, then start and pause a selected task.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_resume));
        Jobs.idle();
        // The resume menu sends the whole queue as one START_QUEUE request with its id in
        // queue_id, rather than a request per task.
        assertEquals(ActionType.START_QUEUE, sent.get(sent.size() - 1).getParcelableExtra("receive_task_from_activity_to_service"));
        assertEquals(Collections.singletonList(id), sent.get(sent.size() - 1).getIntegerArrayListExtra("queue_id"));
        // The queue is now [c, b], so row 1 holds b. The action mode's resume sends DOWNLOAD for
        // just that task's id.
        Jobs.longPress(list, list.getChildAt(1));
        ((ActionMode) field(activity, "actionMode")).getMenu().performIdentifierAction(R.id.action_resume, 0);
        Jobs.idle();
        assertEquals(ActionType.DOWNLOAD, sent.get(sent.size() - 1).getParcelableExtra("receive_task_from_activity_to_service"));
        assertEquals(Collections.singletonList(b), sent.get(sent.size() - 1).getIntegerArrayListExtra("task_id"));

        // Confirming the delete closes the activity, and the count check expects no DownloadTask
        // left at all.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.await(5000, activity::isFinishing);
        assertEquals(0, realm.where(DownloadTask.class).count());
        realm.close();
    }

    /**
     * Returns the member ids in their stored order. Realm's findFirst yields null when no queue
     * has that id, so this then throws a NullPointerException.
     */
    private static List<Integer> ids(Realm realm, int queueId) {
        List<Integer> ids = new ArrayList<>();
        for (DownloadItem item : realm.where(DownloadTask.class).equalTo("id", queueId).findFirst().getItems())
            ids.add(item.getId());
        return ids;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void addDialogKeepsQueuedTasksAndDraggedRowsFollowChanges() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Starts from empty tables so the queue and tasks created below are the only rows.
        clear(realm);
        int a = Jobs.task(realm, "a", "http://127.0.0.1:9/a"), b = Jobs.task(realm, "b", "http://127.0.0.1:9/b"),
                c = Jobs.task(realm, "c", "http://127.0.0.1:9/c");
        // a starts at group level 2 before it joins the queue. The level expected after adding is
        // 3, so being queued adds 1, just as 0 became 1 in the first test.
        realm.executeTransaction(r -> r.where(DownloadItem.class).equalTo("id", a).findFirst().setGroupLevel(2));
        int id = Jobs.queue(realm, "Q");
        ActivityQueueDetail activity = Robolectric.buildActivity(ActivityQueueDetail.class,
                new Intent().putExtra("id", id)).setup().get();
        Jobs.idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_add));
        Jobs.idle();
        Jobs.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0, 1, 2);
        Jobs.await(5000, () -> ids(realm, id).equals(Arrays.asList(a, b, c)));
        assertEquals(3, realm.where(DownloadItem.class).equalTo("id", a).findFirst().getGroupLevel());

        // OK with the queued tasks left checked keeps them and their status.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_add));
        Jobs.idle();
        Jobs.pick((MaterialDialog) ShadowDialog.getLatestDialog());
        boolean[] stored = {false}; // async transactions run in turn, so this one follows the dialog's
        // Nothing changes on screen after an untouched OK, so there is no row count to wait for.
        // This empty transaction's success callback is the signal instead.
        realm.executeTransactionAsync(r -> { }, () -> stored[0] = true);
        Jobs.await(5000, () -> stored[0]);
        assertEquals(Arrays.asList(a, b, c), ids(realm, id));
        assertEquals(3, realm.where(DownloadItem.class).equalTo("id", a).findFirst().getGroupLevel());

        // While reordering, a change to a moved task updates its own row.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Three children, one per member, since the detail list has no ad row.
        Jobs.await(5000, () -> list.getChildCount() == 3);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_reorder));
        Jobs.idle();
        ReorderCallback drag = (ReorderCallback) field(activity, "reorderCallback");
        // Moving position 2 to 1 turns the adapter's [a, b, c] into [a, c, b], so b now sits at
        // position 2.
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1)));
        Jobs.idle();
        // Setting b's state to 8 must refresh the row b occupies after the drag, not position 1
        // where it sat before.
        realm.executeTransaction(r -> r.where(DownloadItem.class).equalTo("id", b).findFirst().setState(8));
        Jobs.idle();
        TaskRecyclerViewAdapter adapter = (TaskRecyclerViewAdapter) list.getAdapter();
        // Position 1 still shows c after the change, so the refresh did not undo the drag.
        assertEquals("c", adapter.getItem(1).name);
        assertEquals(8, adapter.getItem(2).status);

        clear(realm);
        realm.close();
    }

    /** The queue's details beside the queue list where the resources say tablet. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void twoPaneAddKeepsMembersAndTheirStateAndDeleteRemovesTasks() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        clear(realm);
        int a = Jobs.task(realm, "a", "http://127.0.0.1:9/a"), b = Jobs.task(realm, "b", "http://127.0.0.1:9/b");
        int id = Jobs.queue(realm, "Q");
        // "a" is scheduled on its own.
        realm.executeTransaction(r -> r.where(DownloadItem.class).equalTo("id", a).findFirst().setGroupLevel(2));
        MainActivity main = Jobs.main();
        Jobs.drawer(main, R.id.queue);
        // In two-pane mode the queue list is found by the master fragment tag rather than through
        // Jobs.shown. Tapping a queue fills the details_queue fragment in place instead of
        // starting an activity.
        RecyclerView queues = ((android.support.v4.app.Fragment) main.getSupportFragmentManager().findFragmentByTag("tag_master")).getView().findViewById(R.id.recycler_view);
        Jobs.await(10000, () -> queues.getChildCount() == 2);
        Jobs.tap(queues, queues.getChildAt(1));
        android.view.View details = main.getSupportFragmentManager().findFragmentByTag("details_queue").getView();
        // Menu actions go through the details fragment's own toolbar, because there is no separate
        // detail activity whose options menu could be used.
        Menu menu = ((android.support.v7.widget.Toolbar) details.findViewById(R.id.toolbar)).getMenu();
        RecyclerView list = details.findViewById(R.id.recycler_view);

        menu.performIdentifierAction(R.id.action_add, 0);
        Jobs.idle();
        // Ticking only index 0 makes a the sole member.
        Jobs.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        Jobs.await(10000, () -> ids(realm, id).equals(Collections.singletonList(a)));
        // Adding "b" keeps the member "a" scheduled and queued.
        menu.performIdentifierAction(R.id.action_add, 0);
        Jobs.idle();
        Jobs.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
        Jobs.await(10000, () -> ids(realm, id).equals(Arrays.asList(a, b)));
        // Level 3 is the scheduled 2 plus the queued 1, matching the single-pane test.
        assertEquals(3, realm.where(DownloadItem.class).equalTo("id", a).findFirst().getGroupLevel());
        // OK on the untouched dialog keeps the queue as it is.
        menu.performIdentifierAction(R.id.action_add, 0);
        Jobs.idle();
        Jobs.pick((MaterialDialog) ShadowDialog.getLatestDialog());
        // The screen may turn again once the change is stored.
        Jobs.await(10000, () -> main.getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The stored order must still read a, b after the untouched OK.
        assertEquals(Arrays.asList(a, b), ids(realm, id));

        // Deleting the selected "a" with only "Delete the tasks too" checked removes the task.
        Jobs.longPress(list, list.getChildAt(0));
        menu.performIdentifierAction(R.id.action_delete, 0);
        Jobs.idle();
        Jobs.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
        Jobs.await(10000, () -> realm.where(DownloadItem.class).equalTo("id", a).count() == 0);
        // b stays as the only member, so the queue itself survives the delete.
        assertEquals(Collections.singletonList(b), ids(realm, id));
        clear(realm);
        realm.close();
    }

    /** The stored tasks and queues live on from test to test. */
    private static void clear(Realm realm) {
        // Both tables are emptied in one transaction.
        realm.executeTransaction(r -> {
            r.where(DownloadItem.class).findAll().deleteAllFromRealm();
            r.where(DownloadTask.class).findAll().deleteAllFromRealm();
        });
    }
}
