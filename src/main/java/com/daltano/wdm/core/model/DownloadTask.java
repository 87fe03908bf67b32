/*
 * A download queue stored in the Queue table: a name, a label, a status that getStatusText turns
 * into text, frequency and type values, creation and expiry dates, a schedule flag, a trial count
 * and the download items it groups. Every constructor defaults frequency and type to 2. copy
 * duplicates the scalar fields except trial and leaves the item list out, and the Parcel
 * constructor and writeToParcel carry every field except trial in one fixed order.
 */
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
    public String name;

    @RealmField("label")
    public String label;

    @RealmField("state")
    public int status;

    @RealmField("frequency")
    public int frequency;

    public int type;

    public Date date;

    public Date dateExpired;

    /**
     * Null after the no-argument constructor, and after the Parcel constructor when no list was
     * written; the String constructor starts it empty.
     */
    @RealmField("tasks")
    public RealmList<DownloadItem> items;

    @RealmField("has_schedule")
    public boolean scheduled;

    /**
     * Neither parcelled nor copied, so both paths leave it at 0.
     */
    public int trial;

    /**
     * Every constructor sets both frequency and type to 2.
     */
    public DownloadTask() {
        setFrequency(2);
        setType(2);
    }

    /**
     * Read order: scheduled byte, id, status, frequency, type, name, label, date, dateExpired,
     * items. It must match writeToParcel.
     */
    private DownloadTask(Parcel in) {
        // The defaults are set first and then overwritten by the parcelled frequency and type.
        setFrequency(2);
        setType(2);
        setScheduled(in.readByte() != 0);
        setId(in.readInt());
        setStatus(in.readInt());
        setFrequency(in.readInt());
        setType(in.readInt());
        setName(in.readString());
        setLabel(in.readString());
        setDate((Date) in.readValue(Date.class.getClassLoader()));
        setDateExpired((Date) in.readValue(Date.class.getClassLoader()));
        // writeValue writes the items as a plain list, which reads back as an ArrayList.
        List<DownloadItem> items = (List<DownloadItem>) in.readValue(RealmList.class.getClassLoader());
        // The read items are copied into a new unmanaged RealmList built from an array.
        if (items != null) setItems(new RealmList<>(items.toArray(new DownloadItem[0])));
    }

    /**
     * Sets the date to now and starts an empty items list.
     */
    public DownloadTask(String name) {
        setFrequency(2);
        setType(2);
        setName(name);
        setDate(new Date());
        setItems(new RealmList());
    }

    /**
     * Maps status 0 to the uncompleted string and 1 to running; every other value, negatives
     * included, reads as completed.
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
     * Goes through the no-argument constructor, so the copy's items list is null.
     */
    public DownloadTask copy() {
        DownloadTask task = new DownloadTask();
        task.setName(getName());
        task.setLabel(getLabel());
        task.setId(getId());
        task.setStatus(getStatus());
        task.setFrequency(getFrequency());
        task.setType(getType());
        task.setDate(getDate());
        task.setDateExpired(getDateExpired());
        task.setScheduled(isScheduled());
        return task;
    }


    public void setId(int id) {
        this.id = id;
    }

    /**
     * Duplicates are skipped. items must be set first, because the no-argument constructor leaves
     * it null.
     */
    public void addItem(DownloadItem part) {
        if (!getItems().contains(part))
            getItems().add(part);
    }

    public int getTrial() { return trial; }

    public void setTrial(int trial) { this.trial = trial; }

    public RealmList<DownloadItem> getItems() { return items; }

    public void setItems(RealmList<DownloadItem> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public int getId() {
        return id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
    }

    public String getName() {
        return name;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getLabel() {
        return label;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getStatus() {
        return status;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    @Override
    public String toString() {
        // The text is the id alone, so id 7 prints as "7".
        return getId() + "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // scheduled is written as a single byte, 1 or 0.
        dest.writeByte((byte) (isScheduled() ? 1 : 0));
        dest.writeInt(getId());
        dest.writeInt(getStatus());
        dest.writeInt(getFrequency());
        dest.writeInt(getType());
        dest.writeString(getName());
        dest.writeString(getLabel());
        // writeValue also carries null dates, which the Parcel constructor reads back as null.
        dest.writeValue(getDate());
        dest.writeValue(getDateExpired());
        dest.writeValue(getItems());
    }

}
