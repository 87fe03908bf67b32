/*
 * Picks which toolbars show for the current layout state. setState hides toolbarGeneral only in
 * SINGLE_COLUMN_DETAILS, hides toolbarSpecific only in SINGLE_COLUMN_MASTER, and shows the spacer
 * only in the two-column states. The views are bound by ButterKnife after inflation, which is also
 * when toolbarSpecific gets its menu. The state starts as SINGLE_COLUMN_MASTER.
 */
package com.daltano.wdm.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainNavigator;

/**
 * App bar of the two-column layout. toolbarGeneral sits over the master column and is the
 * activity's action bar; toolbarSpecific sits over the details column and carries the list
 * actions. Its state follows the ContainersLayout below it.
 */
public class CustomAppBar extends LinearLayout {

    public Toolbar toolbarGeneral;
    public Toolbar toolbarSpecific;
    /**
     * The spacer is shown only with two columns. Like toolbarGeneral it may be missing from a
     * layout, which is why both are null-checked.
     */
    public View space;

    private MainNavigator.LayoutState state = MainNavigator.LayoutState.SINGLE_COLUMN_MASTER;

    public CustomAppBar(Context context) {
        super(context);
    }

    public CustomAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAppBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // The menu is inflated once, here, so it already exists before any state change makes the
        // toolbar visible.
        toolbarSpecific.inflateMenu(R.menu.menu_main_actions);
    }

    public boolean isTwoColumns() {
        return state == MainNavigator.LayoutState.TWO_COLUMNS_EMPTY
                || state == MainNavigator.LayoutState.TWO_COLUMNS_WITH_DETAILS;
    }

    public MainNavigator.LayoutState getState() {
        return state;
    }

    public void setState(MainNavigator.LayoutState state) {
        this.state = state;
        boolean twoColumns = isTwoColumns();
        if (toolbarGeneral != null)
            toolbarGeneral.setVisibility(state == MainNavigator.LayoutState.SINGLE_COLUMN_DETAILS ? GONE : VISIBLE);
        if (space != null)
            space.setVisibility(twoColumns ? VISIBLE : GONE);
        // Unlike the other views, toolbarSpecific is not null-checked, here or in onFinishInflate,
        // so the layout must contain it.
        toolbarSpecific.setVisibility(state == MainNavigator.LayoutState.SINGLE_COLUMN_MASTER ? GONE : VISIBLE);
    }
}
