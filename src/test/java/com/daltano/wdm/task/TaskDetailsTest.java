/*
 * Exercises the task details screen against a local HTTP server and the real download service. A
 * row tap in the main list either starts ActivityTaskDetail (phone layout) or fills the details
 * pane (sw600dp), and the details menu then drives resume and delete against the Realm store. Two
 * further tests feed the part page a hand-made progress broadcast and check that the private-box
 * menu item follows the task's queue membership. All tests share tearDown, which stops whatever
 * server and service a test created and wipes the stored tasks.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityTaskDetail;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.model.DownloadSegment;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.fragment.FragmentTaskDetails;
import com.daltano.wdm.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** A tapped task row opens its details (phone: its own screen, tablet: the pane beside the list); the details menu resumes and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsTest {

    /**
     * Set only by the tests that need a download, which is why tearDown checks both for null.
     */
    private HttpServer server;
    private ServiceController<DownloadService> service;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        if (service != null) service.destroy();
        deleteAllTasks();
    }

    @Test
    public void tappedRowOpensDetailsWhoseMenuResumesAndDeletes() throws Exception {
        grantStorage();
        byte[] body = content(100_000);
        // A zero delay lets the 100,000-byte body download in one quick pass.
        server = server("clip.bin", body, 0);
        int id = storeTask("clip", url(server, "/file/clip.bin"), 1, "work").getId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity asks the host to start DownloadService; Robolectric only records that
        // intent, so the test builds the service from it and runs onStartCommand itself.
        service = Robolectric.buildService(DownloadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        RecyclerView list = main.findViewById(R.id.viewpager).findViewById(R.id.recycler_view);
        // Rows appear only after the list loads from Realm, so the test polls rather than
        // asserting at once.
        waitFor("row", 5_000, () -> titles(list).contains("clip.bin"));

        // On the default phone-sized configuration a short tap records an intent for the details
        // activity instead of launching it.
        press(list, "clip.bin", false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTaskDetail.class.getName(), intent.getComponent().getClassName());
        ActivityTaskDetail details = Robolectric.buildActivity(ActivityTaskDetail.class, intent).setup().get();
        waitFor("general page", 5_000, () -> url(server, "/file/clip.bin").equals(text(details, R.id.tv_url)));
        assertEquals("work", text(details, R.id.tv_label));
        // Before any connection the resumable field reads Unknown.
        assertEquals("Unknown", text(details, R.id.tv_resumable));

        // Opened on the test thread; task() refreshes it on each poll so commits from the
        // service's threads become visible.
        Realm realm = Realm.getDefaultInstance();
        Menu menu = shadowOf(details).getOptionsMenu();
        details.onOptionsItemSelected(menu.findItem(R.id.action_resume));
        // Yes appears only after the server has been contacted, and the test server always sends
        // Accept-Ranges for the file.
        waitFor("connected and completed", 20_000, () -> "Yes".equals(text(details, R.id.tv_resumable))
                && task(realm, id).getState() == 8);

        details.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        // The delete confirmation is the most recently shown dialog; its positive button must
        // finish the screen and remove the task.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        ((MaterialDialog) shown.get(shown.size() - 1)).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("deleted", 5_000, () -> details.isFinishing() && task(realm, id) == null);
        realm.close();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tappedRowOnTabletShowsDetailsBesideTheList() throws Exception {
        grantStorage();
        storeTask("clip", "http://127.0.0.1/clip.bin", 8, "work");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.activity_main__frame_master).findViewById(R.id.recycler_view);
        waitFor("row", 5_000, () -> titles(list).contains("clip.bin"));

        press(list, "clip.bin", false);
        // With sw600dp the tap must not start an activity; the details fragment goes into
        // activity_main__frame_details beside the master list.
        assertNull(shadowOf(main).getNextStartedActivity());
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.activity_main__frame_details);
        assertTrue(details instanceof FragmentTaskDetails);
        waitFor("general page", 5_000, () -> "http://127.0.0.1/clip.bin".equals(
                ((TextView) details.getView().findViewById(R.id.tv_url)).getText().toString()));
        assertEquals("work", ((TextView) details.getView().findViewById(R.id.tv_label)).getText().toString());
        assertTrue(list.isShown() && details.getView().isShown());
    }

    @Test
    public void partProgressReportShowsPercentOfThePart() throws Exception {
        grantStorage();
        int id = storeTask("clip", "http://127.0.0.1/clip.bin", 3, null).getId();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // Written through the managed object inside the transaction, so it is stored: part 1
            // spans 0 to 50 percent of a 100,000-byte file, which is 50,000 bytes.
            task(r, id).setSegment(new DownloadSegment(id, 1, 0, 50));
            task(r, id).getSegment().setTotalSize(100_000);
        });
        realm.close();
        ActivityTaskDetail details = Robolectric.buildActivity(ActivityTaskDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityTaskDetail.class).putExtra("id", id)).setup().get();
        ((ViewPager) details.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Page index 2 of the details pager is the part page; its range label is rendered from the
        // segment's start and end percents.
        waitFor("part page", 5_000, () -> "0% — 50%".equals(text(details, R.id.tv_percent_range)));

        // What the download service sends while the part downloads: 12,500 of its 50,000 bytes.
        DownloadReport report = new DownloadReport(id, null, "", null);
        report.downloadedBytes = 12_500;
        // The screen listens on LocalBroadcastManager for action reportKey with the task id and
        // report as extras; the idle call below delivers it. 12,500 of the part's 50,000 bytes
        // gives 25%, the prefix asserted next.
        LocalBroadcastManager.getInstance(details).sendBroadcast(new Intent("reportKey")
                .putExtra("task_id", id).putExtra("report", report));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The displayed text doubles as the assertion message, so a failure shows what was on
        // screen.
        assertTrue(text(details, R.id.tv_part_downloaded), text(details, R.id.tv_part_downloaded).startsWith("25% → "));
    }

    /**
     * Reads a TextView of the activity by its view id.
     */
    private static String text(ActivityTaskDetail activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsMenuOffersPrivateBoxAgainOnceTheQueueIsDeleted() throws Exception {
        grantStorage();
        DownloadItem item = storeTask("clip", "http://127.0.0.1/clip.bin", 4, null);
        Realm realm = Realm.getDefaultInstance();
        DownloadTask queue = new DownloadTask("Q");
        queue.setId(DownloadManager.idGenerator.nextQueueId());
        realm.executeTransaction(r -> {
            DownloadItem stored = r.where(DownloadItem.class).equalTo("id", item.getId()).findFirst();
            // Group level and queue membership are set together in one transaction; while the task
            // sits in queue Q the details menu keeps the private-box item hidden.
            stored.setGroupLevel(1);
            r.copyToRealm(queue).addItem(stored);
        });
        ActivityTaskDetail details = Robolectric.buildActivity(ActivityTaskDetail.class,
                new Intent().putExtra("id", item.getId())).setup().get();
        Menu menu = shadowOf(details).getOptionsMenu();
        // Polls because menu visibility is updated only after the screen has read the task from
        // Realm.
        waitFor("menu", 5_000, () -> !menu.findItem(R.id.action_move_to_private_box).isVisible());

        realm.beginTransaction(); // the queue's delete action, which takes the task out of the queue
        // deleteQueues runs inside the transaction the test opened, and the menu must pick up the
        // change without the test touching the screen.
        DownloadManager.deleteQueues(details, realm, Collections.singletonList(queue.getId()), false, false);
        realm.commitTransaction();
        waitFor("private box offered", 5_000, () -> menu.findItem(R.id.action_move_to_private_box).isVisible());
        realm.close();
    }
}
