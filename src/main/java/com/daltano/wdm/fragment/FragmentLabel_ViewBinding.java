/*
 * Connects FragmentLabel to its layout by finding the recycler view and the empty-state text view
 * by id and assigning them to the fragment's fields. unbind clears them.
 */
package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class FragmentLabel_ViewBinding implements Unbinder {
    private FragmentLabel target;

    public FragmentLabel_ViewBinding(FragmentLabel target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    }

    @Override
    public void unbind() {
        FragmentLabel target = this.target;
        // Calling unbind twice throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.tvEmpty = null;
    }
}
