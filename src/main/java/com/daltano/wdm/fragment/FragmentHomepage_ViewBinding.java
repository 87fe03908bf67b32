/*
 * Fills FragmentHomepage's three view fields from the inflated layout by id, failing if any view
 * is missing or of the wrong type, and clears them again on unbind.
 */
package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;
import com.google.android.gms.ads.AdView;

public class FragmentHomepage_ViewBinding implements Unbinder {
    private FragmentHomepage target;

    public FragmentHomepage_ViewBinding(FragmentHomepage target, View source) {
        this.target = target;

        // Each lookup names its field, so a failure reports which view was not found.
        target.adView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.adView, "field 'adView'", AdView.class);
        target.empty = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'empty'", TextView.class);
        target.recyclerView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        FragmentHomepage target = this.target;
        // A second unbind throws, since the first one drops the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.adView = null;
        target.empty = null;
        target.recyclerView = null;
    }
}
