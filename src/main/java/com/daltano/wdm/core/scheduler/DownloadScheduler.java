/*
 * Runs chunked downloads: startDownload reserves space through manager.allocator, builds a
 * DownloadReport, starts a DownloadWorker for each unfinished chunk and a 500 ms timer that turns
 * the workers' byte counts into progress, speed and ETA. Workers call back into onChunkFinished,
 * markChunkRetry and completeChunk. When the last worker of a multi-chunk download ends, the item
 * goes to state 5 and a Rebuilder is registered. A single completed chunk is instead moved from
 * the temp dir to the save dir. The threads map (keyed by chunk index) and reports map (keyed by
 * download id) are shared by timer threads, worker callbacks and public calls, and most callbacks
 * guard them with the scheduler's monitor.
 */
package com.daltano.wdm.core.scheduler;

import android.widget.Toast;

import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.Chunk;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.core.report.exceptions.DownloadAllocationException;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.core.report.listener.ResultListener;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadScheduler {

    /**
     * Read only by releaseTask, where true suppresses the listener's onItemFinished call.
     */
    boolean paused;
    public final DownloadManager manager;
    /**
     * Chunk index to the worker now running that chunk; an entry is removed when its chunk
     * finishes, fails for good, or the task is stopped or cancelled.
     */
    private final HashMap<Integer, DownloadWorker> threads = new HashMap<>();
    /**
     * Download id to its live report; when this map becomes empty the allocator is stopped.
     */
    private final HashMap<Integer, DownloadReport> reports = new HashMap<>();
    private ResultListener listener;

    public DownloadScheduler(DownloadManager manager) {
        this.manager = manager;
    }

    DownloadScheduler(DownloadManager manager, ResultListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * Deactivates the item's DownloadQueue and cancels its alarm if the item was running from a
     * queue, drops its report, then notifies the listener. It closes the realm passed in, so
     * callers must not touch that realm afterwards.
     */
    private void releaseTask(DownloadItem download, Realm realm) {
        if (download.isRunning()) {
            DownloadQueue queue = realm.where(DownloadQueue.class).equalTo("task.id", download.getId()).findFirst();
            if (queue.isActive()) {
                DownloadManager.cancelAlarm(manager.context, queue.getId());
                realm.beginTransaction();
                queue.setActive(false);
                realm.commitTransaction();
            }
        }
        reports.remove(download.getId());
        if (reports.isEmpty()) {
            manager.allocator.stop();
        }
        // onItemFinished is not sent while the scheduler is paused.
        if (listener != null && !paused)
            listener.onItemFinished(download.getId());
        realm.close();
    }

    /**
     * The caller must have an open transaction on realm; it is committed on both paths and left
     * open for the caller to close. A null realm means no transaction to finish.
     */
    public static void startRebuild(final DownloadScheduler scheduler, final DownloadItem download, final Realm realm) {
        // Progress is forced to 100 and state 5 before the allocation is swapped: the download's
        // own allocation is released, then a rebuild allocation is asked for. On success the state
        // becomes 6 and a Rebuilder takes over; on failure the state stays 5 and only a toast is
        // shown.
        download.setProgress(100);
        download.setState(5);
        scheduler.manager.allocator.release(download);
        try {
            scheduler.manager.allocator.allocateRebuild(download);
            download.setState(6);

            // Read before the commit, since the Rebuilder gets only the id.
            int downloadId = download.getId();
            if (realm != null) {
                realm.commitTransaction();
            }
            // The second argument is true only when a realm was passed, i.e. when this call
            // committed a transaction.
            scheduler.manager.allocator.registerThread(new Rebuilder(downloadId, scheduler), realm != null);
        } catch (DownloadAllocationException e) {
            StringUtils.postToast(scheduler.manager.handler, scheduler.manager.context, e.getMessage(), Toast.LENGTH_SHORT);
            if (realm != null)
                realm.commitTransaction();
        }
    }

    /**
     * @return true if there's a working thread
     */
    private boolean restartChunks(DownloadReport report, DownloadItem download) {
        // Replaces the first "Retrying" worker it meets and returns true at once. A "Failed"
        // worker is removed and the scan starts over, which ends because each pass removes one
        // entry. Any other worker left in threads makes the result true.
        boolean running = false;
        for (DownloadReport.PartReport part : report.parts) {
            DownloadWorker worker = threads.get(part.index);
            if (worker != null) {
                if (worker.status.equals("Retrying")) {
                    threads.remove(part.index);
                    // The start is reset to the stored chunk's start before the bytes on disk are
                    // added, so repeated retries do not add the file size twice; e.g. stored start
                    // 1000 and a 400-byte temp file give a new start of 1400.
                    worker.segment.setStart(download.getChunks().where()
                            .equalTo("id", worker.segment.getIndex()).findFirst().getStart());
                    try {
                        worker.segment.setStart(worker.segment.getStart() + FileUtils.getFileSize(manager.context,
                                download.getTempDir(), worker.segment.getIndexText()));
                    } catch (PermissionDeniedException ignore) {
                    }
                    worker = new DownloadWorker(download.getId(), worker.segment, this);
                    worker.start();
                    threads.put(part.index, worker);
                    return true;
                }
                if (worker.status.equals("Failed")) {
                    threads.remove(part.index);
                    return restartChunks(report, download);
                }
                running = true;
            }
        }
        return running;
    }

    private void startProgressTimer(final int id) {
        final DownloadReport report = reports.get(id);
        // Only one refresh timer per report; a second call for the same id does nothing.
        if (report != null && report.refreshTimer == null) {
            report.refreshTimer = new Timer();
            report.refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateProgress(id);
                }
            }, 1, 500);
        }
    }

    public static boolean moveToDestination(final DownloadScheduler scheduler, final DownloadItem download, final Realm realm)
            throws PermissionDeniedException {
        // Returns false only when FileUtils calls moveFile and the rebuild allocation succeeds;
        // then the realm is already committed and closed and a Rebuilder owns the item, so
        // completeChunk must skip releaseTask.
        download.setProgress(100);
        final String index = download.getChunks().first().getIndexText();
        scheduler.manager.allocator.release(download);
        // A stored length of 0 means the size was unknown, so the content length is taken from the
        // temp file.
        if (download.getChunks().first().getLength() == 0L)
            download.setContentLength(FileUtils.getFileSize(scheduler.manager.context, download.getTempDir(), index));
        // A one-element array lets the anonymous callback write the result back to this method.
        final boolean[] moved = {true};
        FileUtils.MoveCallback cb = new FileUtils.MoveCallback() {
            @Override
            public boolean moveFile() {
                try {
                    scheduler.manager.allocator.allocateRebuild(download);
                    download.setState(6);

                    int downloadId = download.getId();
                    if (realm != null) {
                        // The caller's transaction is committed and its realm closed here, before
                        // the Rebuilder is registered.
                        realm.commitTransaction();
                        realm.close();
                    }
                    scheduler.manager.allocator.registerThread(new Rebuilder(downloadId, scheduler), realm != null);
                    moved[0] = false;
                } catch (DownloadAllocationException e) {
                    // Without space the state falls back to 5. A queued item with a realm is
                    // reported as a task failure through its DownloadTask; any other item is
                    // reported as a task error.
                    download.setState(5);
                    if (realm != null)
                        realm.commitTransaction();
                    if (download.isQueued() && realm != null) {
                        DownloadTask dt = realm.where(DownloadTask.class).equalTo("tasks.id", download.getId()).findFirst();
                        scheduler.manager.notifier.onTaskFailed(dt, download, "No space is available to move the file.");
                    } else scheduler.manager.notifier.onTaskError(download, "No space is available to move the file.");
                }
                return true;
            }

            @Override
            public void onMoveFinished(String path, boolean success) {
                if (success) {
                    // Items at group level 4 with no temp path go to the private box; a permission
                    // error there is ignored and the item still completes.
                    if (download.getGroupLevel() == 4 && download.getTempPath() == null) {
                        try {
                            download.moveToPrivateBox(scheduler.manager.context);
                        } catch (PermissionDeniedException ignore) {
                        }
                    }
                    download.setAltUrl(null);
                    download.setState(8);
                    download.setCompletedAt(new Date());
                    scheduler.manager.notifier.onTaskStateChanged(download, 1);
                    if (!download.isQueued())
                        scheduler.manager.notifier.onTaskCompleted(download);
                } else download.setAltUrl(path);
                if (realm != null)
                    realm.commitTransaction();
            }
        };
        String source = FileUtils.joinPath(download.getTempDir(), index);
        String destination = FileUtils.joinPath(download.getSaveDir(), download.getDestinationName());
        FileUtils.moveFile(scheduler.manager.context, source, destination, cb);
        return moved[0];
    }

    /**
     * Each tick takes the bytes each live worker read since the last take, adds pendingBytes, and
     * adds the total both to downloadedBytes and to the allocator.
     */
    private void updateProgress(int id) {
        DownloadReport report = reports.get(id);
        if (report == null) return;
        report.speed = 0;
        for (DownloadReport.PartReport part : report.parts) {
            DownloadWorker worker = threads.get(part.index);
            if (worker != null) {
                part.status = worker.status;
                int newLength = worker.takeDownloadedBytes();
                part.bytes += newLength;
                report.speed += newLength;
            }
        }

        // pendingBytes holds bytes that onChunkFinished took from workers that have since been
        // removed, so they are counted once in this tick and then cleared.
        report.speed += report.pendingBytes;
        report.pendingBytes = 0;

        report.downloadedBytes += report.speed;
        manager.allocator.addPendingBytes(report.speed);
        // bytes read during the last 500 ms, scaled to one second
        report.speed *= 2;

        // When the size is 0 or less, progress, remaining bytes and ETA keep their old values.
        if (report.downloadTask.getSize() > 0) {
            report.progress = (float) ((double) report.downloadedBytes / (double) report.downloadTask.getSize() * 100.0);
            report.remainingBytes = report.downloadTask.getSize() - report.downloadedBytes;

            // With zero speed the remaining byte count itself is passed as seconds; otherwise
            // 10,485,760 bytes left at 1,048,576 B/s gives 10 s.
            long secondsLeft = report.speed == 0 ? report.remainingBytes : report.remainingBytes / report.speed;
            report.etaText = FormatUtils.formatDuration(manager.context, secondsLeft);
        }
        manager.notifier.onReportReady(report);
    }

    /**
     * Cancels both timers. For a paused item (state 4) it runs one last tick so bytes taken by
     * stopTask are counted. If the report's task has reached exactly 100 while still below state
     * 5, that task is set to 5; otherwise the progress is saved on the item.
     */
    private void cancelTimers(DownloadItem download) {
        DownloadReport report = reports.get(download.getId());
        if (report == null) return;
        if (report.refreshTimer != null)
            report.refreshTimer.cancel();
        if (report.stopTimer != null)
            report.stopTimer.cancel();
        if (download.getState() == 4) {
            updateProgress(download.getId());
            if (report.progress != 100 || report.downloadTask.getState() >= 5) {
                download.setProgress(report.progress);
            } else report.downloadTask.setState(5);
        }
    }

    /**
     * Resets items left in an active or flagged state by a previous run, skipping any item that
     * still has a live report or an entry in activeDownloads, and releases their allocations.
     */
    public void recoverTasks() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<DownloadItem> query = realm.where(DownloadItem.class);
        if (!reports.isEmpty()) {
            Integer[] ids = new Integer[reports.size()];
            int i = 0;
            for (Map.Entry<Integer, DownloadReport> e : reports.entrySet()) {
                ids[i++] = e.getKey();
            }
            // Ids that still have a live report are excluded from the query.
            query.not().in("id", ids);
        }
        query.in("group_level", new Integer[]{0, 2, 4}).beginGroup()
                .greaterThanOrEqualTo("state", 16).or()
                .in("state", TaskStatus.activeStatusCodes).endGroup();

        // A transaction is begun only if none is open, but it is always committed and the realm
        // closed.
        if (!realm.isInTransaction())
            realm.beginTransaction();
        for (DownloadItem download : query.findAll()) {
            if (manager.activeDownloads.get(download.getId()) == null) {
                // clear the 0x10 flag; anything other than 1 or 9 falls back to 4
                int status = download.getState();
                // E.g. state 0x11 (17) becomes 1 and stays 1; 0x13 (19) becomes 3 and then falls
                // back to 4.
                if ((status & 0x10) != 0)
                    status = status ^ 0x10;
                if (status != 1 && status != 9)
                    status = 4;
                download.setState(status);
                manager.allocator.release(download);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    public synchronized void startDownload(final int id) {
        Realm realm = Realm.getDefaultInstance();
        final DownloadItem download = realm.where(DownloadItem.class).equalTo("id", id).findFirst();
        realm.beginTransaction();
        // The created time is reset on every start, including resumes.
        download.setCreatedAt(new Date());
        try {
            manager.allocator.allocate(download);
        } catch (DownloadAllocationException e) {
            StringUtils.postToast(manager.handler, manager.context, e.getMessage(), Toast.LENGTH_SHORT);
            int status = download.getState();
            // On allocation failure a flagged state loses its flag (0x13 becomes 3); any other
            // state becomes 4.
            download.setState((status & 0x10) != 0 ? status ^ 0x10 : 4);
            realm.commitTransaction();
            realm.close();
            return;
        }
        download.setState(3);
        DownloadReport report = new DownloadReport(manager.context, download);
        reports.put(id, report);
        for (Chunk segment : download.getChunks()) {
            long segProgress;
            try {
                segProgress = FileUtils.getFileSize(manager.context, download.getTempDir(), segment.getIndexText());
            } catch (PermissionDeniedException e) {
                // A permission error while reading any chunk's progress aborts the whole start:
                // state 4, report dropped, no worker started.
                download.setState(4);
                realm.commitTransaction();
                realm.close();
                reports.remove(id);
                FileUtils.showPermissionError(manager.context, manager.handler);
                return;
            }
            //Skip if this Thread data is finished
            if (segProgress == segment.getLength() && segProgress > 0L)
                continue;
            // The offset is moved on the object returned by copy(), so the stored chunk keeps its
            // start for restartChunks to reread.
            Chunk copy = segment.copy();
            copy.setStart(copy.getStart() + segProgress);
            // A non-resumable download or a chunk of unknown length gets one worker, and the loop
            // ends, so no later chunk is given a worker.
            if (!download.isResumable() || segment.getLength() < 1L) {
                DownloadWorker worker = new DownloadWorker(download.getId(), copy, this);
                threads.put(segment.getIndex(), worker);
                break;
            } else if (segProgress < segment.getLength()) {
                DownloadWorker worker = new DownloadWorker(download.getId(), copy, this);
                threads.put(segment.getIndex(), worker);
            }
        }
        realm.commitTransaction();
        if (!download.isQueued())
            manager.notifier.onTaskStarted(download);
        manager.notifier.onPartsUpdated(id, report.parts);
        startProgressTimer(id);
        // The ticker runs before any worker starts, so a download that ends at once still finds it
        // running and saves the quota it used.
        manager.allocator.startTicker();
        // Workers are started in chunk order; chunks without a worker are skipped.
        for (Chunk segment : download.getChunks()) {
            Thread thread = threads.get(segment.getIndex());
            if (thread != null) thread.start();
        }
        // For an item running from a queue with nonzero pause seconds, a stop timer pauses the
        // task after that many seconds, e.g. 90 gives 90,000 ms.
        if (download.isRunning()) {
            DownloadQueue queue = realm.where(DownloadQueue.class).equalTo("task.id", id).findFirst();
            if (queue.getPauseSeconds() != 0) {
                report.stopTimer = new Timer();
                report.stopTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The scheduler's lock is taken before the transaction, as the workers'
                        // callbacks take them.
                        synchronized (DownloadScheduler.this) {
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            stopTask(realm.where(DownloadItem.class).equalTo("id", id).findFirst());
                            realm.commitTransaction();
                            realm.close();
                        }
                    }
                }, queue.getPauseSeconds() * 1000);
            }
        }
        realm.close();
    }

    /**
     * Pauses a task: interrupts each worker and moves its unread bytes into pendingBytes. The
     * state is set to 4 before cancelTimers because only state 4 triggers the final tick that
     * counts those bytes. Callers are expected to hold an open transaction, as the stop timer
     * does.
     */
    public void stopTask(DownloadItem download) {
        DownloadReport report = reports.get(download.getId());
        if (report != null) {
            for (DownloadReport.PartReport part : report.parts) {
                DownloadWorker worker = threads.get(part.index);
                if (worker != null) {
                    worker.interrupt();
                    report.pendingBytes += worker.takeDownloadedBytes();
                    threads.remove(part.index);
                    // Stopped parts show an em dash as their status.
                    part.status = "\u2014";
                }
            }
        }
        download.setState(4);
        cancelTimers(download);
        manager.allocator.release(download);
        if (!download.isQueued())
            manager.notifier.onTaskPaused(download);
        reports.remove(download.getId());
        if (reports.isEmpty())
            manager.allocator.stop();
    }

    /**
     * Stops the allocator's thread for this id, then marks the item completed in its own
     * transaction. releaseTask closes the realm opened here.
     */
    void completeTask(DownloadItem download, int chunkCount) {
        manager.allocator.stopThread(download.getId());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        download.setState(8);
        download.setCompletedAt(new Date());
        if (download.getGroupLevel() == 4
                && download.getTempPath() == null) {
            try {
                download.moveToPrivateBox(manager.context);
            } catch (PermissionDeniedException ignore) {
            }
        }
        realm.commitTransaction();
        manager.notifier.onTaskStateChanged(download, chunkCount);
        if (!download.isQueued())
            manager.notifier.onTaskCompleted(download);
        releaseTask(download, realm);
    }

    void markChunkRetry(final DownloadItem download, int segmentId, boolean canRetry) {
        synchronized (this) {
            final DownloadReport report = reports.get(download.getId());
            if (report == null) return;
            // parts[0] is the fallback when no later part has segmentId as its index.
            DownloadReport.PartReport part = report.parts[0];
            for (int i = 1; i < report.parts.length; i++) {
                if (report.parts[i].index == segmentId) {
                    part = report.parts[i];
                    break;
                }
            }
            if (canRetry) {
                // With canRetry the worker is expected to still be in threads; its status is set to
                // "Retrying" so restartChunks will replace it.
                DownloadWorker thread = threads.get(segmentId);
                thread.status = "Retrying";
                part.status = thread.status;
            } else {
                threads.remove(segmentId);
                part.status = "Failed";
            }
            try {
                // Part bytes are reset to the size of the temp file named by the segment id, so
                // the shown count matches what is on disk.
                part.bytes = FileUtils.getFileSize(manager.context, download.getTempDir(), String.valueOf(segmentId));
            } catch (PermissionDeniedException ignore) {
            }
        }
    }

    void onChunkFinished(DownloadItem download, Chunk chunk) {
        synchronized (this) {
            DownloadWorker worker = threads.get(chunk.getIndex());
            DownloadReport report = reports.get(download.getId());
            if (report == null || worker == null) return;
            // Bytes the worker read since the last tick are moved into pendingBytes so the next
            // progress update still counts them.
            report.pendingBytes += worker.takeDownloadedBytes();
            for (DownloadReport.PartReport reportPart : report.parts) {
                if (reportPart.index == chunk.getIndex()) {
                    reportPart.status = worker.status;
                    // The part is shown as full, using the stored chunk's length rather than a
                    // counted total.
                    reportPart.bytes = download.getChunks().where()
                            .equalTo("id", chunk.getIndex()).findFirst().getLength();
                    manager.notifier.onPartsUpdated(download.getId(), report.parts);
                    break;
                }
            }
            threads.remove(chunk.getIndex());
            // True means other workers are still present; only when none remain does the task move
            // to status 5 and on to startRebuild.
            if (restartChunks(report, download)) return;
            // This final tick runs only when no worker remains, so the report's last totals are
            // settled before the state changes.
            updateProgress(download.getId());

            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            download.setState(5);
            cancelTimers(download);
            // startRebuild commits the transaction; the realm is closed just after.
            startRebuild(this, download, realm);
            reports.remove(download.getId());
            realm.close();
        }
    }

    /**
     * Milliseconds: with the preference on, the stored seconds times 1000 (default 10 gives
     * 10,000); otherwise 300,000.
     */
    int getConnectionTimeout() {
        return manager.prefs.getBoolean("pause_if_connection_lost", false) ?
                manager.prefs.getInt("timeout_connection_lost", 10) * 1000 : 300000;
    }

    /**
     * Does nothing when the item has no live report. Otherwise it interrupts and removes all
     * workers, cancels both timers, takes a final tick, stores state 9 with the last progress, and
     * frees the allocation before releaseTask.
     */
    void cancelTask(DownloadItem download) {
        synchronized (this) {
            DownloadReport report = reports.get(download.getId());
            if (report != null) {
                for (DownloadReport.PartReport part : report.parts) {
                    DownloadWorker worker = threads.get(part.index);
                    if (worker != null) {
                        worker.interrupt();
                        threads.remove(part.index);
                    }
                }
                if (report.refreshTimer != null)
                    report.refreshTimer.cancel();
                if (report.stopTimer != null)
                    report.stopTimer.cancel();
            } else return;

            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            updateProgress(download.getId());
            download.setState(9);
            download.setProgress(report.progress);
            realm.commitTransaction();

            // releaseTask also removes this id; removing a missing key from a HashMap does
            // nothing.
            reports.remove(report.downloadId);
            manager.allocator.release(download);
            releaseTask(download, realm);
        }
    }

    /**
     * Handles completion of a download whose data is in the first part's chunk: the part's bytes
     * are set, then the temp file is moved or rebuilt.
     */
    void completeChunk(final DownloadItem download, Chunk chunk) {
        synchronized (this) {
            updateProgress(download.getId());
            threads.remove(chunk.getIndex());
            DownloadReport report = reports.get(download.getId());
            if (report == null) return;
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            cancelTimers(download);
            try {
                long size = FileUtils.getFileSize(manager.context, download.getTempDir(), chunk.getIndexText());
                // A chunk of unknown length (0) reports the temp file size instead.
                report.parts[0].bytes = chunk.getLength() == 0L ? size : chunk.getLength();
            } catch (PermissionDeniedException ignore) {
            }
            report.parts[0].status = "Completed";
            manager.notifier.onPartsUpdated(download.getId(), report.parts);
            try {
                // True means the move path kept the realm open, so releaseTask closes it; false
                // means the Rebuilder path already closed it.
                if (moveToDestination(this, download, realm))
                    releaseTask(download, realm);
            } catch (PermissionDeniedException e) {
                FileUtils.showPermissionError(manager.context, manager.handler);
            }
            // Commits any transaction the move path left open.
            if (realm.isInTransaction())
                realm.commitTransaction();
        }
    }

    /**
     * Resends the current reports without a new tick, so the figures are those of the last update.
     */
    public void refreshReports() {
        for (Map.Entry<Integer, DownloadReport> e : reports.entrySet()) {
            manager.notifier.onReportReady(e.getValue());
        }
    }
}
