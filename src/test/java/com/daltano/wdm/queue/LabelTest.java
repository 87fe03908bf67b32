/*
 * Walks one label through the phone layout. It seeds two tasks, a queue and a schedule that all
 * carry "work", checks the counts on the label's row, opens ActivityLabelDetail and checks each of
 * its three tabs. It then renames and deletes the label and checks Realm and the label list after
 * each step. One Realm instance stays open for the whole method to read rows the screens change,
 * and the main activity's list is checked again after actions taken in the details screen.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityLabelDetail;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.fragment.FragmentQueue;
import com.daltano.wdm.fragment.FragmentSchedule;
import com.daltano.wdm.fragment.FragmentTask;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {

    @Test
    public void labelsListCountsAndDetailsShowRenameAndDeleteTheLabel() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Both tasks start paused, so nothing tries to download during the test.
        int a = Jobs.task(realm, "a", "http://127.0.0.1:9/a.zip"), b = Jobs.task(realm, "b", "http://127.0.0.1:9/b.zip");
        int queue = Jobs.queue(realm, "Night");
        // One transaction labels both tasks and the queue and stores a schedule for task a one
        // hour ahead (3600_000 ms). This gives the expected counts below: 2 tasks, 1 queue, 1
        // schedule.
        realm.executeTransaction(r -> {
            // first is kept as the managed row, so setItem links the stored schedule to it.
            DownloadItem first = r.where(DownloadItem.class).equalTo("id", a).findFirst();
            first.setLabel("work");
            r.where(DownloadItem.class).equalTo("id", b).findFirst().setLabel("work");
            r.where(DownloadTask.class).equalTo("id", queue).findFirst().setLabel("work");
            DownloadQueue schedule = new DownloadQueue();
            schedule.setId(DownloadManager.idGenerator.nextScheduleId());
            schedule.setLabelAndWhen("work", System.currentTimeMillis() + 3600_000L);
            schedule.setItem(first);
            r.insertOrUpdate(schedule);
        });
        MainActivity main = Jobs.main();
        Jobs.drawer(main, R.id.labels);
        FragmentLabel labels = Jobs.shown(main, FragmentLabel.class);
        RecyclerView list = labels.getView().findViewById(R.id.recycler_view);
        // Rows appear only once the labels query returns; one child means the single label "work".
        Jobs.await(5000, () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("work", text(row, android.R.id.title));
        assertEquals(main.getString(R.string.task_count, 2), text(row, android.R.id.text1));
        assertEquals(main.getString(R.string.queue_count, 1), text(row, android.R.id.text2));
        assertEquals(main.getString(R.string.schedule_count, 1), text(row, android.R.id.summary));

        // On a phone a tap opens the label's own screen.
        Jobs.tap(list, row);
        // On a phone the tap only records an intent, so the details activity is built by hand from
        // that intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLabelDetail.class.getName(), open.getComponent().getClassName());
        ActivityLabelDetail details = Robolectric.buildActivity(ActivityLabelDetail.class, open).setup().get();
        Jobs.idle();
        assertEquals("work", details.getSupportActionBar().getTitle());
        TabLayout tabs = details.findViewById(android.R.id.tabs);
        // There are three tabs, and the selections below show their order: tasks, queues,
        // schedules.
        assertEquals(3, tabs.getTabCount());
        RecyclerView tasks = Jobs.shown(details, FragmentTask.class).getView().findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> tasks.getChildCount() == 2);
        // idle() lets the selected page be created before shown() looks for it.
        tabs.getTabAt(1).select();
        Jobs.idle();
        RecyclerView queues = Jobs.shown(details, FragmentQueue.class).getView().findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> queues.getChildCount() == 1);
        assertEquals("Night", text(queues.getChildAt(0), android.R.id.title));
        tabs.getTabAt(2).select();
        Jobs.idle();
        RecyclerView schedules = Jobs.shown(details, FragmentSchedule.class).getView().findViewById(R.id.recycler_view);
        Jobs.await(5000, () -> schedules.getChildCount() == 1);
        // The schedule title shows the task word in brackets and then "a.zip", the url's file
        // name, not the task name "a".
        assertEquals("[" + main.getString(R.string.task) + "] a.zip", text(schedules.getChildAt(0), android.R.id.title));

        // Rename takes 1 to 25 characters.
        shadowOf(details).clickMenuItem(R.id.action_edit_label);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("");
        assertFalse(rename.getActionButton(DialogAction.POSITIVE).isEnabled());
        // These are 26 letters, one over the limit, so the button stays disabled just as it does
        // for empty text.
        rename.getInputEditText().setText("abcdefghijklmnopqrstuvwxyz");
        assertFalse(rename.getActionButton(DialogAction.POSITIVE).isEnabled());
        rename.getInputEditText().setText("job");
        assertTrue(rename.getActionButton(DialogAction.POSITIVE).isEnabled());
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // The title changes only after the rename has run, so it is polled.
        Jobs.await(5000, () -> "job".equals(details.getSupportActionBar().getTitle()));
        // Rename reaches every kind of row: both tasks, the queue and the schedule now read "job".
        assertEquals(2, realm.where(DownloadItem.class).equalTo("label", "job").count());
        assertEquals(1, realm.where(DownloadTask.class).equalTo("label", "job").count());
        assertEquals(1, realm.where(DownloadQueue.class).equalTo("label", "job").count());
        // The label list in the main activity behind the details screen refreshes too.
        Jobs.await(5000, () -> "job".equals(text(list.getChildAt(0), android.R.id.title)));

        // Delete drops the label from every row, keeps the rows and closes the screen.
        shadowOf(details).clickMenuItem(R.id.action_delete_label);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting closes the details screen, so its finishing state shows the delete went
        // through.
        Jobs.await(5000, details::isFinishing);
        assertEquals(0, realm.where(DownloadItem.class).isNotNull("label").count());
        assertEquals(0, realm.where(DownloadQueue.class).isNotNull("label").count());
        // Both task rows are still there, only without a label.
        assertEquals(2, realm.where(DownloadItem.class).count());
        Jobs.await(5000, () -> list.getChildCount() == 0);
        // With no labels left, the list's empty text is shown.
        assertEquals(View.VISIBLE, labels.getView().findViewById(R.id.tv_empty).getVisibility());
        realm.close();
    }

    /**
     * Reads a row's TextView by id; an id the row lacks fails the test with an exception.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
