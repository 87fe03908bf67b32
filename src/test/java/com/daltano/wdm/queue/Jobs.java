/*
 * Static helpers for the queue, schedule and label Robolectric tests. They open MainActivity with
 * storage granted, drive it through drawer picks, synthetic touches and dialog buttons, seed Realm
 * with tasks and queues, and record local broadcasts. Almost every action ends with idle(), so
 * work posted to the main looper (fragment transactions, adapter updates, dialog callbacks) has
 * run before the caller asserts. await() adds polling for results that one idle pass does not
 * bring. Seeded rows take their ids from DownloadManager.idGenerator.
 */
package com.daltano.wdm.queue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.activity.MainActivity;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the queue, schedule and label job tests. */
final class Jobs {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Jobs() { }

    /** The main screen as the launcher opens it, with storage granted. */
    static MainActivity main() {
        // Permissions are granted before setup() runs, so the activity already holds them while it
        // is created and resumed.
        grant();
        // setup() takes the activity through create, start, resume and visible in one call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Picks a start-drawer entry as a tap on it does. */
    static void drawer(MainActivity activity, int id) {
        // The item comes from nav_view's own menu and goes straight to the selection callback,
        // with no drawer gesture or animation; an id missing from that menu gives a null item.
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
        activity.onNavigationItemSelected(item);
        idle();
    }

    /** A long press on the row as the finger does it: down, held past the long-press time, up. */
    static void longPress(RecyclerView list, View row) {
        touch(list, row, MotionEvent.ACTION_DOWN);
        // Moving the main looper's clock one second forward passes the platform's long-press
        // timeout, so the long-press check posted on DOWN runs before UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        touch(list, row, MotionEvent.ACTION_UP);
        idle();
    }

    /**
     * DOWN and UP come with no clock advance between them, so the long-press check never runs and
     * UP counts as a click.
     */
    static void tap(RecyclerView list, View row) {
        touch(list, row, MotionEvent.ACTION_DOWN);
        touch(list, row, MotionEvent.ACTION_UP);
        idle();
    }

    private static void touch(RecyclerView list, View row, int action) {
        // getLeft and getTop are relative to the row's parent, so this centre point is in list
        // coordinates only when the row is a direct child of list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are the same instant, and metaState 0 means no modifier keys.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched and must not be touched afterwards.
        e.recycle();
    }

    /** Records what the screens send to the download service. */
    static List<Intent> serviceRequests() {
        // The receiver is never unregistered, so this list keeps growing for the rest of the test.
        // Call it before the action whose broadcast should be caught.
        final List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("receive_task_from_activity_to_service"));
        return sent;
    }

    /** The first shown fragment of that class: the selected tab's. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // A pager keeps neighbouring pages added and visible, so isVisible alone could match one
        // of them; the user-visible hint picks the selected page.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && fragment.isVisible() && fragment.getUserVisibleHint())
                return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Adds the list page, saves its state and removes it before its first query result arrives,
     * as a quick rotation or navigation away does; then lets the result arrive.
     */
    static void leaveBeforeFirstLoad(FragmentActivity activity, Fragment page) {
        // commitNow runs each transaction at once, so the page is attached before its state is
        // saved and is gone before idle() lets results through.
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        // The returned state is thrown away; only the save callbacks running on the attached page
        // matter here.
        activity.getSupportFragmentManager().saveFragmentInstanceState(page);
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Results still pending now reach a page that has already been removed.
        idle();
    }

    /** A paused task of url as the new-task dialog stores it. */
    static int task(Realm realm, String name, String url) {
        final DownloadItem item = new DownloadItem(RuntimeEnvironment.getApplication(),
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), name, url);
        // The id is set before insertOrUpdate, so the row is written under the id returned to the
        // caller.
        item.setId(DownloadManager.idGenerator.nextTaskId());
        item.setState(4);
        // The object written is the unmanaged item, and the caller gets its id back to look the
        // stored row up.
        realm.executeTransaction(r -> r.insertOrUpdate(item));
        return item.getId();
    }

    static int queue(Realm realm, String name) {
        final DownloadTask queue = new DownloadTask(name);
        // The id comes from nextQueueId, kept apart from task ids.
        queue.setId(DownloadManager.idGenerator.nextQueueId());
        realm.executeTransaction(r -> r.insertOrUpdate(queue));
        return queue.getId();
    }

    /** Picks the rows of a multi-choice dialog as taps on them do, then its positive button. */
    static void pick(MaterialDialog dialog, int... rows) {
        RecyclerView list = dialog.getRecyclerView();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so every
        // row asked for must already be on screen.
        for (int row : rows) list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    static void idle() {
        // Runs everything due at the looper's current time without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls until the condition holds, idling the main looper, for at most ms. */
    static void await(long ms, Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock rather than the looper clock, because the looper clock
        // does not move while work on other threads is finishing.
        long wallEnd = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            // The condition is checked before the deadline, so one that already holds returns at
            // once without idling.
            if (System.currentTimeMillis() > wallEnd) throw new AssertionError("timed out");
            idle();
            // The 20 ms sleep gives background threads real time between polls.
            Thread.sleep(20);
        }
    }
}
