/*
 * Entry screen that picks one of three paths in onCreate. With storage permission and
 * DownloadService not running it shows a splash and opens MainActivity after one second. With
 * permission and the service running it opens MainActivity at once. Without permission it shows a
 * permission screen and, the first time only, the intro. Grants from the system dialog or from the
 * intro's result both pass through onRequestPermissionsResult, which opens MainActivity or stops
 * the service depending on App.ensureServiceRunning.
 */
package com.daltano.wdm.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.config.GuidePreferences;
import com.daltano.wdm.service.DownloadService;

public class SplashActivity extends Activity {

    private final Handler handler = new Handler();
    /**
     * Posted in onResume and removed in onPause, so the one-second delay starts over each time the
     * activity returns to the front and never fires while paused.
     */
    private final Runnable launchRunnable = new Runnable() {

        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (extras != null)
                intent.putExtras(extras);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    };

    private boolean showSplash;
    /**
     * Held so the delayed launch can still forward the starting intent's extras after onCreate
     * returns.
     */
    private Bundle extras;

    private void launchMain(Bundle extras) {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Both read and write storage must be granted; if either is missing, the user is sent to the
     * permission screen.
     */
    static boolean hasStoragePermission(Context context) {
        int perm = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int perm2 = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED && perm2 == PackageManager.PERMISSION_GRANTED;
    }

    @OnClick(android.R.id.button1)
    void grantAccess() {
        // Request code 1 is also the intro's request code, so both kinds of result reach
        // onRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        boolean hasPermission = hasStoragePermission(this);
        showSplash = hasPermission && !DownloadService.running;

        if (showSplash) {
            // Set before super.onCreate and setContentView so the splash theme is in effect when
            // the layout is inflated.
            setTheme(R.style.SplashTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);
            if (App.ensureServiceRunning(this))
                stopService(new Intent(this, DownloadService.class));
            // Kept for launchRunnable, which runs after the delay and forwards these to
            // MainActivity.
            extras = getIntent().getExtras();
        } else {
            if (!hasPermission) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_permission);
                ButterKnife.bind(this);
                // The first launch without the permission opens the intro once; its last page asks
                // for the permission and hands a grant back here.
                if (!GuidePreferences.getGuidePreferences(this).getBoolean("intro_shown", false)) {
                    GuidePreferences.getGuidePreferences(this).edit().putBoolean("intro_shown", true).apply();
                    startActivityForResult(new Intent(this, IntroActivity.class), 1);
                }
            } else {
                super.onCreate(savedInstanceState);
                launchMain(getIntent().getExtras());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A grant on the intro's last page goes on as one made on the permission screen.
        if (resultCode == RESULT_OK)
            onRequestPermissionsResult(requestCode, data.getStringArrayExtra("permissions"), data.getIntArrayExtra("grantResults"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(launchRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] permissions, int[] grantResults) {
        // Starts true and is ANDed for each permission, so one denial makes it false; with an
        // empty permissions array the loop does not run and it stays true.
        boolean hasPermission = true;
        for (int i=0; i < permissions.length; i++)
            hasPermission &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            Toast.makeText(this, R.string.perm_granted, Toast.LENGTH_SHORT).show();
            // When ensureServiceRunning returns true the service is stopped and MainActivity is
            // not started from here; otherwise MainActivity opens with no extras.
            if (App.ensureServiceRunning(this))
                stopService(new Intent(this, DownloadService.class));
            else
                launchMain(null);
        } else {
            Toast.makeText(this, R.string.perm_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the splash path schedules the launch; the other paths have either launched already
        // or are waiting for a grant.
        if (showSplash)
            handler.postDelayed(launchRunnable, 1000);
    }
}
