/*
 * The application object, set up once per process. It starts crash reporting and brings the
 * default preferences up to the current preferences version: on the first run it writes the full
 * defaults, and on later runs it migrates step by step. It then configures the Realm database with
 * its schema version and migration, creates the notification channels on API 26 and up, adds the
 * default bookmarks and applies the stored night mode. It also holds static helpers for activities
 * and services: finishing the task, detecting the soft keyboard, opening a store listing and
 * starting the download service within the permission and battery rules.
 */
package com.daltano.wdm;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.config.PreferenceDefaults;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.DatabaseMigration;
import com.daltano.wdm.service.DownloadService;
import com.daltano.wdm.util.FileUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class App extends MultiDexApplication {

    public static boolean isTwoColumn;
    /**
     * Set from a resource flag in onCreate, so it is only valid after the application has been
     * created.
     */
    public static boolean isTablet;

    static {
        // Runs when the class loads, before onCreate, so the native library is loaded before any
        // other code in the app runs.
        System.loadLibrary("commons");
    }

    /**
     * This method handle the migration between Preferences Version.
     */
    private int migratePreferences(SharedPreferences prefs, int preferencesVersion) {
        // Every step below writes into this one editor, which is committed by the single apply at
        // the end.
        SharedPreferences.Editor editor = prefs.edit();

        // The checks are not else-if, so each step raises the version and falls into the next one.
        // A stored 0 runs all seven steps and returns 7, a stored 4 runs the steps for 5, 6 and 7,
        // and 7 or higher passes through unchanged.
        if (preferencesVersion == 0) {
            preferencesVersion = 1;
            // introduced in Preferences Version 1
            editor.putString("sch_network_type", "wifi")
                    .putStringSet("notify_completed", PreferenceDefaults.getNotifyCompletedTypes());
        }

        if (preferencesVersion == 1) {
            preferencesVersion = 2;
            // introduced in Preferences Version 2
            editor.putBoolean("hide_with_nomedia", true)
                    .putBoolean("hide_filename", true)
                    .putString("private_extension", "wdm")
                    .putString("private_box_dir", DefaultPaths.getPrivateBoxDir(this));
        }

        if (preferencesVersion == 2) {
            preferencesVersion = 3;
            // introduced in Preferences Version 3
            editor.putBoolean("load_web_image", true)
                    .putBoolean("enable_cache", true)
                    .putBoolean("enable_javascript", true)
                    .putString("search_engine", "https://www.google.com/");
        }

        if (preferencesVersion == 3) {
            preferencesVersion = 4;
            // Revised in Preferences Version 4
            editor.remove("key_number_thread").remove("thread_num").remove("number_of_thread")
                    .putString("number_of_thread", "8");
        }

        if (preferencesVersion == 4) {
            preferencesVersion = 5;
            // Revised in Preferences Version 5
            editor.remove("bind_to_signal_detector").remove("is_rooted");
        }

        if (preferencesVersion == 5) {
            preferencesVersion = 6;
            // Revised in Preferences Version 6
            editor.putStringSet("nav_home_menu", PreferenceDefaults.getNavHomeMenuItems());
        }

        if (preferencesVersion == 6) {
            preferencesVersion = 7;
            // Revised in Preferences Version 7
            editor.putString("darkMode", "disable");
        }

        editor.apply();

        // onCreate compares this result with the stored version and saves it only if a step ran.
        return preferencesVersion;
    }

    public static void finishTask(Activity activity) {
        // finishAndRemoveTask exists from API 21. Older devices fall back to finishAffinity, which
        // closes the activities but leaves the task in recents.
        if (Build.VERSION.SDK_INT >= 21)
            activity.finishAndRemoveTask();
        else activity.finishAffinity();
    }

    public static void addKeyboardListener(final Activity activity, final KeyboardVisibilityListener listener) {
        final View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first layout only records a height and reports nothing.
            private int previousHeight;

            @Override
            public void onGlobalLayout() {
                int currentHeight = content.getHeight();
                if (previousHeight != 0) {
                    // A shorter content view is taken to mean the keyboard opened, and a taller
                    // one that it closed. Equal heights, such as a layout pass with no size
                    // change, give no callback.
                    if (previousHeight > currentHeight)
                        listener.onKeyboardVisibilityChanged(true);
                    else if (previousHeight < currentHeight)
                        listener.onKeyboardVisibilityChanged(false);
                }
                previousHeight = currentHeight;
            }
        });
    }

    public static void openInMarket(Context context, String appPackage) {
        // FLAG_ACTIVITY_NEW_TASK lets the call work from a non-Activity context. The same intent
        // is reused, and only its data changes between tries.
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=" + appPackage));
        // The market: scheme goes to an installed store app. If nothing handles it, the web page
        // is tried, and a toast appears only if both fail.
        if (!tryStartActivity(context, intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
            if (!tryStartActivity(context, intent)) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when the battery limit shuts down a running service. Every other path
     * returns false, including a missing storage permission on API 23 and up, which returns before
     * the service is started.
     */
    public static boolean ensureServiceRunning(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (Build.VERSION.SDK_INT >= 23 && (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        // With the limit enabled and the default threshold of 15, a level of 12 while not charging
        // and while the service runs leads to the toast and the "notif_shutdown" broadcast. At a
        // level of 20, or while charging, this branch is skipped.
        if (prefs.getBoolean("enable_battery_limit", false) && !DownloadManager.isCharging(context)
                && DownloadManager.getBatteryLevel(context) <= prefs.getInt("level_battery_limit", 15)
                && DownloadService.running) {
            Toast.makeText(context, R.string.app_has_terminated, Toast.LENGTH_LONG).show();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("notif_shutdown"));
            return true;
        } else if (!DownloadService.running) {
            context.startService(new Intent(context, DownloadService.class));
        }
        return false;
    }

    /**
     * Turns a missing handler into false instead of an exception, which lets callers such as
     * openInMarket try a fallback.
     */
    public static boolean tryStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Before API 23 there is no battery optimization, so the result is true. A null
        // PowerManager gives false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts before the rest of onCreate, so failures in the setup below can
        // be reported.
        io.fabric.sdk.android.Fabric.with(new io.fabric.sdk.android.Fabric.Builder(this)
                .kits(new com.crashlytics.android.Crashlytics())
                .build());

        isTablet = getResources().getBoolean(R.bool.is_tablet);
        FileUtils.enabled = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On first run the defaults are written with the latest preferencesVersion and migration
        // is skipped.
        if (!prefs.getBoolean("has_set_def_val", false)) {
            // The version is set to 7, the last one migratePreferences reaches. If a new migration
            // step is added, this number must be raised with it, or the next launch will rerun
            // steps on top of fresh defaults.
            prefs.edit().putBoolean("has_set_def_val", true).putInt("preferencesVersion", 7).apply();
            PreferenceDefaults.applyDefaultPreferences(this);
        } else {
            int currentVersion = prefs.getInt("preferencesVersion", 0);
            int newVersion = migratePreferences(prefs, currentVersion);
            if (currentVersion != newVersion)
                prefs.edit().putInt("preferencesVersion", newVersion).apply();
        }

        // Realm.init must come before the default configuration is set. Schema version 6 with
        // DatabaseMigration upgrades databases written by older schemas when they are opened.
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(6L)
                .migration(new DatabaseMigration())
                .build());

        if (Build.VERSION.SDK_INT >= 26) {
            // Create channels notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On API 26 and up, a notification posted to a channel ID that was never created is
            // not shown, so the channels are created at every start. Creating an existing channel
            // again does not duplicate it.
            notificationManager.createNotificationChannel(new NotificationChannel("com.daltano.wdm.service", "App Service",
                    NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel("com.daltano.wdm.task", "Download Info", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("com.daltano.wdm.info", "App Info", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Bookmark.addDefaultBookmarks(this);
        // Runs last. apply updates the in-memory preferences at once, so on a first run this reads
        // the darkMode default written just above.
        PreferenceDefaults.applyDarkMode(prefs);
    }

    public interface KeyboardVisibilityListener {

        /**
         * True when the content view got shorter, false when it got taller.
         */
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }
}
