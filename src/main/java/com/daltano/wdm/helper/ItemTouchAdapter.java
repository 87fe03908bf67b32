/*
 * ReorderCallback forwards drag moves here by adapter position; onItemMove's boolean becomes its
 * onMove result.
 */
package com.daltano.wdm.helper;

/**
 * An adapter whose rows can be moved by dragging or dismissed by swiping.
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
