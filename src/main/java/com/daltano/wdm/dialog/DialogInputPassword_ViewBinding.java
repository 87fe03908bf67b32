package com.daltano.wdm.dialog;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b;

import com.daltano.wdm.R;

public class DialogInputPassword_ViewBinding implements Unbinder {
    private DialogInputPassword target;
    private View passwordView;
    private TextWatcher passwordWatcher;
    private View confirmPasswordView;
    private TextWatcher confirmPasswordWatcher;

    public DialogInputPassword_ViewBinding(final DialogInputPassword target, View source) {
        this.target = target;

        target.inputPass = b.a(source, R.id.til_password, "field 'inputPass'", TextInputLayout.class);
        target.inputConfirmPass = b.a(source, R.id.til_confirm_password, "field 'inputConfirmPass'", TextInputLayout.class);
        target.textDescription = b.b(source, android.R.id.summary, "field 'textDescription'", TextView.class);
        passwordView = b.a(source, android.R.id.text1, "method 'passwordChanged'");

        passwordWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.passwordChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) passwordView).addTextChangedListener(passwordWatcher);
        confirmPasswordView = b.a(source, android.R.id.text2, "method 'confirmPasswordChanged'");
        confirmPasswordWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.confirmPasswordChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) confirmPasswordView).addTextChangedListener(confirmPasswordWatcher);
    }
}
