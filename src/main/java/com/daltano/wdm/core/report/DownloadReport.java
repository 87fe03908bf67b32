/*
 * Builds a progress snapshot of one download, either from ready-made display strings or by
 * measuring each chunk's temp file on disk. The disk-based constructor adds up the part sizes into
 * downloadedBytes and marks parts that are fully written. It then derives the remaining bytes and
 * the percentage from the task size, or reports the full size at 100 for states 5 and above. The
 * Parcelable methods send only a subset of fields, so reading and writing must keep the same
 * order.
 */
package com.daltano.wdm.core.report;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltano.wdm.core.model.Chunk;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.util.FileUtils;

import java.util.Timer;

/**
 * Snapshot of one download's progress. Only the int, float, long and String fields below cross a
 * Parcel. Timers, the task copy, parts and pendingBytes are lost.
 */
public class DownloadReport implements Parcelable {

    /**
     * Rebuilds reports through the private Parcel constructor.
     */
    public static final Creator<DownloadReport> CREATOR = new Creator<DownloadReport>() {
        @Override
        public DownloadReport createFromParcel(Parcel source) {
            return new DownloadReport(source);
        }

        @Override
        public DownloadReport[] newArray(int size) {
            return new DownloadReport[size];
        }
    };
    public Timer stopTimer, refreshTimer;
    public int downloadId;
    public float progress;
    public long downloadedBytes, remainingBytes;
    public DownloadItem downloadTask;
    public PartReport[] parts;
    public int speed, pendingBytes;
    public String etaText = "", partProgress, speedText;

    /**
     * Sets only the id and the three strings; the numeric fields stay 0 and parts stays null.
     */
    public DownloadReport(int downloadId, String speedText, String etaText, String partProgress) {
        this.downloadId = downloadId;
        this.etaText = etaText;
        this.speedText = speedText;
        this.partProgress = partProgress;
    }

    public DownloadReport(Context context, DownloadItem task) {
        this.downloadId = task.getId();
        this.downloadTask = task.copy();
        int index = 0;

        // The array is sized to the chunk list and filled in iteration order through index.
        parts = new PartReport[task.getChunks().size()];
        for (Chunk c : task.getChunks()) {
            PartReport part = new PartReport(c.getIndex());
            try {
                // If a PermissionDeniedException is thrown, bytes stays 0, so this part adds
                // nothing and keeps the "Connecting" status.
                part.bytes = FileUtils.getFileSize(context, task.getTempDir(), c.getIndexText());
            } catch (PermissionDeniedException ignore) {
            }

            this.downloadedBytes += part.bytes;

            // A zero-length chunk is never marked Completed, even when its file size is also 0.
            if (part.bytes == c.getLength() && c.getLength() > 0)
                part.status = "Completed";
            parts[index++] = part;
        }

        // Below state 5 the figures come from disk; from state 5 up, the measured sum is replaced
        // by the task size.
        if (task.getState() < 5) {
            // A size of 0 or less returns early, leaving remainingBytes and progress at 0 and
            // avoiding a division by zero.
            if (task.getSize() <= 0) return;

            this.remainingBytes = task.getSize() - downloadedBytes;
            // Example: 250 of 1000 bytes gives remainingBytes 750 and progress 25.0, computed in
            // double and then narrowed to float.
            this.progress = (float) ((double) downloadedBytes / (double) task.getSize() * 100.0);
        } else {
            this.downloadedBytes = task.getSize();
            this.progress = 100;
        }
    }

    /**
     * Reads must match writeToParcel exactly: int, float, long, long, int, then three strings.
     */
    private DownloadReport(Parcel in) {
        this.downloadId = in.readInt();
        this.progress = in.readFloat();
        this.downloadedBytes = in.readLong();
        this.remainingBytes = in.readLong();
        this.speed = in.readInt();
        this.etaText = in.readString();
        this.partProgress = in.readString();
        this.speedText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.downloadId);
        dest.writeFloat(this.progress);
        dest.writeLong(this.downloadedBytes);
        dest.writeLong(this.remainingBytes);
        dest.writeInt(this.speed);
        dest.writeString(this.etaText);
        dest.writeString(this.partProgress);
        dest.writeString(this.speedText);
    }

    public static class PartReport implements Parcelable {

        public static final Creator<PartReport> CREATOR = new Creator<PartReport>() {
            @Override
            public PartReport createFromParcel(Parcel source) {
                return new PartReport(source);
            }

            @Override
            public PartReport[] newArray(int size) {
                return new PartReport[size];
            }
        };
        public int index;
        public long bytes;
        public String status, message;

        /**
         * Used by the disk constructor, so each part starts as "Connecting" until its bytes match
         * its chunk length.
         */
        private PartReport(int index) {
            this.index = index;
            this.status = "Connecting";
        }

        public PartReport(int index, String status) {
            this.index = index;
            this.status = status;
        }

        /**
         * Only status and message are read, so index and bytes come back as 0.
         */
        private PartReport(Parcel in) {
            this.status = in.readString();
            this.message = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.status);
            dest.writeString(this.message);
        }
    }
}
