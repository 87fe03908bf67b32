/*
 * Joins numbered part files into one output file on a background thread and reports progress to a
 * listener. Parts come either from stored download items looked up by id (state equal to 8,
 * non-null part, ordered by part number) or from the first part on disk plus its consecutively
 * numbered siblings. Before copying, the total size is reserved through the manager's allocator. A
 * timer then posts progress every 500 ms while the worker copies each part in order. Interrupting
 * the thread cancels the join, and the finally block releases the reservation, clears the
 * manager's joiner and resets the running flag.
 */
package com.daltano.wdm.core.scheduler;

import android.net.Uri;

import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.report.exceptions.DownloadAllocationException;
import com.daltano.wdm.core.report.listener.ProgressListener;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;

import io.realm.RealmResults;
import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class runs asynchronously
 */
public class PartJoiner extends Thread {

    /**
     * Static, so it is shared by all instances; run sets it true on entry and every exit path from
     * run sets it back to false.
     */
    public static boolean running;

    /**
     * When true, a part is deleted only after it has been fully copied and the thread was not
     * interrupted.
     */
    private boolean deleteParts;
    /**
     * Only the first constructor sets this; when it is null, run takes the database branch and
     * uses partIds.
     */
    private android.support.v4.provider.DocumentFile firstPart;
    private Collection<Integer> partIds;
    private final String destinationName;
    private DownloadManager manager;
    private final ProgressListener reporter;
    /**
     * Written by the worker thread and read by the timer thread to compute the progress fraction.
     */
    private float bytesCopied;
    /**
     * Counts only parts copied to the end without interruption.
     */
    private int joinedCount;

    public PartJoiner(boolean deleteParts, DownloadManager manager, android.support.v4.provider.DocumentFile firstPart, String destinationName, ProgressListener reporter) {
        this.firstPart = firstPart;
        this.deleteParts = deleteParts;
        this.destinationName = destinationName;
        this.reporter = reporter;
        this.manager = manager;
    }

    /**
     * Leaves firstPart null, which selects the stored-item branch in run.
     */
    public PartJoiner(boolean deleteParts, DownloadManager manager, Collection<Integer> partIds, String destinationName, ProgressListener reporter) {
        this.deleteParts = deleteParts;
        this.destinationName = destinationName;
        this.reporter = reporter;
        this.manager = manager;
        this.partIds = partIds;
    }

    /**
     * Returns the first part followed by siblings numbered 002, 003 and so on, stopping at the
     * first missing number, so a gap at .004 drops .005 and later parts.
     */
    public static List<android.support.v4.provider.DocumentFile> listParts(android.support.v4.provider.DocumentFile firstPart) {
        String name = firstPart.getName();
        int extDotPos = name.lastIndexOf('.');
        // Strips only the last extension, so "a.bin.001" gives the base name "a.bin".
        String fileName = name.substring(0, extDotPos);
        android.support.v4.provider.DocumentFile parentFile = firstPart.getParentFile();

        android.support.v4.provider.DocumentFile[] allFiles = parentFile.listFiles();
        List<android.support.v4.provider.DocumentFile> partFiles = new ArrayList<>(allFiles.length);
        partFiles.add(firstPart);

        Arrays.sort(allFiles, new java.util.Comparator<android.support.v4.provider.DocumentFile>() {
            @Override
            public int compare(android.support.v4.provider.DocumentFile a, android.support.v4.provider.DocumentFile b) {
                return a.getName().compareTo(b.getName());
            }
        });
        Uri firstPartUri = firstPart.getUri();

        // The listing is used only to check that firstPart is inside its parent; if it is not
        // found, the result holds just firstPart.
        for (android.support.v4.provider.DocumentFile file : allFiles) {
            if (file.getUri().equals(firstPartUri)) {
                boolean partFileExists;
                int i = 2;
                do {
                    // Pads numbers to three digits: 7 gives ".007", 42 gives ".042" and 123 gives
                    // ".123".
                    android.support.v4.provider.DocumentFile partFile = parentFile.findFile(i < 10 ? fileName + ".00" + i : i < 100 ? fileName + ".0" + i : fileName + "." + i);
                    partFileExists = partFile != null && partFile.exists();
                    if (partFileExists) {
                        partFiles.add(partFile);
                        i++;
                    }
                } while (partFileExists);
                break;
            }
        }
        return partFiles;
    }

