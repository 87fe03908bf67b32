package com.daltano.wdm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daltano.wdm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The browser's search bar, tab drawer, tab menu and link long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest {

    private Browser b;

    @Before
    public void setUp() throws Exception {
        b = new Browser();
    }

    @After
    public void tearDown() {
        b.close();
    }

    @Test
    public void searchBarOpensAddressOrSearches() {
        BrowserFragment browser = b.open();
        String address = b.base.substring("http://".length()) + "/page";
        browser.searchView.setQuery(address, true);
        Browser.idle();
        FragmentBrowserTab tab = b.tab(1);
        assertEquals("http://" + address, shadowOf(tab.webView).getLastLoadedUrl());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("search_engine", b.base + "/").commit();
        browser.searchView.setQuery("red fox", true);
        Browser.idle();
        assertEquals(b.base + "/search?q=red%20fox", shadowOf(tab.webView).getLastLoadedUrl());
    }

    @Test
    public void drawerOpensSwitchesAndClosesTabs() {
        BrowserFragment browser = b.open();
        browser.searchView.setQuery(b.base + "/one", true);
        Browser.idle();
        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_new_tab, 0);
        Browser.idle();
        browser.searchView.setQuery(b.base + "/two", true);
        Browser.idle();
        assertTrue(b.tab(1).isHidden());

        RecyclerView rows = (RecyclerView) browser.navigationView.getHeaderView(0).findViewById(R.id.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(b.base + "/one", ((TextView) first.findViewById(android.R.id.title)).getText().toString());
        first.performClick();
        Browser.idle();
        assertFalse(b.tab(1).isHidden());
        assertTrue(b.tab(2).isHidden());

        first.findViewById(android.R.id.closeButton).performClick();
        Browser.idle();
        assertNull(b.tab(1));
        assertFalse(b.tab(2).isHidden());
        assertEquals(1, rows.getAdapter().getItemCount());

        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_close_all_tabs, 0);
        Browser.idle();
        assertNull(b.tab(2));
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals("1 tab closed", ShadowToast.getTextOfLatestToast());
        assertFalse(browser.getChildFragmentManager().findFragmentByTag("tag_home").isHidden());
    }
}
