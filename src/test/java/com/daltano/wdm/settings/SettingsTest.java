/*
 * Opens SettingsActivity through Robolectric, optionally straight at one screen via the screen_key
 * extra, and works each setting as a user would. The helpers wrap that flow. open() builds the
 * activity, fragment() finds the page tagged Settings, click() taps a preference, and dialog(),
 * positive() and tapItem() drive MaterialDialog pop-ups. Each helper idles the main looper
 * afterwards so posted fragment changes, dialogs and toasts are in place before the asserts.
 * Results are read back from the default SharedPreferences, from Realm, or from the visible titles
 * and summaries.
 */
package com.daltano.wdm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.SiteIcon;
import com.daltano.wdm.dialog.DialogInputPassword;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import io.realm.Realm;

/**
 * The settings screens as a user reaches them: each page opens, and each setting changes what the
 * rest of the app reads from the preferences or the store.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private SharedPreferences prefs;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Storage permissions are granted up front so the download folder and permission pages do
        // not stop at a system request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * A null screenKey opens the top list; otherwise the extra names the screen the activity
     * should open on.
     */
    private SettingsFragment open(String screenKey) {
        Intent intent = new Intent(context, SettingsActivity.class);
        if (screenKey != null) intent.putExtra("screen_key", screenKey);
        // setup() runs create, start and resume, so the fragment is attached before the looper is
        // idled.
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return fragment();
    }

    private SettingsFragment fragment() {
        // Every page, top list or sub-screen, is looked up under the same Settings tag, so this
        // always returns the page now shown.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
    }

    private void click(String key) {
        fragment().findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The cast holds only when the newest dialog is a MaterialDialog; the list pickers for thread
     * count and dark mode are AlertDialogs and are read directly.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void positive(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list row at the position, as a finger on the dialog's list would. */
    private static void tapItem(MaterialDialog dialog, int position) {
        // A RecyclerView makes no view holders until it is laid out. The list is measured 1000
        // pixels wide and up to 2000 tall and then laid out, so the row at the position exists to
        // click.
        RecyclerView list = dialog.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachScreenOpensFromTheListAndByItsKey() {
        open(null);
        assertEquals("Settings", activity.getTitle().toString());
        // Each sub-screen is opened from the list. Its title becomes the activity title and its
        // own entry disappears, showing the sub-page replaced the list. Popping the back stack
        // returns to the list for the next key.
        for (String key : new String[]{"screen_application", "screen_download", "screen_schedule", "screen_web_browser"}) {
            String title = fragment().findPreference(key).getTitle().toString();
            click(key);
            assertEquals(title, activity.getTitle().toString());
            assertNull(fragment().findPreference(key));
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        // Opened directly by key, the download page shows its own entries and none from the top
        // list.
        assertEquals("Download", openTitle("screen_download"));
        assertNotNull(fragment().findPreference("quota_limit"));
        assertNull(fragment().findPreference("screen_schedule"));
    }

    private String openTitle(String key) {
        open(key);
        return activity.getTitle().toString();
    }

    @Test
    public void privateBoxPageAsksForItsPassword() {
        open(null);
        click("screen_private_box");
        // Tapping the private box keeps the list on screen and opens the password dialog fragment
        // instead of the page.
        assertNotNull(fragment().findPreference("screen_private_box"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dlg_input_pass"));
        // Accepting the password for this key is what finally opens the private box page.
        activity.onPasswordAccepted("private_box_password");
        ShadowLooper.idleMainLooper();
        assertEquals("Private box", activity.getTitle().toString());
        assertNotNull(fragment().findPreference("private_box_dir"));
    }

    @Test
    public void webBrowserPasswordRegisteredOnItsPageOpensThePage() {
        open("screen_web_browser");
        click("webBrowserPassword");
        MaterialDialog register = dialog();
        ((EditText) register.getCustomView().findViewById(android.R.id.text1)).setText("secret1");
        ((EditText) register.getCustomView().findViewById(android.R.id.text2)).setText("secret1");
        // Both fields hold the same password, so registering succeeds and the page stays on Web
        // browser.
        positive(register);
        assertEquals("Web browser", activity.getTitle().toString());
        // Once a password is set, the entry's title switches to offering a change.
        assertEquals("Change password", fragment().findPreference("webBrowserPassword").getTitle().toString());
    }

    @Test
    public void folderChosenInTheFolderChooserIsSaved() throws Exception {
        File base = new File(context.getExternalFilesDir(null), "picked");
        new File(base, "Music").mkdirs();
        // Pointing save_dir at the new base folder makes the chooser open there.
        prefs.edit().putString("save_dir", base.getAbsolutePath()).commit();
        open("screen_download");
        click("save_dir");
        // The test expects row 1 to be the Music folder; confirming then saves its full path.
        tapItem(dialog(), 1);
        positive(dialog());
        String chosen = new File(base, "Music").getAbsolutePath();
        assertEquals(chosen, prefs.getString("save_dir", null));
        assertEquals(chosen, fragment().findPreference("save_dir").getSummary().toString());
    }

    @Test
    public void sdCardRootPickedFromThePermissionStatusGrantsTheAccess() {
        // temp_dir names a folder on the volume 1234-5678, so the permission entry reports missing
        // access until that volume is granted.
        prefs.edit().putString("temp_dir", "1234-5678:Download").commit();
        open("screen_application");
        assertEquals(context.getString(com.daltano.wdm.R.string.some_perm_not_granted), fragment().findPreference("permission_status").getTitle().toString());
        click("permission_status");
        // The started picker activity is answered with a tree URI for the volume root, as if the
        // user picked it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:")));
        // The folder setting itself is not rewritten by the grant; only the permission status
        // changes, as the reopened page shows.
        assertEquals("1234-5678:Download", prefs.getString("temp_dir", null));
        open("screen_application");
        assertEquals(context.getString(com.daltano.wdm.R.string.perm_granted), fragment().findPreference("permission_status").getTitle().toString());
    }

    @Test
    public void threadCountIsStoredAndSixteenWarns() {
        open("screen_download");
        click("number_of_thread");
        // Item 4 of the thread count list is the value 16, which is stored as a string.
        android.app.Dialog list = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) list).getListView().performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        assertEquals("16", prefs.getString("number_of_thread", null));
        // Choosing 16 opens a MaterialDialog warning after the list closes.
        assertEquals("16 threads per download put a heavy load on the device, and some servers refuse that many connections.", dialog().getContentView().getText().toString());
    }

    @Test
    public void quotaIsRefusedWhileDownloadingAndStoredInBytes() {
        Realm realm = Realm.getDefaultInstance();
        DownloadItem running = new DownloadItem();
        running.setId(1);
        // State 3 is one of the states this test treats as a running download, and it is what
        // blocks the quota limit from being edited.
        running.setState(3);
        realm.executeTransaction(r -> r.copyToRealm(running));
        open("screen_download");
        click("enable_quota");
        assertTrue(prefs.getBoolean("enable_quota", false));
        click("quota_limit");
        // While the item exists, the quota entry only shows a toast and opens no dialog.
        assertEquals("Please wait until the downloads have finished", ShadowToast.getTextOfLatestToast());

        realm.executeTransaction(r -> r.where(DownloadItem.class).findAll().deleteAllFromRealm());
        realm.close();
        click("quota_limit");
        MaterialDialog quota = dialog();
        ((TextInputLayout) quota.getCustomView().findViewById(android.R.id.input)).getEditText().setText("1.5");
        ((Spinner) quota.getCustomView().findViewById(com.daltano.wdm.R.id.spinner)).setSelection(1);
        positive(quota);
        // With unit index 1, 1.5 becomes 1.5 × 1073741824 = 1610612736 bytes, and the same byte
        // count is kept under both quota and quota_limit.
        assertEquals(1610612736L, prefs.getLong("quota", 0));
        assertEquals(1610612736L, prefs.getLong("quota_limit", 0));
    }

    @Test
    public void connectionLostTimeoutIsStored() {
        open("screen_download");
        click("timeout_connection_lost");
        MaterialDialog timeout = dialog();
        ((NumberPicker) timeout.getCustomView().findViewById(com.daltano.wdm.R.id.number_picker)).setValue(30);
        // The picked value is stored as seconds and shown in the summary.
        positive(timeout);
        assertEquals(30, prefs.getInt("timeout_connection_lost", 0));
        assertEquals("30 seconds", fragment().findPreference("timeout_connection_lost").getSummary().toString());
    }

    @Test
    public void scheduleNetworkTypeRefusesMobileDataAndStoresWifi() {
        prefs.edit().putString("sch_network_type", "mobile_data").commit();
        open("screen_schedule");
        Preference type = fragment().findPreference("sch_network_type");
        assertEquals("Mobile data", type.getSummary().toString());
        click("sch_network_type");
        // Row 1, mobile data, is refused on this SDK with a toast; the stored value stays as it
        // was and the dialog stays open for another choice.
        tapItem(dialog(), 1);
        assertEquals("Only available before Android 5.0", ShadowToast.getTextOfLatestToast());
        assertEquals("mobile_data", prefs.getString("sch_network_type", null));
        // The same dialog is still showing, so row 0 can be tapped in it to store wifi.
        tapItem(dialog(), 0);
        assertEquals("wifi", prefs.getString("sch_network_type", null));
        // The Preference object held since before the click now reads Wi-Fi, so the summary is
        // updated in place.
        assertEquals("Wi-Fi", type.getSummary().toString());
    }

    @Test
    public void scheduleWifiNetworkIsPickedFromTheSavedOnes() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // Saved networks keep their SSID in quotes, and the setting stores it in that same form.
        home.SSID = "\"Home\"";
        int netId = wifi.addNetwork(home);
        open("screen_schedule");
        click("sch_wifi_ssid");
        // Row 1 is taken to be the one saved network; both its network id and its quoted SSID are
        // stored.
        tapItem(dialog(), 1);
        assertEquals(netId, prefs.getInt("sch_wifi_ssid_net_id", -1));
        assertEquals("\"Home\"", prefs.getString("sch_wifi_ssid", null));
    }

    @Test
    public void darkModeChoiceSetsTheNightMode() {
        open("screen_application");
        click("darkMode");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 stores enable and puts AppCompat's default night mode to YES at once.
        ShadowLooper.idleMainLooper();
        assertEquals("enable", prefs.getString("darkMode", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void keepScreenOnSwitchesTheWindowFlag() {
        open("screen_application");
        // Each tap flips the switch and the window flag together: set on the first tap, cleared on
        // the second.
        click("keep_screen_on");
        assertTrue(prefs.getBoolean("keep_screen_on", false));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click("keep_screen_on");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void clearHistoryDeletesTheVisitedSites() {
        Realm realm = Realm.getDefaultInstance();
        // Two visited sites are stored so the summary starts at a count of 2.
        for (long id = 1; id <= 2; id++) {
            SiteIcon site = new SiteIcon();
            site.setId(id);
            site.setUrl("https://s" + id + ".example/");
            realm.executeTransaction(r -> r.copyToRealm(site));
        }
        open("screen_web_browser");
        assertEquals("2 sites", fragment().findPreference("clear_history").getSummary().toString());
        click("clear_history");
        Preference history = fragment().findPreference("clear_history");
        // The history is cleared off the main thread, so the main looper is idled until the
        // summary reads 0 sites or five seconds pass.
        long deadline = System.currentTimeMillis() + 5000;
        while (!"0 sites".equals(history.getSummary().toString()) && System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper();
        assertEquals(0, realm.where(SiteIcon.class).count());
        assertEquals("0 sites", fragment().findPreference("clear_history").getSummary().toString());
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        realm.close();
    }

    @Test
    public void clearCacheAndCookiesEmptyTheBrowserStores() throws Exception {
        // A file placed under the app cache stands for cached browser data and must be gone after
        // clearing.
        File cached = new File(context.getCacheDir(), "WebView/page.bin");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        CookieManager.getInstance().setCookie("https://a.example/", "session=1");
        open("screen_web_browser");
        click("clear_cache");
        assertFalse(cached.exists());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        click("clear_cookies");
        // After clearing, the cookie store holds nothing for the site.
        assertNull(CookieManager.getInstance().getCookie("https://a.example/"));
        assertEquals("Cookies cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreDefaultsPutsTheSettingsBack() {
        // Non-default values are stored first, so the test can see each of them reset by the
        // confirmed restore.
        prefs.edit().putString("number_of_thread", "2").putBoolean("keep_screen_on", true)
                .putString("sch_network_type", "mobile_data").commit();
        open("screen_application");
        click("restore_default");
        positive(dialog());
        assertEquals("8", prefs.getString("number_of_thread", null));
        assertFalse(prefs.getBoolean("keep_screen_on", true));
        assertEquals("wifi", prefs.getString("sch_network_type", null));
    }

    @Test
    public void purchaseEntriesStayUnpaid() {
        open(null);
        assertFalse(activity.isPurchased());
        click("purchase_app");
        // The purchase list offers four entries, and the last one, at position 3, opens a message
        // rather than a purchase.
        assertEquals(4, dialog().getItems().size());
        tapItem(dialog(), 3);
        assertEquals("Purchases are tied to your account. Sign in when asked so they can be restored later.", dialog().getContentView().getText().toString());
        // Neither opening the list nor reading the message marks the app as purchased.
        assertFalse(activity.isPurchased());
    }
}
