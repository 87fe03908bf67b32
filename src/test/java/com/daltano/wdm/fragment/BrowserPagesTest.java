/*
 * Covers history and homepage tiles on the browser's home area against Realm. Visited pages are
 * recorded as SiteIcon rows, except in incognito, and history is listed newest first, filtered,
 * bookmarked, opened and deleted. Homepage tiles are reordered by drag, removed and opened.
 * tearDown removes every SiteIcon and the CachedThumbnail rows whose URL begins with this run's
 * server base, so records the tests create do not carry into the next test.
 */
package com.daltano.wdm.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.daltano.wdm.R;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.CachedThumbnail;
import com.daltano.wdm.core.model.SiteIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import io.realm.Realm;

/** History and homepage tiles on the browser's home area. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPagesTest {

    private Browser b;
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        b = new Browser();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.executeTransaction(r -> {
            r.where(SiteIcon.class).findAll().deleteAllFromRealm();
            // Only thumbnails under this run's base are removed; others already present stay.
            r.where(CachedThumbnail.class).beginsWith("url", b.base).findAll().deleteAllFromRealm();
        });
        realm.close();
        b.close();
    }

    @Test
    public void historyRecordedListedFilteredOpenedDeletedBookmarked() throws Exception {
        BrowserFragment browser = b.open();
        b.visit("/a", "Alpha");
        b.visit("/b", "Beta");
        // Incognito is switched on for /c and off again afterwards, so only /a and /b are
        // recorded, giving two SiteIcon rows.
        browser.navigationViewRight.getMenu().performIdentifierAction(R.id.nav_incognito, 0);
        b.visit("/c", "Gamma");
        browser.navigationViewRight.getMenu().performIdentifierAction(R.id.nav_incognito, 0);
        assertEquals(2, realm.where(SiteIcon.class).count());

        // A new tab shows the home area, where item 2 lists history.
        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_new_tab, 0);
        RecyclerView history = b.home(2);
        assertEquals(2, history.getAdapter().getItemCount());
        // Newest first: /b was visited after /a.
        assertEquals("Beta", Browser.title(history, 0));
        // The query alp matches only Alpha.
        browser.searchView.setQuery("alp", true);
        Browser.idle();
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("Alpha", Browser.title(history, 0));

        Browser.row(history, 0).findViewById(android.R.id.button1).performClick();
        Browser.idle();
        // Bookmarking from history writes a CachedThumbnail for the page that carries the history
        // title; the write does not show at once, so the test waits for it.
        Browser.popupItem("Bookmark");
        Browser.waitFor(() -> realm.where(CachedThumbnail.class).equalTo("url", b.base + "/a").count() == 1);
        assertEquals("Alpha", realm.where(CachedThumbnail.class).equalTo("url", b.base + "/a").findFirst().getTitle());

        // Tapping the row body loads the page in the current tab, which is tab 2, opened above.
        Browser.row(history, 0).findViewById(R.id.container).performClick();
        Browser.idle();
        assertEquals(b.base + "/a", shadowOf(b.tab(2).webView).getLastLoadedUrl());

        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_new_tab, 0);
        // The list is fetched again after opening the new tab.
        history = b.home(2);
        Browser.longPress(history, 0);
        // Deleting through the action mode removes the record for /a and leaves only the record
        // for /b.
        b.actionMode().performIdentifierAction(R.id.action_delete, 0);
        Browser.waitFor(() -> realm.where(SiteIcon.class).equalTo("url", b.base + "/a").count() == 0);
        assertEquals(1, realm.where(SiteIcon.class).count());
    }

    @Test
    public void homepageTilesReorderedDeletedOpened() throws Exception {
        b.open();
        RecyclerView tiles = b.home(0);
        // Dragging tile 0 onto position 2 moves it there, and the tile that was at position 2
        // shifts to position 1.
        drag(tiles, 0, 2);
        assertEquals("Wikipedia", Browser.title(tiles, 1));
        assertEquals("DuckDuckGo", Browser.title(tiles, 2));
        // The moved bookmark's stored order is 3, so the reorder is persisted, not only shown.
        assertEquals(3, realm.where(Bookmark.class).equalTo("url", "https://duckduckgo.com/").findFirst().getOrder());

        View close = Browser.row(tiles, 1).findViewById(android.R.id.closeButton);
        // Close buttons show after the drag.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        RecyclerView shown = tiles;
        // shown copies tiles into an effectively final variable for the lambda; the count drops
        // from 9 to 8 once the tile is removed.
        Browser.waitFor(() -> shown.getAdapter().getItemCount() == 8);
        assertEquals(0, realm.where(Bookmark.class).equalTo("title", "Wikipedia").count());
        // Back hides the close buttons again, and frames gives the change time to draw.
        b.activity.onBackPressed();
        frames();
        assertEquals(View.GONE, Browser.row(tiles, 0).findViewById(android.R.id.closeButton).getVisibility());

        // A fresh browser reads the tiles from Realm, which shows that both the reorder and the
        // deletion persisted.
        b.open();
        tiles = b.home(0);
        assertEquals("Google", Browser.title(tiles, 0));
        assertEquals("DuckDuckGo", Browser.title(tiles, 1));
        // Tapping a tile's card loads its URL in tab 1.
        Browser.row(tiles, 1).findViewById(R.id.card_view).performClick();
        frames();
        assertEquals("https://duckduckgo.com/", shadowOf(b.tab(1).webView).getLastLoadedUrl());
    }

    /** A finger held on one tile until the drag starts, drawn to another and lifted. */
    private static void drag(RecyclerView list, int from, int to) {
        // Frames follow the clock, as on a display, so the drag's per-frame work lets the looper idle.
        ShadowChoreographer.setPaused(true);
        // Positions come from getX and getY, which include any translation the list applies while
        // animating.
        View start = Browser.row(list, from), end = Browser.row(list, to);
        float x = start.getX() + start.getWidth() / 2f, y = start.getY() + start.getHeight() / 2f;
        // Each step covers a tenth of the distance, so ten moves take the finger from the start
        // tile's centre to the end tile's centre in float arithmetic.
        float dx = end.getX() - start.getX(), dy = end.getY() - start.getY();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of clock time and an idle fire the long press that starts the drag before the
        // first move.
        frames();
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            // A 20 ms step lets the per-frame drag work run as the clock moves.
            SystemClock.sleep(20);
            Browser.idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        frames();
        // Resuming the Choreographer and running frames again lets the remaining frame callbacks
        // run.
        ShadowChoreographer.setPaused(false);
        frames();
    }

    private static void frames() {
        // Advances one second of clock time, then idles, so everything scheduled up to that point
        // runs.
        SystemClock.sleep(1000);
        Browser.idle();
    }
}
