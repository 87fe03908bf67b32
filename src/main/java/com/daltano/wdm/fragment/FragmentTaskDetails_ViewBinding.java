/*
 * Binds the task details fragment's toolbar and pager by id. The pager must exist, while the
 * toolbar is optional. Unbind clears both fields.
 */
package com.daltano.wdm.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class FragmentTaskDetails_ViewBinding implements Unbinder {
    private FragmentTaskDetails target;

    public FragmentTaskDetails_ViewBinding(FragmentTaskDetails target, View source) {
        this.target = target;

        // If the layout has no view with this id, the toolbar stays null instead of failing.
        target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.pager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'pager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        FragmentTaskDetails target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.pager = null;
    }
}
