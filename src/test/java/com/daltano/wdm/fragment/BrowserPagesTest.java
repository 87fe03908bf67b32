package com.daltano.wdm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.daltano.wdm.core.model.SiteIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** History, bookmarks and homepage tiles on the browser's home area. */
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
        realm.executeTransaction(r -> r.where(SiteIcon.class).findAll().deleteAllFromRealm());
        realm.close();
        b.close();
    }

    @Test
    public void historyRecordedListedFilteredOpenedDeletedBookmarked() throws Exception {
        BrowserFragment browser = b.open();
        browser.searchView.setQuery(b.base + "/a", true);
        Browser.idle();
        FragmentBrowserTab tab = b.tab(1);
        Browser.load(tab, b.base + "/a", "Alpha");
        browser.searchView.setQuery(b.base + "/b", true);
        Browser.idle();
        Browser.load(tab, b.base + "/b", "Beta");
        browser.navigationViewRight.getMenu().performIdentifierAction(R.id.nav_incognito, 0);
        browser.searchView.setQuery(b.base + "/c", true);
        Browser.idle();
        Browser.load(tab, b.base + "/c", "Gamma");
        browser.navigationViewRight.getMenu().performIdentifierAction(R.id.nav_incognito, 0);
        assertEquals(2, realm.where(SiteIcon.class).count());

        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_new_tab, 0);
        RecyclerView history = b.home(2);
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("Beta", Browser.title(history, 0));
        browser.searchView.setQuery("alp", true);
        Browser.idle();
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("Alpha", Browser.title(history, 0));

        Browser.row(history, 0).findViewById(android.R.id.button1).performClick();
        Browser.idle();
        Browser.popupItem("Bookmark");
        Browser.waitFor(() -> realm.where(CachedThumbnail.class).equalTo("url", b.base + "/a").count() == 1);
        assertEquals("Alpha", realm.where(CachedThumbnail.class).equalTo("url", b.base + "/a").findFirst().getTitle());

        Browser.row(history, 0).findViewById(R.id.container).performClick();
        Browser.idle();
        assertEquals(b.base + "/a", shadowOf(b.tab(2).webView).getLastLoadedUrl());

        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_new_tab, 0);
        history = b.home(2);
        Browser.longPress(history, 0);
        b.actionMode().performIdentifierAction(R.id.action_delete, 0);
        Browser.waitFor(() -> realm.where(SiteIcon.class).equalTo("url", b.base + "/a").count() == 0);
        assertEquals(1, realm.where(SiteIcon.class).count());
    }

    @Test
    public void bookmarksListedFilteredEditedSwipedOpenedAddedToHomepage() throws Exception {
        BrowserFragment browser = b.open();
        RecyclerView bookmarks = b.home(1);
        assertEquals(3, bookmarks.getAdapter().getItemCount());
        browser.searchView.setQuery("signal", true);
        Browser.idle();
        assertEquals(1, bookmarks.getAdapter().getItemCount());
        assertEquals("Signal Detector", Browser.title(bookmarks, 0));

        Browser.row(bookmarks, 0).findViewById(android.R.id.button1).performClick();
        Browser.idle();
        Browser.popupItem("Edit bookmark");
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(android.R.id.input)).setText("Signal Meter");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.waitFor(() -> "Signal Meter".equals(Browser.title(bookmarks, 0)));

        browser.searchView.setQuery("", false);
        Browser.idle();
        assertEquals(3, bookmarks.getAdapter().getItemCount());
        swipe(bookmarks, 0);
        Browser.waitFor(() -> realm.where(CachedThumbnail.class).count() == 2);
        assertEquals(2, bookmarks.getAdapter().getItemCount());

        realm.executeTransaction(r -> r.where(Bookmark.class).equalTo("title", "Amazon").findFirst().deleteFromRealm());
        Browser.longPress(bookmarks, 0);
        b.actionMode().performIdentifierAction(R.id.action_add_to_homepage, 0);
        Browser.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("1 page added to the homepage", ShadowToast.getTextOfLatestToast());
        assertEquals(9, realm.where(Bookmark.class).count());

        Browser.longPress(bookmarks, 0);
        b.actionMode().performIdentifierAction(R.id.action_select_all, 0);
        b.actionMode().performIdentifierAction(R.id.action_new_tab, 0);
        Browser.idle();
        assertEquals(2, BrowserFragment.tabs.size());
        assertTrue(b.tab(1).isHidden());
    }

    @Test
    public void homepageTileOpens() {
        b.open();
        RecyclerView tiles = b.home(0);
        assertEquals("DuckDuckGo", Browser.title(tiles, 0));
        Browser.row(tiles, 0).findViewById(R.id.card_view).performClick();
        Browser.idle();
        assertEquals("https://duckduckgo.com/", shadowOf(b.tab(1).webView).getLastLoadedUrl());
    }

    /** A finger drawn quickly leftwards across a row. */
    private static void swipe(RecyclerView list, int position) {
        View row = Browser.row(list, position);
        float x = row.getLeft() + row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            SystemClock.sleep(10);
            Browser.idle();
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - row.getWidth() * 0.08f * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
        SystemClock.sleep(2000);
        Browser.idle();
    }
}
