/*
 * Finds the required RecyclerView with id recycler_view in the source view and assigns it to the
 * dialog's recyclerView field; unbind clears that field again.
 */
package com.daltano.wdm.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogURLBlocker_ViewBinding implements Unbinder {
    private DialogURLBlocker target;

    public DialogURLBlocker_ViewBinding(DialogURLBlocker target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    }

    public void unbind() {
        DialogURLBlocker target = this.target;
        // A second unbind throws, because target was nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
    }
}
