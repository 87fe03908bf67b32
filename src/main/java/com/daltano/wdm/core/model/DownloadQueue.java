package com.daltano.wdm.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltano.wdm.util.StringUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Date;

/**
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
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
    public String path;

    @RealmField("when")
    public long size;

    public int trials;

    public Date date;

    @RealmField("task")
    public DownloadItem part;

    @RealmField("queue")
    public DownloadTask task;

    @RealmField("running")
    public boolean active;

    public DownloadQueue() {
    }

    /**
     * Read order: id, path, size, trials, active, date, part, task. It must match writeToParcel.
     */
    private DownloadQueue(Parcel in) {
        setId(in.readInt());
        a(in.readString());
        a(in.readLong());
        b(in.readInt());
        a(in.readByte() != 0);
        a((Date) in.readValue(Date.class.getClassLoader()));
        a((DownloadItem) in.readParcelable(DownloadItem.class.getClassLoader()));
        a((DownloadTask) in.readParcelable(DownloadTask.class.getClassLoader()));
    }

    /**
     * Queuing a whole task marks that task active.
     */
    public DownloadQueue(DownloadTask task, String filePath, long fileSize) {
        setPathAndSize(filePath, fileSize);
        task.a(true);
        a(task);
    }

    /**
     * Queuing a part calls setConnections(2) on it.
     */
    public DownloadQueue(DownloadItem taskPart, String filePath, long fileSize) {
        setPathAndSize(filePath, fileSize);
        taskPart.setConnections(2);
        a(taskPart);
    }

    /**
     * A part takes precedence over a task. Copying goes through a constructor, so it repeats that
     * constructor's side effects and gets a fresh date. trials, active and id are then copied
     * over.
     */
    public DownloadQueue copy() {
        DownloadQueue queue;
        if (h() != null)
            queue = new DownloadQueue(h().copy(), d(), e());
        else
            queue = new DownloadQueue(i().copy(), d(), e());
        queue.b(f());
        queue.a(c());
        queue.setId(b());
        return queue;
    }

    public int getId() { return b(); }

    public DownloadItem getItem() { return h(); }

    public DownloadItem getTask() { return h(); }

    public void setItem(DownloadItem item) { a(item); }

    public DownloadTask getQueue() { return i(); }

    public DownloadTask getSegment() { return i(); }

    public void setTask(DownloadTask queue) { a(queue); }

    public String getLabel() { return d(); }

    public String getFileName() { return d(); }

    public void setLabel(String label) { a(label); }

    public void setPath(String label) { a(label); }

    public long getWhen() { return e(); }

    public long getTimestamp() { return e(); }

    public void setDate(long when) { a(when); }

    public Date getDate() { return g(); }

    public int getDelay() { return f(); }

    public int getType() { return f(); }

    public void setPauseSeconds(int seconds) { b(seconds); }

    public boolean isRunning() { return c(); }

    public boolean isActive() { return c(); }

    public boolean isScheduled() { return c(); }

    public boolean isResumable() { return c(); }

    public void setRunning(boolean running) { a(running); }

    public void setActive(boolean running) { a(running); }

    public void setScheduled(boolean running) { a(running); }

    public void setId(int id) {
        this.id = id;
    }

    public void a(long size) {
        this.size = size;
    }

    public void a(DownloadTask task) {
        this.task = task;
    }

    public void a(DownloadItem part) {
        this.part = part;
    }

    public void a(String path) {
        this.path = path;
    }

    /**
     * A blank path is stored as null, any other path is trimmed, and every call resets the date to
     * now.
     */
    public void setPathAndSize(String filePath, long fileSize) {
        a(StringUtils.isBlank(filePath) ? null : filePath.trim());
        a(fileSize);
        a(new Date());
    }

    public void a(Date date) {
        this.date = date;
    }

    public void a(boolean active) {
        this.active = active;
    }

    public int b() {
        return id;
    }

    public void b(int trials) {
        this.trials = trials;
    }

    public boolean c() {
        return active;
    }

    public String d() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long e() {
        return size;
    }

    public int f() {
        return trials;
    }

    public Date g() {
        return date;
    }

    public DownloadItem h() {
        return part;
    }

    public DownloadTask i() {
        return task;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(b());
        dest.writeString(d());
        dest.writeLong(e());
        dest.writeInt(f());
        dest.writeByte((byte) (c() ? 1 : 0));
        dest.writeValue(g());
        dest.writeParcelable(h(), flags);
        dest.writeParcelable(i(), flags);
    }
}
