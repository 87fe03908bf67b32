package com.daltano.wdm.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltano.wdm.R;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Date;
import java.util.List;

/**
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
@RealmClass(name = "Queue")
public class DownloadTask extends RealmObject implements Parcelable {

    public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator() {
        @Override
        public DownloadTask createFromParcel(Parcel source) {
            return new DownloadTask(source);
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };

    @PrimaryKey
    public int id;

    @RealmField("name")
    public String url;

    @RealmField("label")
    public String fileName;

    @RealmField("state")
    public int status;

    @RealmField("frequency")
    public int partCount;

    public int type;

    public Date date;

    public Date dateExpired;

    @RealmField("tasks")
    public RealmList<DownloadItem> parts;

    @RealmField("has_schedule")
    public boolean active;

    public int trial;

    /**
     * Every constructor sets both partCount and type to 2.
     */
    public DownloadTask() {
        c(2);
        d(2);
    }

    /**
     * Read order: active byte, id, status, partCount, type, url, fileName, date, dateExpired,
     * parts. It must match writeToParcel.
     */
    private DownloadTask(Parcel in) {
        c(2);
        d(2);
        a(in.readByte() != 0);
        setId(in.readInt());
        b(in.readInt());
        c(in.readInt());
        d(in.readInt());
        a(in.readString());
        b(in.readString());
        a((Date) in.readValue(Date.class.getClassLoader()));
        b((Date) in.readValue(Date.class.getClassLoader()));
        // writeValue writes the parts as a plain list, which reads back as an ArrayList.
        List<DownloadItem> parts = (List<DownloadItem>) in.readValue(RealmList.class.getClassLoader());
        if (parts != null) setParts(new RealmList<>(parts.toArray(new DownloadItem[0])));
    }

    /**
     * Sets the date to now and starts an empty parts list.
     */
    public DownloadTask(String url) {
        c(2);
        d(2);
        a(url);
        a(new Date());
        setParts(new RealmList());
    }

    /**
     * 0 means uncompleted and 1 means running. Any other value reads as completed.
     */
    public static String getStatusText(Context context, int status) {
        int text;
        switch (status) {
            case 0:
                text = R.string.uncompleted;
                break;
            case 1:
                text = R.string.running;
                break;
            default:
                text = R.string.completed;
        }
        return context.getString(text);
    }

    /**
     * Goes through the no-argument constructor, so the copy's parts list is null.
     */
    public DownloadTask copy() {
        DownloadTask task = new DownloadTask();
        task.a(c());
        task.b(d());
        task.setId(b());
        task.b(e());
        task.c(f());
        task.d(g());
        task.a(h());
        task.b(i());
        task.a(k());
        return task;
    }


    public void setId(int id) {
        this.id = id;
    }

    /**
     * Duplicates are skipped. parts must be set first, because the no-argument constructor leaves
     * it null.
     */
    public void addPart(DownloadItem part) {
        if (!j().contains(part))
            j().add(part);
    }

    public int getId() { return b(); }

    public int getQueueId() { return b(); }

    public String getName() { return c(); }

    public String getFileName() { return c(); }

    public void setName(String name) { a(name); }

    public String getLabel() { return d(); }

    public void setLabel(String label) { b(label); }

    public int getState() { return e(); }

    public int getStatus() { return e(); }

    public void setState(int state) { b(state); }

    public void setStatus(int state) { b(state); }

    public int getPartCount() { return f(); }

    public int getFrequency() { return f(); }

    public void setFrequency(int frequency) { c(frequency); }

    public int getType() { return g(); }

    public int getTrial() { return trial; }

    public int getProgress() { return trial; }

    public int getCount() { return f(); }

    public int getRetries() { return trial; }

    public void setTrial(int trial) { this.trial = trial; }

    public Date getCreatedDate() { return h(); }

    public Date getModifiedDate() { return i(); }

    public void setDate(Date date) { b(date); }

    public RealmList<DownloadItem> getTasks() { return parts; }

    public RealmList<DownloadItem> getItems() { return parts; }

    public RealmList<DownloadItem> getParts() { return parts; }

    public RealmList<DownloadItem> getActive() { return parts; }

    public void addItem(DownloadItem item) { addPart(item); }

    public boolean isActive() { return k(); }

    public boolean isScheduled() { return k(); }

    public void setScheduled(boolean active) { a(active); }

    public void setActive(boolean active) { a(active); }

    public void setParts(RealmList<DownloadItem> parts) {
        this.parts = parts;
    }

    public void a(String url) {
        this.url = url;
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

    public void b(int status) {
        this.status = status;
    }

    public void b(String fileName) {
        this.fileName = fileName;
    }

    public void b(Date dateExpired) {
        this.dateExpired = dateExpired;
    }

    public String c() {
        return url;
    }

    public void c(int partCount) {
        this.partCount = partCount;
    }

    public String d() {
        return fileName;
    }

    public void d(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int e() {
        return status;
    }

    public int f() {
        return partCount;
    }

    public int g() {
        return type;
    }

    public Date h() {
        return date;
    }

    public Date i() {
        return dateExpired;
    }

    public RealmList j() {
        return parts;
    }

    public boolean k() {
        return active;
    }

    @Override
    public String toString() {
        return b() + "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // active is written as a single byte, 1 or 0.
        dest.writeByte((byte) (k() ? 1 : 0));
        dest.writeInt(b());
        dest.writeInt(e());
        dest.writeInt(f());
        dest.writeInt(g());
        dest.writeString(c());
        dest.writeString(d());
        dest.writeValue(h());
        dest.writeValue(i());
        dest.writeValue(j());
    }

}
