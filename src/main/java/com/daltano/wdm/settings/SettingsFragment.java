/*
 * Builds and runs the settings screen. It inflates the preference tree and fills summaries from
 * stored values. Every clickable preference goes through one onPreferenceClick switch, which
 * either writes SharedPreferences directly or opens a dialog or system screen whose callback
 * writes them. Directory and SD card choices go through the storage access framework with request
 * codes 11 and 14, and pendingPreferenceKey carries the preference being changed across that round
 * trip. A Realm instance opened in onAttach and closed in onDetach serves the download, history
 * and permission queries, while the update check runs as a loader whose progress dialog also
 * serves as saved state, so a check in progress is restarted after recreation.
 */
package com.daltano.wdm.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.daltano.changelog.Release;
import com.daltano.materialpreference.IndicatorPreference;
import com.daltano.materialpreference.MultiSelectListPreference;
import com.daltano.materialpreference.Preference;
import com.daltano.materialpreference.SeekBarDialogPreference;
import com.daltano.materialpreference.SeekBarPreference;
import com.daltano.materialpreference.PreferenceFragmentMaterial;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.AboutActivity;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.config.PreferenceDefaults;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.model.SiteIcon;
import com.daltano.wdm.dialog.DialogActivity;
import com.daltano.wdm.dialog.DialogChangePassword;
import com.daltano.wdm.dialog.DialogInputPassword;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.widget.AdvancedWebView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.xpece.android.support.widget.XpAppCompatSpinner;

/**
 * Preference fragment that acts as the click listener for most preferences, as the
 * SharedPreferences change listener and as the loader callback for the update check; the host must
 * be a SettingsActivity that also implements SettingsHost, because both casts are unchecked.
 */
