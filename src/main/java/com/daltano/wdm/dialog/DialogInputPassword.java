package com.daltano.wdm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.f;
import android.support.v4.app.g;
import android.support.v4.app.h;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.internal.MDButton;
import com.daltano.wdm.R;

public class DialogInputPassword extends f {

    @BindView(R.id.til_password)
    TextInputLayout inputPass;
    @BindView(R.id.til_confirm_password)
    TextInputLayout inputConfirmPass;
    @BindView(android.R.id.summary)
    TextView textDescription;
    private DialogInputPassword.PasswordListener listener;
    private MDButton positiveButton;

    public static void show(h activity, String preferenceKey, String title, String summary) {
        g fragment = activity.f().a("dlg_input_pass");
        if (fragment != null) {
            ((f) fragment).c();
            activity.f().a().a(fragment).e();
        }

        DialogInputPassword inputPassword = new DialogInputPassword();
        Bundle args = new Bundle();
        args.putString("preferenceKey", preferenceKey);
        args.putString("title", title);
        args.putCharSequence("desc", summary);
        args.putCharSequence("password", "");
        args.putCharSequence("confirm_password", "");
        inputPassword.g(args);
        inputPassword.a(activity.f(), "dlg_input_pass");
    }

    private void updatePositiveButton() {
        positiveButton.setEnabled(inputPass.getError() == null && inputConfirmPass.getError() == null);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        listener = (PasswordListener) context;
    }

    @Override
    public Dialog c(final Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(q());
        if (TextUtils.isEmpty(prefs.getString(n().getString("preferenceKey"), null))) {
            com.afollestad.materialdialogs.f dialog = new com.afollestad.materialdialogs.f.a_2(q())
                    .a(R.string.register_pass)
                    .d(R.string.register)
                    .f(android.R.string.cancel)
                    .b(R.layout.dialog_register_password, true)
                    .a(new com.afollestad.materialdialogs.f.j() {
                        @Override
                        public void a(com.afollestad.materialdialogs.f dialog, b_2 which) {
                            String pass = String.valueOf(org.apache.a.a.a.a_2.a(
                                    org.apache.a.a.b.a_2.b(inputPass.getEditText().getText().toString())));
                            prefs.edit()
                                    .putString(n().getString("preferenceKey"), pass)
                                    .apply();
                            listener.onPasswordAccepted(n().getString("preferenceKey"));
                        }
                    })
                    .e();
            ButterKnife.a(this, dialog.h());
            positiveButton = dialog.a(b_2.POSITIVE);

            textDescription.setText(n().getCharSequence("desc"));
            inputPass.getEditText().setText(n().getCharSequence("password"));
            inputConfirmPass.getEditText().setText(n().getCharSequence("confirm_password"));

            return dialog;
        } else
            return new com.afollestad.materialdialogs.f.a_2(s())
                    .c(false)
                    .a(n().getString("title"))
                    .b(R.string.enter_pass)
                    .f(android.R.string.cancel)
                    .d(R.string.enter)
                    .a(6, 18)
                    .g(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .d()
                    .a(a(R.string.pass), n().getString("password"), new com.afollestad.materialdialogs.f.d() {
                        @Override
                        public void a(com.afollestad.materialdialogs.f dialog, CharSequence input) {
                            n().putCharSequence("password", input);
                        }
                    })
                    .b(new com.afollestad.materialdialogs.f.j() {
                        @Override
                        public void a(com.afollestad.materialdialogs.f dialog, b_2 which) {
                            dialog.dismiss();
                        }
                    })
                    .a(new com.afollestad.materialdialogs.f.j() {
                        @Override
                        public void a(com.afollestad.materialdialogs.f dialog, b_2 which) {
                            if (String.valueOf(org.apache.a.a.a.a_2.a(org.apache.a.a.b.a_2.b(
                                    n().getCharSequence("password").toString())))
                                    .equalsIgnoreCase(prefs.getString(n().getString("preferenceKey"), null)))
                                listener.onPasswordAccepted(n().getString("preferenceKey"));
                            else
                                Toast.makeText(q(), R.string.wrong_pass, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    })
                    .e();
    }

    @OnTextChanged
    void confirmPasswordChanged(CharSequence text) {
        n().putCharSequence("confirm_password", text);
        inputConfirmPass.setError(text.toString().equals(inputPass.getEditText().getText().toString())
                ? null : a(R.string.pass_not_match));
        updatePositiveButton();
    }

    @OnTextChanged
    void passwordChanged(CharSequence text) {
        n().putCharSequence("password", text);
        inputPass.setError(text.length() < 6 ? a(R.string.pass_min_length) : null);
        confirmPasswordChanged(n().getCharSequence("confirm_password"));
        updatePositiveButton();
    }

    public interface PasswordListener {
        void onPasswordAccepted(String preferenceKey);
    }
}
