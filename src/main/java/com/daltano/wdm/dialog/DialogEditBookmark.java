/*
 * Renames or deletes a bookmark identified by its URL. show passes the title and URL in the
 * fragment arguments, and titleChanged writes each trimmed edit back there; the arguments are the
 * dialog's only state. Save reads them and sets the title of the matching CachedThumbnail, and
 * Delete removes that record. Both run as asynchronous Realm transactions, and after Delete
 * commits, SiteIcon.deleteUnusedIcons is called.
 */
package com.daltano.wdm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.core.model.CachedThumbnail;
import com.daltano.wdm.core.model.SiteIcon;

import io.realm.Realm;

public class DialogEditBookmark extends DialogFragment {
    @BindView(android.R.id.text1) TextView mTextURL;
    @BindView(android.R.id.inputArea) TextInputLayout mInputLayout;
    private View positiveButton;

    public static void show(FragmentActivity activity, String title, String url) {
        // Any dialog already shown under "dlg_edit_bookmark" is dismissed and removed first;
        // commitAllowingStateLoss lets this run even after the activity has saved its state.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dlg_edit_bookmark");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
            activity.getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
        }
        DialogEditBookmark dialog = new DialogEditBookmark();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "dlg_edit_bookmark");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
            .title(R.string.edit_bookmark)
            .positiveText(R.string.save)
            .negativeText(R.string.delete)
            .neutralText(android.R.string.cancel)
            .customView(R.layout.dialog_edit_bookmark, true)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    // Read from the arguments, so it is the last trimmed text stored by
                    // titleChanged, not the raw field content.
                    final String title = getArguments().getString("title");
                    final String url = getArguments().getString("url");
                    // Opened on the UI thread and closed in the success callback; the transaction
                    // body receives its own instance as its parameter.
                    final Realm realm = Realm.getDefaultInstance();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Looks up records by their url field and renames the first match.
                            CachedThumbnail thumbnail = realm.where(CachedThumbnail.class)
                                    .equalTo("url", url).findFirst();
                            thumbnail.setTitle(title);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            realm.close();
                        }
                    });
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    final Context context = getContext();
                    final String url = getArguments().getString("url");
                    // After the delete commits, this instance and the context captured above are
                    // passed to SiteIcon.deleteUnusedIcons.
                    final Realm realm = Realm.getDefaultInstance();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.where(CachedThumbnail.class)
                                    .equalTo("url", url).findFirst().deleteFromRealm();
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            SiteIcon.deleteUnusedIcons(context, realm);
                        }
                    });
                }
            })
            .build();
        ButterKnife.bind(this, dialog.getCustomView());
        // Must be set before the title text is filled in below, because that triggers
        // titleChanged, which enables or disables this button.
        positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
        mTextURL.setText(getArguments().getString("url"));
        // Through the bound watcher this runs titleChanged once, e.g. "  News " is stored back as
        // "News" and Save is enabled.
        mInputLayout.getEditText().setText(getArguments().getString("title"));
        return dialog;
    }

    @OnTextChanged(android.R.id.input)
    void titleChanged(CharSequence charSequence) {
        // Trimming makes a title of only spaces count as empty, which disables Save and shows the
        // "empty" error.
        String title = charSequence.toString().trim();
        getArguments().putString("title", title);
        positiveButton.setEnabled(!title.isEmpty());
        mInputLayout.setError(title.isEmpty() ? getString(R.string.empty) : null);
    }
}
