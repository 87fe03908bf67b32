/*
 * Drives the settings screen's blocked-sites editor, then opens a link that matches the saved
 * entry, so both halves of one flow are checked. The entry typed into the editor's first row is
 * saved as a one-element string set under blocked_sites. The link dialog reads that same
 * preference when it starts, so the save must be committed before the DialogActivity is built.
 */
package com.daltano.wdm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.dialog.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The blocked-sites list edited in settings refuses a link to a blocked address. */
@RunWith(RobolectricTestRunner.class)
public class UrlBlockerTest {

    @Test
    public void blockedSiteSavedInSettingsIsRefused() {
        // The screen_key extra picks which preference screen the activity shows, and blocked_sites
        // is looked up on the screen_download screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("screen_key", "screen_download")).setup().get();
        // Runs the posted fragment transaction so that findFragmentByTag can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("Settings");
        fragment.findMaterialPreference("blocked_sites").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView sites = dialog.getCustomView().findViewById(R.id.recycler_view);
        // Row 0 is edited in place rather than a new row added, which is why the saved set holds
        // exactly this one entry.
        EditText site = sites.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.edit);
        site.setText("http://127.0.0.1:8080/private/*");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Collections.singleton("http://127.0.0.1:8080/private/*"), PreferenceManager
                .getDefaultSharedPreferences(settings).getStringSet("blocked_sites", null));

        // The trailing * in the saved pattern lets this deeper path match. The refusal already
        // happens during setup, so isFinishing is true right afterwards.
        DialogActivity link = Robolectric.buildActivity(DialogActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://127.0.0.1:8080/private/file.bin"))).setup().get();
        assertTrue(link.isFinishing());
        assertEquals("This URL is blocked", ShadowToast.getTextOfLatestToast());
    }
}
