/*
 * Connects FragmentQueue to its layout: the constructor finds the recycler view and empty-text
 * view by id in the root view and stores them in the fragment's fields. unbind clears both and its
 * own reference, and throws IllegalStateException if called twice.
 */
package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;

public class FragmentQueue_ViewBinding implements Unbinder {

    private FragmentQueue queueFragment;

    public FragmentQueue_ViewBinding(FragmentQueue queueFragment, View view) {
        this.queueFragment = queueFragment;

        queueFragment.recyclerView = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        queueFragment.tvEmpty = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    }

    @Override
    public void unbind() {
        FragmentQueue queueFragment = this.queueFragment;
        if (queueFragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // Clearing this reference first is what makes a repeated call fail.
            this.queueFragment = null;
            queueFragment.recyclerView = null;
            queueFragment.tvEmpty = null;
        }
    }
}
