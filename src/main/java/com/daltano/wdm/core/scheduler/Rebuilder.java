/*
 * Joins the downloaded chunk files of one item into its destination file while holding the
 * manager's monitor for the whole run. run loads the item from Realm, creates the destination,
 * checks free space and opens an output stream, then sets state 7, sums the chunk sizes and builds
 * one PartReport per chunk. When temp and save directories share storage, the first chunk may be
 * moved into place so only the rest are appended. A failure sets state 5 and deletes the
 * destination; success deletes the temp files and hands the item to dispatcher.completeTask. A
 * timer thread reads and resets bytesSinceTick while the copy loop adds to it.
 */
package com.daltano.wdm.core.scheduler;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.daltano.wdm.core.model.Chunk;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Rebuilder extends Thread {

    /**
     * One status entry per chunk of the item, filled in run and sent to notifier.onPartsUpdated
     * whenever a chunk changes; during copying its slots are addressed by chunk file position.
     */
    public DownloadReport.PartReport[] chunkStatuses;
    public DownloadItem task;
    /**
     * Set to true once the status array has been built, even if building stopped early on a
     * missing chunk.
     */
    public boolean ready;
    public final int downloadId;
    private final DownloadScheduler dispatcher;
    /**
     * Bytes written since the last timer tick; the copy loop adds each read length, and the timer
     * subtracts the total from remainingBytes and resets it to 0.
     */
    private int bytesSinceTick;
    /**
     * totalSize is the sum of all chunk file lengths; remainingBytes starts equal to it and is
     * only kept up to date while the progress timer runs.
     */
    private long totalSize, remainingBytes;
    /**
     * Count of chunks fully appended, shown as the numerator of the progress text and handed to
     * completeTask.
     */
    private int completedChunks;

    /**
     * Only stores the id and scheduler; all work, including the Realm lookup, happens in run.
     */
    Rebuilder(int downloadId, DownloadScheduler dispatcher) {
        this.downloadId = downloadId;
        this.dispatcher = dispatcher;
    }

    /**
     * Marks the item with state 5 in its own transaction, so a caller must not already be inside
     * one, then notifies with a message picked from the detail text.
     */
    private void reportError(Realm realm, String additionalErrorMessage) {
        realm.beginTransaction();
        task.setState(5);
        realm.commitTransaction();

        final String userMessage;
        // Only details containing "No space left" get the space message; the space check passes
        // exactly that text, and an IOException message holding it maps the same way.
        if (additionalErrorMessage.contains("No space left"))
            userMessage = "No space is available to rebuild chunks.";
        else
            userMessage = "An error has occurred during rebuild.";

        // Finds the DownloadTask whose tasks list holds this item; if found, onTaskFailed gets
        // both task and item, otherwise onTaskError gets the item alone.
        DownloadTask downloadTask = realm.where(DownloadTask.class).equalTo("tasks.id", downloadId).findFirst();
        if (downloadTask != null)
            dispatcher.manager.notifier.onTaskFailed(downloadTask, task, userMessage);
        else
            dispatcher.manager.notifier.onTaskError(task, userMessage);
    }

    @Override
    public void run() {
        // Every rebuild runs under the manager's monitor, so other code synchronizing on the
        // manager waits until this rebuild returns.
        synchronized (dispatcher.manager) {
            // A thread interrupted before getting the lock exits without opening Realm.
            if (isInterrupted()) return;
            final Realm realm = Realm.getDefaultInstance();
            task = realm.where(DownloadItem.class).equalTo("id", downloadId).findFirst();
            final DocumentFile destination;
            try {
                destination = FileUtils.createFile(dispatcher.manager.context, task.getSaveDir(), task.getDestinationName());
            } catch (PermissionDeniedException e) {
                // A permission failure only shows the permission error; the item's state is not
                // changed and no error is reported.
                FileUtils.showPermissionError(dispatcher.manager.context, dispatcher.manager.handler);
                return;
            }
            if (destination == null) {
                reportError(realm, "Cannot create new destination");
                // Each early exit from here on reports the error, removes the item from the
                // allocator and closes the Realm before returning.
                dispatcher.manager.allocator.removeTask(task);
                realm.close();
                Log.d(Rebuilder.class.getSimpleName(), "Cannot create new destination");
                return;
            }

            // Keep 80 MiB of free space beyond the destination size
            final long availableSpace = FileUtils.getAvailableSpace(dispatcher.manager.context, task.getSaveDir());
            // Example: a destination of 1000 bytes needs at least 83887080 bytes available,
            // otherwise the new destination is deleted and the rebuild ends.
            if (availableSpace < (destination.length() + 83886080L)) {
                reportError(realm, "No space left");
                dispatcher.manager.allocator.removeTask(task);
                realm.close();
                destination.delete();
                Log.d(Rebuilder.class.getSimpleName(), "No space");
                return;
            }

            OutputStream out;
            try {
                out = FileUtils.openOutputStream(dispatcher.manager.context, destination);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                reportError(realm, e.getMessage());
                dispatcher.manager.allocator.removeTask(task);
                realm.close();
                Log.d(Rebuilder.class.getSimpleName(), "File not found");
                return;
            }

            realm.beginTransaction();
            // State 7 is committed before onRebuildStarted is called.
            task.setState(7);
            realm.commitTransaction();

            dispatcher.manager.notifier.onRebuildStarted(task);

            final DocumentFile[] chunkFiles;
            try {
                // The output stream is open from here on, so the failure exits below also close it
                // with closeQuietly.
                chunkFiles = task.getTempFiles(dispatcher.manager.context);
            } catch (PermissionDeniedException e) {
                e.printStackTrace();
                reportError(realm, e.getMessage());
                dispatcher.manager.allocator.removeTask(task);
                realm.close();
                NetworkUtils.closeQuietly(out);
                return;
            }

            // Every chunk file must exist before any byte is copied; a missing one aborts and
            // deletes the destination, and the lengths of the others add up to totalSize.
            for (int i = 0; i < chunkFiles.length; i++) {
                /* Cancel rebuild and show error message if chunk does not exists */
                if (chunkFiles[i] == null || !chunkFiles[i].exists()) {
                    reportError(realm, "Cannot find chunk number " + (i + 1));
                    dispatcher.manager.allocator.removeTask(task);
                    realm.close();
                    Log.d(Rebuilder.class.getSimpleName(), "Cannot find chunk number " + (i + 1));
                    NetworkUtils.closeQuietly(out);
                    destination.delete();
                    return;
                }
                this.totalSize += chunkFiles[i].length();
            }

            Timer timer = null;
            final String partCountSuffix;
            // Progress is reported only for totals above 12 MiB (12582912 bytes). partCountSuffix is a "/N"
            // suffix, so the report shows text like "3/8".
            if (totalSize > 12 * 1024 * 1024) {
                remainingBytes = totalSize;
                partCountSuffix = "/" + chunkFiles.length;
                timer = new Timer();
                // The task runs on the timer's own thread, first after 1 ms and then every 700 ms,
                // until timer.cancel after copying.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        remainingBytes = remainingBytes - bytesSinceTick;
                        // With 700 ms ticks, 700000 bytes in one tick gives a speed of about
                        // 1000000 bytes per second.
                        long speed = (long) (bytesSinceTick * 1.4285714285714285f); // instead of divide by 0.7
                        bytesSinceTick = 0;
                        // A speed of zero makes eta equal remainingBytes instead of dividing by
                        // zero; otherwise 42000000 remaining bytes at 1000000 per second give 42.
                        long eta = speed == 0 ? remainingBytes : remainingBytes / speed;
                        String etaText = FormatUtils.formatDuration(dispatcher.manager.context, eta);
                        String speedText = FormatUtils.formatSpeed(dispatcher.manager.context, speed);
                        DownloadReport report = new DownloadReport(downloadId, speedText, etaText, completedChunks + partCountSuffix);
                        dispatcher.manager.notifier.onReportUpdated(report);
                    }
                }, 1, 700);
            } else {
                partCountSuffix = null;
            }

            // Sized by the item's chunk list; each status starts as "Waiting" with its byte count
            // read from the temp directory by the chunk's index text.
            chunkStatuses = new DownloadReport.PartReport[task.getChunks().size()];
            int i = 0;
            for (Chunk chunk : task.getChunks()) {

                DownloadReport.PartReport chunkStatus = new DownloadReport.PartReport(chunk.getIndex(), "Waiting");
                try {
                    chunkStatus.bytes = FileUtils.getFileSize(dispatcher.manager.context, task.getTempDir(), chunk.getIndexText());
                } catch (PermissionDeniedException e) {
                    chunkStatus.status = "Missing storage permission";
                    // interrupt sets this thread's own flag; the move and copy stages check
                    // isInterrupted, so they are skipped and the end of run sets state 5 and
                    // deletes the destination.
                    interrupt();
                    break;
                }

                // A size below 1 counts as missing, so an empty chunk also stops the rebuild.
                if (chunkStatus.bytes < 1) {
                    chunkStatus.status = "File not found";
                    interrupt();
                    break;
                }

                chunkStatuses[i++] = chunkStatus;
            }
            ready = true;

            boolean moved = false;

            // The move shortcut is tried only when nothing has failed so far; moved records
            // whether chunk 0 became the destination.
            if (!isInterrupted()) {
                dispatcher.manager.notifier.onPartsUpdated(downloadId, chunkStatuses);

                // Move to destination if temp and save directory are at same storage
                if (FileUtils.isSameStorage(task.getTempDir(), task.getSaveDir())) {
                    // For plain file paths the placeholder stream is closed, the destination
                    // removed and the first chunk renamed onto it, then reopened in append mode so
                    // the later chunks follow its bytes.
                    if (task.getTempDir().startsWith("/")) {
                        NetworkUtils.closeQuietly(out);
                        File chunk = new File(task.getTempDir(), chunkFiles[0].getName());
                        File dest = new File(task.getSaveDir(), task.getDestinationName());
                        dest.delete();
                        if (chunk.renameTo(dest)) {
                            moved = true;
                            try {
                                out = new FileOutputStream(dest, true);
                                // Chunk 0 no longer exists under the temp directory after the
                                // rename.
                                chunkStatuses[0].status = "Deleted";
                            } catch (IOException e) {
                                moved = false;
                            }
                        } else {
                            // When the rename fails, the destination is opened again and the copy
                            // loop starts from the first chunk.
                            try {
                                out = FileUtils.openOutputStream(dispatcher.manager.context, destination);
                            } catch (FileNotFoundException e) {
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            NetworkUtils.closeQuietly(out);
                            Uri parentUri = destination.getParentFile().getUri();
                            Uri destinationUri = destination.getUri();
                            // The placeholder is deleted and chunk 0 renamed to the destination
                            // name so that, once moved into the destination's parent, it is
                            // reached through destinationUri taken above.
                            destination.delete();
                            chunkFiles[0].renameTo(task.getDestinationName());
                            ContentResolver resolver = dispatcher.manager.context.getContentResolver();
                            // DocumentsContract.moveDocument exists only from API 24, hence the
                            // version check. The stream is opened in "wa" mode to append. If the
                            // move fails, it is opened anew on the destination and every chunk is
                            // copied.
                            Uri result = DocumentsContract.moveDocument(resolver, chunkFiles[0].getUri(), chunkFiles[0].getParentFile().getUri(), parentUri);
                            if (result != null) {
                                moved = true;
                                out = resolver.openOutputStream(destinationUri, "wa");
                                chunkStatuses[0].status = "Deleted";
                            } else out = resolver.openOutputStream(destinationUri, "wa");
                        } catch (FileNotFoundException e) {
                            moved = false;
                        }
                    }
                }
            }

            // Chunks are copied at most 1024 bytes per read.
            final byte[] buffer = new byte[1024];

            // The recursive_rebuild preference is off by default.
            final boolean recursive = dispatcher.manager.prefs.getBoolean("recursive_rebuild", false);

            // Skips chunk 0 when it was moved into place, so it is not appended to itself.
            int startIndex = moved ? 1 : 0;
            for (int chunkIndex = startIndex; chunkIndex < chunkFiles.length; chunkIndex++) {
                if (isInterrupted()) break;
                final DocumentFile chunkFile = chunkFiles[chunkIndex];
                final InputStream in;
                try {
                    in = FileUtils.openInputStream(dispatcher.manager.context, chunkFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    NetworkUtils.closeQuietly(out);
                    reportError(realm, e.getMessage());
                    destination.delete();
                    Log.d(Rebuilder.class.getSimpleName(), "Error current destination: " + chunkFile.getUri().getPath());
                    chunkStatuses[chunkIndex].status = "Failed";
                    dispatcher.manager.notifier.onPartsUpdated(downloadId, chunkStatuses);
                    interrupt();
                    break;
                }
                try {
                    chunkStatuses[chunkIndex].status = "Rebuilding";
                    dispatcher.manager.notifier.onPartsUpdated(downloadId, chunkStatuses);
                    // The interrupt flag is checked between reads, so a stop leaves a partial
                    // chunk written and that chunk is not marked done.
                    while (!isInterrupted()) {
                        int len = in.read(buffer);
                        if (len != -1) {
                            out.write(buffer, 0, len);
                            bytesSinceTick += len;
                        } else break;
                    }
                    NetworkUtils.closeQuietly(in);
                    if (!isInterrupted()) {
                        // With recursive rebuild on, delete each chunk file once it has been appended
                        if (recursive && task.getChunks().size() > 1) {
                            chunkFile.delete();
                            // The chunk handed to releaseDownloaded is picked by completedChunks,
                            // the number of chunks appended so far.
                            dispatcher.manager.allocator.releaseDownloaded(task, task.getChunks().get(completedChunks));
                            chunkStatuses[chunkIndex].status = "Deleted";
                        } else chunkStatuses[chunkIndex].status = "Done";

                        completedChunks++;
                        dispatcher.manager.notifier.onPartsUpdated(downloadId, chunkStatuses);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    NetworkUtils.closeQuietly(in);
                    NetworkUtils.closeQuietly(out);
                    reportError(realm, e.getMessage());
                    destination.delete();
                    Log.d(Rebuilder.class.getSimpleName(), "Error current destination: " + chunkFile.getUri().getPath());
                    chunkStatuses[chunkIndex].status = "Failed";
                    dispatcher.manager.notifier.onPartsUpdated(downloadId, chunkStatuses);
                    interrupt();
                    break;
                }
            }

            // Stops progress reports before the final stream close, whether the copy finished or
            // not.
            if (timer != null) timer.cancel();
            NetworkUtils.closeQuietly(out);

            // The allocator entry is removed for both outcomes.
            dispatcher.manager.allocator.removeTask(task);

            // On interruption only the destination is deleted; the chunk files stay in the temp
            // directory.
            if (isInterrupted()) {
                realm.beginTransaction();
                task.setState(5);
                realm.commitTransaction();
                destination.delete();
            } else {
                try {
                    // A single chunk is deleted by its index text; several are removed through
                    // deleteFiles, and every status is then set to "Deleted".
                    if (task.getChunks().size() == 1)
                        FileUtils.deleteFile(dispatcher.manager.context, task.getTempDir(), task.getChunks().first().getIndexText());
                    else {
                        task.deleteFiles(dispatcher.manager.context, false);
                        for (DownloadReport.PartReport chunkStatus : chunkStatuses)
                            chunkStatus.status = "Deleted";
                        dispatcher.manager.notifier.onPartsUpdated(downloadId, chunkStatuses);
                    }
                } catch (PermissionDeniedException ignored) {
                }
                // Completion is reported even when deleting the temp files hit a permission
                // failure, passing the count of appended chunks.
                dispatcher.completeTask(task, completedChunks);
            }
            realm.close();
        }
    }
}
