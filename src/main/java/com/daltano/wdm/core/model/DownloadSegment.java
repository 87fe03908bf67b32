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
     * setTotalSize.
     */
    @PrimaryKey
    @RealmField("task_id")
    public int index;
    @RealmField("number")
    public int partNumber;
    @RealmField("completedPercent")
    public int startPercent;
    @RealmField("totalPercent")
    public int endPercent;
    public long startByte;
    public long endByte;

    public DownloadSegment() {}

    public DownloadSegment(int index) {
        setIndex(index);
    }

    public DownloadSegment(int index, int partNumber, int startPercent, int endPercent) {
        setIndex(index);
        setCounts(partNumber, startPercent, endPercent);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCounts(int partNumber, int startPercent, int endPercent) {
        // A segment with a start percent of 0 is forced to part number 1. One passed part number 1
        // gets start percent 0. Both checks look at the arguments, not the adjusted values.
        setPartNumber(startPercent == 0 ? 1 : partNumber);
        setStartPercent(partNumber == 1 ? 0 : startPercent);
        setEndPercent(endPercent);
    }

    /**
     * Sets the start and end byte of this segment from its percentages of the given total length.
     */
    public void setTotalSize(long progress) {
        // The argument is the total length and is replaced by the computed end byte.
        if (getStartPercent() == 0) {
            setStartByte(0L);
            long size = Math.round((double) getEndPercent() * progress / 100f);
            progress = size;
        }
        else {
            // get the end position of current chunk
            long endSize = Math.round((double) getStartPercent() * progress / 100f);
            setStartByte((long) (endSize + 1));
            if (getEndPercent() != 100) {
                progress = Math.round((double) getEndPercent() * progress / 100f);
            }
        }
        setEndByte(progress);
    }

    public String getExtension() {
        // Keeps the last three digits of the zero-padded part number: 7 gives ".007", 12
        // gives ".012" and 1234 gives ".234".
        String ext = "00" + getPartNumber();
        return "." + ext.substring(ext.length() - 3, ext.length());
    }

    public long getSize() {
        return getEndByte() - getStartByte();
    }

    public DownloadSegment copy() {
        // The constructor passes the counts through setCounts, so the copy's part number and
        // start percent can differ from the source's.
        DownloadSegment copy = new DownloadSegment(getIndex(), getPartNumber(), getStartPercent(), getEndPercent());
        copy.setStartByte(getStartByte());
        copy.setEndByte(getEndByte());
        return copy;
    }

    // ############# wrapper methods for setters and getters

    public int getIndex() {
        return index;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public int getStartPercent() {
        return startPercent;
    }

    public int getEndPercent() {
        return endPercent;
    }

    /**
     * start byte
     */
    public long getStartByte() {
        return startByte;
    }

    /**
     * end byte
     */
    public long getEndByte() {
        return endByte;
    }

    public void setStartByte(long startByte) {
        this.startByte = startByte;
    }

    public void setEndByte(long endByte) {
        this.endByte = endByte;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public void setStartPercent(int startPercent) {
        this.startPercent = startPercent;
    }

    public void setEndPercent(int endPercent) {
        this.endPercent = endPercent;
    }

    // ############# end of wrapper methods

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeInt(getIndex());
        dest.writeInt(getPartNumber());
        dest.writeInt(getStartPercent());
        dest.writeInt(getEndPercent());
        dest.writeLong(getStartByte());
        dest.writeLong(getEndByte());
    }

    private DownloadSegment(Parcel in) {
        setIndex(in.readInt());
        setPartNumber(in.readInt());
        setStartPercent(in.readInt());
        setEndPercent(in.readInt());
        setStartByte(in.readLong());
        setEndByte(in.readLong());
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
