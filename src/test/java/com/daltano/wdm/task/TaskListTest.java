/*
 * Covers the main task list: the five filter tabs, the label and category filters from the
 * navigation drawers, and the long-press action mode with its resume, pause, restart, delete,
 * join, select-all and share items. setUp starts a local server whose 300,000-byte file is sent
 * with a 15 ms pause per kilobyte, so a download stays running long enough to be paused. Each test
 * stores tasks in Realm, calls start with or without the download service, and reaches each tab's
 * FragmentTask through showTab. Rows are driven by simulated touches and action-mode items, with
 * every wait bounded by waitFor.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadSegment;
import com.daltano.wdm.core.scheduler.DownloadWorker;
import com.daltano.wdm.core.scheduler.PartJoiner;
import com.daltano.wdm.fragment.FragmentTask;
import com.daltano.wdm.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The task list on the main screen: filter tabs, label and category filters, and the long-press action mode. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    /**
     * Shared by the server started in setUp and the byte comparisons after a download.
     */
    private final byte[] body = content(300_000);
    private HttpServer server;
    private MainActivity main;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        grantStorage();
        // 300,000 bytes in 1,024-byte chunks is 293 writes; at 15 ms each a full download takes
        // about 4.4 seconds.
        server = server("big.bin", body, 15);
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (service != null) service.destroy();
        deleteAllTasks();
    }

    /** Opens the main screen; with the engine, the host creates the service it starts. */
    private void start(boolean engine) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the engine no service is created, so stored task states stay exactly as written.
        if (!engine) return;
        // The activity's request to start DownloadService is only recorded; creating the service
        // from it by hand is what makes downloads run.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    private FragmentTask showTab(int position) throws Exception {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
        // Ready means the fragment exists, its adapter is set and every adapter item has a
        // laid-out row, so titles() sees the whole list rather than part of it.
        waitFor("tab " + position, 5_000, () -> {
            FragmentTask f = (FragmentTask) MainActivity.findFragmentAtPosition(main.getSupportFragmentManager(), position);
            return f != null && f.adapter != null && list(f).getChildCount() >= f.adapter.getItemCount();
        });
        return (FragmentTask) MainActivity.findFragmentAtPosition(main.getSupportFragmentManager(), position);
    }

    private static RecyclerView list(FragmentTask fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    private static ActionMode actionMode(FragmentTask fragment) throws Exception {
        // actionMode is a private field of FragmentTask, read by reflection to reach the live
        // mode; the lookup throws NoSuchFieldException if the field is absent.
        Field field = FragmentTask.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    @Test
    public void tabsLabelAndCategoryFilterTheList() throws Exception {
        // One task per state 3, 4, 8 and 9, so each of tabs 1 to 4 should show one row while tab 0
        // shows all four.
        storeTask("run", "http://127.0.0.1/run.bin", 3, null);
        storeTask("paused", "http://127.0.0.1/paused.bin", 4, "work");
        DownloadItem done = storeTask("done", "http://127.0.0.1/done.mp4", 8, "work");
        storeTask("broken", "http://127.0.0.1/broken.bin", 9, null);
        Realm realm = Realm.getDefaultInstance();
        // Category 3 on the completed task is what the category filter is checked against at the
        // end.
        realm.executeTransaction(r -> task(r, done.getId()).setCategory(3));
        realm.close();
        // Without the service, which would recover the "downloading" task as paused.
        start(false);

        assertEquals(4, titles(list(showTab(0))).size());
        assertEquals(Collections.singletonList("run.bin"), titles(list(showTab(1))));
        assertEquals(Collections.singletonList("paused.bin"), titles(list(showTab(2))));
        assertEquals(Collections.singletonList("done.mp4"), titles(list(showTab(3))));
        assertEquals(Collections.singletonList("broken.bin"), titles(list(showTab(4))));

        Menu labels = ((NavigationView) main.findViewById(R.id.nav_view_label)).getMenu();
        MenuItem work = null;
        // The label drawer is searched by item title rather than by id.
        for (int i = 0; i < labels.size(); i++)
            if ("work".equals(labels.getItem(i).getTitle().toString())) work = labels.getItem(i);
        main.onNavigationItemSelected(work);
        FragmentTask all = showTab(0);
        // Only paused.bin and done.mp4 carry the work label.
        waitFor("label filter", 5_000, () -> titles(list(all)).size() == 2);
        assertTrue(titles(list(all)).containsAll(Arrays.asList("paused.bin", "done.mp4")));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.category));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // In the category view the pager's fragments are told apart by their category argument, so
        // the one for category 3 is searched for rather than taken by position.
        waitFor("video tab", 5_000, () -> {
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof FragmentTask && f.getArguments().getInt("category", -1) == 3 && f.getView() != null)
                    return titles(list((FragmentTask) f)).equals(Collections.singletonList("done.mp4"));
            return false;
        });
    }

    private void act(FragmentTask fragment, String title, int action) throws Exception {
        // A null title skips the press and acts on whatever is already selected.
        if (title != null) press(list(fragment), title, true);
        // performIdentifierAction invokes the action-mode callback as a menu tap would; idling
        // afterwards runs any dialog or fragment it posts.
        actionMode(fragment).getMenu().performIdentifierAction(action, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Takes the newest entry of ShadowDialog's shown list; with no dialog shown, get(-1) throws.
     */
    static MaterialDialog lastDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return (MaterialDialog) shown.get(shown.size() - 1);
    }

    private static String status(RecyclerView list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.status_download)).getText().toString();
    }

    @Test
    public void actionModeResumesPausesRestartsAndDeletes() throws Exception {
        DownloadItem stored = storeTask("big", url(server, "/file/big.bin"), 1, null);
        int id = stored.getId();
        start(true);
        FragmentTask tasks = showTab(0);
        RecyclerView list = list(tasks);
        Realm realm = Realm.getDefaultInstance();

        act(tasks, "big.bin", R.id.action_resume);
        // The row status must start with Downloading and its progress bar must have moved above
        // zero, proving updates reach the list while bytes arrive.
        waitFor("live progress", 20_000, () -> {
            android.widget.ProgressBar bar = row(list, "big.bin").findViewById(R.id.progress_download);
            return status(list, "big.bin").startsWith("Downloading, ") && bar.getProgress() > 0;
        });
        act(tasks, "big.bin", R.id.action_pause);
        waitFor("paused", 10_000, () -> task(realm, id).getState() == 4);
        assertTrue(status(list, "big.bin").startsWith("Paused"));
        // Waiting until no DownloadWorker thread is alive makes the resume below start from a
        // fully stopped run.
        waitFor("workers ended", 10_000, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DownloadWorker));

        act(tasks, "big.bin", R.id.action_resume);
        waitFor("completed", 30_000, () -> task(realm, id).getState() == 8 && status(list, "big.bin").startsWith("Completed"));
        File file = new File(task(realm, id).getFilePath());
        // The completed file must match the served body byte for byte even though it was fetched
        // in two runs.
        assertTrue(Arrays.equals(body, Files.readAllBytes(file.toPath())));

        act(tasks, "big.bin", R.id.action_restart);
        MaterialDialog confirm = lastDialog();
        // Restart asks for confirmation first.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Leaving state 8 proves the restart took effect before waiting for the second completion.
        waitFor("restarted", 10_000, () -> task(realm, id).getState() != 8);
        waitFor("completed again", 30_000, () -> task(realm, id).getState() == 8 && status(list, "big.bin").startsWith("Completed"));

        act(tasks, "big.bin", R.id.action_delete);
        MaterialDialog delete = lastDialog();
        // Clicks the first option in the delete dialog's list before confirming; the test then
        // expects the file on disk to be gone along with the row.
        delete.getRecyclerView().getChildAt(0).performClick();
        delete.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("deleted", 10_000, () -> task(realm, id) == null && titles(list).isEmpty());
        assertFalse(file.exists());
        realm.close();
    }

    /** A completed part task ("x.zip.00N") whose part file holds bytes. */
    private static void storePart(int number, int from, int to, byte[] bytes) throws Exception {
        // Stored in state 8 under the name x; the rows then show it as x.zip.00N from its segment
        // number.
        DownloadItem part = storeTask("x", "http://127.0.0.1/x.zip", 8, null);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> part.setSegment(new DownloadSegment(part.getId(), number, from, to)));
        realm.close();
        // Writes the bytes to the part's own file path so the joiner has real content to
        // concatenate.
        Files.write(new File(part.getFilePath()).toPath(), bytes);
    }

    @Test
    public void actionModeJoinsCompletedParts() throws Exception {
        byte[] zip = content(5000);
        // 5,000 bytes split at 40 percent: part 1 holds bytes 0 to 1,999 and part 2 the remaining
        // 3,000.
        storePart(1, 0, 40, Arrays.copyOfRange(zip, 0, 2000));
        storePart(2, 40, 100, Arrays.copyOfRange(zip, 2000, 5000));
        storeTask("whole", "http://127.0.0.1/whole.zip", 8, null);
        start(true);
        FragmentTask tasks = showTab(0);

        // One part and a whole file: nothing to join.
        press(list(tasks), "x.zip.001", true);
        press(list(tasks), "whole.zip", false);
        // One part plus a whole file hides the join item, and invoking it anyway only shows a
        // toast.
        assertFalse(actionMode(tasks).getMenu().findItem(R.id.action_join_tasks).isVisible());
        act(tasks, null, R.id.action_join_tasks);
        assertEquals("Select at least two completed tasks to join", ShadowToast.getTextOfLatestToast());

        press(list(tasks), "x.zip.002", true);
        press(list(tasks), "x.zip.001", false);
        // The test expects the join item to be offered once both part rows have been pressed.
        assertTrue(actionMode(tasks).getMenu().findItem(R.id.action_join_tasks).isVisible());
        act(tasks, null, R.id.action_join_tasks);
        DialogFragment joiner = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFileJoiner");
        ((MaterialDialog) joiner.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The joined file lands in DEFAULT_SAVE_DIR under the name without the part suffix.
        File joined = new File(DefaultPaths.DEFAULT_SAVE_DIR, "x.zip");
        // Joining runs in the background; PartJoiner.running being false together with the full
        // length marks it finished.
        waitFor("joined", 10_000, () -> !PartJoiner.running && joined.length() == zip.length);
        assertArrayEquals(zip, Files.readAllBytes(joined.toPath()));
    }

    @Test
    public void menuSortsAndActionModeSelectsAllAndSharesCompleted() throws Exception {
        for (String name : new String[]{"b", "c", "a"}) {
            // c is stored in state 4 and the others in state 8, and each gets a small file holding
            // its own name.
            DownloadItem task = storeTask(name, "http://127.0.0.1/" + name + ".txt", name.equals("c") ? 4 : 8, null);
            Files.write(new File(task.getFilePath()).toPath(), name.getBytes());
        }
        start(false);
        FragmentTask tasks = showTab(0);
        // With no sort chosen, rows keep insertion order b, c, a.
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), titles(list(tasks)));
        shadowOf(main).clickMenuItem(R.id.action_sort);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Row 1 of the sort dialog gives name order Z to A.
        lastDialog().getRecyclerView().getChildAt(1).performClick();
        waitFor("sorted by name, Z to A", 5_000, () -> titles(list(tasks)).equals(Arrays.asList("c.txt", "b.txt", "a.txt")));

        press(list(tasks), "a.txt", true);
        // Select all from one selected row brings the title to 3 selected.
        act(tasks, null, R.id.action_select_all);
        assertEquals("3 selected", actionMode(tasks).getTitle().toString());
        act(tasks, null, R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose EXTRA_STREAM lists the shared files; only a.txt
        // and b.txt are expected, so the task in state 4 is left out.
        List<android.net.Uri> shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList("a.txt", "b.txt"), shared.stream().map(android.net.Uri::getLastPathSegment).sorted().collect(java.util.stream.Collectors.toList()));
    }
}
