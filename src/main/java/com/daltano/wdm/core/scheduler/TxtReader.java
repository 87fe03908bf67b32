/*
 * Runs as a background thread that reads a UTF-8 text file line by line and builds a DownloadItem
 * from a URL found on each line. A URL may be followed by optional depth[begin-end] text that sets
 * a segment. After reading, it fetches ids for all items in one call, stamps them, stores the
 * items in a single Realm transaction and reports the count to the listener. Only when downloadNow
 * is set are the stored ids started, posted through the manager's handler. The reader and the
 * Realm instance are closed in finally.
 */
package com.daltano.wdm.core.scheduler;

import android.util.Log;

import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadSegment;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;

import io.realm.RealmList;
import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TxtReader extends Thread {

    private final DownloadManager manager;
    private final String path;
    private final ReadListener listener;
    private final boolean downloadNow;
    private final boolean privateBox;

    public TxtReader(DownloadManager manager, String path, boolean downloadNow, boolean privateBox, ReadListener listener) {
        this.path = path;
        this.listener = listener;
        this.manager = manager;
        this.downloadNow = downloadNow;
        this.privateBox = privateBox;
    }

    @Override
    public void run() {
        Log.d("TxtReader", "Txt: " + path);
        BufferedReader reader = null;
        List<Integer> ids = new ArrayList<>(1);

        Realm realm = Realm.getDefaultInstance();
        try {
            reader = new BufferedReader(new InputStreamReader(FileUtils.openInputStream(manager.context, path), "UTF-8"));
            String line = reader.readLine();
            RealmList<DownloadItem> tasks = new RealmList<>();

            while (line != null) {
                line = line.trim();
                if (line.contains("http://") || line.contains("https://")) {
                    String matchedUrl = line.contains("http://") ? "http://" : "https://";
                    // The URL ends at the first whitespace character.
                    matchedUrl += StringUtils.removePrefix(line, matchedUrl).split("\\s")[0];
                    DownloadItem task = new DownloadItem(manager.context, manager.prefs, null, matchedUrl);
                    // Removes every copy of the URL text, leaving only the trailing options, for
                    // example "2[10-50]".
                    line = line.replace(matchedUrl, "").trim();

                    // optional "<depth>[<begin>-<end>]" text after the URL
                    if (line.contains("[") && line.lastIndexOf('[') < line.lastIndexOf(']') && line.contains("-")) {
                        // Depth is the text before the first '['; for "2[10-50]" it is 2, and a
                        // value below 1 becomes 1.
                        int indexLimit = line.indexOf('[');
                        String depthText = line.substring(0, indexLimit);
                        int depth = FormatUtils.parseIntOrDefault(depthText, 1);
                        if (depth < 1) depth = 1;

                        // Keeps the text between the last '[' and the last ']', for example
                        // "10-50".
                        line = line.substring(line.lastIndexOf('[') + 1, line.lastIndexOf(']')).trim();
                        // The -1 limit keeps a trailing empty field, so "10-" still splits into
                        // two entries.
                        String[] segs = line.split("-", -1);
                        int begin = FormatUtils.parseIntOrDefault(segs[0], 0);
                        // A missing second field passes null to the parser with a default of 0.
                        int end = FormatUtils.parseIntOrDefault(segs.length > 1 ? segs[1] : null, 0);

                        // 10-50 is accepted; 50-10, 0-0 or 20-150 are dropped, and the task is
                        // kept without a segment.
                        if (begin >= 0 && begin < 100 && end > 0 && end <= 100 && end > begin)
                            task.setSegment(new DownloadSegment(0, depth, begin, end));
                    }
                    // Every URL line yields an item, whether or not its segment text was valid.
                    tasks.add(task);
                }
                line = reader.readLine();
            }

            // Items and ids are paired by position, and the loop runs over the ids list.
            ids = DownloadManager.idGenerator.obtainTaskIds(tasks.size());

            for (int i = 0; i < ids.size(); i++) {
                DownloadItem item = tasks.get(i);
                item.setId(ids.get(i));
                // The user agent is set to the item's state and id, separated by a space.
                item.setUserAgent(item.getState() + " " + item.getId());

                if (item.getSegment() != null) {
                    // Replaces the 0 index given at construction with the item's id.
                    item.getSegment().setIndex(item.getId());
                }

                // With privateBox, every item is given group level 4 before storing.
                if (privateBox) item.setGroupLevel(4);
            }

            // Storing happens only after every id is assigned, and all items go in one
            // transaction.
            realm.beginTransaction();
            realm.copyToRealm(tasks);
            realm.commitTransaction();

            // Reports the count before any task is started.
            listener.onSuccess(ids.size());
            // Tasks start only after storing, and only when downloadNow is set.
            final List<Integer> storedIds = ids;
            if (downloadNow) manager.handler.post(new Runnable() {
                @Override
                public void run() {
                    // startTasks runs on the handler's thread, not on this reader thread.
                    manager.startTasks(storedIds);
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            // A read failure leaves ids as the empty initial list, so 0 is reported and nothing
            // has been stored.
            listener.onError(ids.size(), "An error has occurred while reading txt file.");
        } finally {
            NetworkUtils.closeQuietly(reader);
            if (realm != null) realm.close();
        }
    }

    public interface ReadListener {
        void onSuccess(int addedCount);

        void onError(int addedCount, String error);
    }
}
