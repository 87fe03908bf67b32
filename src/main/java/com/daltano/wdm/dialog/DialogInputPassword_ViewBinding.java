/*
 * Wires DialogInputPassword to a view tree. The two TextInputLayouts are looked up as optional,
 * while the description and the text1 and text2 fields are required. Each field gets a TextWatcher
 * that sends every edit to passwordChanged or confirmPasswordChanged. unbind nulls the fields and
 * detaches both watchers.
 */
package com.daltano.wdm.dialog;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogInputPassword_ViewBinding implements Unbinder {
    private DialogInputPassword target;
    private View passwordView;
    private TextWatcher passwordWatcher;
    private View confirmPasswordView;
    private TextWatcher confirmPasswordWatcher;

    public DialogInputPassword_ViewBinding(final DialogInputPassword target, View source) {
        this.target = target;

        // An optional lookup leaves the field null when the id is absent instead of throwing,
        // unlike the required lookups below.
        target.inputPass = Utils.findOptionalViewAsType(source, R.id.til_password, "field 'inputPass'", TextInputLayout.class);
        target.inputConfirmPass = Utils.findOptionalViewAsType(source, R.id.til_confirm_password, "field 'inputConfirmPass'", TextInputLayout.class);
        target.textDescription = Utils.findRequiredViewAsType(source, android.R.id.summary, "field 'textDescription'", TextView.class);
        // The view is kept in a field so that unbind can remove the same watcher it added.
        passwordView = Utils.findRequiredView(source, android.R.id.text1, "method 'passwordChanged'");

        passwordWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Forwarding happens in onTextChanged, so the handler already sees the new text;
                // the other two callbacks do nothing.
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
        confirmPasswordView = Utils.findRequiredView(source, android.R.id.text2, "method 'confirmPasswordChanged'");
        confirmPasswordWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirmation field is forwarded the same way, so each keystroke updates its
                // error and the button state.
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

    @Override
    public void unbind() {
        DialogInputPassword target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.inputPass = null;
        target.inputConfirmPass = null;
        target.textDescription = null;

        ((TextView) passwordView).removeTextChangedListener(passwordWatcher);
        // Watchers are removed before their references are dropped, so later edits no longer reach
        // the dialog's handlers.
        passwordWatcher = null;
        passwordView = null;
        ((TextView) confirmPasswordView).removeTextChangedListener(confirmPasswordWatcher);
        confirmPasswordWatcher = null;
        confirmPasswordView = null;
    }
}
