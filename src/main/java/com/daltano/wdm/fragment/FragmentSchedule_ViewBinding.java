/*
 * Binds the schedule fragment's list and empty-state text from an inflated layout by id, failing
 * if either view is missing, and clears both fields on unbind.
 */
package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class FragmentSchedule_ViewBinding implements Unbinder {
    private FragmentSchedule target;

    public FragmentSchedule_ViewBinding(FragmentSchedule target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    }

    @Override
    public void unbind() {
        FragmentSchedule target = this.target;
        // Dropping the target on the first unbind makes a second unbind throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.tvEmpty = null;
    }
}
