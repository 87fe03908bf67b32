/*
 * Binds a FragmentQueueDetails instance to its layout. The constructor looks up the recycler view,
 * toolbar and empty-text view by id in the given root view and assigns them to the fragment's
 * fields, failing if one is missing or has another type. unbind clears those fields and its own
 * reference, and a second call throws IllegalStateException.
 */
package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;

public class FragmentQueueDetails_ViewBinding implements Unbinder {

    private FragmentQueueDetails queueDetailsFragment;

    public FragmentQueueDetails_ViewBinding(FragmentQueueDetails queueDetailsFragment, View view) {
        this.queueDetailsFragment = queueDetailsFragment;

        // findRequiredViewAsType throws when the id is absent, naming the quoted field in its
        // message.
        queueDetailsFragment.recyclerView = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        queueDetailsFragment.toolbar = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        queueDetailsFragment.empty = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.tv_empty, "field 'empty'", TextView.class);
    }

    @Override
    public void unbind() {
        FragmentQueueDetails queueDetailsFragment = this.queueDetailsFragment;
        if (queueDetailsFragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.queueDetailsFragment = null;
            queueDetailsFragment.recyclerView = null;
            queueDetailsFragment.toolbar = null;
            queueDetailsFragment.empty = null;
        }
    }
}
