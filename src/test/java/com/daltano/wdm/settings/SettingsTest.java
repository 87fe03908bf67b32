package com.daltano.wdm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private SettingsFragment open(String screenKey) {
        Intent intent = new Intent(context, SettingsActivity.class);
        if (screenKey != null) intent.putExtra("screen_key", screenKey);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return fragment();
    }

    private SettingsFragment fragment() {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
    }

    private void click(String key) {
        fragment().findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void positive(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list row at the position, as a finger on the dialog's list would. */
    private static void tapItem(MaterialDialog dialog, int position) {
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
        for (String key : new String[]{"screen_application", "screen_download", "screen_schedule", "screen_web_browser"}) {
            String title = fragment().findPreference(key).getTitle().toString();
            click(key);
            assertEquals(title, activity.getTitle().toString());
            assertNull(fragment().findPreference(key));
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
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
        assertNotNull(fragment().findPreference("screen_private_box"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dlg_input_pass"));
        activity.onPasswordAccepted("private_box_password");
        ShadowLooper.idleMainLooper();
        assertEquals("Private box", activity.getTitle().toString());
        assertNotNull(fragment().findPreference("private_box_dir"));
    }
}
