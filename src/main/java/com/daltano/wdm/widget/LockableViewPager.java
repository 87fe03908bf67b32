/*
 * A view pager whose swiping can be turned off: both touch entry points return false while swiping
 * is disabled, so the pager neither takes over a gesture nor scrolls.
 */
package com.daltano.wdm.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that has lock swipe properties
 */
public class LockableViewPager extends ViewPager {
    /**
     * Starts true, so a new pager swipes like a normal one.
     */
    private boolean swipeAllowed = true;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit keeps the parent from seeing the event at all while locked, so touches
        // go on to the children.
        return this.swipeAllowed && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while locked makes the pager turn down the gesture stream.
        return this.swipeAllowed && super.onTouchEvent(event);
    }

    /**
     * Set the ViewPager to accept/ignore swiping.
     */
    public void setAllowSwipe(boolean swipeAllowed) {
        this.swipeAllowed = swipeAllowed;
    }
}
