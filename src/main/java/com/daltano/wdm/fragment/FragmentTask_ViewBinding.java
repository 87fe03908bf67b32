/*
 * Fills FragmentTask's recycler view and empty-state text view from the source hierarchy, failing
 * if either view is missing or has the wrong type. The binding keeps the target until unbind nulls
 * both fields and releases it.
 */
package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;

public class FragmentTask_ViewBinding implements Unbinder {
    private FragmentTask target;

    public FragmentTask_ViewBinding(FragmentTask target, View source) {
        this.target = target;

        target.recyclerView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.tvEmpty = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    }

    @Override
    public void unbind() {
        FragmentTask target = this.target;
        // A second unbind call throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.tvEmpty = null;
    }
}
