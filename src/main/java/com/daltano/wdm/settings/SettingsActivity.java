/*
 * Hosts the settings screens: it places the root SettingsFragment, reacts to preference changes
 * that affect the window, theme or password items, and puts two nested screens behind a password
 * dialog. It also queries the billing inventory at start and after each successful purchase,
 * recording whether an active premium subscription exists and which product it is. Folder choices
 * are checked for length and writability before being stored, with the chooser dialog's tag used
 * as the preference key. Receivers and listeners registered in onCreate are released in onDestroy,
 * where the billing helper is disposed and set to null so late billing callbacks are ignored.
 */
package com.daltano.wdm.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.daltano.materialpreference.PreferenceScreen;
import com.daltano.materialpreference.PreferenceActivityMaterial;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.billing.BillingHelper;
import com.daltano.wdm.billing.BillingResult;
import com.daltano.wdm.billing.Inventory;
import com.daltano.wdm.billing.InventoryReceiver;
import com.daltano.wdm.billing.Purchase;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.config.PreferenceDefaults;
import com.daltano.wdm.dialog.DialogInputPassword;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.service.DownloadService;

import java.io.File;

public class SettingsActivity extends PreferenceActivityMaterial
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        FragmentManager.OnBackStackChangedListener, com.afollestad.materialdialogs.folderselector.FolderChooserDialog.FolderCallback,
        InventoryReceiver.Listener, DialogInputPassword.PasswordListener, SettingsFragment.SettingsHost {

    private boolean isPremium;
    /**
     * Written by inventoryListener: true when one of the checked premium purchases is active,
     * false otherwise.
     */
    private boolean premiumActive;
    /**
     * The product id of the active premium purchase, or "" when none is active.
     */
    private String premiumSku;
    private boolean adFree;

    InventoryReceiver inventoryReceiver;
    /**
     * Set to null in onDestroy; both billing listeners test for null so results that arrive after
     * disposal do nothing.
     */
    BillingHelper billingHelper;
    private SettingsFragment settingsFragment;

    private void showMessage(String message) {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .content(message)
                .positiveText(android.R.string.ok)
                .show();
    }

    private void showError(final String errorMessage) {
        Log.e("SettingsActivity", "**** WDM Error: " + errorMessage);
        showMessage("Error: " + errorMessage);
    }

    boolean isAdFree() {
        return adFree;
    }

    /**
     * True only while the inventory check found an active premium subscription.
     */
    boolean isPurchased() {
        return premiumActive;
    }

    /**
     * Starts the purchase of the product at the purchase-list index (4 is the first entry of
     * list_purchase); the inventory is queried again when the flow succeeds.
     */
    void purchase(int index) {
        String[] skus = {"ad_free", "premium_3_bln", "premium_6_bln", "premium_tahunan"};
        // Indexes outside 4 to 7 are ignored; for example index 5 buys "premium_3_bln", and the
        // index itself is passed on as the request code.
        if (billingHelper == null || index < 4 || index - 4 >= skus.length) return;
        try {
            billingHelper.launchPurchaseFlow(this, skus[index - 4], index, purchaseListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            // Only one billing operation may run at a time, so a concurrent request is reported as
            // an error instead of started.
            showError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    private BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                showError("Error purchasing: " + result.toString());
                return;
            }
            // A successful purchase reuses the inventory query path so premiumActive and
            // premiumSku pick up the new purchase.
            onNotificationReceived();
        }
    };

    private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d("SettingsActivity", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result.toString());
                return;
            }

            Log.d("SettingsActivity", "Query inventory was successful.");

            // The ad-free purchase is looked up, but adFree is not updated from it here.
            inventory.getPurchase("ad_free");
            Log.d("SettingsActivity", "User is " + (adFree ? "Ad-free" : "Not ad-free"));

            Purchase test = inventory.getPurchase("premium_test");
            Purchase yearly = inventory.getPurchase("premium_tahunan");
            Purchase biyearly = inventory.getPurchase("premium_6_bln");
            Purchase quarterly = inventory.getPurchase("premium_3_bln");
            // Starts as true and is cleared only in the final else; the first active product wins
            // in the order premium_test, premium_tahunan, premium_6_bln, premium_3_bln, so with
            // both premium_6_bln and premium_3_bln active, premiumSku becomes "premium_6_bln".
            premiumActive = true;
            if (test != null && test.active) {
                premiumSku = test.sku;
            } else if (yearly != null && yearly.active) {
                premiumSku = yearly.sku;
            } else if (biyearly != null && biyearly.active) {
                premiumSku = biyearly.sku;
            } else if (quarterly != null && quarterly.active) {
                premiumSku = quarterly.sku;
            } else {
                premiumSku = "";
                premiumActive = false;
            }
            Log.i("SettingsActivity", "onQueryInventoryFinished: isPremium " + isPremium + ", sku " + premiumSku);

            Log.d("SettingsActivity", "Initial inventory query finished; enabling main UI.");
        }
    };

    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A local "notif_shutdown" broadcast closes this activity's task through
            // App.finishTask.
            App.finishTask(SettingsActivity.this);
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    void onLoginResult(int resultCode) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_content);
        // Starts DownloadService only when its static running flag is false.
        if (!DownloadService.running) {
            startService(new Intent(this, DownloadService.class));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewUtils.setElevationDp(toolbar, 4);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Refreshed on every creation, so a configuration change that switches the two_column
        // resource updates the shared flag.
        App.isTwoColumn = getResources().getBoolean(R.bool.two_column);

        IntentFilter filter = new IntentFilter("notif_shutdown");
        LocalBroadcastManager.getInstance(this).registerReceiver(shutdownReceiver, filter);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy; onSharedPreferenceChanged handles later
        // changes to these settings.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Applies the saved keep_screen_on value at start.
        if (sharedPreferences.getBoolean("keep_screen_on", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On first creation the root fragment is added, opened at the screen_key extra when one is
        // given; after recreation the fragment manager has already restored it, so it is looked up
        // by the "Settings" tag instead of being added a second time.
        if (savedInstanceState == null) {
            settingsFragment = SettingsFragment.newInstance(getIntent().getStringExtra("screen_key"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, settingsFragment, "Settings")
                    .commitAllowingStateLoss();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings");
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // A new helper is created on each creation and the inventory is queried at once; the
        // result arrives in inventoryListener.
        billingHelper = new BillingHelper();
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            showError("Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    protected void onDestroy() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shutdownReceiver);
        if (inventoryReceiver != null) {
            unregisterReceiver(inventoryReceiver);
        }

        if (billingHelper != null) {
            // Disposing and nulling the helper makes the purchase and inventory listeners return
            // early.
            billingHelper.dispose();
            billingHelper = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // BaseActivity.foreground is a static flag, false while paused and true after resume.
        BaseActivity.foreground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.foreground = true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "keep_screen_on":
                if (sharedPreferences.getBoolean(key, false)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case "darkMode":
                // The theme is set up when the activity is created, so it is recreated after
                // applying the new dark mode value.
                PreferenceDefaults.applyDarkMode(sharedPreferences);
                recreate();
                break;
            case "webBrowserPassword":
                // A null or empty stored password counts as none: the title then offers to lock
                // the browser and the clear option is disabled.
                boolean empty = TextUtils.isEmpty(sharedPreferences.getString(key, null));
                settingsFragment.findMaterialPreference(key).setTitle(empty ? R.string.lock_web_browser : R.string.change_pass);
                settingsFragment.findMaterialPreference("clearWebBrowserPassword").setEnabled(!empty);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNotificationReceived() {
        Log.d("SettingsActivity", "Received broadcast notification. Querying inventory.");
        try {
            // Called after a successful purchase; starts a fresh inventory query with the same
            // single-operation handling as onCreate.
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            showError("Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    public void onBackStackChanged() {
        // The back stack can change which fragment holds the "Settings" tag, so the reference and
        // the title are refreshed from it.
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings");
        setTitle(settingsFragment.getScreenTitle());
    }

    @Override
    public void resetSettings() {
        setTitle(R.string.settings);
        // A new root fragment with no screen key replaces the current one with a fade; dark mode
        // is then reapplied from the preferences and the activity recreated.
        settingsFragment = SettingsFragment.newInstance(null);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                .replace(R.id.container, settingsFragment, "Settings")
                .commit();
        PreferenceDefaults.applyDarkMode(PreferenceManager.getDefaultSharedPreferences(this));
        recreate();
    }

    @Override
    public com.daltano.materialpreference.PreferenceFragmentMaterial onBuildPreferenceFragment(String rootKey) {
        // Nested screens are built as SettingsFragment instances rooted at the given preference
        // key.
        return SettingsFragment.newInstance(rootKey);
    }

    @Override
    public void onFolderChooserDismissed(com.afollestad.materialdialogs.folderselector.FolderChooserDialog dialog) {

    }

    @Override
    public void onFolderSelection(com.afollestad.materialdialogs.folderselector.FolderChooserDialog dialog, File file) {
        // Zero means no error. Paths longer than 235 characters get path_long; the root "/", or a
        // path matched by startsWithAny against DefaultPaths.restrictedPaths or by
        // DefaultPaths.isRestricted, gets path_not_writable.
        int stringRes = 0;
        String path = file.getAbsolutePath();
        if (path.length() > 235) stringRes = R.string.path_long;
        else if (path.equals("/") || StringUtils.startsWithAny(path, DefaultPaths.restrictedPaths)
                || DefaultPaths.isRestricted(file)) stringRes = R.string.path_not_writable;

        String msgError = stringRes != 0 ? getString(stringRes) : null;
        if (msgError != null) {
            Toast.makeText(this, msgError, Toast.LENGTH_SHORT).show();
        } else {
            // The chooser's tag doubles as the preference key, so the chooser must be shown with
            // the key of the preference it edits.
            settingsFragment.findMaterialPreference(dialog.getTag()).setSummary(file.getAbsolutePath());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(dialog.getTag(), file.getAbsolutePath()).apply();
        }
    }

    @Override
    public boolean onPreferenceStartScreen(com.daltano.materialpreference.PreferenceFragmentMaterial fragment, PreferenceScreen preference) {
        String preferenceScreenPassword = null, dialogTitle = null, content = null;
        // The private box screen always asks for its password; the web browser screen asks only
        // when a password is stored, and every other screen opens normally.
        if ("screen_private_box".equals(preference.getKey())) {
            preferenceScreenPassword = "private_box_password";
            dialogTitle = getString(R.string.private_box);
            content = getString(R.string.content_register_password_downloads);
        } else if ("screen_web_browser".equals(preference.getKey())) {
            String password = PreferenceManager.getDefaultSharedPreferences(this).getString("webBrowserPassword", null);
            if (!TextUtils.isEmpty(password)) {
                preferenceScreenPassword = "webBrowserPassword";
                dialogTitle = getString(R.string.web_browser);
                content = getString(R.string.content_register_password_web_browser);
            }
        }

        if (preferenceScreenPassword != null) {
            // Returning true stops the screen from opening now; it is opened in onPasswordAccepted
            // once the password is accepted.
            DialogInputPassword.show(this, preferenceScreenPassword,dialogTitle, content);
            return true;
        }

        return super.onPreferenceStartScreen(fragment, preference);
    }

    @Override
    public void onPasswordAccepted(String passwordPreferenceKey) {
        com.daltano.materialpreference.PreferenceFragmentMaterial fragment;
        PreferenceScreen preference;
        // Maps the accepted password key back to its screen: the private box uses its existing
        // preference, while the web browser gets a new PreferenceScreen carrying only the key; any
        // other key is ignored.
        switch (passwordPreferenceKey) {
            case "private_box_password":
                fragment = settingsFragment;
                preference = (PreferenceScreen) settingsFragment.findMaterialPreference("screen_private_box");
                break;
            case "webBrowserPassword":
                fragment = settingsFragment;
                preference = new PreferenceScreen(this, null);
                preference.setKey("screen_web_browser");
                break;
            default:
                return;
        }
        // super is called directly so the password check in this class's override is skipped;
        // going through the override would show the password dialog again.
        super.onPreferenceStartScreen(fragment, preference);
    }
}
