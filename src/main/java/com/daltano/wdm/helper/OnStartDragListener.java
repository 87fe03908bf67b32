/*
 * Lets row holders ask the hosting list to begin a drag, because ReorderCallback turns off
 * long-press dragging.
 */
package com.daltano.wdm.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row's drag handle is touched, so that the row can be handed to the ItemTouchHelper.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
