/*
 * Links the details container view in an inflated layout to its field on the target, and clears
 * that field again when unbinding.
 */
package com.daltano.wdm.widget;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class ContainersLayout_ViewBinding implements Unbinder {
    private ContainersLayout target;

    public ContainersLayout_ViewBinding(ContainersLayout target, View source) {
        this.target = target;

        // The view is required: if the id is absent or has the wrong type, binding throws instead
        // of leaving a null field.
        target.frameDetails = Utils.findRequiredViewAsType(source, R.id.activity_main__frame_details, "field 'frameDetails'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        ContainersLayout target = this.target;
        // A second unbind throws, because the target reference was already cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.frameDetails = null;
    }
}
