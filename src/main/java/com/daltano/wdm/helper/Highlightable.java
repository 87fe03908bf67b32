/*
 * ReorderCallback calls onItemSelected when a drag starts and onItemClear when it ends.
 */
package com.daltano.wdm.helper;

/**
 * A row view holder that shows when it is picked up for dragging and when it is put down again.
 */
public interface Highlightable {
    void onItemSelected();

    void onItemClear();
}
