/*
 * Fills the toolbar and spacer fields of the app bar from an inflated view, and clears them on
 * unbind. Only the specific toolbar must be present; the others may end up null.
 */
package com.daltano.wdm.widget;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class CustomAppBar_ViewBinding implements Unbinder {
    private CustomAppBar target;

    public CustomAppBar_ViewBinding(CustomAppBar target, View source) {
        this.target = target;

        // Optional lookup: the general toolbar field is null when the layout has no such view.
        target.toolbarGeneral = Utils.findOptionalViewAsType(source, R.id.view_main_toolbar__toolbar_general, "field 'toolbarGeneral'", Toolbar.class);
        target.toolbarSpecific = Utils.findRequiredViewAsType(source, R.id.view_main_toolbar__toolbar_specific, "field 'toolbarSpecific'", Toolbar.class);
        // Plain lookup with no type check or required flag, so the field is null when the id is
        // missing.
        target.space = source.findViewById(R.id.view_main_toolbar__space_toolbar);
    }

    @Override
    public void unbind() {
        CustomAppBar target = this.target;
        // Calling unbind twice throws; clearing target first marks this binding as spent.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbarGeneral = null;
        target.toolbarSpecific = null;
        target.space = null;
    }
}
