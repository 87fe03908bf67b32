package com.daltano.wdm.activity;

import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.Unbinder;

import com.daltano.wdm.R;
import com.daltano.wdm.widget.LockableViewPager;

/**
 * Binds ActivityLabelDetail's pager and tabs fields to views found under the given root view and
 * clears them when unbind is called.
 */
public class ActivityLabelDetail_ViewBinding implements Unbinder {
    private ActivityLabelDetail target;

    public ActivityLabelDetail_ViewBinding(ActivityLabelDetail target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the view is missing or has another type, naming the
        // field in its message.
        target.pager = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'pager'", LockableViewPager.class);
        target.tabs = butterknife.internal.Utils.findRequiredViewAsType(source, android.R.id.tabs, "field 'tabs'", TabLayout.class);
    }

    @Override
    public void unbind() {
        ActivityLabelDetail target = this.target;
        // unbind works once only; a second call throws because target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pager = null;
        target.tabs = null;
    }
}
