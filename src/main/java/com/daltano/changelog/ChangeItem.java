/*
 * Holds one changelog entry as a type string and its text, maps the type to a drawable for
 * display, and is Parcelable so releases holding lists of entries can travel inside a Bundle.
 */
package com.daltano.changelog;

import android.os.Parcel;
import android.os.Parcelable;

class ChangeItem implements Parcelable {

    String type;
    String text;

    ChangeItem() {
    }

    /**
     * Reads type and then text, in the same order writeToParcel writes them.
     */
    private ChangeItem(Parcel in) {
        type = in.readString();
        text = in.readString();
    }

    ChangeItem(String type, String text) {
        this.type = type;
        this.text = text;
    }

    /**
     * Switching on a null String throws NullPointerException, so type must be set before this is
     * called; "other" or any unknown type gets the default drawable.
     */
    int getIconResource() {
        switch (type) {
            case "feature":
                return R.drawable.ic_new_releases_black_24dp;
            case "info":
                return R.drawable.ic_info_black_24dp;
            case "fixed":
                return R.drawable.ic_check_circle_black_24dp;
            default:
                return R.drawable.ic_brightness_1_black_24dp;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(text);
    }

    @Override
    public String toString() {
        return type + '=' + text;
    }

    public static final Creator<ChangeItem> CREATOR = new Creator<ChangeItem>() {

        @Override
        public ChangeItem createFromParcel(Parcel in) {
            return new ChangeItem(in);
        }

        @Override
        public ChangeItem[] newArray(int size) {
            return new ChangeItem[size];
        }
    };
}
