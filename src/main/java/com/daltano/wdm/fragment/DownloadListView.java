/*
 * Gives item views three bulk commands, each applied to the rows currently selected, with ids
 * typed by IdType.
 */
package com.daltano.wdm.fragment;

/**
 * Adds resuming, restarting and pausing the selected rows to the item view contract.
 */
public interface DownloadListView<IdType> extends ItemView<IdType> {
    void resumeSelected();

    void restartSelected();

    void pauseSelected();
}
