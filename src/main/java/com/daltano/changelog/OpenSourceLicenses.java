package com.daltano.changelog;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * One open-source library the app is built with: its name, licence summary and licence URL. It is
 * parceled so LicensesDialog can receive the list through its arguments.
 */
public class OpenSourceLicenses implements Parcelable {

    final String name;
    final String summary;
    final String url;

    private OpenSourceLicenses(String name, String summary, String url) {
        this.name = name;
        this.summary = summary;
        this.url = url;
    }

    private OpenSourceLicenses(Parcel in) {
        name = in.readString();
        summary = in.readString();
        url = in.readString();
    }

    public static void showLicenses(FragmentActivity activity) {
        String apache = "Apache License 2.0";
        String apacheUrl = "https://www.apache.org/licenses/LICENSE-2.0";
        ArrayList<OpenSourceLicenses> licenses = new ArrayList<>();
        licenses.add(new OpenSourceLicenses("Android Support Library", apache, apacheUrl));
        licenses.add(new OpenSourceLicenses("Butter Knife", apache, apacheUrl));
        licenses.add(new OpenSourceLicenses("Material Dialogs", "MIT License", "https://opensource.org/licenses/MIT"));
        licenses.add(new OpenSourceLicenses("Material DateTime Picker", apache, apacheUrl));
        licenses.add(new OpenSourceLicenses("AHBottomNavigation", apache, apacheUrl));
        licenses.add(new OpenSourceLicenses("MaterialProgressBar", apache, apacheUrl));
        licenses.add(new OpenSourceLicenses("Advanced RecyclerView", apache, apacheUrl));
        licenses.add(new OpenSourceLicenses("Apache Commons Codec", apache, apacheUrl));
        licenses.add(new OpenSourceLicenses("Apache Commons IO", apache, apacheUrl));
        LicensesDialog.show(activity, licenses);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(summary);
        dest.writeString(url);
    }

    public static final Creator<OpenSourceLicenses> CREATOR = new Creator<OpenSourceLicenses>() {

        @Override
        public OpenSourceLicenses createFromParcel(Parcel in) {
            return new OpenSourceLicenses(in);
        }

        @Override
        public OpenSourceLicenses[] newArray(int size) {
            return new OpenSourceLicenses[size];
        }
    };
}
