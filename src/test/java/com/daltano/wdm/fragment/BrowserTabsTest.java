package com.daltano.wdm.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
