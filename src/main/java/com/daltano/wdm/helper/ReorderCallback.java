/*
 * Connects drag-to-reorder rows to an ItemTouchAdapter. The movement flags come from reorderOpen.
 * Each accepted hover over another row becomes onItemMove with both adapter positions.
 * Highlightable holders are told when a drag starts and when it ends. The owner flips reorderOpen
 * to turn reordering on and off without replacing the callback.
 */
package com.daltano.wdm.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * ItemTouchHelper callback for reordering rows up and down while reorderOpen is set. Drags are
 * started from the row's handle through OnStartDragListener, never by long press, and rows cannot
 * be swiped.
 */
public class ReorderCallback extends ItemTouchHelper.Callback {

    /**
     * Read on each getMovementFlags call, so a change takes effect at the next drag.
     */
    public boolean reorderOpen;

    private final ItemTouchAdapter adapter;

    public ReorderCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Zero flags block every drag while reordering is closed.
        if (!reorderOpen) return 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rows of different view types never swap, so a row cannot be dropped among rows of
        // another kind.
        if (source.getItemViewType() != target.getItemViewType()) return false;
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state means a holder was picked up; the idle call carries no holder to
        // mark.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof Highlightable) {
            ((Highlightable) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Super resets the dragged view first; the holder then drops its drag look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof Highlightable) {
            ((Highlightable) viewHolder).onItemClear();
        }
    }
}
