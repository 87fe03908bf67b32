/*
 * Tests the launcher flow. The first launch redirects to the intro pages, and later launches show
 * the permission screen. Granting or refusing storage access decides whether the main screen
 * opens. The system's answer is simulated by reading the last permission request from the shadow
 * activity and calling onRequestPermissionsResult by hand, after granting the permissions on the
 * shadow application for a grant, so that later permission checks agree with the reported result.
 */
package com.daltano.wdm.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.daltano.wdm.R;
import com.daltano.wdm.config.GuidePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The launcher's permission screen and the intro pages. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * assertArrayEquals compares element by element, so requests must list write before read.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Shows the permission screen, taps its button and answers the request as the system does. */
    private SplashActivity askPermission(int result) {
        // Marks the intro as already shown, so the splash displays its own permission screen
        // instead of starting the intro.
        GuidePreferences.getGuidePreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("intro_shown", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper(); // lets the button take clicks again
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The request is recorded as a started activity; taking it off the queue here leaves only
        // the main screen's intent for the caller to read.
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The same answer is given for both permissions, using the request code the activity
        // itself asked with.
        splash.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{result, result});
        ShadowLooper.idleMainLooper();
        return splash;
    }

    @Test
    public void grantingPermissionOpensMainScreen() {
        SplashActivity splash = askPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(splash.getString(R.string.perm_granted), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A grant toasts, starts MainActivity and finishes the splash, so it is not left in the
        // back stack.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusingPermissionKeepsPermissionScreen() {
        SplashActivity splash = askPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(splash.getString(R.string.perm_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // A refusal keeps the splash open with its button shown, so the user can ask again.
        assertTrue(splash.findViewById(android.R.id.button1).isShown());
    }

    @Test
    public void firstLaunchOpensTheIntroOnceAndItsGrantOpensMainScreen() {
        // No intro flag is stored yet, so the first splash starts the intro. The second splash
        // finds the flag set by the first and stays on its permission screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent open = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.findViewById(android.R.id.button1).isShown());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, open).setup().get();
        // A refusal keeps the intro open; only a grant finishes it with a result.
        intro.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(intro.getString(R.string.perm_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(intro.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        intro.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(intro.isFinishing());
        // The intro's result is handed back to the splash against the intent that started it, and
        // the splash reacts as it would to a grant on its own screen.
        shadowOf(splash).receiveResult(open, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        assertEquals(splash.getString(R.string.perm_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introPagesForwardToLast() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewpager);
        Button next = intro.findViewById(android.R.id.button1);
        // The button reads "next" on every page but the last, where it reads "grant access" and
        // requests the storage permissions.
        int last = pager.getAdapter().getCount() - 1;
        for (int i = 0; i < last; i++) {
            assertEquals(intro.getString(R.string.next), next.getText().toString());
            next.performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(last, pager.getCurrentItem());
        assertEquals(intro.getString(R.string.grant_access), next.getText().toString());
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(STORAGE, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
    }
}
