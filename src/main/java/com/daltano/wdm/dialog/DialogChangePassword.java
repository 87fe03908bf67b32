/*
 * Lets the user replace a password kept in the default SharedPreferences as a lowercase hex MD5
 * digest, under a key given in the fragment arguments. Each of the three text fields mirrors its
 * text into the argument bundle, which lets onCreateDialog put the typed values back when the
 * dialog is rebuilt. Every change revalidates the fields and enables or disables the Change
 * button. Pressing Change hashes the old-password entry and compares it with the stored digest,
 * storing the new digest only on a match. showDialog removes any earlier instance under the same
 * tag before adding a fresh one.
 */
package com.daltano.wdm.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.daltano.wdm.R;

public class DialogChangePassword extends DialogFragment {

    @BindView(R.id.til_old_password)
    TextInputLayout inputOldPass;
    @BindView(R.id.til_password)
    TextInputLayout inputPass;
    @BindView(R.id.til_confirm_password)
    TextInputLayout inputConfirmPass;
    @BindView(android.R.id.summary)
    TextView textDescription;
    /**
     * Assigned in onCreateDialog before the fields are filled, because filling them fires the text
     * callbacks that call updateSubmitButton.
     */
    private MDButton positiveButton;

    /**
     * The button is enabled only when neither new-password field shows an error and the
     * old-password field is not empty.
     */
    private void updateSubmitButton() {
        positiveButton.setEnabled(
                inputPass.getError() == null
                        && inputConfirmPass.getError() == null
                        && !TextUtils.isEmpty(inputOldPass.getEditText().getText().toString()));
    }

    @OnTextChanged(android.R.id.text1)
    void passwordChanged(CharSequence text) {
        getArguments().putCharSequence("password", text);
        // At least six characters: "abc12" (length 5) sets the error, while "abc123" clears it.
        inputPass.setError(text.length() < 6 ? getString(R.string.pass_min_length) : null);
        // Re-runs the match check with the saved confirmation text, since changing the password
        // can make or break the match.
        confirmPasswordChanged(getArguments().getCharSequence("confirm_password"));
        updateSubmitButton();
    }

    @OnTextChanged(android.R.id.text2)
    void confirmPasswordChanged(CharSequence text) {
        getArguments().putCharSequence("confirm_password", text);
        // Compares with the password field's current text, so a blank confirmation under an empty
        // password counts as matching.
        inputConfirmPass.setError(!text.toString().equals(inputPass.getEditText().getText().toString())
                ? getString(R.string.pass_not_match) : null);
        updateSubmitButton();
    }

    @OnTextChanged(android.R.id.input)
    void oldPasswordChanged(CharSequence text) {
        getArguments().putCharSequence("oldPassword", text);
        updateSubmitButton();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        MaterialDialog dialog = new MaterialDialog.Builder(getContext()).autoDismiss(false)
                .title(R.string.change_pass)
                .positiveText(R.string.change)
                .negativeText(android.R.string.cancel)
                .customView(R.layout.dialog_change_password, true)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        String oldPass = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(inputOldPass.getEditText().getText().toString())));
                        // A missing key yields null, so the equals check fails and the user sees
                        // the wrong-password error instead of a change.
                        if (oldPass.equals(prefs.getString(getArguments().getString("preferenceKey"), null))) {
                            String newPass = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(inputPass.getEditText().getText().toString())));
                            prefs.edit().putString(getArguments().getString("preferenceKey"), newPass).apply();
                            Toast.makeText(getContext(), R.string.pass_changed, Toast.LENGTH_SHORT).show();
                            // Dismissed only on success, since autoDismiss is off; a mismatch
                            // keeps the dialog open for another try.
                            dialog.dismiss();
                        } else
                            inputOldPass.setError(getString(R.string.wrong_pass));
                    }
                }).build();

        // Bound after build so the custom view exists and the fields resolve.
        ButterKnife.bind(this, dialog.getCustomView());
        positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
        // Setting the texts below fires the text callbacks, which rewrite the arguments and
        // compute the initial errors and button state.
        textDescription.setText(getArguments().getCharSequence("desc"));
        inputPass.getEditText().setText(getArguments().getCharSequence("password"));
        inputConfirmPass.getEditText().setText(getArguments().getCharSequence("confirm_password"));
        inputOldPass.getEditText().setText(getArguments().getCharSequence("oldPassword"));
        return dialog;
    }

    /**
     * Removing the old instance first keeps at most one under "dlg_change_pass";
     * commitAllowingStateLoss lets that removal go through even after the activity state is saved.
     */
    public static void showDialog(FragmentActivity activity, String preferenceKey, String desc) {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dlg_change_pass");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
            activity.getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
        }

        DialogChangePassword dialog = new DialogChangePassword();
        Bundle bundle = new Bundle();
        bundle.putString("preferenceKey", preferenceKey);
        bundle.putCharSequence("desc", desc);
        // Seeding empty strings means passwordChanged's call to confirmPasswordChanged always gets
        // a non-null value to read.
        bundle.putCharSequence("password", "");
        bundle.putCharSequence("confirm_password", "");
        bundle.putCharSequence("oldPassword", "");
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "dlg_change_pass");
    }
}
