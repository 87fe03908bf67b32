/*
 * Exercises the bookmarks list on the browser's home area against the Realm store. It covers
 * search filtering, renaming through the row's popup menu, swipe-to-delete, adding a page to the
 * homepage, and opening every row in new tabs from the long-press action mode. Each test gets a
 * fresh Browser fixture and a Realm instance, which it uses to check and set records directly.
 */
package com.daltano.wdm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.CachedThumbnail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** Bookmarks on the browser's home area. */
@RunWith(RobolectricTestRunner.class)
public class BrowserBookmarksTest {

    private Browser b;
    /**
     * A Realm instance is bound to the thread that opened it, so this one serves the test thread's
     * queries, including those inside waitFor conditions.
     */
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        b = new Browser();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
        b.close();
    }

    @Test
    public void bookmarksListedFilteredEditedSwipedOpenedAddedToHomepage() throws Exception {
        BrowserFragment browser = b.open();
        // Item 1 of the bottom bar shows bookmarks; three are present before the test changes any.
        RecyclerView bookmarks = b.home(1);
        assertEquals(3, bookmarks.getAdapter().getItemCount());
        // The search bar's query also filters the home list, and signal matches one title.
        browser.searchView.setQuery("signal", true);
        Browser.idle();
        assertEquals(1, bookmarks.getAdapter().getItemCount());
        assertEquals("Signal Detector", Browser.title(bookmarks, 0));

        // The button1 view on a row opens that row's popup menu.
        Browser.row(bookmarks, 0).findViewById(android.R.id.button1).performClick();
        Browser.idle();
        Browser.popupItem("Edit bookmark");
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(android.R.id.input)).setText("Signal Meter");
        // Confirming the rename does not show at once, so the test waits for the row to display
        // the new title.
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.waitFor(() -> "Signal Meter".equals(Browser.title(bookmarks, 0)));

        // Clearing the query without submitting it still refilters the list back to all three
        // rows.
        browser.searchView.setQuery("", false);
        Browser.idle();
        assertEquals(3, bookmarks.getAdapter().getItemCount());
        // The swipe removes the bookmark's record: the CachedThumbnail count falls from 3 to 2
        // along with the list.
        swipe(bookmarks, 0);
        Browser.waitFor(() -> realm.where(CachedThumbnail.class).count() == 2);
        assertEquals(2, bookmarks.getAdapter().getItemCount());

        // Removes one homepage entry directly in Realm before a page is added to the homepage.
        realm.executeTransaction(r -> r.where(Bookmark.class).equalTo("title", "Amazon").findFirst().deleteFromRealm());
        // The long press starts the action mode with row 0 selected.
        Browser.longPress(bookmarks, 0);
        b.actionMode().performIdentifierAction(R.id.action_add_to_homepage, 0);
        Browser.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("1 page added to the homepage", ShadowToast.getTextOfLatestToast());
        // The homepage holds nine entries again after one was removed and one added.
        assertEquals(9, realm.where(Bookmark.class).count());

        Browser.longPress(bookmarks, 0);
        // With both remaining bookmarks selected, new tab opens a tab for each; two tabs result,
        // and tab 1 stays in the background.
        b.actionMode().performIdentifierAction(R.id.action_select_all, 0);
        b.actionMode().performIdentifierAction(R.id.action_new_tab, 0);
        Browser.idle();
        assertEquals(2, BrowserFragment.tabs.size());
        assertTrue(b.tab(1).isHidden());
    }

    /** A finger drawn quickly leftwards across a row. */
    private static void swipe(RecyclerView list, int position) {
        View row = Browser.row(list, position);
        // Starts at 90% of the row's width and moves left by 8% of the width per step. After ten
        // 10 ms steps the finger is at 10% and has travelled 80%, and the lift happens at that
        // same point.
        float x = row.getLeft() + row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            SystemClock.sleep(10);
            Browser.idle();
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - row.getWidth() * 0.08f * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
        // Two seconds of clock time lets the swipe settle and the removal it triggers run before
        // the caller checks.
        SystemClock.sleep(2000);
        Browser.idle();
    }
}
