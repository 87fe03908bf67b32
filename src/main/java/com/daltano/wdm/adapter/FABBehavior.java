/*
 * Shrinks a floating action button as a snackbar slides over it inside a CoordinatorLayout. The
 * layout reports each snackbar as a dependency, and on each change the button's scale is set from
 * how far the overlapping snackbar has risen.
 */
package com.daltano.wdm.adapter;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class FABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    public FABBehavior() {
        super();
    }

    public FABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the most negative value of translationY minus height over all overlapping snackbars,
     * or 0 when none overlaps.
     */
    private float getSnackbarOffset(CoordinatorLayout parent, FloatingActionButton fab) {
        float snackbarOffset = 0f;
        final List<View> dependencies = parent.getDependencies(fab);
        final int count = dependencies.size();
        for (int i = 0; i < count; i++) {
            final View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(fab, view)) {
                snackbarOffset = Math.min(snackbarOffset, ViewCompat.getTranslationY(view) - view.getHeight());
            }
        }
        return snackbarOffset;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton fab, View snackbar) {
        float offset = getSnackbarOffset(parent, fab);
        // Example: a snackbar of height 100 with translationY 40 gives offset -60 and scale 1 -
        // 60/100 = 0.4. A fully shown bar (translationY 0) gives scale 0, and a fully hidden one
        // gives scale 1.
        float scale = 1 - -offset / snackbar.getHeight();
        fab.setScaleX(scale);
        fab.setScaleY(scale);
        return false;
    }
}