public class SettingsFragment extends PreferenceFragmentMaterial
        implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Release>, Preference.OnPreferenceClickListener {

    private static final String[] EMPTY_STRINGS = new String[0];
    /**
     * Progress dialog shown while an update check runs, null when none is showing; onLoadFinished
     * and onSaveInstanceState both decide what to do from whether it is null.
     */
    private com.afollestad.materialdialogs.MaterialDialog checkingDialog;
    /**
     * Key of the directory preference whose tree pick is in flight: set just before request 11 is
     * launched from a directory click and cleared once the result is stored, and stays null when
     * the picker was opened only to grant access.
     */
    private String pendingPreferenceKey;
    /**
     * Host activity cast in onAttach, used only to ask the host to reset after the defaults have
     * been restored.
     */
    private SettingsHost settingsHost;
    /**
     * Opened in onAttach and closed in onDetach; every query and transaction below runs on it.
     */
    private Realm realm;
    /**
     * Last quota in bytes, loaded in onCreatePreferences and replaced whenever the quota dialog is
     * confirmed.
     */
    private long quotaLimit;

    /**
     * True when any DownloadTask has state 1, or when any DownloadItem has state 3 or a state of
     * 16 or more; any one match is enough, and the result blocks quota changes.
     */
    private boolean hasActiveDownloads() {
        return realm.where(DownloadTask.class)
                .equalTo("state", Integer.valueOf(1)).count() != 0L
                || realm.where(DownloadItem.class)
                .equalTo("state", Integer.valueOf(3)).or()
                .greaterThanOrEqualTo("state", 16).count() != 0L;
    }

    /**
     * Finds the app that currently handles web links in place of this one and, after confirmation,
     * opens the system app details page for that package, where the user can clear its defaults;
     * an app cannot clear another package's preferred activities itself.
     */
    private void clearDefaultExternalDownloader() {
        Intent intent = createExternalDownloaderIntent();
        // Null means both the HTTP and HTTPS links resolve to this app or to the system chooser,
        // so there is no other default to clear.
        if (intent == null)
            Toast.makeText(getContext(), R.string.no_external_downloader, Toast.LENGTH_SHORT).show();
        else {
            final PackageManager pm = getContext().getPackageManager();
            // The intent is resolved again to get the handler's ApplicationInfo, which supplies
            // both the label in the dialog and the package name.
            final ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            final String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .content(R.string.clear_default_external_notice,
                            pm.getApplicationLabel(resolveInfo.activityInfo.applicationInfo))
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                            // The package: URI selects which app's details page the system opens.
                            SettingsFragment.this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + packageName)));
                        }
                    })
                    .show();
        }
    }

    /**
     * Clears this app's own preferred-activity settings after a warning, but only when it is
     * currently the default link handler; otherwise it only reports that it isn't.
     */
    private void clearDefaultWdm() {
        if (isDefaultDownloader(getContext()))
            new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                    .content(R.string.clear_default_wdm_warning)
                    .negativeText(android.R.string.cancel)
                    .positiveText(android.R.string.ok)
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                            // clearPackagePreferredActivities only works for the caller's own
                            // package, which is why getPackageName() is passed.
                            getContext().getPackageManager().clearPackagePreferredActivities(getContext().getPackageName());
                            Toast.makeText(getContext(), R.string.clear_default_wdm_success, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
        else
            Toast.makeText(getContext(), R.string.wdm_is_not_default, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a non-cancelable, indeterminate progress dialog that cannot be closed by touch or
     * back; in the shown code it goes away only through onLoadFinished or a later call here.
     */
    private void showCheckingDialog() {
        // Only one checking dialog is kept. Its being non-null is what onSaveInstanceState(Bundle) saves as
        // "isLoadingShowed" and what the loader callback checks before showing a result.
        if (checkingDialog != null) checkingDialog.dismiss();
        checkingDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .content("Checking...").canceledOnTouchOutside(false).progress(true, 0).cancelable(false).build();
        checkingDialog.show();
    }

    /**
     * Unchecked cast: if the host is not a SettingsActivity, a ClassCastException is thrown on the
     * first preference click.
     */
    private SettingsActivity getSettingsActivity() {
        return (SettingsActivity) getActivity();
    }

    /**
     * Stores pref_root under the argument key named after PreferenceFragmentMaterial's
     * PREFERENCE_ROOT, so that string must stay identical for the library to pick up the root.
     */
    public static SettingsFragment newInstance(String pref_root) {
        Bundle args = new Bundle();
        args.putString("com.daltano.materialpreference.PreferenceFragmentMaterial.PREFERENCE_ROOT", pref_root);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param context is used to get PackageManager
     * @return true if this application has been set as default by the user
     */
    public static boolean isDefaultDownloader(Context context) {
        PackageManager pm = context.getPackageManager();
        // Both schemes are checked because a default may be set for one and not the other; a match
        // on either returns true.
        for (Uri uri : new Uri[]{DialogActivity.HTTP_URL, DialogActivity.HTTPS_URL}) {
            // With no default chosen, resolveActivity reports the system chooser, whose package is
            // not this app's, so the loop falls through to false.
            ActivityInfo activityInfo = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, uri), 0).activityInfo;
            if ("com.daltano.wdm".equals(activityInfo.applicationInfo.packageName))
                return true;
        }
        return false;
    }

    /**
     * Shows a notice with a single "don't show again" checkbox unless the user has already opted
     * out, and saves the checkbox state only when OK is pressed.
     */
    private boolean showLoginNotice(final int codeSku) {
        if (!getPreferenceManager().getSharedPreferences().getBoolean("dont_show_login_notif_again", false)) {
            // One-element array so the anonymous callbacks can share and change the flag; Java
            // only lets them capture effectively final locals.
            final boolean[] dontShowAgain = {false};
            new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                    .content(R.string.firebase_login_content_desc)
                    .items(new CharSequence[]{getString(R.string.dont_show_again)})
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .alwaysCallMultiChoiceCallback()
                    .itemsCallbackMultiChoice(null, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, Integer[] indices, CharSequence[] names) {
                            // With one item, a selection of length 1 means the box is ticked and
                            // length 0 means it is not; alwaysCallMultiChoiceCallback makes this
                            // run on every toggle, not only on confirm.
                            dontShowAgain[0] = indices.length == 1;
                            return true;
                        }
                    })
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                            // Cancel leaves the stored flag untouched, so ticking the box and then
                            // cancelling still shows the notice next time.
                            getPreferenceManager().getSharedPreferences().edit()
                                    .putBoolean("dont_show_login_notif_again", dontShowAgain[0])
                                    .apply();
                        }
                    })
                    .show();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause(). The two must stay paired so the listener does
        // not outlive the visible screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Set when either indicator below reports a problem, then shown on the parent screen's
        // summary.
        boolean anyError = false;

        IndicatorPreference ignoreBatOpz = (IndicatorPreference) findMaterialPreference("open_battery_optimization");
        // Battery optimization settings exist only from API 23. The preference is hidden below
        // that in onCreatePreferences(Bundle, String).
        if (ignoreBatOpz != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isIgnoringBatOpz = App.isBatteryOptimizationIgnored(getContext());
            // Title, summary, icon, tint and click handler all switch on the same flag so the
            // indicator never shows a mixed state.
            ignoreBatOpz.setTitle(isIgnoringBatOpz ? R.string.battery_optimization_disabled :
                    R.string.battery_optimization_enabled);
            ignoreBatOpz.setSummary(isIgnoringBatOpz ? null : getString(R.string.summ_open_battery_optimization));
            ignoreBatOpz.setDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), isIgnoringBatOpz ?
                    R.drawable.baseline_check_circle_black_24 :
                    R.drawable.baseline_report_problem_black_24));
            ignoreBatOpz.setTint(android.support.v4.content.ContextCompat.getColor(getContext(), isIgnoringBatOpz ? R.color.colorAccent : R.color.warning));
            // With optimization already ignored the listener is removed and a tap does nothing;
            // otherwise the tap reaches onPreferenceClick, which opens the system list.
            ignoreBatOpz.setOnPreferenceClickListener(isIgnoringBatOpz ? null : this);

            anyError = !isIgnoringBatOpz;
        }

        IndicatorPreference storagePermission =
                (IndicatorPreference) findMaterialPreference("permission_status");
        if (storagePermission != null) {
            // Re-checked on every resume because the access may change in system settings while
            // this screen is paused.
            boolean granted = FileUtils.isStorageAccessGranted(getActivity(), realm);

            storagePermission.setTitle(granted ? R.string.perm_granted : R.string.some_perm_not_granted);
            storagePermission.setSummary(granted ? null : getString(R.string.summ_perm_error));
            storagePermission.setDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(),
                    granted ? R.drawable.baseline_check_circle_black_24 : R.drawable.baseline_report_problem_black_24));
            storagePermission.setTint(android.support.v4.content.ContextCompat.getColor(getContext(), granted ? R.color.colorAccent : R.color.bad));
            storagePermission.setOnPreferenceClickListener(granted ? null : this);

            // The |= keeps a battery problem found above; a plain assignment would hide it.
            anyError |= !granted;
        }

        Preference screen = findMaterialPreference("screen_application");
        // A null summary clears the notice once both checks pass.
        if (screen != null) screen.setSummary(anyError ? getString(R.string.action_needed) : null);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public android.support.v4.content.Loader<Release> onCreateLoader(int id, Bundle args) {
        // The dialog opens before the loader is created, so checkingDialog stays non-null for the
        // whole check.
        showCheckingDialog();
        return Release.createUpdateLoader(getActivity());
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored and leave pendingPreferenceKey as it was.
        if (resultCode == Activity.RESULT_OK) {
            // 11: a directory has been picked, 14: the SD card root has been picked
            if (requestCode == 11) {
                // A pick is accepted if it is an absolute path or a tree that FileUtils recognises
                // as the SD card root; anything else restarts the SD card root flow.
                String dir = FileUtils.getPath(data);
                if (dir.startsWith("/") || FileUtils.isSdCardRoot(getContext(), data)) {
                    // Opened from the permission status, the pick only grants the access: no
                    // preference waits for it.
                    if (pendingPreferenceKey == null) return;
                    getPreferenceScreen().getSharedPreferences().edit().putString(pendingPreferenceKey, dir).apply();
                    Preference pref = findMaterialPreference(pendingPreferenceKey);
                    // The "[SD card] " prefix marks non-absolute values. It must match the format
                    // used when the summaries are first built in onCreatePreferences(Bundle, String).
                    pref.setSummary(dir.startsWith("/") ? dir : "[SD card] " + dir);
                    // Cleared so a later pick made from the permission indicator is not written
                    // into this preference.
                    pendingPreferenceKey = null;
                } else {
                    Toast.makeText(getContext(), R.string.please_select_sdcard_root, Toast.LENGTH_LONG).show();
                    // Request 14 hands the tree to grantSdCardAccess, and on success the directory
                    // picker reopens with request 11, so the user moves between the two until a
                    // usable pick is made.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 14);
                }
            } else if (requestCode == 14) {
                if (FileUtils.grantSdCardAccess(getContext(), data)) {
                    Toast.makeText(getContext(), R.string.you_can_select_sdcard, Toast.LENGTH_SHORT).show();
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts true, so an empty result, where the loop body never runs, counts as granted.
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; ++i) {
            // The &= keeps any single denial: results {granted, denied} end as false.
            allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }

        Toast toast;
        if (allGranted) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11);
            // If the request code has bit value 2 set, as the permission_status mask does when SD
            // card access is also required, a toast asks for the SD card root; otherwise the
            // picker opens with no message.
            if ((requestCode & 2) == 0) return;
            toast = Toast.makeText(getContext(), R.string.please_select_sdcard_root, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(getContext(), R.string.some_perm_not_granted, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement SettingsHost.
        settingsHost = (SettingsHost) context;
        // Opened here and closed in onDetach(). Any query in this fragment relies on that window.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.preferences);
        getPreferenceScreen().setTitle(getActivity().getTitle());

        // On devices without a vibrator, the completion-notice list shows only these three entries
        // in place of the resource's list.
        if (!((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator()) {
            MultiSelectListPreference preference = (MultiSelectListPreference) findMaterialPreference("notify_completed");
            preference.setEntries(new CharSequence[]{"Snackbar", "Toast message", "Notification bar"});
        }

        SeekBarDialogPreference seekBarPreference = (SeekBarDialogPreference) findMaterialPreference("level_battery_limit");
        // Shows the battery limit as a percentage, so 20 is shown as "20%".
        seekBarPreference.setValueFormatter(new SeekBarPreference.ValueFormatter() {
            @Override
            public String format(int value) {
                return value + "%";
            }
        });

        findMaterialPreference("restore_default").setOnPreferenceClickListener(this);
        findMaterialPreference("check_update").setOnPreferenceClickListener(this);

        findMaterialPreference("clear_default_wdm").setOnPreferenceClickListener(this);
        findMaterialPreference("blocked_sites").setOnPreferenceClickListener(this);
        findMaterialPreference("help").setOnPreferenceClickListener(this);

        findMaterialPreference("private_box_password").setOnPreferenceClickListener(this);
        findMaterialPreference("private_extension").setOnPreferenceClickListener(this);

        findMaterialPreference("clear_cookies").setOnPreferenceClickListener(this);

        // Hidden below API 23, matching the version check in onResume.
        findMaterialPreference("open_battery_optimization").setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        findMaterialPreference("open_internal_settings").setSummary("com.daltano.wdm");

        Preference clearHistory = findMaterialPreference("clear_history");
        clearHistory.setOnPreferenceClickListener(this);
        // The count is the number of stored SiteIcon records and is set to 0 after clear_history
        // succeeds.
        clearHistory.setSummary(getString(R.string.history_count, realm.where(SiteIcon.class).count()));

        Preference about = findMaterialPreference("about");
        about.setOnPreferenceClickListener(this);
        about.setSummary("0.9.4 beta");

        Preference clearCache = findMaterialPreference("clear_cache");
        clearCache.setOnPreferenceClickListener(this);
        // Reset to a formatted 0 by clear_cache without being measured again.
        clearCache.setSummary(Formatter.formatFileSize(getContext(), new File(DefaultPaths.getCachePath(getContext())).length()));

        Preference webPassword = findMaterialPreference("webBrowserPassword");
        webPassword.setOnPreferenceClickListener(this);
        // TextUtils.isEmpty treats a missing key, read as null, the same as an empty string; both
        // mean no password, which selects the lock title and disables clearing.
        boolean passNotSet = TextUtils.isEmpty(webPassword.getSharedPreferences().getString(webPassword.getKey(), null));
        webPassword.setTitle(passNotSet ? R.string.lock_web_browser : R.string.change_pass);
        Preference clearWebPassword = findMaterialPreference("clearWebBrowserPassword");
        clearWebPassword.setOnPreferenceClickListener(this);
        clearWebPassword.setEnabled(!passNotSet);

        findMaterialPreference("purchase_app").setOnPreferenceClickListener(this);
        findMaterialPreference("restore_my_features").setOnPreferenceClickListener(this);

        // The account screen is always hidden here, whatever the XML declares.
        findMaterialPreference("screen_account").setVisible(false);

        findMaterialPreference("account").setOnPreferenceClickListener(this);

        findMaterialPreference("clear_external_downloader").setOnPreferenceClickListener(this);

        Preference preference = findMaterialPreference("sch_wifi_ssid");
        // Shows the stored SSID text, or an empty summary when none is saved.
        preference.setSummary(preference.getSharedPreferences().getString(preference.getKey(), ""));
        preference.setOnPreferenceClickListener(this);

        Preference schNetwork = findMaterialPreference("sch_network_type");
        schNetwork.setOnPreferenceClickListener(this);
        // Any stored value other than "wifi" is shown as mobile data.
        schNetwork.setSummary(getPreferenceManager().getSharedPreferences().getString(schNetwork.getKey(), "wifi")
                .equals("wifi") ? "Wi-Fi" : "Mobile data");

        Preference timeoutConnection = findMaterialPreference("timeout_connection_lost");
        timeoutConnection.setSummary(getString(R.string.durationSeconds,
                getPreferenceManager().getSharedPreferences().getInt("timeout_connection_lost", 10)));
        timeoutConnection.setOnPreferenceClickListener(this);

        Preference downloadQuota = findMaterialPreference("quota_limit");
        // The quota is stored as a long count of bytes and reads as 0 when unset.
        quotaLimit = downloadQuota.getSharedPreferences()
                .getLong(downloadQuota.getKey(), 0);
        downloadQuota.setSummary(Formatter.formatFileSize(getContext(), quotaLimit));
        downloadQuota.setOnPreferenceClickListener(this);

        // All three directory keys use DEFAULT_SAVE_DIR as their fallback and the same "[SD card]
        // " prefix for non-absolute values as onActivityResult.
        String[] dirKeys = {"temp_dir", "save_dir", "private_box_dir"};
        for (String key : dirKeys) {
            preference = findMaterialPreference(key);
            preference.setOnPreferenceClickListener(this);
            String value = preference.getSharedPreferences().getString(key, DefaultPaths.DEFAULT_SAVE_DIR);
            preference.setSummary(value.startsWith("/") ? value : "[SD card] " + value);
        }
    }

    /**
     * No loader data is cached in this fragment, so there is nothing to clear.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Release> loader) {
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Release> loader, Release data) {
        // With no checking dialog showing, the result is dropped without any message.
        if (checkingDialog != null) {
            checkingDialog.dismiss();
            // Nulled before the result is shown, so a save that happens now does not restart a
            // finished check.
            checkingDialog = null;
            Release.showUpdateResult(getActivity(), data, 35);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restarts the update check if the checking dialog was showing when state was saved. The
        // key must match the one written in onSaveInstanceState(Bundle).
        if (savedInstanceState != null && savedInstanceState.getBoolean("isLoadingShowed"))
            Release.startUpdateCheck(getActivity(), 1, this);
    }

    /**
     * Returns a VIEW intent for the first of HTTP and HTTPS whose handler is neither this app nor
     * the system package "android", which is what resolveActivity reports when no default exists
     * and a chooser would appear; returns null when both resolve to one of those.
     */
    public Intent createExternalDownloaderIntent() {
        PackageManager pm = getContext().getPackageManager();
        for (Uri uri : new Uri[]{DialogActivity.HTTP_URL, DialogActivity.HTTPS_URL}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ActivityInfo activityInfo = pm.resolveActivity(intent, 0).activityInfo;
            String packageName = activityInfo.applicationInfo.packageName;
            if (!"com.daltano.wdm".equals(packageName) &&
                    !"android".equals(packageName))
                return intent;
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onViewCreated(View, Bundle) to resume the update check after recreation.
        boolean isShowingLoading = checkingDialog != null;
        outState.putBoolean("isLoadingShowed", isShowingLoading);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes the instance opened in onAttach; no query may run on it after this.
        realm.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Copies the screen title back to the activity each time the fragment starts, so returning
        // to this fragment restores its title.
        getActivity().setTitle(getPreferenceScreen().getTitle());
    }

    @Override
    @SuppressLint("InlinedApi")
    public boolean onPreferenceClick(final Preference preference) {

        final SettingsActivity activity = getSettingsActivity();

        String key = preference.getKey();
        switch (key) {
            case "save_dir":
            case "temp_dir":
            case "private_box_dir":
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The tree picker needs API 21 and an app that can answer the intent; otherwise
                // the in-app folder chooser is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        intent.resolveActivity(getContext().getPackageManager()) != null) {
                    // Remembered so onActivityResult knows which preference receives the picked
                    // path.
                    pendingPreferenceKey = preference.getKey();
                    startActivityForResult(intent, 11);
                } else {
                    // Starts from the path shown in the summary and creates it first, so the
                    // chooser can open there.
                    File file = new File(preference.getSummary().toString());
                    if (!file.exists()) file.mkdirs();
                    new com.afollestad.materialdialogs.folderselector.FolderChooserDialog.Builder(activity)
                            .allowNewFolder(true, R.string.new_folder)
                            .initialPath(file.getAbsolutePath())
                            .chooseButton(R.string.choose)
                            .tag(preference.getKey())
                            .show(activity);
                }
                return true;

            case "private_box_password":
                DialogChangePassword.showDialog(activity, preference.getKey(),
                        getString(R.string.content_register_password_downloads));
                return true;

            case "webBrowserPassword":
                // Check password is registered, so show dialog for changing password
                if (!TextUtils.isEmpty(preference.getSharedPreferences().getString(preference.getKey(), null))) {
                    DialogChangePassword.showDialog(activity, preference.getKey(),
                            getString(R.string.content_register_password_web_browser));
                } else {
                    // Otherwise, show dialog for setting password
                    DialogInputPassword.show(activity,
                            preference.getKey(),
                            getString(R.string.web_browser), getString(R.string.content_register_password_web_browser));
                }
                return true;

            case "clearWebBrowserPassword":
                // Writing null through putString removes the key, so later reads return their
                // default and isEmpty sees no password.
                preference.getSharedPreferences().edit().putString("webBrowserPassword", null).apply();
                Toast.makeText(activity, R.string.pass_cleared, Toast.LENGTH_SHORT).show();
                return true;

            case "open_battery_optimization":
                // Only reached while optimization is still applied, since onResume removes the
                // listener otherwise; the resolve check covers devices that lack this settings
                // screen.
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.battery_optimization_no_activity, Toast.LENGTH_LONG).show();
                }
                return true;

            case "permission_status":
                // If the mask has bit value 1, the storage permissions are requested with the mask
                // as the request code; only when that bit is clear and bit value 2 is set does the
                // tree picker open directly. Mask 3, for example, takes the permission route
                // first.
                int requiredPermission = FileUtils.getRequiredPermissions(activity, realm);
                if ((requiredPermission & 1) != 0) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                            .canceledOnTouchOutside(false)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .content(R.string.content_permission_desc)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                                    // The mask is passed as the request code so
                                    // onRequestPermissionsResult can check bit value 2 afterwards.
                                    android.support.v4.app.ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                            requiredPermission);
                                }
                            })
                            .show();
                } else if ((requiredPermission & 2) != 0) {
                    // pendingPreferenceKey is not set here, so the pick can only grant access and
                    // no directory preference changes.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11);
                }
                return true;

            case "private_extension":
                com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                        .title(preference.getTitle())
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .customView(R.layout.dialog_private_extension, true)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                                String ext = ((EditText) dialog.getCustomView().findViewById(android.R.id.input)).getText().toString();
                                // The extension is stored without a dot and shown with one: input
                                // "mp4" stores "mp4" and shows ".mp4", while empty input shows the
                                // default-extension text.
                                preference.setSummary(TextUtils.isEmpty(ext)
                                        ? SettingsFragment.this.getString(R.string.default_ext) : ("." + ext));
                                preference.getSharedPreferences().edit().putString(preference.getKey(), ext).apply();
                            }
                        }).build();
                ((EditText) dialog.getCustomView().findViewById(android.R.id.input))
                        .setText(getPreferenceManager().getSharedPreferences().getString(preference.getKey(), ""));
                dialog.show();
                return true;

            case "clear_history":
                // Deletion runs on the background Realm passed to execute(); the success callback
                // then runs back on this thread and uses the fragment's realm.
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.where(SiteIcon.class).findAll().deleteAllFromRealm();
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Icons are pruned only after the history records are gone, so no deleted
                        // record still counts as using one.
                        SiteIcon.deleteUnusedIcons(activity, realm);
                        preference.setSummary(SettingsFragment.this.getString(R.string.history_count, 0));
                        Toast.makeText(activity, "History cleared", Toast.LENGTH_SHORT).show();
                    }
                });
                return true;

            case "clear_cache":
                // A view is created only to call clearCache(true), which also deletes the disk
                // cache; clearCacheFiles then runs AdvancedWebView's own cleanup, and the summary
                // is set to 0 without measuring.
                AdvancedWebView webView = new AdvancedWebView(activity);
                webView.clearCache(true);
                AdvancedWebView.clearCacheFiles(activity);
                preference.setSummary(Formatter.formatFileSize(activity, 0));
                Toast.makeText(activity, "Cache cleared", Toast.LENGTH_SHORT).show();
                return true;

            case "clear_cookies":
                AdvancedWebView.clearCookies(activity);
                Toast.makeText(activity, "Cookies cleared", Toast.LENGTH_SHORT).show();
                return true;

            case "about":
                startActivity(new Intent(activity, AboutActivity.class));
                return true;

            case "purchase_app":
                final CharSequence[] sku = getResources().getTextArray(R.array.list_purchase);
                com.afollestad.materialdialogs.MaterialDialog.Builder purchaseBuilder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                        .title(R.string.purchase)
                        .positiveText(android.R.string.cancel)
                        .neutralText(R.string.help_me_decide)
                        .items(activity.isPurchased() ? Arrays.copyOfRange(sku, 1, sku.length) : sku)
                        .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // When the app is already purchased, the first entry is dropped
                                // and one is added back here, so realIndex is always 4 plus the
                                // entry's position in the full array: an unpurchased tap on 0
                                // gives 4, and a purchased tap on 0, the array's second entry,
                                // gives 5.
                                int realIndex = (activity.isPurchased() ? which + 5 : which + 4);
                                if (showLoginNotice(realIndex + 20)) {
                                    activity.purchase(realIndex);
                                }
                            }
                        })
                        .onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                                SettingsFragment.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://app.example/paid-versions")));
                            }
                        });
                purchaseBuilder.show();
                return true;

            case "restore_my_features":
                // Here the click only shows the login notice.
                showLoginNotice(1);
                return true;

            case "check_update":
                // Passes this fragment, whose loader callbacks show the checking dialog and then
                // dismiss it when the result arrives.
                Release.startUpdateCheck(activity, 1, this);
                return true;

            case "clear_external_downloader":
                clearDefaultExternalDownloader();
                return true;

            case "clear_default_wdm":
                clearDefaultWdm();
                return true;

            case "blocked_sites":
                new DialogURLBlocker().show(activity);
                return true;

            case "quota_limit":
                // Quota changes are refused while hasActiveDownloads finds matching records.
                if (hasActiveDownloads()) {
                    Toast.makeText(activity, R.string.pls_wait_until_completed, Toast.LENGTH_SHORT).show();
                } else
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                            .title(preference.getTitle())
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .customView(R.layout.dialog_download_quota, true)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction which) {
                                    EditText editText = ((TextInputLayout) dialog.getCustomView()
                                            .findViewById(android.R.id.input)).getEditText();
                                    XpAppCompatSpinner spinner = (XpAppCompatSpinner) dialog.getCustomView().findViewById(R.id.spinner);
                                    // The input is multiplied by 1048576 at spinner position 0 and
                                    // by 1073741824 otherwise, then truncated to whole bytes:
                                    // "1.5" gives 1572864 or 1610612736. Unparsable text falls
                                    // back to the 0f default and yields 0.
                                    long l = (long) (FormatUtils.parseFloatOrDefault(editText.getText().toString(), 0f)
                                            * (spinner.getSelectedItemPosition() == 0 ? 1048576 : 1073741824));
                                    // Written under both the preference key and "quota", so
                                    // readers of either key see the same limit.
                                    preference.getSharedPreferences().edit().putLong(preference.getKey(), l).putLong("quota", l).apply();
                                    preference.setSummary(Formatter.formatFileSize(activity, l));
                                    quotaLimit = l;
                                }
                            }).build().show();
                return true;

            case "timeout_connection_lost":
                dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                        .title(preference.getTitle())
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .customView(R.layout.number_picker, false)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                                NumberPicker picker = (NumberPicker)
                                        dialog.getCustomView().findViewById(R.id.number_picker);
                                getPreferenceManager().getSharedPreferences().edit()
                                        .putInt(preference.getKey(), picker.getValue())
                                        .apply();
                                preference.setSummary(SettingsFragment.this.getString(R.string.durationSeconds, picker.getValue()));
                            }
                        })
                        .build();
                ((TextView) dialog.getCustomView().findViewById(android.R.id.summary))
                        .setText(getString(R.string.durationSeconds).split(" ")[1]);
                NumberPicker picker = (NumberPicker) dialog.getCustomView().findViewById(R.id.number_picker);
                // The range is 5 to 120 seconds, with 10 as the fallback, the same default the
                // summary uses.
                picker.setMinValue(5);
                picker.setMaxValue(120);
                picker.setValue(preference.getSharedPreferences().getInt(preference.getKey(), 10));
                dialog.show();
                return true;

            case "sch_wifi_ssid":
                List<Integer> netIDs = new ArrayList<>();
                List<String> ssids = new ArrayList<>();

                // The two lists run in parallel: index 0 is the "Unspecified" entry with network
                // id -1, and each configured network adds its id and SSID at the same index.
                netIDs.add(-1);
                ssids.add("Unspecified");

                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // With Wi-Fi off the configured networks are not read; the user is asked to turn
                // it on and the click still counts as handled.
                if (!wifiManager.isWifiEnabled()) {
                    Toast.makeText(activity, R.string.turn_on_wifi, Toast.LENGTH_SHORT).show();
                    return true;
                } else
                    for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                        netIDs.add(wifiConfiguration.networkId);
                        ssids.add(wifiConfiguration.SSID);
                    }
                new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                        .title(preference.getTitle().toString())
                        .negativeText(android.R.string.cancel)
                        .items(ssids)
                        .itemsCallbackSingleChoice(netIDs.indexOf(preference.getSharedPreferences().getInt("sch_wifi_ssid_net_id", -1)),
                                new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence previousSSID) {
                                        // previousSSID holds the text of the tapped entry; the
                                        // network id and SSID are saved together so they stay in
                                        // step, and choosing "Unspecified" stores -1 with that
                                        // label.
                                        if (previousSSID != null) {
                                            preference.getSharedPreferences().edit()
                                                    .putInt("sch_wifi_ssid_net_id", netIDs.get(which))
                                                    .putString("sch_wifi_ssid", previousSSID.toString())
                                                    .apply();
                                            preference.setSummary(previousSSID);
                                        }
                                        return true;
                                    }
                                }).show();
                return true;

            case "sch_network_type":
                // With autoDismiss(false) the dialog stays open after a refused choice and closes
                // only through the explicit dismiss below.
                com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                        .title(preference.getTitle())
                        .autoDismiss(false)
                        .items(R.array.entry_sch_network)
                        .alwaysCallSingleChoiceCallback()
                        .itemsCallbackSingleChoice(FormatUtils.parseIntOrDefault(getPreferenceManager().getSharedPreferences().getString(preference.getKey(), "wifi"), 0),
                                new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
                                        // Index 1 is refused on API 21 and above; returning false
                                        // keeps the previous selection.
                                        if (which == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            Toast.makeText(activity, R.string.only_available_on_pre_lollipop, Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        // The stored value is a name ("wifi" or "mobile_data"),
                                        // not the list index. The summary code in onCreatePreferences(Bundle,
                                        // String) compares against "wifi".
                                        preferences.edit().putString(preference.getKey(),
                                                which == 0 ? "wifi" : "mobile_data").apply();
                                        preference.setSummary(text);
                                        dialog.dismiss();
                                        return true;
                                    }
                                });
                builder.show();
                return true;

            case "restore_default":
                // Restores the stored defaults through PreferenceDefaults, then calls the host's
                // resetSettings so the host can react to the new values.
                builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                        .content(R.string.content_restore_default_settings)
                        .positiveText(R.string.restore)
                        .negativeText(android.R.string.cancel)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction action) {
                                PreferenceDefaults.applyDefaultPreferences(activity);
                                settingsHost.resetSettings();
                            }
                        });
                builder.show();
                return true;

            case "help":
                // Only "in" has its own guide; every other language, including unknown values,
                // gets the English guide.
                String url = preference.getSharedPreferences().getString("language", getString(R.string.default_lang));
                switch (url) {
                    case "en":
                    default:
                        url = "https://app.example/guide/en";
                        break;
                    case "in":
                        url = "https://app.example/guide/in";
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "notify_app_updates":
                // The boolean is sent as "true" or "false", because Analytics user properties are
                // strings.
                FirebaseAnalytics.getInstance(getContext()).setUserProperty("notify_app_updates",
                        String.valueOf(sharedPreferences.getBoolean(key, false)));
                break;
            case "number_of_thread":
                // The thread count is stored as a string that reads as "8" when unset; only the
                // value "16" brings up the warning.
                if (sharedPreferences.getString(key, "8").equals("16"))
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(R.string.warning)
                            .positiveText(android.R.string.ok)
                            .content(R.string.high_threads_warning)
                            .show();
                break;
        }
    }

    /**
     * Implemented by the hosting activity; onAttach casts the context to it.
     */
    interface SettingsHost {
        void resetSettings();
    }

}
