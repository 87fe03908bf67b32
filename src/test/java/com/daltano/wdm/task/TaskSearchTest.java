/*
 * Checks the task search path: the main screen's search item starts SearchResultTask for a result,
 * the suggestion provider answers a content query, a typed query fills the result list, and a
 * tapped result is returned to the main screen, which opens the task's details. Robolectric only
 * records started activities, so the test builds SearchResultTask itself and hands its result back
 * with receiveResult.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityTaskDetail;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.activity.SearchResultTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The task search from the main screen: suggestions, a typed query's matches, and the picked task's details. */
@RunWith(RobolectricTestRunner.class)
public class TaskSearchTest {

    @After
    public void tearDown() {
        deleteAllTasks();
    }

    @Test
    public void searchListsMatchesAndOpensThePickedTask() throws Exception {
        grantStorage();
        storeTask("holiday", "http://127.0.0.1/holiday.mp4", 8, null);
        int picked = storeTask("Day plan", "http://127.0.0.1/plan.pdf", 4, null).getId();
        storeTask("notes", "http://127.0.0.1/notes.txt", 8, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchResultTask.class.getName(), search.intent.getComponent().getClassName());
        ActivityController<SearchResultTask> screen = Robolectric.buildActivity(SearchResultTask.class, search.intent).setup();

        // Queries the suggestion provider directly under its authority with a limit of 50; DAY in
        // capitals matches both holiday and Day plan but not notes, so matching ignores case.
        Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.daltano.wdm.search.task/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/DAY?" + SearchManager.SUGGEST_PARAMETER_LIMIT + "=50"), null, null, null, null);
        assertEquals(2, suggestions.getCount());
        suggestions.moveToFirst();
        // Day plan must come first among the two suggestions.
        assertEquals("Day plan", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

        RecyclerView list = screen.get().findViewById(R.id.recycler_view);
        // The query is padded with spaces and upper-case; a single match means the search trims it
        // and ignores case.
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " PLAN "));
        waitFor("one match", 5_000, () -> titles(list).equals(java.util.Collections.singletonList("Day plan")));
        // Tapping the row must finish the search screen with a result.
        list.getChildAt(0).performClick();
        assertTrue(screen.get().isFinishing());
        // The search screen's result code and intent are passed to main as an activity result,
        // which must make main open the picked task by id.
        shadowOf(main).receiveResult(search.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTaskDetail.class.getName(), open.getComponent().getClassName());
        assertEquals(picked, open.getIntExtra("id", 0));
    }
}
