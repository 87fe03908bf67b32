/*
 * Shows a dialog for editing a list of blocked site addresses and saving it to the default shared
 * preferences under "blocked_sites". show passes a BlockedSitesState with no list in the
 * arguments. onCreateDialog then loads the saved set, sorts it and hands it to an
 * EditableItemAdapter, which reads it back through getItems. The list is written back only when
 * every entry passes the scheme check on OK. The extra button appends a blank row, and the toolbar
 * menu opens a help page chosen by the language setting.
 */
package com.daltano.wdm.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.adapter.EditableItemAdapter;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class DialogURLBlocker extends DialogFragment
        implements Toolbar.OnMenuItemClickListener, EditableItemAdapter.StringSource {

    /**
     * Taken from the arguments bundle; its sites list stays null until onCreateDialog loads it, so
     * a state that already carries a list keeps its edits instead of reloading from preferences.
     */
    private BlockedSitesState blockedSitesState;

    private EditableItemAdapter siteAdapter;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * Parcelable holder that lets the site list travel in the fragment's arguments bundle.
     */
    private static class BlockedSitesState implements Parcelable {
        List<String> sites;

        BlockedSitesState() {
        }

        private BlockedSitesState(Parcel in) {
            // A null list written by writeStringList comes back as null here, so an unfilled state
            // still triggers the load from preferences.
            sites = in.createStringArrayList();
        }

        public static final Creator<BlockedSitesState> CREATOR = new Creator<BlockedSitesState>() {
            @Override
            public BlockedSitesState createFromParcel(Parcel in) {
                return new BlockedSitesState(in);
            }

            @Override
            public BlockedSitesState[] newArray(int size) {
                return new BlockedSitesState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(sites);
        }
    }

    public void show(FragmentActivity activity) {
        // Dismissing and removing an earlier dialog with the same tag leaves only one on screen;
        // commitAllowingStateLoss avoids an exception if the activity state was already saved.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dlg_blocked_sites");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
            activity.getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("builder_blocked_sites", new BlockedSitesState());
        DialogURLBlocker siteBlocker = new DialogURLBlocker();
        siteBlocker.setArguments(bundle);
        siteBlocker.show(activity.getSupportFragmentManager(), "dlg_blocked_sites");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String langCode = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("language", getString(R.string.default_lang));

        String url;
        // Only the code "in" selects the alternative guide page; any other stored code, or the
        // default_lang fallback, gets the default page.
        switch (langCode) {
            case "in":
                url = "https://medium.com/@example-writer/user-guide-id";
                break;
            default:
                url = "https://medium.com/@example-writer/user-guide-en";
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        blockedSitesState = getArguments().getParcelable("builder_blocked_sites");

        // autoDismiss(false) keeps the dialog open after every button, so OK can refuse bad input
        // and the add button can append rows; only a successful OK and Cancel call dismiss.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .autoDismiss(false)
                .positiveText(android.R.string.ok)
                .negativeText(R.string.baru)
                .neutralText(android.R.string.cancel)
                .customView(ViewUtils.createToolbarLayoutWithMenu(getContext(), R.layout.recycler_view, R.string.blocked_sites,
                        R.menu.base_help, this), false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        String invalidUrl = "";
                        boolean isValidFormat = true;
                        for (String url : blockedSitesState.sites) {
                            if (!StringUtils.startsWithAny(url, "http://", "https://")) {
                                isValidFormat = false;
                                invalidUrl = url;
                                break;
                            }
                        }
                        if (isValidFormat) {
                            // Stored as a set, so duplicate entries collapse and order is lost;
                            // the next load sorts the list again.
                            prefs.edit().putStringSet("blocked_sites", new HashSet<>(blockedSitesState.sites))
                                    .apply();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(DialogURLBlocker.this.getContext(), "Invalid URL format: " + invalidUrl, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        siteAdapter.addItem("");
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });

        MaterialDialog dialog = builder.build();
        // Binding must follow build(), because the RecyclerView lives inside the dialog's custom
        // view and recyclerView is null until then.
        ButterKnife.bind(this, dialog.getCustomView());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        if (blockedSitesState.sites == null) {
            // Set iteration order is undefined, so the copy is sorted into natural string order.
            blockedSitesState.sites = new ArrayList<>(prefs.getStringSet("blocked_sites", new HashSet<String>()));
            Collections.sort(blockedSitesState.sites);
        }
        siteAdapter = new EditableItemAdapter(this);
        recyclerView.setAdapter(siteAdapter);
        // An empty list gets one blank row so there is a field to type into.
        if (blockedSitesState.sites.isEmpty()) siteAdapter.addItem("");
        return dialog;
    }

    @Override
    public List<String> getItems() {
        // Returns the state's own list, not a copy, so changes made through it reach the list that
        // OK validates and saves.
        return blockedSitesState.sites;
    }
}
