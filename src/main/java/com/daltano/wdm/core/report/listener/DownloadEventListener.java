/*
 * Receives download lifecycle events: start, pause, completion, failure, errors, messages, state
 * changes, removal and rebuild, plus report and per-part updates. Some callbacks take a
 * DownloadItem and others a DownloadTask, and onPartsUpdated carries only the id with the part
 * reports.
 */
package com.daltano.wdm.core.report.listener;

import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.DownloadReport;

public interface DownloadEventListener {
    void onQueueCompleted(DownloadTask task);

    void onReportUpdated(DownloadReport report);

    void onTaskPaused(DownloadItem task);

    void onTaskFailed(DownloadTask task, DownloadItem item, String error);

    void onTaskStarted(DownloadItem task);

    void onTaskMessage(DownloadItem task, String message);

    void onTaskError(DownloadItem task, String message);

    void onTaskStateChanged(DownloadItem task, int chunkCount);

    void onReportReady(DownloadReport report);

    void onTaskCompleted(DownloadItem task);

    void onTaskRemoved(DownloadItem task);

    void onRebuildStarted(DownloadItem task);

    void onPartsUpdated(int downloadId, DownloadReport.PartReport[] reports);
}
