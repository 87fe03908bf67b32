package com.daltano.wdm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Actions that travel between components in a Parcel. writeToParcel writes the constant's ordinal,
 * and CREATOR reads it back by indexing values(), so inserting or reordering constants changes
 * which action an int read back stands for. An int outside the range throws
 * ArrayIndexOutOfBoundsException.
 */
public enum ActionType implements Parcelable {
    IGNORE,
    CONNECT_FROM_BROWSER,
    PAUSE_ALL_TASK,
    START_ALL_PRIVATE,
    STOP_ALL_PRIVATE,
    DOWNLOAD,
    PAUSE,
    REDOWNLOAD_TASK,
    ADD_QUEUE,
    START_QUEUE,
    PAUSE_QUEUE,
    PAUSE_ALL_QUEUE,
    REDOWNLOAD_QUEUE,
    ADD_SCHEDULE,
    SCHEDULE_NOW,
    STOP_SCHEDULE,
    STOP_ALL_SCHEDULE,
    START_BACKUP,
    RESTORE_BACKUP,
    ADD_TASKS_FROM_TXT,
    JOIN_FILE,
    WAKE_AFTER_BOOT,
    SHUTDOWN,
    KEY_UPDATE_VIEW,
    KEY_UPDATE_QUOTA;


    public static final Creator<ActionType> CREATOR = new Creator<ActionType>() {
        @Override
        public ActionType createFromParcel(Parcel source) {
            return ActionType.values()[source.readInt()];
        }

        @Override
        public ActionType[] newArray(int size) {
            return new ActionType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
