/*
 * A schedule entry in the Schedule table that points at either a single download item or a whole
 * queue, with a label, a start time, a pause value, a running flag and a creation date. The two
 * public constructors pick the target and stamp label, time and date through setLabelAndWhen, and
 * copy rebuilds an entry through them. The Parcel constructor and writeToParcel carry every field
 * in one fixed order so an entry can travel in a Parcel.
 */
package com.daltano.wdm.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltano.wdm.util.StringUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Date;

@RealmClass(name = "Schedule")
public class DownloadQueue extends RealmObject implements Parcelable {

    public static final Parcelable.Creator<DownloadQueue> CREATOR = new Parcelable.Creator() {
        @Override
        public DownloadQueue createFromParcel(Parcel source) {
            return new DownloadQueue(source);
        }

        @Override
        public DownloadQueue[] newArray(int size) {
            return new DownloadQueue[size];
        }
    };

    @PrimaryKey
    public int id;

    @RealmField("label")
    public String label;

    @RealmField("when")
    public long when;

    @RealmField("trials")
    public int pauseSeconds;

    /**
     * Set to now by setLabelAndWhen, so it marks when the entry was last labelled and timed; the
     * Parcel constructor restores the written value instead.
     */
    public Date date;

    @RealmField("task")
    public DownloadItem item;

    @RealmField("queue")
    public DownloadTask queue;

    @RealmField("running")
    public boolean active;

    public DownloadQueue() {
    }

    /**
     * Read order: id, label, when, pauseSeconds, active, date, item, queue. It must match writeToParcel.
     */
    private DownloadQueue(Parcel in) {
        setId(in.readInt());
        setLabel(in.readString());
        setWhen(in.readLong());
        setPauseSeconds(in.readInt());
        setActive(in.readByte() != 0);
        setDate((Date) in.readValue(Date.class.getClassLoader()));
        setItem((DownloadItem) in.readParcelable(DownloadItem.class.getClassLoader()));
        setQueue((DownloadTask) in.readParcelable(DownloadTask.class.getClassLoader()));
    }

    /**
     * Scheduling a whole queue marks that queue as scheduled.
     */
    public DownloadQueue(DownloadTask task, String label, long when) {
        setLabelAndWhen(label, when);
        task.setScheduled(true);
        setQueue(task);
    }

    public DownloadQueue(DownloadItem taskPart, String label, long when) {
        setLabelAndWhen(label, when);
        // Scheduling a single item sets its connection count to 2.
        taskPart.setConnections(2);
        setItem(taskPart);
    }

    /**
     * A part takes precedence over a task. Copying goes through a constructor, so it repeats that
     * constructor's side effects and gets a fresh date. pauseSeconds, active and id are then copied
     * over.
     */
    public DownloadQueue copy() {
        DownloadQueue queue;
        // An entry with neither an item nor a queue fails here with a NullPointerException.
        if (getItem() != null)
            queue = new DownloadQueue(getItem().copy(), getLabel(), getWhen());
        else
            queue = new DownloadQueue(getQueue().copy(), getLabel(), getWhen());
        queue.setPauseSeconds(getPauseSeconds());
        queue.setActive(isActive());
        queue.setId(getId());
        return queue;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public void setQueue(DownloadTask queue) {
        this.queue = queue;
    }

    public void setItem(DownloadItem item) {
        this.item = item;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * A blank label is stored as null, any other label is trimmed, and every call resets the date to
     * now.
     */
    public void setLabelAndWhen(String label, long when) {
        setLabel(StringUtils.isBlank(label) ? null : label.trim());
        setWhen(when);
        setDate(new Date());
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public void setPauseSeconds(int pauseSeconds) {
        this.pauseSeconds = pauseSeconds;
    }

    public boolean isActive() {
        return active;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getWhen() {
        return when;
    }

    public int getPauseSeconds() {
        return pauseSeconds;
    }

    public Date getDate() {
        return date;
    }

    public DownloadItem getItem() {
        return item;
    }

    public DownloadTask getQueue() {
        return queue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(getLabel());
        dest.writeLong(getWhen());
        dest.writeInt(getPauseSeconds());
        // active travels as one byte and reads back as true for any non-zero value.
        dest.writeByte((byte) (isActive() ? 1 : 0));
        // writeValue also carries a null date, which readValue returns as null.
        dest.writeValue(getDate());
        // writeParcelable and readParcelable carry null, so an entry holding only an item or only
        // a queue round-trips with the other left null.
        dest.writeParcelable(getItem(), flags);
        dest.writeParcelable(getQueue(), flags);
    }
}
