/*
 * Asks for a password stored under a preference key and tells the host activity through
 * PasswordListener when it is accepted. With nothing stored under the key, a registration form
 * checks the password and its confirmation as they are typed, then saves the MD5 hex digest.
 * Otherwise a single-input dialog hashes the entry the same way and compares it with the stored
 * value. Typed text is kept in the arguments bundle, so a rebuilt dialog refills the fields.
 */
package com.daltano.wdm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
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

public class DialogInputPassword extends DialogFragment {

    @BindView(R.id.til_password)
    TextInputLayout inputPass;
    @BindView(R.id.til_confirm_password)
    TextInputLayout inputConfirmPass;
    @BindView(android.R.id.summary)
    TextView textDescription;
    private DialogInputPassword.PasswordListener listener;
    private MDButton positiveButton;

    /**
     * Any dialog under the same tag is replaced; commitAllowingStateLoss lets the removal go
     * through even after the activity has saved state.
     */
    public static void show(FragmentActivity activity, String preferenceKey, String title, String summary) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dlg_input_pass");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        DialogInputPassword inputPassword = new DialogInputPassword();
        Bundle args = new Bundle();
        args.putString("preferenceKey", preferenceKey);
        args.putString("title", title);
        args.putCharSequence("desc", summary);
        // Both fields start empty; the text handlers keep these entries up to date as the user
        // types.
        args.putCharSequence("password", "");
        args.putCharSequence("confirm_password", "");
        inputPassword.setArguments(args);
        inputPassword.show(activity.getSupportFragmentManager(), "dlg_input_pass");
    }

    /**
     * The button is enabled only when neither field shows an error; the errors come from
     * passwordChanged and confirmPasswordChanged.
     */
    private void updatePositiveButton() {
        positiveButton.setEnabled(inputPass.getError() == null && inputConfirmPass.getError() == null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PasswordListener, or this cast throws
        // ClassCastException.
        listener = (PasswordListener) context;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing or empty stored value selects registration; any stored value selects the entry
        // dialog.
        if (TextUtils.isEmpty(prefs.getString(getArguments().getString("preferenceKey"), null))) {
            MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.register_pass)
                    .positiveText(R.string.register)
                    .negativeText(android.R.string.cancel)
                    .customView(R.layout.dialog_register_password, true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The saved form is the lowercase hex MD5 of the typed password, which
                            // the entry branch later compares against.
                            String pass = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(
                                    org.apache.commons.codec.digest.DigestUtils.md5(inputPass.getEditText().getText().toString())));
                            prefs.edit()
                                    .putString(getArguments().getString("preferenceKey"), pass)
                                    .apply();
                            listener.onPasswordAccepted(getArguments().getString("preferenceKey"));
                        }
                    })
                    .build();
            ButterKnife.bind(this, dialog.getCustomView());
            // positiveButton must be set before the fields are filled, because setText fires the
            // watchers, which call updatePositiveButton. Filling an empty password, for example,
            // sets the length error and disables the button.
            positiveButton = dialog.getActionButton(DialogAction.POSITIVE);

            textDescription.setText(getArguments().getCharSequence("desc"));
            inputPass.getEditText().setText(getArguments().getCharSequence("password"));
            inputConfirmPass.getEditText().setText(getArguments().getCharSequence("confirm_password"));

            return dialog;
        } else
            return new MaterialDialog.Builder(getActivity())
                    .autoDismiss(false)
                    .title(getArguments().getString("title"))
                    .content(R.string.enter_pass)
                    .negativeText(android.R.string.cancel)
                    .positiveText(R.string.enter)
                    .inputRange(6, 18)
                    .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .alwaysCallInputCallback()
                    .input(getString(R.string.pass), getArguments().getString("password"), new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // alwaysCallInputCallback makes this run on every edit, so the bundle
                            // always holds the current input for the check and for a rebuild.
                            getArguments().putCharSequence("password", input);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The stored digest is compared case-insensitively. A mismatch only
                            // shows a toast, and the dialog closes in both cases.
                            if (String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(
                                    getArguments().getCharSequence("password").toString())))
                                    .equalsIgnoreCase(prefs.getString(getArguments().getString("preferenceKey"), null)))
                                listener.onPasswordAccepted(getArguments().getString("preferenceKey"));
                            else
                                Toast.makeText(getContext(), R.string.wrong_pass, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    })
                    .build();
    }

    @OnTextChanged(android.R.id.text2)
    void confirmPasswordChanged(CharSequence text) {
        getArguments().putCharSequence("confirm_password", text);
        // The error clears only on an exact match with the current password text; for example,
        // "secret1" against "secret12" keeps the mismatch error.
        inputConfirmPass.setError(text.toString().equals(inputPass.getEditText().getText().toString())
                ? null : getString(R.string.pass_not_match));
        updatePositiveButton();
    }

    @OnTextChanged(android.R.id.text1)
    void passwordChanged(CharSequence text) {
        getArguments().putCharSequence("password", text);
        // Fewer than 6 characters sets the error; "abc12" fails and "abc123" passes. The stored
        // confirmation is then checked again, because changing the password can make it match or
        // stop matching.
        inputPass.setError(text.length() < 6 ? getString(R.string.pass_min_length) : null);
        confirmPasswordChanged(getArguments().getCharSequence("confirm_password"));
        updatePositiveButton();
    }

    public interface PasswordListener {
        void onPasswordAccepted(String preferenceKey);
    }
}
