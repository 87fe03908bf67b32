/*
 * Robolectric tests of app startup. The first test grants storage permission and builds
 * SplashActivity, then lets its main looper run for a second. It checks that the splash started
 * MainActivity and is finishing, starts MainActivity with that intent, and renders its window to a
 * PNG. The second test checks that App.onCreate keeps stored choices on a repeat start, but resets
 * darkMode once the stored preferencesVersion is 6.
 */
package com.daltano.wdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the host does: the launcher activity with storage permission granted, then the
 * main screen it opens. Also the start command of the README, which writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLeadsToMainScreen() throws Exception {
        // The permissions are granted before the activity is built, so the activity finds them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs tasks posted on the main looper up to one second ahead, so that a delayed start of
        // the next screen has already happened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent produced by the splash is reused, so MainActivity receives exactly what the
        // splash sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        View content = controller.get().getWindow().getDecorView();
        assertTrue(content.isShown());
        screenshot(content, new File("target/main-screen.png"));
    }

    @Test
    public void secondStartKeepsTheUsersChoicesAndAnOlderVersionStillMigrates() {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, unlike apply, so the following onCreate reads the new
        // values.
        prefs.edit().putString("darkMode", "enable").putString("number_of_thread", "2").commit();
        app.onCreate();
        assertEquals("enable", prefs.getString("darkMode", null));
        assertEquals("2", prefs.getString("number_of_thread", null));
        // With the stored version set to 6, the next onCreate resets darkMode to disable while
        // number_of_thread keeps 2.
        prefs.edit().putInt("preferencesVersion", 6).commit();
        app.onCreate();
        assertEquals("disable", prefs.getString("darkMode", null));
        assertEquals("2", prefs.getString("number_of_thread", null));
    }

    private static void screenshot(View view, File file) throws Exception {
        // A fixed measure and layout give the view a known size that matches the bitmap, so the
        // whole screen is drawn into it.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the parent directory if it is missing. PNG is lossless, so the quality value 100
        // has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
