/*
 * With the sw600dp qualifier the tablet resources apply, so the Labels page keeps its list (tag
 * "tag_master") and the details of the tapped label (tag "details_label") side by side inside
 * MainActivity. The first test checks that a tap opens the details in place, that rename trims its
 * input and updates both panes, and that delete removes the details fragment. The second checks
 * that the details toolbar serves the action mode of whichever tab is selected: select-all on
 * tasks and queues, and stop and edit on a schedule, with the broadcast sent to the service
 * recorded.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.fragment.FragmentLabelDetails;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** Label details beside the label list where the resources say tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class LabelTwoPaneTest {

    @Test
    public void labelDetailsOpenBesideTheListRenameAndDelete() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        int task = Jobs.task(realm, "a", "http://127.0.0.1:9/a.zip");
        // Only one task carries the label, so there is one label row and one task row.
        realm.executeTransaction(r -> r.where(DownloadItem.class).equalTo("id", task).findFirst().setLabel("work"));
        MainActivity main = Jobs.main();
        Jobs.drawer(main, R.id.labels);
        FragmentLabel labels = (FragmentLabel) main.getSupportFragmentManager().findFragmentByTag("tag_master");
        RecyclerView list = labels.getView().findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> list.getChildCount() == 1);

        Jobs.tap(list, list.getChildAt(0));
        // No activity started: in two-pane mode the details open inside MainActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
        FragmentLabelDetails details = (FragmentLabelDetails) main.getSupportFragmentManager().findFragmentByTag("details_label");
        Toolbar toolbar = details.getView().findViewById(R.id.toolbar);
        assertEquals("work", toolbar.getTitle());
        RecyclerView tasks = details.getView().findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> tasks.getChildCount() == 1);

        // performIdentifierAction runs the menu item's action the way a tap on it does.
        toolbar.getMenu().performIdentifierAction(R.id.action_edit_label, 0);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The padded input comes out as "job" in the checks below, so rename trims leading and
        // trailing spaces.
        rename.getInputEditText().setText(" job ");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        Jobs.await(5000, () -> "job".equals(toolbar.getTitle()));
        // The list pane picks up the new name too.
        Jobs.await(5000, () -> "job".equals(((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString()));

        toolbar.getMenu().performIdentifierAction(R.id.action_delete_label, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting the label removes the details fragment from the activity.
        Jobs.await(5000, () -> main.getSupportFragmentManager().findFragmentByTag("details_label") == null);
        // The task row is kept, and its label is now null.
        assertNull(realm.where(DownloadItem.class).equalTo("id", task).findFirst().getLabel());
        Jobs.await(5000, () -> list.getChildCount() == 0);
        realm.close();
    }

    /** The label's toolbar acts for the page under the selected tab while in action mode. */
    @Test
    public void actionModeSelectsAllTasksAndQueuesAndStopsAndEditsSchedules() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        int task = Jobs.task(realm, "a", "http://127.0.0.1:9/a.zip"), queue = Jobs.queue(realm, "Night");
        // The schedule is built outside the transaction so its id can be compared later; setItem
        // runs inside, where the task can be read as a managed row.
        DownloadQueue schedule = new DownloadQueue();
        schedule.setId(DownloadManager.idGenerator.nextScheduleId());
        schedule.setLabelAndWhen("work", System.currentTimeMillis() + 3600_000L);
        realm.executeTransaction(r -> {
            schedule.setItem(r.where(DownloadItem.class).equalTo("id", task).findFirst());
            r.insertOrUpdate(schedule);
            r.where(DownloadTask.class).equalTo("id", queue).findFirst().setLabel("work");
            r.where(DownloadItem.class).equalTo("id", task).findFirst().setLabel("work");
        });
        // Registered before the screens open, so it catches every broadcast the details pages
        // send.
        List<Intent> sent = Jobs.serviceRequests();
        MainActivity main = Jobs.main();
        Jobs.drawer(main, R.id.labels);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tag_master").getView().findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> list.getChildCount() == 1);
        Jobs.tap(list, list.getChildAt(0));
        FragmentLabelDetails details = (FragmentLabelDetails) main.getSupportFragmentManager().findFragmentByTag("details_label");
        Toolbar toolbar = details.getToolbar();
        TabLayout tabs = details.getView().findViewById(android.R.id.tabs);

        RecyclerView tasks = page(details, tabs, 0);
        Jobs.await(5000, () -> tasks.getChildCount() > 0);
        // A long press on a task row starts action mode; select-all then covers the one task, so
        // the title reads the count 1.
        Jobs.longPress(tasks, tasks.getChildAt(tasks.getChildCount() - 1));
        toolbar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(main.getString(R.string.selected_count, 1), toolbar.getTitle().toString());
        // Action mode is left before switching tabs, so each page starts its own.
        details.exitActionMode();

        RecyclerView queues = page(details, tabs, 1);
        // Row 0 is the ad header.
        Jobs.await(5000, () -> queues.getChildCount() == 2);
        // The queue row is child 1.
        Jobs.longPress(queues, queues.getChildAt(1));
        toolbar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(main.getString(R.string.selected_count, 1), toolbar.getTitle().toString());
        details.exitActionMode();

        RecyclerView schedules = page(details, tabs, 2);
        Jobs.await(5000, () -> schedules.getChildCount() == 1);
        Jobs.longPress(schedules, schedules.getChildAt(0));
        // On the schedule page the pause item sends STOP_SCHEDULE to the service, carrying the ids
        // of the selected schedules.
        toolbar.getMenu().performIdentifierAction(R.id.action_pause, 0);
        Jobs.idle();
        // The check uses the last recorded intent, which is the broadcast sent just now.
        assertEquals(ActionType.STOP_SCHEDULE, sent.get(sent.size() - 1).getParcelableExtra("receive_task_from_activity_to_service"));
        assertEquals(Collections.singletonList(schedule.getId()), sent.get(sent.size() - 1).getIntegerArrayListExtra("schedule_id"));
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        Jobs.idle();
        // The edit dialog lives in the framework FragmentManager, not the support one.
        assertNotNull(main.getFragmentManager().findFragmentByTag("dlg_add_new_sch"));
        // Closed here, so that its pages let go of what they registered within this test.
        main.getSupportFragmentManager().popBackStackImmediate();
        realm.close();
    }

    /** Selects the tab and returns the list of its page. */
    private static RecyclerView page(FragmentLabelDetails details, TabLayout tabs, int position) {
        tabs.getTabAt(position).select();
        Jobs.idle();
        return FragmentLabelDetails.findFragmentAtPosition(details.getChildFragmentManager(), position).getView().findViewById(R.id.recycler_view);
    }
}
