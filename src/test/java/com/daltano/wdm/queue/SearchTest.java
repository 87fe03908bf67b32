/*
 * Runs the search flow of the queue and label screens end to end. The main screen's search action
 * starts a search screen for a result, and that screen's content provider answers suggestion
 * queries. Picking a suggestion, or tapping a listed row, finishes the screen with a result. That
 * result is handed back to the main screen, which must then start the matching detail screen. A
 * second test sends a query to the label screen before its labels have loaded, and picks a label
 * whose text holds a space and a slash.
 */
package com.daltano.wdm.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityLabelDetail;
import com.daltano.wdm.activity.ActivityQueueDetail;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.activity.SearchResultLabel;
import com.daltano.wdm.activity.SearchResultQueue;
import com.daltano.wdm.core.model.DownloadItem;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric lets the activities, the content resolver and the main looper run inside the JVM
 * test process.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void queueSuggestionAndLabelResultOpenTheChosenOne() throws Exception {
        // The Realm instance stays open for the whole test and is closed at its end.
        Realm realm = Realm.getDefaultInstance();
        // "Morning" is there so the suggestion filter has something to leave out: of the two
        // queues, only "Night" contains "nig".
        Jobs.queue(realm, "Morning");
        int night = Jobs.queue(realm, "Night");
        int task = Jobs.task(realm, "a", "http://127.0.0.1:9/a.zip");
        // A managed Realm object may only be changed inside a write transaction, so the label is
        // set in one; "Homework" is the only label any task has.
        realm.executeTransaction(r -> r.where(DownloadItem.class).equalTo("id", task).findFirst().setLabel("Homework"));
        MainActivity main = Jobs.main();

        // Queues: the suggestion the search box offers for "nig" is picked.
        Jobs.drawer(main, R.id.queue);
        // Request code 2 belongs to the queue search; answer later hands the result back under
        // this same started request.
        ShadowActivity.IntentForResult search = search(main, SearchResultQueue.class, 2);
        // The screen is built from the exact intent the main screen started, so whatever extras it
        // carries reach the screen.
        ActivityController<SearchResultQueue> queues = Robolectric.buildActivity(SearchResultQueue.class, search.intent).setup();
        // The typed text is upper case while the queue is "Night", so a count of 1 shows the
        // provider matches regardless of case and drops "Morning".
        Cursor suggestions = suggest("com.daltano.wdm.search.queue", "NIG");
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Night", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // This id column is what the search box appends to the data uri of the ACTION_VIEW intent
        // it sends when a suggestion is picked.
        String id = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        Jobs.idle();
        // The screen is already running, so the picked suggestion arrives through newIntent, the
        // way a singleTop search screen receives it.
        queues.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.daltano.wdm.search.queue/queue/" + id)));
        // Picking must finish the screen; only then are its result code and intent final for
        // answer to pass back.
        assertTrue(queues.get().isFinishing());
        answer(main, search, queues.get());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityQueueDetail.class.getName(), open.getComponent().getClassName());
        // The detail screen gets the picked queue's int id under "id"; a 0 here would mean the id
        // was missing.
        assertEquals(night, open.getIntExtra("id", 0));

        // Labels: a typed search lists the matches; a tap on one opens it.
        Jobs.drawer(main, R.id.labels);
        // Request code 5 is the label screen's; the same search object is reused, so the queue
        // request is no longer referenced.
        search = search(main, SearchResultLabel.class, 5);
        ActivityController<SearchResultLabel> labels = Robolectric.buildActivity(SearchResultLabel.class, search.intent).setup();
        // The lower-case "home" finding "Homework" shows label suggestions also ignore case.
        Cursor labelSuggestions = suggest("com.daltano.wdm.search.label", "home");
        labelSuggestions.moveToFirst();
        assertEquals("Homework", labelSuggestions.getString(labelSuggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        RecyclerView list = labels.get().findViewById(R.id.recycler_view);
        // The label list loads asynchronously, so the query is sent only once the screen has set
        // its adapter.
        Jobs.await(5000, () -> list.getAdapter() != null);
        // The query " WORK " has spaces round it, is upper case and sits in the middle of
        // "Homework". A single matching row shows the screen trims, ignores case and matches
        // inside the label, not only at its start.
        labels.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " WORK "));
        Jobs.idle();
        assertEquals(1, list.getChildCount());
        assertEquals("Homework", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // A tap on the row must finish the screen with the label as its result, which the main
        // screen turns into a label detail screen.
        list.getChildAt(0).performClick();
        assertTrue(labels.get().isFinishing());
        answer(main, search, labels.get());
        open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLabelDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("Homework", open.getStringExtra("label"));
        realm.close();
    }

    /** Taps the main screen's search action; returns the search screen it asks a result of. */
    private static ShadowActivity.IntentForResult search(MainActivity main, Class<?> screen, int requestCode) {
        // The click runs synchronously on the shadow, so the started intent can be read right
        // after it.
        shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // A wrong screen or request code fails here, not later when the result is handed back.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** What the search box's suggestion list asks of the screen's provider as the user types. */
    private static Cursor suggest(String authority, String typed) {
        return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://" + authority
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + typed + "?" + SearchManager.SUGGEST_PARAMETER_LIMIT + "=50"), null, null, null, null);
    }

    /** The finished search screen's result handed back to the main screen. */
    private static void answer(MainActivity main, ShadowActivity.IntentForResult search, android.app.Activity finished) {
        // receiveResult pairs the result with the pending request through the intent the main
        // screen started. The idle afterwards runs the work that result posts to the main looper,
        // such as starting the detail screen.
        shadowOf(main).receiveResult(search.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Jobs.idle();
    }

    @Test
    public void labelSearchSentBeforeTheLabelsLoadAndPickedLabelWithSpaceAndSlash() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        int task = Jobs.task(realm, "a", "http://127.0.0.1:9/a.zip");
        realm.executeTransaction(r -> r.where(DownloadItem.class).equalTo("id", task).findFirst().setLabel("my work/2"));
        // The open transaction is on the test thread, and Realm lets only one write transaction
        // run at a time across threads.
        realm.beginTransaction(); // holds the screen's label load back
        ActivityController<SearchResultLabel> labels = Robolectric.buildActivity(SearchResultLabel.class).setup();
        // The query arrives before any labels have loaded. The row awaited below shows that the
        // screen keeps it and applies it once the load finishes.
        labels.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " My W "));
        // Cancelling ends the write lock without storing anything.
        realm.cancelTransaction();
        RecyclerView list = labels.get().findViewById(R.id.recycler_view);
        // " My W " must be trimmed and matched regardless of case against "my work/2", leaving
        // exactly one row.
        Jobs.await(5000, () -> list.getChildCount() == 1);
        assertEquals("my work/2", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // The search box puts the suggestion's label into the intent data as an encoded segment.
        labels.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.daltano.wdm.search.label/label/" + Uri.encode("my work/2"))));
        // Uri.encode turns the label into the single segment my%20work%2F2. The extra must come
        // back as the raw label, so the screen decodes the segment rather than splitting the path
        // on its slash.
        assertTrue(labels.get().isFinishing());
        assertEquals("my work/2", shadowOf(labels.get()).getResultIntent().getStringExtra("label"));
        realm.close();
    }
}
