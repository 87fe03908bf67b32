/*
 * A linear layout that holds a checked flag and shows it through the drawable state, so
 * backgrounds with a checked state selector react to it. setChecked changes the flag, refreshes
 * the drawable state and then tells an optional listener; toggle goes through the same path.
 */
package com.daltano.wdm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    /**
     * Merged into the drawable state whenever the layout is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked = false;
    private OnCheckedChangeListener changeListener;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // +1: for the checked state
        final int extras = 1;
        // One extra slot is asked for so mergeDrawableStates has room to append the checked state
        // without overflowing the array.
        final int[] states = super.onCreateDrawableState(extraSpace + extras);

        if (isChecked()) {
            mergeDrawableStates(states, CHECKED_STATE_SET);
        }

        return states;
    }

    @Override
    public void setChecked(boolean checked) {
        // A repeated value does nothing, so the listener hears only real changes and no redundant
        // state refresh takes place.
        if (checked != this.checked) {
            this.checked = checked;
            // This leads to onCreateDrawableState being called again, which reads the new flag.
            refreshDrawableState();

            if (changeListener != null) {
                changeListener.onCheckedChanged(this, this.checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }


    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.changeListener = onCheckedChangeListener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean isChecked);
    }
}
