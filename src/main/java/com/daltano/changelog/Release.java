/*
 * Models one app release as a version code, a name, an optional date and a list of changes, and
 * makes it Parcelable so lists of releases can reach ChangelogDialog through fragment arguments.
 * showChangelogFromXml parses a local changelog from an XML resource and shows it at once. Update
 * checks run in the loader from createUpdateLoader, which downloads the latest release as JSON.
 * Checks go through startUpdateCheck because it clears the static updateChecked flag that
 * otherwise blocks delivery. showUpdateResult compares a fetched release with the running version
 * code and shows either the update dialog or a toast.
 */
package com.daltano.changelog;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Release implements Parcelable {

    int versionCode;
    String versionName;
    Date date;
    /**
     * Every constructor fills changes, so callers add to it without a null check.
     */
    final ArrayList<ChangeItem> changes;

    /**
     * This flag is static, so it is shared process-wide. Once set, every later delivery from any
     * update loader is dropped until startUpdateCheck clears it.
     */
    private static boolean updateChecked;

    private Release() {
        changes = new ArrayList<>();
    }

    private Release(int versionCode, String versionName, Date date) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.date = date;
        changes = new ArrayList<>();
    }

    /**
     * Fields are read in the order writeToParcel writes them: int, string, long, then the typed
     * list. Changing one side alone corrupts every field after it.
     */
    private Release(Parcel in) {
        versionCode = in.readInt();
        versionName = in.readString();
        long time = in.readLong();
        date = time == Long.MIN_VALUE ? null : new Date(time);
        changes = in.createTypedArrayList(ChangeItem.CREATOR);
    }

    public static AsyncTaskLoader<Release> createUpdateLoader(final FragmentActivity activity) {
        return new AsyncTaskLoader<Release>(activity) {

            // Caches the release this loader last passed on; null means nothing has been delivered
            // yet or the last fetch returned null.
            Release result;

            @Override
            public Release loadInBackground() {
                HttpURLConnection conn = null;
                try {
                    // The file name is the last segment of the package name: com.example.notes
                    // gives notes, and a name with no dot is used whole because lastIndexOf
                    // returns -1.
                    String fileName = activity.getPackageName().substring(activity.getPackageName().lastIndexOf('.') + 1);
                    URL url = new URL("=" + fileName + ".json");
                    conn = (HttpURLConnection) url.openConnection();
                    // Connecting and reading each give up after 5000 ms, and the resulting
                    // IOException ends in a null result.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        Scanner s = new Scanner(in);
                        // The \A delimiter matches only at the start of the input, so next()
                        // returns the whole response body as one token.
                        s.useDelimiter("\\A");
                        if (s.hasNext()) {
                            Release latest = fromJson(new JSONObject(s.next()));
                            s.close();
                            return latest;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // A non-200 response, an empty body, a network error or malformed JSON all reach
                // this line, and showUpdateResult reports the null as a failed check.
                return null;
            }

            // Only the first result of each check is passed on, and it is kept in result so onStartLoading()
            // can hand it out again.
            @Override
            public void deliverResult(Release data) {
                if (!isUpdateChecked()) {
                    result = data;
                    super.deliverResult(data);
                    updateChecked = true;
                }
            }

            @Override
            protected void onStartLoading() {
                // With no cached result, or after a failed fetch, a new download starts. A cached
                // result is delivered again, but it only gets through while updateChecked is still
                // false.
                if (result == null)forceLoad();
                else deliverResult(result);
            }
        };
    }

    public static void showChangelog(Context context) {
        showChangelogFromXml(context, R.xml.changelog);
    }

    public static void showChangelogFromXml(final Context context, int xmlResId) {
        // index tracks the last release added, and change tags are attached to that release, so
        // each change must come after an item tag.
        int index = -1;
        final ArrayList<Release> releases = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int eventType = parser.getEventType();
            Release log;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Trace: <item versionName="1.2"> adds a release, then <fixed>Crash</fixed> adds a
                // fixed change with the text Crash to it. Tags with other names are skipped.
                if (eventType == XmlPullParser.START_TAG && parser.getName() != null) {
                    switch (parser.getName()) {
                        case "item":
                            log = new Release();
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                switch (parser.getAttributeName(i)) {
                                    case "versionName":
                                        log.versionName = parser.getAttributeValue(i);
                                        break;
                                    case "date":
                                        // A date that cannot be read as a number falls back to the
                                        // current time. An item without a date attribute keeps a
                                        // null date, and the dialog shows no date for it.
                                        log.date = new Date((long) parser.getAttributeFloatValue(i, System.currentTimeMillis()));
                                        break;
                                }
                            }
                            index++;
                            releases.add(log);
                            break;
                        case "feature":
                        case "info":
                        case "fixed":
                        case "other":
                            ChangeItem c = new ChangeItem();
                            c.type = parser.getName();
                            // After a change tag's start event, next() moves to its text event,
                            // whose content getText then returns.
                            parser.next();
                            c.text = parser.getText();
                            releases.get(index).changes.add(c);
                            break;
                    }
                }
                eventType = parser.next();
            }
            // The dialog is shown only after the whole document has been parsed; a parse error
            // prints the trace and shows nothing. context must be a FragmentActivity, or this cast
            // throws.
            ChangelogDialog.show((FragmentActivity) context, releases, false);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    public static void startUpdateCheck(FragmentActivity activity, int requestCode, LoaderManager.LoaderCallbacks<Release> updateResponseHandler) {
        String packageName = activity.getApplicationContext().getPackageName();
        String fileName = packageName.substring(packageName.lastIndexOf('.') + 1) + ".json";
        Bundle bundle = new Bundle();
        // This bundle reaches the callbacks' onCreateLoader as its args.
        bundle.putString("url", "=" + fileName);
        // A new check may deliver again.
        updateChecked = false;
        LoaderManager lm = activity.getSupportLoaderManager();
        android.support.v4.content.Loader loader = lm.getLoader(requestCode);
        // An existing loader is restarted so that a fresh download runs, rather than the old
        // loader handing back its earlier result.
        if (loader == null) lm.initLoader(requestCode, bundle, updateResponseHandler);
        else lm.restartLoader(requestCode, bundle, updateResponseHandler);
    }

    public static void showUpdateResult(final FragmentActivity activity, Release release, int currentVersion) {
        // Example: a fetched versionCode of 12 with currentVersion 11 shows the update dialog; 11
        // against 11, or any lower code, shows the no-updates toast.
        if (release == null)
            Toast.makeText(activity, R.string.error_check_update, Toast.LENGTH_SHORT).show();
        else if (release.versionCode > currentVersion) {
            final ArrayList<Release> list = new ArrayList<>(1);
            list.add(release);
            // new Handler() binds to the calling thread's looper, so this must run on a looper
            // thread. Posting runs the fragment transaction later, outside the current callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ChangelogDialog.show(activity, list, true);
                }
            });
        } else
            Toast.makeText(activity, R.string.no_updates_found, Toast.LENGTH_SHORT).show();
    }

    static boolean isUpdateChecked() {
        return updateChecked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        // A null date is written as Long.MIN_VALUE and read back as null.
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
        // Pairs with createTypedArrayList(ChangeItem.CREATOR) in the Parcel constructor.
        dest.writeTypedList(changes);
    }

    @Override
    public String toString() {
        // Example: 1.2 [fixed=Crash], using ChangeItem.toString for each entry.
        return versionName + ' ' + changes.toString();
    }

    private static Release fromJson(JSONObject jsonObject) throws JSONException {
        // Needs versionCode, versionName, date in epoch milliseconds, and a changes array of
        // objects with type and text. Any missing key throws JSONException, which the loader turns
        // into null. Example:
        // {"versionCode":12,"versionName":"1.2","date":0,"changes":[{"type":"fixed","text":"Crash"}]}
        // gives release 1.2 with one fixed change.
        Release log = new Release(jsonObject.getInt("versionCode"), jsonObject.getString("versionName"), new Date(jsonObject.getLong("date")));
        JSONArray array = jsonObject.getJSONArray("changes");
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = array.getJSONObject(i);
            log.changes.add(new ChangeItem(item.getString("type"), item.getString("text")));
        }
        return log;
    }

    /**
     * Parcelable lists of Release, such as the changelogs argument, use CREATOR to rebuild each
     * entry.
     */
    public static final Creator<Release> CREATOR = new Creator<Release>() {

        @Override
        public Release createFromParcel(Parcel in) {
            return new Release(in);
        }

        @Override
        public Release[] newArray(int size) {
            return new Release[size];
        }
    };
}
