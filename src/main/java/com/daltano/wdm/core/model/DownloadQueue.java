package com.daltano.wdm.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltano.wdm.util.StringUtils;

import io.realm.ae;
import io.realm.au;

import java.util.Date;

/**
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
public class DownloadQueue extends ae implements Parcelable, au {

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

    public int id;

    public String path;

    public long size;

    public int trials;

    public Date date;

    public DownloadItem part;

    public DownloadTask task;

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

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void a(long size) {
        this.size = size;
    }

    @Override
    public void a(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void a(DownloadItem part) {
        this.part = part;
    }

    @Override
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

    @Override
    public void a(Date date) {
        this.date = date;
    }

    @Override
    public void a(boolean active) {
        this.active = active;
    }

    @Override
    public int b() {
        return id;
    }

    @Override
    public void b(int trials) {
        this.trials = trials;
    }

    @Override
    public boolean c() {
        return active;
    }

    @Override
    public String d() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long e() {
        return size;
    }

    @Override
    public int f() {
        return trials;
    }

    @Override
    public Date g() {
        return date;
    }

    @Override
    public DownloadItem h() {
        return part;
    }

    @Override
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