    @Override
    public void run() {
        running = true;
        // An interrupt before starting reports cancellation without touching any file.
        if (isInterrupted()) {
            running = false;
            reporter.onCancelled();
            return;
        }

        List<android.support.v4.provider.DocumentFile> partFiles;
        final String fileName;

        if (firstPart == null) {
            Realm realm = Realm.getDefaultInstance();
            // Sorting by part number makes the join order follow the part numbers rather than the
            // order of the ids.
            RealmResults<DownloadItem> downloadedItems = realm.where(DownloadItem.class)
                    .in("id", FormatUtils.toIntegerArray(partIds))
                    .equalTo("state", 8)
                    .isNotNull("part")
                    .sort("part.number")
                    .findAll();
            partFiles = new ArrayList<>(downloadedItems.size());
            StringBuilder missingNames = new StringBuilder();
            // Gathers the names of every missing part, so one failure message lists them all and
            // nothing is written.
            for (DownloadItem downloadedItem : downloadedItems) {
                android.support.v4.provider.DocumentFile partFile = downloadedItem.getDocumentFile(manager.context);
                if (partFile.exists()) {
                    partFiles.add(partFile);
                } else
                    missingNames.append("\n").append(partFile.getName());
            }
            if (missingNames.length() > 0) {
                realm.close();
                reporter.onFailed("These files could not be found:" + missingNames);
                running = false;
                return;
            }
            DownloadItem downloadItem = downloadedItems.first();
            // The output name comes from a stored item, as name + "." + extension.
            fileName = downloadItem.getName() + "." + downloadItem.getExtensionFromUrl();
            // The realm is closed only after the item values needed for the name have been read.
            realm.close();
        } else {
            partFiles = listParts(firstPart);
            String name = firstPart.getName();
            int extDotPos = name.lastIndexOf('.');
            fileName = name.substring(0, extDotPos);
            String lastPartName = partFiles.get(partFiles.size() - 1).getName();
            // A suffix that is not a number falls back to 1.
            int lastPartNumber = FormatUtils.parseIntOrDefault(lastPartName
                    .substring(lastPartName.lastIndexOf('.') + 1), 1);
            // For "a.bin.001" with .002 and .003 present, the size is 3 and the last number is 3,
            // so the join goes ahead; with an unparsable suffix, the value 1 is less than any size
            // of 2 or more and the join stops.
            if (lastPartNumber < partFiles.size()) {
                android.support.v4.provider.DocumentFile parentFile = firstPart.getParentFile();
                StringBuilder missingNames = new StringBuilder();
                // Rechecks every expected name from .001 up to the number of parts found.
                for (int i = 1; i <= partFiles.size(); i++) {
                    android.support.v4.provider.DocumentFile partFile = parentFile.findFile(i < 10 ? fileName + ".00" + i : i < 100 ? fileName + ".0" + i : fileName + "." + i);
                    if (!partFile.exists())
                        missingNames.append("\n").append(partFile.getName());
                }
                reporter.onFailed("These files could not be found:" + missingNames);
                running = false;
                return;
            }
        }

        // This sum is used both for the space reservation and as the denominator of the progress
        // fraction.
        long totalBytes = 0;
        for (android.support.v4.provider.DocumentFile partFile : partFiles)
            totalBytes += partFile.length();

        try {
            // Reserving before creating the output means a lack of space aborts without leaving an
            // empty file.
            manager.allocator.reserveJoin(totalBytes, destinationName);
        } catch (DownloadAllocationException e) {
            reporter.onFailed("No space left to join the parts, or try different path.");
            running = false;
            return;
        }

        reporter.onStarted(partFiles.size());

        OutputStream outputStream = null;
        InputStream inputStream = null;
        Timer timer = null;
        android.support.v4.provider.DocumentFile joinedFile;
        try {
            joinedFile = FileUtils.createFile(manager.context, destinationName, fileName);
            if (joinedFile == null) {
                reporter.onFailed("Cannot create file in destination path");
                running = false;
                return;
            }
            outputStream = FileUtils.openOutputStream(manager.context, joinedFile);
            if (outputStream == null) {
                reporter.onFailed("Cannot create file in destination path");
                running = false;
                return;
            }

            timer = new Timer();
            final long finalTotalBytes = totalBytes;
            final List<android.support.v4.provider.DocumentFile> finalPartFiles = partFiles;
            // The first update fires after 1 ms and then every 500 ms, on the timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reporter.onProgressUpdate(bytesCopied / finalTotalBytes, joinedCount, finalPartFiles.size());
                }
            }, 1, 500);

            byte[] buffer = new byte[1024];
            int read;
            for (android.support.v4.provider.DocumentFile partFile : partFiles) {
                if (isInterrupted()) {
                    reporter.onCancelled();
                    break;
                }
                inputStream = FileUtils.openInputStream(manager.context, partFile);
                // Checking the interrupt flag on each 1 KB buffer lets a cancel stop partway
                // through a part; read returns -1 at the end of the stream, which ends the loop.
                while (!isInterrupted() && (read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                    bytesCopied += read;
                }
                NetworkUtils.closeQuietly(inputStream);
                if (!isInterrupted()) {
                    if (deleteParts)
                        partFile.delete();
                    joinedCount++;
                    // Posts an update right after each part finishes, in addition to the timer's
                    // periodic updates.
                    reporter.onProgressUpdate(bytesCopied / totalBytes, joinedCount, partFiles.size());
                }
            }
            // The timer is stopped before the final callback so that no periodic update follows
            // onJoined.
            timer.cancel();
            // an interrupted or empty join leaves no usable output file
            if (isInterrupted() || inputStream == null) {
                joinedFile.delete();
                return;
            }
            reporter.onJoined(joinedCount, joinedFile);
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException message containing "No space left" is reported with the shorter
            // device-space text.
            String message = e.getMessage().contains("No space left") ? "No space left on device." :
                    "An error has occurred while joining parts.";
            reporter.onFailed(message);
        } finally {
            if (timer != null)
                timer.cancel();
            NetworkUtils.closeQuietly(outputStream);
            NetworkUtils.closeQuietly(inputStream);
            // Always releases the join reservation and clears the manager's reference, whether the
            // join succeeded, failed or was cancelled.
            manager.allocator.resetJoin();
            manager.joiner = null;
            running = false;
        }
    }
}
