/*
 * Base activity that gives every subclass a process-wide shutdown hook, a non-cancelable
 * "deleting" progress dialog that survives recreation, and live handling of the keep-screen-on and
 * dark mode preferences. onCreate registers the local broadcast receiver and the preference
 * listener and onDestroy unregisters both, so subclasses must call through to super in these
 * callbacks. The visible and foreground flags are updated across the lifecycle callbacks so other
 * code can ask whether this activity, or any of these activities, is showing.
 */
package com.daltano.wdm.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.config.PreferenceDefaults;

@SuppressLint("Registered")
public class BaseActivity extends android.support.v7.app.AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so it is shared by all subclasses: set false in onPause before super and true in
     * onResume, it tells whether any of these activities is in front.
     */
    public static boolean foreground;
    /**
     * True from onCreate, onStart and onResume; false once state has been saved or the activity is
     * destroyed, so it reads false while the activity may be about to go away.
     */
    private boolean visible;
    /**
     * Every live instance registers this for "notif_shutdown", so one sendShutdownBroadcast
     * finishes the tasks of all of them through App.finishTask.
     */
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            App.finishTask(BaseActivity.this);
        }
    };
    private MaterialDialog deleteDialog;

    public final void sendShutdownBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("notif_shutdown"));
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Dismisses a dialog that is already shown first, so repeated calls leave exactly one on
     * screen.
     */
    public final void showDeletingDialog() {
        if (deleteDialog != null)
            deleteDialog.dismiss();
        deleteDialog = new MaterialDialog.Builder(this)
                .content(R.string.deleting)
                .cancelable(false)
                .progress(true, 0)
                .show();
    }

    public final void dismissDeletingDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation so the flag follows the resource for the current configuration.
        App.isTwoColumn = getResources().getBoolean(R.bool.two_column);
        visible = true;
        IntentFilter inf = new IntentFilter("notif_shutdown");
        LocalBroadcastManager.getInstance(this).registerReceiver(shutdownReceiver, inf);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        if (prefs.getBoolean("keep_screen_on", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Restores the dialog that was open when onSaveInstanceState ran, for example across a
        // rotation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("showDialogDeleting"))
            showDeletingDialog();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        visible = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shutdownReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        visible = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        visible = false;
        // True only while a deleting dialog is open, because dismissDeletingDialog sets the field
        // back to null.
        outState.putBoolean("showDialogDeleting", deleteDialog != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "keep_screen_on":
                if (prefs.getBoolean(key, false))
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case "darkMode":
                PreferenceDefaults.applyDarkMode(prefs);
                // The theme is only taken at creation, so the activity is rebuilt to show the new
                // mode.
                recreate();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }
}
