/*
 * Runs the main activity under the sw600dp resource qualifier and checks the two-pane layout. With
 * two tasks added through MainScreenTest's helpers, the activity shows no tab host and the master
 * fragment lists both rows. The spinner filters that list, and an open-detail intent fills the
 * details pane in the same activity rather than starting another. The main looper is idled after
 * each input so that posted fragment and list updates have run before the assertions read the
 * views.
 */
package com.daltano.wdm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.daltano.wdm.R;
import com.daltano.wdm.fragment.FragmentTaskDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** The main screen where the resources say tablet: list and details side by side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletMainScreenTest {

    /**
     * Looks the list fragment up by its container id on every call rather than caching it, so each
     * assertion sees whatever fragment the container holds after the preceding step.
     */
    private static Fragment master(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main__frame_master);
    }

    @Test
    public void spinnerFiltersMasterListAndDetailsOpenBesideIt() {
        MainScreenTest.addTask(1, "done", 8);
        MainScreenTest.addTask(2, "broken", 9);
        ActivityController<MainActivity> controller = MainScreenTest.launch();
        MainActivity main = controller.get();
        // A null here shows that the layout chosen for this qualifier has no view with the tabs
        // id.
        assertNull(main.findViewById(android.R.id.tabs));
        // Both added tasks are listed before any filter is picked.
        assertEquals(2, MainScreenTest.rows(master(main).getView()).size());

        long now = SystemClock.uptimeMillis();
        // A down event reaches the spinner first, as a finger would, before its selection is
        // changed in code.
        main.spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        main.spinner.setSelection(3); // Completed
        // The selection's effect is posted, so the looper runs it before the list is read; after
        // that only the task named done remains.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("done"), MainScreenTest.rows(master(main).getView()));

        // Delivers the open-detail action for task 1 to the already running activity through the
        // controller, so onNewIntent handles it.
        controller.newIntent(new Intent(main, MainActivity.class).setAction("open_detail_task").putExtra("task_id", 1));
        ShadowLooper.idleMainLooper();
        // On this layout the details open in the second pane, so no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.activity_main__frame_details);
        assertTrue(details instanceof FragmentTaskDetails);
        // Both panes must be shown at once; a details view that replaced the list would fail this
        // check.
        assertTrue(master(main).getView().isShown() && details.getView().isShown());
        // The opened task is shown in the unfiltered list, and the spinner says so.
        assertEquals(0, main.spinner.getSelectedItemPosition());
        // Two rows again confirms that the spinner's filter was cleared, not only its label.
        assertEquals(2, MainScreenTest.rows(master(main).getView()).size());
    }
}
