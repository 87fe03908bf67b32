package com.daltano.wdm.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;

/**
 * Binds ActivityQueueDetail's recycler view and empty-state text fields to views under the given
 * root and clears them when unbind is called.
 */
public class ActivityQueueDetail_ViewBinding implements Unbinder {
    private ActivityQueueDetail target;

    public ActivityQueueDetail_ViewBinding(ActivityQueueDetail target, View source) {
        this.target = target;

        // Each lookup throws if the view is missing or has another type, naming the field in its
        // message.
        target.recyclerView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.tvEmpty = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    }

    @Override
    public void unbind() {
        ActivityQueueDetail target = this.target;
        // unbind works once only; a second call throws because target has already been set to
        // null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.tvEmpty = null;
    }
}
