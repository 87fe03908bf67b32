package com.daltano.wdm.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

/**
 * This class represents a segment of a <code>{@link DownloadItem}</code>.
 */
@RealmClass(name = "TaskPart")
public class DownloadSegment extends RealmObject implements Parcelable {

    /**
     * Percentages are of the item's total length. startByte and endByte are derived from them by
     * setProgress.
     */
    @PrimaryKey
    @RealmField("task_id")
    public int index;
    @RealmField("number")
    public int connections;
    public int completedPercent;
    public int totalPercent;
    public long startByte;
    public long endByte;

    public DownloadSegment() {}

    public DownloadSegment(int index) {
        setIndex(index);
    }

    public DownloadSegment(int index, int connections, int completedPercent, int totalPercent) {
        setIndex(index);
        setCounts(connections, completedPercent, totalPercent);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCounts(int connections, int completedPercent, int totalPercent) {
        // A segment with 0 completed percent is forced to 1 connection. One passed 1 connection
        // gets completedPercent 0. Both checks look at the arguments, not the adjusted values.
        b(completedPercent == 0 ? 1 : connections);
        c(connections == 1 ? 0 : completedPercent);
        d(totalPercent);
    }

    /**
     * Sets the start and end byte of this segment from its percentages of the given total length.
     */
    public void setProgress(long progress) {
        // The argument is the total length and is replaced by the computed end byte.
        if (f() == 0) {
            b(0L);
            long size = Math.round((double) g() * progress / 100f);
            progress = size;
        }
        else {
            // get the end position of current chunk
            long endSize = Math.round((double) f() * progress / 100f);
            b((long) (endSize + 1));
            if (g() != 100) {
                progress = Math.round((double) g() * progress / 100f);
            }
        }
        c(progress);
    }

    public String getExtension() {
        // Keeps the last three digits of the zero-padded connection count: 7 gives ".007", 12
        // gives ".012" and 1234 gives ".234".
        String ext = "00" + e();
        return "." + ext.substring(ext.length() - 3, ext.length());
    }

    public long getSize() {
        return i() - h();
    }

    public DownloadSegment copy() {
        // The constructor passes the counts through setCounts, so the copy's connections and
        // completedPercent can differ from the source's.
        DownloadSegment copy = new DownloadSegment(d(), e(), f(), g());
        copy.b(h());
        copy.c(i());
        return copy;
    }

    // ############# wrapper methods for setters and getters

    public int d() {
        return index;
    }

    public int e() {
        return connections;
    }

    public int f() {
        return completedPercent;
    }

    public int g() {
        return totalPercent;
    }

    /**
     * start byte
     */
    public long h() {
        return startByte;
    }

    /**
     * end byte
     */
    public long i() {
        return endByte;
    }

    public void b(long startByte) {
        this.startByte = startByte;
    }

    public void c(long endByte) {
        this.endByte = endByte;
    }

    public void b(int connections) {
        this.connections = connections;
    }

    public void c(int completedPercent) {
        this.completedPercent = completedPercent;
    }

    public void d(int totalPercent) {
        this.totalPercent = totalPercent;
    }

    public int getNumber() { return e(); }

    public int getPartNumber() { return e(); }

    public int getStartPercent() { return f(); }

    public int getRangeStart() { return f(); }

    public int getEndPercent() { return g(); }

    public int getRangeEnd() { return g(); }

    public long getStart() { return h(); }

    public long getStartOffset() { return h(); }

    public long getEnd() { return i(); }

    public long getEndOffset() { return i(); }

    public void setTotalSize(long totalSize) { setProgress(totalSize); }

    // ############# end of wrapper methods

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeInt(d());
        dest.writeInt(e());
        dest.writeInt(f());
        dest.writeInt(g());
        dest.writeLong(h());
        dest.writeLong(i());
    }

    private DownloadSegment(Parcel in) {
        setIndex(in.readInt());
        b(in.readInt());
        c(in.readInt());
        d(in.readInt());
        b(in.readLong());
        c(in.readLong());
    }

    public static final Parcelable.Creator<DownloadSegment> CREATOR = new Parcelable.Creator<DownloadSegment>() {
        public DownloadSegment createFromParcel(Parcel source) {
            return new DownloadSegment(source);
        }

        public DownloadSegment[] newArray(int size) {
            return new DownloadSegment[size];
        }
    };

}
