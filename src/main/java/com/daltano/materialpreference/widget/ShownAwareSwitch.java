package com.daltano.materialpreference.widget;

import android.support.v7.widget.SwitchCompat;

public class ShownAwareSwitch extends SwitchCompat {

    /**
     * Whether we're currently changing the checked state in a call to setChecked
     */
    private boolean settingChecked;

    // While setChecked runs, only this view's own visibility counts
    @Override
    public boolean isShown() {
        if (settingChecked)
            return getVisibility() == VISIBLE;
        return super.isShown();
    }

    @Override
    public void setChecked(boolean checked) {
        // The flag is raised only while super.setChecked runs, so isShown ignores parent
        // visibility just inside that call.
        settingChecked = true;
        super.setChecked(checked);
        settingChecked = false;
    }

    protected ShownAwareSwitch() {
        super(null);
    }
}
