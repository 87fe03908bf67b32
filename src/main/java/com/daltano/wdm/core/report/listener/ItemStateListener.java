/*
 * Callbacks for an item being updated, or moved with both old and new item passed.
 */
package com.daltano.wdm.core.report.listener;

import com.daltano.wdm.core.model.DownloadItem;

public interface ItemStateListener {
    void onTaskUpdated(DownloadItem task);

    void onTaskMoved(DownloadItem from, DownloadItem to);
}
