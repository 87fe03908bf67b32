/*
 * Lists open source libraries in a dialog, one row per license with its name and summary. show
 * stores the license list in the fragment arguments and replaces any dialog under the same tag.
 * onCreateDialog reads the list back and builds rows that open each license's URL when tapped.
 */
package com.daltano.changelog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

public class LicensesDialog extends DialogFragment {

    /**
     * An earlier licenses dialog under the same tag is dismissed and removed first, so repeated
     * calls do not stack dialogs.
     */
    static void show(FragmentActivity activity, ArrayList<OpenSourceLicenses> licenses) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("licenses", licenses);
        LicensesDialog dialog = new LicensesDialog();
        dialog.setArguments(args);
        Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("DialogLibraryLicenses");
        if (previous != null) {
            ((DialogFragment) previous).dismiss();
            activity.getSupportFragmentManager().beginTransaction().remove(previous).commit();
        }
        dialog.show(activity.getSupportFragmentManager(), "DialogLibraryLicenses");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout v;
        boolean isFirst = true;

        ArrayList<OpenSourceLicenses> licenses = getArguments().getParcelableArrayList("licenses");
        // license is final because the anonymous listener below captures it, and each row keeps
        // its own entry.
        for (final OpenSourceLicenses license : licenses) {
            v = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.licenses, layout, false);
            TextView title = (TextView) v.findViewById(android.R.id.text1);
            TextView summary = (TextView) v.findViewById(android.R.id.text2);
            title.setText(license.name);
            summary.setText(license.summary);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vw) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(license.url));
                    // If no app can open the URL, tapping the row does nothing instead of
                    // throwing.
                    if (intent.resolveActivity(vw.getContext().getPackageManager()) != null)
                        LicensesDialog.this.startActivity(intent);
                }
            });

            // The first row drops its divider, so the list starts without a line above it.
            if (isFirst) {
                v.removeView(v.findViewById(R.id.divider));
                isFirst = false;
            }
            layout.addView(v);
        }

        // The dialog has only an OK button; the rows handle their own taps.
        return new MaterialDialog.Builder(getContext())
                .title(R.string.open_source_libs)
                .positiveText(android.R.string.ok)
                .customView(layout, true)
                .build();
    }
}
