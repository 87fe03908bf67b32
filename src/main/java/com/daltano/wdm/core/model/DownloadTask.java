package com.daltano.wdm.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltano.wdm.R;

import io.realm.aa;
import io.realm.ae;
import io.realm.aq;

import java.util.Date;

/**
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
public class DownloadTask extends ae implements Parcelable, aq {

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

    public int id;

    public String url;

    public String fileName;

    public int status;

    public int partCount;

    public int type;

    public Date date;

    public Date dateExpired;

    public aa<DownloadItem> parts;

    public boolean active;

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
        setParts((aa) in.readValue(aa.class.getClassLoader()));
    }

    /**
     * Sets the date to now and starts an empty parts list.
     */
    public DownloadTask(String url) {
        c(2);
        d(2);
        a(url);
        a(new Date());
        setParts(new aa());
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

    public void setParts(aa<DownloadItem> parts) {
        this.parts = parts;
    }

    @Override
    public void a(String url) {
        this.url = url;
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
    public void b(int status) {
        this.status = status;
    }

    @Override
    public void b(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void b(Date dateExpired) {
        this.dateExpired = dateExpired;
    }

    @Override
    public String c() {
        return url;
    }

    @Override
    public void c(int partCount) {
        this.partCount = partCount;
    }

    @Override
    public String d() {
        return fileName;
    }

    @Override
    public void d(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int e() {
        return status;
    }

    @Override
    public int f() {
        return partCount;
    }

    @Override
    public int g() {
        return type;
    }

    @Override
    public Date h() {
        return date;
    }

    @Override
    public Date i() {
        return dateExpired;
    }

    @Override
    public aa j() {
        return parts;
    }

    @Override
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
