/*
 * Checks the queue list screen: its tab count, its row order, and the action mode acting on a
 * selection. Two queues are written straight to Realm, and the main activity is opened on the
 * queue drawer entry. The visible tab's FragmentQueue supplies the list. Its private actionMode is
 * read by reflection after each long press so that menu actions can be performed on it. The
 * captured service intents show what pause sent, and the Realm count shows what delete removed.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.fragment.FragmentQueue;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueListTest {

    @Test
    public void queueTabsListQueuesAndActionModeActsOnSelection() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (int id = 1; id <= 2; id++) {
                // Alpha gets id 1, status 1 and a date 1 s after the epoch, while Beta gets id 2,
                // status 0 and 2 s, so the date order puts Alpha first.
                DownloadTask queue = new DownloadTask(id == 1 ? "Alpha" : "Beta");
                queue.setId(id);
                queue.setStatus(id == 1 ? 1 : 0);
                queue.setDate(new Date(id * 1000L));
                r.insertOrUpdate(queue);
            }
        });
        List<Intent> sent = Jobs.serviceRequests();
        MainActivity activity = Jobs.main();
        Jobs.drawer(activity, R.id.queue);

        TabLayout tabs = activity.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        FragmentQueue all = Jobs.shown(activity, FragmentQueue.class);
        RecyclerView list = all.getView().findViewById(R.id.recycler_view);
        // Three children are expected: the ad header plus the two queues.
        Jobs.await(5000, () -> list.getAdapter() != null && list.getChildCount() == 3);
        // Row 0 is the ad header; the default sort lists queues by date, oldest first.
        assertEquals("Alpha", ((TextView) list.getChildAt(1).findViewById(android.R.id.title)).getText().toString());

        Jobs.longPress(list, list.getChildAt(1));
        ActionMode mode = actionMode(all);
        // Select all widens the one long-pressed row to both queues, so the title shows the
        // selected count 2.
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(activity.getString(R.string.selected_count, 2), mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_pause, 0);
        Jobs.idle();
        Intent pause = sent.get(sent.size() - 1);
        assertEquals(ActionType.PAUSE_QUEUE, pause.getParcelableExtra("receive_task_from_activity_to_service"));
        // Both ids go out in list order, 1 then 2, in a single PAUSE_QUEUE request.
        assertEquals(Arrays.asList(1, 2), pause.getIntegerArrayListExtra("queue_id"));

        // Row 2 is Beta. A fresh long press opens a new action mode, so the field is read again.
        Jobs.longPress(list, list.getChildAt(2));
        mode = actionMode(all);
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Only Alpha remains: one stored queue and two children (the ad header and Alpha).
        // Selection mode has ended as well.
        Jobs.await(5000, () -> realm.where(DownloadTask.class).count() == 1);
        Jobs.await(5000, () -> list.getChildCount() == 2);
        assertEquals("Alpha", ((TextView) list.getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        assertTrue(!all.isSelectionMode());
        realm.close();
    }

    private static ActionMode actionMode(FragmentQueue fragment) throws Exception {
        Field field = FragmentQueue.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    @Test
    public void listLeftBeforeItsFirstLoad() {
        // There are no assertions here, so the test passes unless Jobs.leaveBeforeFirstLoad throws
        // for a tab 0 queue list.
        Jobs.leaveBeforeFirstLoad(Jobs.main(), FragmentQueue.newTabInstance(0));
    }
}
