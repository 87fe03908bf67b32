/*
 * Connects FragmentLabelDetails to its inflated layout. The constructor finds the toolbar, tab
 * strip and pager by id and writes them into the fragment's fields, failing if a view is missing
 * or has the wrong type. unbind clears those fields again.
 */
package com.daltano.wdm.fragment;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;
import com.daltano.wdm.widget.LockableViewPager;

public class FragmentLabelDetails_ViewBinding implements Unbinder {
    private FragmentLabelDetails target;

    public FragmentLabelDetails_ViewBinding(FragmentLabelDetails target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tabs = Utils.findRequiredViewAsType(source, android.R.id.tabs, "field 'tabs'", TabLayout.class);
        target.pager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'pager'", LockableViewPager.class);
    }

    @Override
    public void unbind() {
        FragmentLabelDetails target = this.target;
        // A second unbind throws, because the first one cleared target. The fields are nulled
        // through the local copy taken before that.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.tabs = null;
        target.pager = null;
    }
}
