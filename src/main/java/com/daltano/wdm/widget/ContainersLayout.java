/*
 * Two-pane container that setState switches by hiding children. Every child other than
 * frameDetails counts as master. For example, SINGLE_COLUMN_DETAILS hides the master children and
 * shows frameDetails, and both two-column states show all children. The layout starts in
 * SINGLE_COLUMN_MASTER.
 */
package com.daltano.wdm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.daltano.wdm.activity.MainNavigator;

/**
 * Holds the master frame and the details frame side by side. SINGLE_COLUMN_MASTER shows only the
 * master, SINGLE_COLUMN_DETAILS only the details, and the two-column states show both.
 */
public class ContainersLayout extends LinearLayout {

    /**
     * ButterKnife binds this in onFinishInflate. Until then no child matches it, so every child is
     * treated as master.
     */
    ViewGroup frameDetails;

    private MainNavigator.LayoutState state = MainNavigator.LayoutState.SINGLE_COLUMN_MASTER;

    public ContainersLayout(Context context) {
        super(context);
    }

    public ContainersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContainersLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public MainNavigator.LayoutState getState() {
        return state;
    }

    public void setState(MainNavigator.LayoutState state) {
        this.state = state;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == frameDetails)
                child.setVisibility(state == MainNavigator.LayoutState.SINGLE_COLUMN_MASTER ? GONE : VISIBLE);
            else
                child.setVisibility(state == MainNavigator.LayoutState.SINGLE_COLUMN_DETAILS ? GONE : VISIBLE);
        }
    }
}
