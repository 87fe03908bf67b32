/*
 * Drives the browser's tab and page controls through the fixture. It covers the search bar turning
 * a bare address into an http URL and other text into a search, the password gate in front of the
 * browser, and the tab drawer's switch and close actions. It also covers the tab toolbar menu and
 * the WebView's link long-press menu. Page loads are played through Browser.load, and WebView side
 * effects, such as the last loaded URL or the reload count, are read back from Robolectric's
 * shadow.
 */
package com.daltano.wdm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.CachedThumbnail;

import io.realm.Realm;
import io.realm.RealmQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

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

        // The search engine preference acts as a prefix: red fox becomes base/search?q=red%20fox,
        // with the space encoded as %20.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("search_engine", b.base + "/").commit();
        browser.searchView.setQuery("red fox", true);
        Browser.idle();
        // The search loads in the same tab 1, not in a new tab.
        assertEquals(b.base + "/search?q=red%20fox", shadowOf(tab.webView).getLastLoadedUrl());
    }

    @Test
    public void browserOpensBehindItsPassword() {
        // The stored password is the hex MD5 of the text, so the dialog input must hash to it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("webBrowserPassword", new String(Hex.encodeHex(DigestUtils.md5("secret1")))).commit();
        // With a password set, open finds no browser fragment yet, because the dialog comes first.
        assertNull(b.open());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("secret1");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.idle();
        // Only after the right password is the browser fragment added.
        assertNotNull(b.activity.getSupportFragmentManager().findFragmentByTag("BrowserActivity_"));
    }

    @Test
    public void drawerOpensSwitchesAndClosesTabs() {
        BrowserFragment browser = b.open();
        browser.searchView.setQuery(b.base + "/one", true);
        Browser.idle();
        // The new tab takes the next query, leaving tab 1 in the background.
        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_new_tab, 0);
        Browser.idle();
        browser.searchView.setQuery(b.base + "/two", true);
        Browser.idle();
        assertTrue(b.tab(1).isHidden());

        // The left drawer's header lists open tabs in order, so row 0 is tab 1.
        RecyclerView rows = (RecyclerView) browser.navigationView.getHeaderView(0).findViewById(R.id.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        // Each row shows its tab's URL.
        assertEquals(b.base + "/one", ((TextView) first.findViewById(android.R.id.title)).getText().toString());
        first.performClick();
        Browser.idle();
        assertFalse(b.tab(1).isHidden());
        assertTrue(b.tab(2).isHidden());

        // Closing tab 1 shows tab 2 and leaves a single row.
        first.findViewById(android.R.id.closeButton).performClick();
        Browser.idle();
        assertNull(b.tab(1));
        assertFalse(b.tab(2).isHidden());
        assertEquals(1, rows.getAdapter().getItemCount());

        // A tab closed from the drawer while the home area shows leaves the home area shown.
        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_new_tab, 0);
        Browser.idle();
        browser.searchView.setQuery(b.base + "/three", true);
        Browser.idle();
        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_new_tab, 0);
        Browser.idle();
        // Row 0 is now tab 2, which closes while the home area is in front; tab 3 stays hidden.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.closeButton).performClick();
        Browser.idle();
        assertNull(b.tab(2));
        assertTrue(b.tab(3).isHidden());
        assertFalse(browser.getChildFragmentManager().findFragmentByTag("tag_home").isHidden());

        // Close all removes the last tab, tab 3, and the toast counts that one tab.
        browser.navigationView.getMenu().performIdentifierAction(R.id.nav_close_all_tabs, 0);
        Browser.idle();
        assertNull(b.tab(2));
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals("1 tab closed", ShadowToast.getTextOfLatestToast());
        assertFalse(browser.getChildFragmentManager().findFragmentByTag("tag_home").isHidden());
    }

    @Test
    public void tabMenuActsOnThePage() throws Exception {
        b.open();
        FragmentBrowserTab tab = b.visit("/one", "One");
        tab.getView().findViewById(android.R.id.content).performClick();
        Browser.idle();
        b.visit("/two", "Two");
        // Back moves the WebView to /one. load then replays that page without adding a history
        // entry, so forward stays available.
        b.activity.onBackPressed();
        Browser.load(tab, b.base + "/one", "One");
        Menu menu = tab.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_forward).isVisible());
        // Forward navigates the WebView to /two, and load then completes that page.
        menu.performIdentifierAction(R.id.action_forward, 0);
        assertEquals(b.base + "/two", tab.webView.getUrl());
        Browser.load(tab, b.base + "/two", "Two");

        menu.performIdentifierAction(R.id.action_refresh, 0);
        // Refresh reloads the page exactly once.
        assertEquals(1, shadowOf(tab.webView).getReloadInvocations());

        menu.performIdentifierAction(R.id.action_share, 0);
        // Share starts an activity whose wrapped EXTRA_INTENT carries the page URL as its text.
        Intent share = shadowOf(b.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(b.base + "/two", share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.action_find, 0);
        assertTrue(tab.mFindLayout.isShown());
        // Match index 1 of 3 shows as 2/3, because the counter adds one to the zero-based index.
        tab.onFindResultReceived(1, 3, true);
        assertEquals("2/3", tab.mFindCounter.getText().toString());

        // Switching to desktop mode changes the item's title to Mobile mode and gives the WebView
        // a user agent containing X11; Linux.
        menu.performIdentifierAction(R.id.action_desktop_mobile_mode, 0);
        assertEquals("Mobile mode", menu.findItem(R.id.action_desktop_mobile_mode).getTitle().toString());
        assertTrue(tab.webView.getSettings().getUserAgentString().contains("X11; Linux"));

        Realm realm = Realm.getDefaultInstance();
        // Each count call re-runs the query, so waitFor sees the bookmark appear and disappear.
        RealmQuery<CachedThumbnail> bookmark = realm.where(CachedThumbnail.class).equalTo("url", b.base + "/two");
        menu.performIdentifierAction(R.id.action_add_bookmark, 0);
        Browser.waitFor(() -> bookmark.count() == 1);
        // A second tap removes the bookmark that the first tap added.
        menu.performIdentifierAction(R.id.action_add_bookmark, 0);
        Browser.waitFor(() -> bookmark.count() == 0);

        // Removes one homepage entry before the page is added to the homepage, as
        // BrowserBookmarksTest does.
        realm.executeTransaction(r -> r.where(Bookmark.class).equalTo("title", "Amazon").findFirst().deleteFromRealm());
        menu.performIdentifierAction(R.id.action_add_to_homepage, 0);
        Browser.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("1 page added to the homepage", ShadowToast.getTextOfLatestToast());
        // The new homepage entry takes its title from the tab's page.
        assertEquals("Two", realm.where(Bookmark.class).equalTo("url", b.base + "/two").findFirst().getTitle());
        realm.close();
    }

    @Test
    public void linkLongPressMenu() {
        b.open();
        FragmentBrowserTab tab = b.visit("/page", "Page");
        String link = b.base + "/file.bin";

        pressLink(tab, link, "Open in new tab");
        // The new tab opens in the background: tab 2 loads the link but stays hidden.
        assertTrue(b.tab(2).isHidden());
        assertEquals(link, shadowOf(b.tab(2).webView).getLastLoadedUrl());

        pressLink(tab, link, "Copy URL");
        ClipboardManager clipboard = (ClipboardManager) b.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy URL puts the link on the clipboard.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pressLink(tab, link, "Share link");
        Intent share = shadowOf(b.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        // Download opens the same new-task dialog as the download listener, with the link filled
        // in.
        pressLink(tab, link, "Download");
        MaterialDialog dialog = Browser.newTask(shadowOf(b.activity).getNextStartedActivity());
        assertEquals(link, ((TextView) dialog.findViewById(R.id.editor_url)).getText().toString());
    }

    /** Long-presses a link in the page and picks an item of the menu the WebView shows. */
    private static void pressLink(FragmentBrowserTab tab, String url, String item) {
        // The hit test reports that the press was on an anchor with this URL.
        shadowOf(tab.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        // What the WebView's own long-press handling does: its long-click listener, then the context menu.
        shadowOf(tab.webView).getOnLongClickListener().onLongClick(tab.webView);
        // The menu appears as an AlertDialog, which is read as the latest one after idling.
        tab.webView.showContextMenu();
        Browser.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Every item with exactly matching text is clicked, and the idle then runs its action.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item))
                shadowOf(items).performItemClick(i);
        Browser.idle();
    }
}
