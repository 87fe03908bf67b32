/*
 * Holds the preference defaults. applyDefaultPreferences writes every default on the first run,
 * and App's migration reuses the set builders here, so both paths store the same values.
 * applyDarkMode turns the stored darkMode string into an AppCompat night mode and is called at
 * each application start.
 */
package com.daltano.wdm.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import com.daltano.wdm.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PreferenceDefaults {

    /**
     * Returns a new set on each call, so a caller can change it without affecting the stored
     * defaults.
     */
    public static Set<String> getNotifyCompletedTypes() {
        Set<String> types = new HashSet<>(2);
        types.add("snackbar");
        types.add("notification");
        return types;
    }

    public static void applyDefaultPreferences(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();

        // This key is written only when it is absent, so existing partitions are kept. Every key
        // below is overwritten without a check.
        if (pref.getStringSet("partitions", null) == null)
            editor.putStringSet("partitions", Collections.singleton(DefaultPaths.DEFAULT_PATH));

        // All defaults go in one editor and are saved by a single apply.
        editor.putInt("level_battery_limit", 15)
                .putInt("timeout_connection_lost", 10)
                .putInt("sch_wifi_ssid_net_id", -1)
                .putLong("quota_limit", 0L)
                .putLong("quota", 0L)

                .putBoolean("notify_app_updates", false)
                .putBoolean("wifi_only", false)
                .putBoolean("auto_open_file_on_complete", false)
                .putBoolean("auto_download_browser", false)
                .putBoolean("pause_if_connection_lost", false)
                .putBoolean("recursive_rebuild", false)
                .putBoolean("turn_off_network_on_sch_compl", false)
                .putBoolean("restart_schedule_on_boot", true)
                .putBoolean("keep_screen_on", false)
                .putBoolean("enable_battery_limit", false)
                .putBoolean("categorize_save_dir", false)
                .putBoolean("use_any_avail_network", true)
                .putBoolean("shutdown_when_all_completed", true)
                .putBoolean("auto_open_details_on_added", false)
                .putBoolean("enable_quota", false)

                .putBoolean("hide_with_nomedia", true)
                .putBoolean("hide_filename", true)

                .putBoolean("load_web_image", true)
                .putBoolean("enable_javascript", true)
                .putBoolean("enable_cache", true)

                .putString("number_of_thread", "8")
                .putString("private_extension", "wdm")
                .putString("private_box_dir", DefaultPaths.getPrivateBoxDir(context))

                .putString("language", context.getString(R.string.default_lang))

                .putString("darkMode", "disable")
                .putString("sch_network_type", "wifi")
                .putString("sch_wifi_ssid", "Unspecified")
                .putString("save_dir", DefaultPaths.DEFAULT_SAVE_DIR)
                .putString("temp_dir", DefaultPaths.getTempDir(context))
                .putString("sound_uri", "content://settings/system/notification_sound")
                .putString("search_engine", "https://www.google.com/")

                .putStringSet("notify_completed", PreferenceDefaults.getNotifyCompletedTypes())
                .putStringSet("blocked_sites", new HashSet<String>())
                .putStringSet("nav_home_menu", PreferenceDefaults.getNavHomeMenuItems())
                .apply();

        // Sets the analytics user property to match the notify_app_updates default of false
        // written above.
        FirebaseAnalytics.getInstance(context).setUserProperty("notify_app_updates", "false");
    }

    public static void applyDarkMode(SharedPreferences prefs) {
        // A missing key reads as "disable". The numbers are AppCompatDelegate night modes: 1 is
        // never night, 2 is always night, 0 is auto and -1 follows the system.
        switch (prefs.getString("darkMode", "disable")) {
            case "disable":
                AppCompatDelegate.setDefaultNightMode(1);
                break;
            case "enable":
                AppCompatDelegate.setDefaultNightMode(2);
                break;
            case "auto":
                AppCompatDelegate.setDefaultNightMode(0);
                break;
            case "followSystem":
                AppCompatDelegate.setDefaultNightMode(-1);
                break;
            default:
                // An unrecognized stored string falls back to light mode, the same as "disable".
                AppCompatDelegate.setDefaultNightMode(1);
        }
    }

    /**
     * Returns the six default items of the home navigation menu, in a new set on each call.
     */
    public static Set<String> getNavHomeMenuItems() {
        Set<String> customMenuId = new HashSet<>(6);
        customMenuId.add("category");
        customMenuId.add("label");
        customMenuId.add("privateBox");
        customMenuId.add("fileJoiner");
        customMenuId.add("taskFromFile");
        customMenuId.add("hashChecker");
        return customMenuId;
    }
}
