/*
 * Keeps a list of storage path prefixes, saved in SharedPreferences as the string set "partitions"
 * and ordered shortest first. findPartition returns the longest stored prefix of a path. When none
 * matches, it adds the path and probes each directory with a test file, dropping unwritable
 * entries and merging entries on the same filesystem. It reports each change to the listener,
 * saves the set and looks up again. The public methods lock on the list itself.
 */
package com.daltano.wdm.util;

import android.content.SharedPreferences;

import com.daltano.wdm.config.DefaultPaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class PartitionList extends ArrayList<String> {

    private final SharedPreferences prefs;
    private final PartitionListener listener;

    public interface PartitionListener {
        void onPartitionChanged(String partition, String newPartition);
    }

    public PartitionList(SharedPreferences sp, PartitionListener listener) {
        // A saved string set has no order, and without one the list starts with
        // DefaultPaths.DEFAULT_PATH alone; sorting restores shortest-first order.
        super(sp.getStringSet("partitions", Collections.<String>singleton(DefaultPaths.DEFAULT_PATH)));
        this.prefs = sp;
        this.listener = listener;
        sort();
    }

    /**
     * Orders by length only. Collections.sort is stable, so equal-length entries keep their
     * relative order, and findPartition relies on longer entries sitting later.
     */
    private void sort() {
        synchronized (this) {
            Collections.sort(this, new Comparator<String>() {
                @Override
                public int compare(String str1, String str2) {
                    return compareInts(str1.length(), str2.length());
                }
            });
        }
    }

    private static boolean createTestFile(File file) {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    private static int compareInts(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Only absolute paths trigger probing: every entry gets a test file, unwritable entries are
     * dropped, and later entries that the file can be renamed into are merged into the earlier
     * one. Returns the entry that now holds path, or null when path was dropped.
     */
    private String addAndRebalance(String path) {
        // Probing only runs when the path was new and at least two entries exist; with a single
        // entry the list is not written back to prefs.
        if (add(path) && size() >= 2) {
            sort();
            if (path.startsWith("/")) {
                new File(path).mkdirs();
                for (int i = 0; i < size(); i++) {
                    String item = get(i);
                    File test = new File(item, "partition.test");
                    // createNewFile returns false when the file already exists, so a leftover test
                    // file is removed first.
                    test.delete();
                    if (!createTestFile(test)) {
                        // We couldn't write there. Remove and notify.
                        listener.onPartitionChanged(item, null);
                        if (item.equals(path)) path = null;
                        remove(i);
                        // Stepping back keeps the loop from skipping the element that moved into
                        // slot i.
                        i--;
                    } else {
                        // We could write there. A successful rename means a later path is on the same partition.
                        for (int j = i + 1; j < size(); j++) {
                            File laterFile = new File(get(j), "partition.test");
                            laterFile.delete();
                            // File.renameTo fails across mount points, so a successful rename
                            // shows the later entry shares this entry's filesystem; that entry is
                            // folded into the earlier, shorter one.
                            if (test.renameTo(laterFile)) {
                                listener.onPartitionChanged(get(j), item);
                                if (get(j).equals(path)) path = item;
                                remove(j);
                            }
                        }
                        test.delete();
                    }
                }
                sort();
            }
            // Saved as a HashSet, so order is lost and the constructor re-sorts on load.
            prefs.edit().putStringSet("partitions", new HashSet<String>(this)).apply();
        }
        return path;
    }


    @Override
    public boolean add(String path) {
        synchronized (this) {
            if (path != null && !contains(path)) {
                if (path.startsWith("/")) {
                    return super.add(path);
                } else {
                    String prefix = path.substring(0, path.indexOf(':') + 1);
                    if (!contains(prefix)) {
                        return super.add(prefix);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean addAll(Collection<? extends String> collection) {
        synchronized (this) {
            HashSet<String> merged = new HashSet<>(this);
            boolean result = merged.addAll(collection);
            clear();
            super.addAll(merged);
            sort();
            return result;
        }
    }

    public String findPartition(String path) {
        synchronized (this) {
            // Scanning from the end tests the longest entries first, so "/storage/x/Music" matches
            // "/storage/x" before "/". The test is a plain string prefix.
            for (int i = size() - 1; i >= 0; i--) {
                if (path.startsWith(get(i))) {
                    return get(i);
                }
            }

            // We don't appear to contain that entry. Add it and try again.
            path = addAndRebalance(path);

            // null means the path's entry was removed as unwritable; otherwise the retry finds the
            // entry that now holds it.
            return path == null ? null : findPartition(path);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("\n");
        for (String value : this) {
            result.append(value).append("\n");
        }
        return result.toString();
    }

}
