/*
 * Launches the main screen through the splash activity, as the launcher would, and exercises its
 * tabs, drawer, options menu, incoming intents and local broadcasts. Tasks are written straight
 * into the default Realm, before or after launch, and all of them are deleted after each test.
 * Lists are measured and laid out by hand so their rows exist as child views. Commands meant for
 * the service are observed by a receiver registered on the local broadcast manager for the action
 * the activity sends.
 */
package com.daltano.wdm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.daltano.wdm.R;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.fragment.FragmentQueue;
import com.daltano.wdm.fragment.FragmentSchedule;
import com.daltano.wdm.fragment.FragmentTask;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen on a phone, opened by the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Storage permissions are granted first, so the splash moves on instead of asking. Advancing
     * the looper by a second runs work the splash posts with a delay within that time.
     * MainActivity is then built from the exact intent the splash started, so any extras it added
     * are kept.
     */
    static ActivityController<MainActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static Fragment shownPage(MainActivity main) {
        // The pager's current index picks the fragment that MainActivity reports at that position,
        // meaning the page the user sees.
        return (Fragment) MainActivity.findFragmentAtPosition(main.getSupportFragmentManager(), main.pager.getCurrentItem());
    }

    /**
     * Each call opens Realm, writes one task in its own transaction and closes Realm again. The
     * task is built with the default preferences and a localhost url named after the task, with
     * its id and state overwritten before the copy.
     */
    static void addTask(int id, String name, int state) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Context context = RuntimeEnvironment.getApplication();
        DownloadItem item = new DownloadItem(context, PreferenceManager.getDefaultSharedPreferences(context),
                name, "http://127.0.0.1/" + name);
        item.id = id;
        item.state = state; // the "state" column
        realm.copyToRealm(item);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Tasks stay in the default Realm between tests; deleting them all keeps one test's rows out
     * of the next test's lists.
     */
    @After
    public void clearTasks() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(DownloadItem.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /** Titles of the rows the shown list has laid out. */
    static List<String> rows(View list) {
        // Idling first lets pending adapter updates reach the list. The explicit measure and
        // layout at a phone-sized 1080 by 1920 make the RecyclerView bind rows as children, so
        // only rows that fit are returned.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(android.R.id.title);
            // Children without an android.R.id.title view add no entry, so only task rows are
            // returned.
            if (title != null) rows.add(title.getText().toString());
        }
        return rows;
    }

    @Test
    public void tabsFilterTaskList() {
        addTask(1, "done", 8);
        addTask(2, "broken", 9);
        addTask(3, "running", 3);
        MainActivity main = launch().get();
        List<String> all = rows(shownPage(main).getView());
        // Sorting removes any dependence on row order; the first tab must list all three tasks.
        Collections.sort(all);
        assertEquals(Arrays.asList("broken", "done", "running"), all);
        // The test expects tab 3 to list only the task with state 8, and tab 4 only the task with
        // state 9.
        main.tabs.getTabAt(3).select();
        assertEquals(Collections.singletonList("done"), rows(shownPage(main).getView()));
        main.tabs.getTabAt(4).select();
        assertEquals(Collections.singletonList("broken"), rows(shownPage(main).getView()));
    }

    @Test
    public void menuPausesTasksAndQueuesAndStopsSchedules() {
        MainActivity main = launch().get();
        final List<ActionType> sent = new ArrayList<>();
        // Records the ActionType parcelable of every command the activity broadcasts on the
        // service's action.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add((ActionType) intent.getParcelableExtra("receive_task_from_activity_to_service"));
            }
        }, new IntentFilter("receive_task_from_activity_to_service"));
        // Each drawer item switches the shown list, and that list's pause item sends its own
        // command. The expected list follows the loop order: tasks, then queues, then schedules.
        for (int list : new int[]{R.id.task, R.id.queue, R.id.schedule}) {
            main.navigationView.getMenu().performIdentifierAction(list, 0);
            main.onOptionsItemSelected(main.getActiveMenu().findItem(R.id.action_pause));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList(ActionType.PAUSE_ALL_TASK, ActionType.PAUSE_ALL_QUEUE, ActionType.STOP_ALL_SCHEDULE), sent);
    }

    @Test
    public void notificationIntentsOpenDetails() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        // newIntent delivers the intent to the running activity, as a notification tap would; the
        // "task_id" extra has to come out as "id" on the detail intent.
        controller.newIntent(new Intent(main, MainActivity.class).setAction("open_detail_task").putExtra("task_id", 7));
        Intent task = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTaskDetail.class.getName(), task.getComponent().getClassName());
        assertEquals(7, task.getIntExtra("id", 0));

        // With "asTask" false, the schedule intent opens queue detail using the "id" extra (9),
        // not "schedule_id" (3). The drawer also switches to schedules, as the action bar title
        // shows.
        controller.newIntent(new Intent(main, MainActivity.class).setAction("open_detail_schedule")
                .putExtra("asTask", false).putExtra("schedule_id", 3).putExtra("id", 9));
        Intent queue = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityQueueDetail.class.getName(), queue.getComponent().getClassName());
        assertEquals(9, queue.getIntExtra("id", 0));
        assertEquals(main.getString(R.string.schedule), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void serviceSnackbarShowsOnMainScreen() {
        MainActivity main = launch().get();
        // Mimics the service's broadcast after a finished download. The snackbar shows the
        // formatted "downloaded successfully" string for the name, trimmed.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("main_activity")
                .putExtra("uri", "/sdcard/Download/song.mp3").putExtra("name", "song.mp3")
                .putExtra("action", "task_completed").putExtra("mime", "audio/mpeg"));
        ShadowLooper.idleMainLooper();
        TextView text = main.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(main.getString(R.string.downloaded_successfully, "song.mp3").trim(), text.getText().toString());
        assertTrue(text.isShown());
    }

    @Test
    public void labelOfAnAddedTaskIsListedInTheLabelDrawer() {
        MainActivity main = launch().get();
        // The task is added after launch, and its label is set in a later transaction, so the
        // drawer must follow Realm changes rather than only read at start.
        addTask(1, "song", 8);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.where(DownloadItem.class).findFirst().setLabel("music"));
        realm.close();
        ShadowLooper.idleMainLooper();
        Menu labels = main.navigationViewLabel.getMenu();
        // The new label must appear as the second of two entries, after the one entry the drawer
        // already holds.
        assertEquals(2, labels.size());
        assertEquals("music", labels.getItem(1).getTitle().toString());
    }

    @Test
    public void drawerSwitchesLists() {
        MainActivity main = launch().get();
        // Parallel arrays: the same index gives the drawer item, the expected title and the
        // expected page class; category shows a FragmentTask too.
        int[] items = {R.id.queue, R.id.schedule, R.id.category, R.id.labels, R.id.task};
        int[] titles = {R.string.queue, R.string.schedule, R.string.category, R.string.label, R.string.task};
        Class<?>[] pages = {FragmentQueue.class, FragmentSchedule.class, FragmentTask.class, FragmentLabel.class, FragmentTask.class};
        for (int i = 0; i < items.length; i++) {
            main.navigationView.getMenu().performIdentifierAction(items[i], 0);
            ShadowLooper.idleMainLooper();
            assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle().toString());
            assertEquals(pages[i], shownPage(main).getClass());
        }
    }

    @Test
    public void labelsListComesBackAfterRecreation() {
        ActivityController<MainActivity> controller = launch();
        controller.get().navigationView.getMenu().performIdentifierAction(R.id.labels, 0);
        ShadowLooper.idleMainLooper();
        // recreate() builds a new instance from the saved state, so the label page and its title
        // must come back from that state.
        MainActivity main = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.label), main.getSupportActionBar().getTitle().toString());
        assertEquals(FragmentLabel.class, shownPage(main).getClass());
    }
}
