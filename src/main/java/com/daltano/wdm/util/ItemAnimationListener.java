/*
 * Swipe-to-remove action that reports the swipe's progress back to the adapter. Performing the
 * action calls onStart, and the end of the slide animation calls onEnd, each after the library's
 * own handling and each with the position given at construction.
 */
package com.daltano.wdm.util;

import android.support.v7.widget.RecyclerView;

public class ItemAnimationListener<VH extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder, T extends RecyclerView.Adapter<VH> & ItemAnimationListener.IndexListener>
        extends com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem {

    private T holder;
    /**
     * Captured once and passed unchanged to both callbacks, even if the adapter's items shift in
     * between.
     */
    private final int position;

    public ItemAnimationListener(T holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    protected void onPerformAction() {
        super.onPerformAction();
        holder.onStart(position);
    }

    @Override
    protected void onSlideAnimationEnd() {
        super.onSlideAnimationEnd();
        holder.onEnd(position);
    }

    @Override
    protected void onCleanUp() {
        super.onCleanUp();
        // Drops the adapter reference so this listener no longer keeps it reachable; a later onPerformAction()
        // or onSlideAnimationEnd() would then throw NullPointerException.
        holder = null;
    }

    public interface IndexListener {
        void onStart(int position);

        void onEnd(int position);
    }
}
