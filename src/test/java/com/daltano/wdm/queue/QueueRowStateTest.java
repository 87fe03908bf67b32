/*
 * Checks that a queue row's state line reads the same before and after the list is re-sorted. One
 * queue is stored and the main screen opens on the queue list. The expected text is built from the
 * queue_state string with the uncompleted label and two zeros. It is compared once on first load
 * and again after the first option in the sort dialog is picked.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.fragment.FragmentQueue;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QueueRowStateTest {

    @Test
    public void rowShowsTheQueueStateBeforeAndAfterSorting() throws Exception {
        Jobs.queue(Realm.getDefaultInstance(), "Alpha");
        MainActivity activity = Jobs.main();
        Jobs.drawer(activity, R.id.queue);
        RecyclerView list = Jobs.shown(activity, FragmentQueue.class).getView().findViewById(R.id.recycler_view);
        // Two children are expected: the ad row and the Alpha queue.
        Jobs.await(5000, () -> list.getAdapter() != null && list.getChildCount() == 2);
        String uncompleted = activity.getString(R.string.queue_state, activity.getString(R.string.uncompleted), 0, 0);
        // The same expected string is reused after sorting, so any difference in how the re-sorted
        // row is bound shows up as a mismatch.
        assertEquals(uncompleted, state(list));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        Jobs.idle();
        // Name (A to Z).
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildAt(0).performClick();
        Jobs.idle();
        assertEquals(uncompleted, state(list));
    }

    /** The state line of the queue row, below the ad row. */
    private static String state(RecyclerView list) {
        return ((TextView) list.getChildAt(1).findViewById(R.id.tv_state)).getText().toString();
    }
}
