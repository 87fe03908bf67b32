/*
 * Binds the joiner's delete check box and source title from the given view tree, failing at once
 * if either id is missing or has the wrong type.
 */
package com.daltano.wdm.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogFileJoiner_ViewBinding implements Unbinder {
    private DialogFileJoiner target;

    public DialogFileJoiner_ViewBinding(DialogFileJoiner target, View source) {
        this.target = target;

        target.checkBoxDelete = Utils.findRequiredViewAsType(source, R.id.action_delete, "field 'checkBoxDelete'", CheckBox.class);
        target.title001 = Utils.findRequiredViewAsType(source, R.id.title_001, "field 'title001'", TextView.class);
    }

    @Override
    public void unbind() {
        DialogFileJoiner target = this.target;
        // unbind clears target, so a second call throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.checkBoxDelete = null;
        target.title001 = null;
    }
}
