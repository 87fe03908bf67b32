package com.daltano.wdm.queue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Shared set-up of the queue, schedule and label job tests. */
final class Jobs {
    private Jobs() { }

    /** The main screen as the launcher opens it, with storage granted. */
    static MainActivity main() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Picks a start-drawer entry as a tap on it does. */
    static void drawer(MainActivity activity, int id) {
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
        activity.onNavigationItemSelected(item);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls until the condition holds, idling the main looper, for at most ms. */
    static void await(long ms, Callable<Boolean> condition) throws Exception {
        long wallEnd = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > wallEnd) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }
}
