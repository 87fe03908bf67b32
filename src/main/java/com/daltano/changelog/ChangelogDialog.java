/*
 * Shows a list of releases in one dialog. show packs the releases and a mode flag into the
 * fragment arguments, replaces any dialog already shown under the same tag, and attaches the new
 * one. onCreateDialog later reads those arguments and builds one header per release, each followed
 * by one row per change, inside a MaterialDialog. In update mode the positive button opens the
 * store page through openPlayStore.
 */
package com.daltano.changelog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.DialogUtils;

import java.text.DateFormat;
import java.util.ArrayList;

public class ChangelogDialog extends DialogFragment {

    /**
     * The data goes through setArguments rather than fields, so a recreated fragment rebuilds the
     * same content from the arguments the framework restores.
     */
    static void show(FragmentActivity activity, ArrayList<Release> releases, boolean fromUpdate) {
        Bundle args = new Bundle();
        args.putBoolean("asUpdates", fromUpdate);
        args.putParcelableArrayList("changelogs", releases);
        ChangelogDialog dialog = new ChangelogDialog();
        dialog.setArguments(args);
        // Every changelog dialog uses this tag, so one already showing is dismissed and removed
        // before the new one is added.
        Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("DialogChangelog");
        if (previous != null) {
            ((DialogFragment) previous).dismiss();
            activity.getSupportFragmentManager().beginTransaction().remove(previous).commit();
        }
        dialog.show(activity.getSupportFragmentManager(), "DialogChangelog");
    }

    private void openPlayStore(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        // For package com.example.app the URL ends in details?id=com.example.app; NEW_TASK lets
        // the intent start from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no app can open the link, and the toast then replaces
        // a startActivity call that would throw.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        View v;
        boolean isFirst = true;
        int color = DialogUtils.resolveColor(getContext(), R.attr.colorAccent);
        ArrayList<Release> changelogs = getArguments().getParcelableArrayList("changelogs");
        DateFormat dateFormat = DateFormat.getDateInstance();
        for (Release log : changelogs) {
            // Inflating with attachToRoot false gives the header the parent's layout params
            // without adding it; addView below adds it once the divider is handled.
            LinearLayout header = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.changelog, layout, false);
            TextView title = (TextView) header.findViewById(android.R.id.text1);
            TextView date = (TextView) header.findViewById(android.R.id.text2);
            title.setText("Version ".concat(log.versionName));
            // A release without a date gets empty date text.
            date.setText(log.date == null ? null : dateFormat.format(log.date));

            // Only the first header loses its divider, so no line appears above the topmost
            // version.
            if (isFirst) {
                header.removeView(header.findViewById(R.id.divider));
                isFirst = false;
            }
            layout.addView(header);

            for (ChangeItem item : log.changes) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.changelog_item, layout, false);
                ((TextView) v.findViewById(android.R.id.title)).setText(item.text);
                ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
                icon.setImageResource(item.getIconResource());
                // tint the icon with the accent color
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                layout.addView(v);
            }
        }

        final boolean asUpdates = getArguments().getBoolean("asUpdates");
        // Update mode titles the dialog Updates and shows UPDATE and cancel buttons; otherwise it
        // is titled Changelog and has only OK, because a null negative text adds no button. The
        // true flag makes the library wrap the layout in a scroll view, so long lists still fit.
        return new MaterialDialog.Builder(getContext())
                .title(asUpdates ? "Updates" : "Changelog")
                .positiveText(asUpdates ? "UPDATE" : getString(android.R.string.ok))
                .negativeText(asUpdates ? getString(android.R.string.cancel) : null)
                .customView(layout, true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // In changelog mode the positive button does nothing beyond the dialog's
                        // own handling.
                        if (asUpdates) openPlayStore(getContext());
                    }
                }).build();
    }
}
