/*
 * Drives the about screen, the settings update check, the release-result helper and the
 * push-message service under Robolectric, and checks what each one shows the user. Screens are
 * built with Robolectric controllers. Dialogs shown as tagged DialogFragments are read back
 * through the recursive text helpers. The main looper is idled after each click, so posted work
 * and fragment transactions finish before the assertions. The notification test calls the
 * service's receive method directly and inspects what the shadow notification manager recorded.
 */
package com.daltano.wdm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.changelog.Release;
import com.daltano.wdm.service.MessagingService;
import com.daltano.wdm.settings.SettingsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The about screen and what it opens (changelog, licences), the update check's answers, and a
 * pushed message's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Walks the tree depth-first in child order and appends the text of every TextView it meets;
     * views that are neither TextView nor ViewGroup add nothing.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /**
     * Returns the first TextView, in depth-first order, whose text equals the string exactly, or
     * null if none does; callers click the result directly, so a missing item fails the test with
     * a NullPointerException.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Finds the dialog fragment by its tag and reads the custom view of its MaterialDialog; an
     * unknown tag gives null and a NullPointerException, and any other dialog type throws a
     * ClassCastException.
     */
    private static List<String> dialogTexts(AboutActivity about, String tag) {
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) about.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        return texts(dialog.getCustomView());
    }

    /**
     * Writes an int version code, the name "9.9", a long and a change count of zero. The writes
     * must stay in the order Release reads its fields back through CREATOR, or the parcel is
     * misread.
     */
    private static Release release(int versionCode) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(versionCode);
        parcel.writeString("9.9");
        parcel.writeLong(0);
        parcel.writeInt(0); // no changes
        // Rewinds to the start; otherwise CREATOR would read from after the last write.
        parcel.setDataPosition(0);
        return Release.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void aboutListsItsItemsAndOpensChangelogAndLicences() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View content = about.findViewById(com.daltano.wdm.R.id.main_content);
        List<String> items = texts(content);
        for (String item : new String[]{"Changelog", "Open-source licences", "Privacy policy",
                "Support and feedback", "Rate us on the Play Store", "Signal Detector", "Copyright"})
            assertTrue(item, items.contains(item));

        // The click only posts the dialog; idling commits the fragment transaction, so
        // findFragmentByTag can see "DialogChangelog".
        find(content, "Changelog").performClick();
        ShadowLooper.idleMainLooper();
        // The changelog dialog lists each release heading followed by its entries, so both
        // versions and an entry of the newer one appear in the collected texts.
        List<String> changelog = dialogTexts(about, "DialogChangelog");
        assertTrue(changelog.contains("Version 0.9.4 beta"));
        assertTrue(changelog.contains("Private box with its own password and folder"));
        assertTrue(changelog.contains("Version 0.9.0 beta"));

        find(content, "Open-source licences").performClick();
        ShadowLooper.idleMainLooper();
        List<String> licences = dialogTexts(about, "DialogLibraryLicenses");
        assertTrue(licences.contains("Butter Knife"));
        assertTrue(licences.contains("MIT License"));
    }

    @Test
    public void updateCheckWithoutAnAnswerEndsInItsError() {
        // The "screen_key" extra opens settings straight on the application screen, where the
        // "check_update" preference lives.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                        .putExtra("screen_key", "screen_application")).setup().get();
        ShadowLooper.idleMainLooper();
        // A second check answers too.
        for (int check = 0; check < 2; check++) {
            // Resetting makes the latest-toast query return null until this check's own toast
            // appears; without it, the second pass would see the first toast and pass at once.
            ShadowToast.reset();
            ((android.support.v7.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager()
                    .findFragmentByTag("Settings")).findPreference("check_update").performClick();
            // Polls for up to 10 s of wall time and idles the looper on each turn, because the
            // answer arrives asynchronously. If no toast comes, the loop ends at the deadline and
            // the assertion fails on null.
            long deadline = System.currentTimeMillis() + 10000;
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline)
                ShadowLooper.idleMainLooper();
            assertEquals("Could not check for updates", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void updateResultTellsNoUpdatesOrShowsTheNewRelease() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A release whose version code equals the installed one (35 against 35) only toasts "No
        // updates found". A higher one (36 against 35) opens the changelog dialog, whose heading
        // is built from the release name "9.9".
        Release.showUpdateResult(about, release(35), 35);
        assertEquals("No updates found", ShadowToast.getTextOfLatestToast());
        Release.showUpdateResult(about, release(36), 35);
        ShadowLooper.idleMainLooper();
        assertTrue(dialogTexts(about, "DialogChangelog").contains("Version 9.9"));
    }

    @Test
    public void pushedMessageNotifiesAndOpensItsAddress() {
        // The "gcm.notification." keys become the notification part of the RemoteMessage. "action"
        // "2" together with "url" is the data the test expects to turn into a link to that
        // address.
        Bundle data = new Bundle();
        data.putString("action", "2");
        data.putString("url", "https://news.example/post");
        data.putString("gcm.notification.title", "New version");
        data.putString("gcm.notification.body", "Read what changed");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted, with the title and body taken from the
        // message's notification keys.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New version", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read what changed", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent wrapped by the PendingIntent, which must be a VIEW
        // intent on the pushed url.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/post", opened.getDataString());
    }
}
