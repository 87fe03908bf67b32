/*
 * Connects DialogChangePassword's bound fields and text callbacks to its custom view. The
 * constructor looks up the three TextInputLayouts and the description TextView by id and assigns
 * them to the target. It also attaches one TextWatcher to each of three text views, forwarding
 * every onTextChanged to the matching validation method. unbind reverses this by clearing the
 * target's fields and detaching each watcher, and a second call throws.
 */
package com.daltano.wdm.dialog;

import android.support.annotation.CallSuper;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogChangePassword_ViewBinding implements Unbinder {
    /**
     * Held so unbind can clear the target's fields; set to null once unbinding starts.
     */
    private DialogChangePassword target;

    /**
     * The view and watcher are kept in pairs so the exact listener can be removed later.
     */
    private View passwordView;
    private TextWatcher passwordWatcher;
    private View confirmPasswordView;
    private TextWatcher confirmPasswordWatcher;
    private View oldPasswordView;
    private TextWatcher oldPasswordWatcher;

    public DialogChangePassword_ViewBinding(final DialogChangePassword target, View source) {
        this.target = target;

        // A missing view or one of the wrong type fails here, and the description string names the
        // field in that failure.
        target.inputPass = Utils.findRequiredViewAsType(source, R.id.til_password, "field 'inputPass'", TextInputLayout.class);
        target.inputConfirmPass = Utils.findRequiredViewAsType(source, R.id.til_confirm_password, "field 'inputConfirmPass'", TextInputLayout.class);
        target.inputOldPass = Utils.findRequiredViewAsType(source, R.id.til_old_password, "field 'inputOldPass'", TextInputLayout.class);
        target.textDescription = Utils.findRequiredViewAsType(source, android.R.id.summary, "field 'textDescription'", TextView.class);
        // The ids text1, text2 and input must belong to TextViews, because each is cast when its
        // watcher is added.
        passwordView = Utils.findRequiredView(source, android.R.id.text1, "method 'passwordChanged'");
        passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for typing and for setText alike, so the initial fill in onCreateDialog
                // also runs validation.
                target.passwordChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) passwordView).addTextChangedListener(passwordWatcher);
        confirmPasswordView = Utils.findRequiredView(source, android.R.id.text2, "method 'confirmPasswordChanged'");
        confirmPasswordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.confirmPasswordChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) confirmPasswordView).addTextChangedListener(confirmPasswordWatcher);
        oldPasswordView = Utils.findRequiredView(source, android.R.id.input, "method 'oldPasswordChanged'");
        oldPasswordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.oldPasswordChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) oldPasswordView).addTextChangedListener(oldPasswordWatcher);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copied locally so the field can be cleared before the old target's members are reset.
        DialogChangePassword target = this.target;
        // Guards against unbinding twice, which would otherwise detach watchers from views already
        // released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, so any later call hits the guard above.
        this.target = null;

        target.inputPass = null;
        target.inputConfirmPass = null;
        target.inputOldPass = null;
        target.textDescription = null;

        ((TextView) passwordView).removeTextChangedListener(passwordWatcher);
        passwordWatcher = null;
        passwordView = null;
        ((TextView) confirmPasswordView).removeTextChangedListener(confirmPasswordWatcher);
        confirmPasswordWatcher = null;
        confirmPasswordView = null;
        ((TextView) oldPasswordView).removeTextChangedListener(oldPasswordWatcher);
        oldPasswordWatcher = null;
        oldPasswordView = null;
    }
}
