package com.daltano.wdm.model;

/**
 * Base list row. Subclasses read sortMode as the sort key selector; it defaults to 4.
 */
public class DownloadEntry {
    public int downloadId;
    public String name;
    public String label;
    public int sortMode = 4;

    public DownloadEntry() {
    }

    public DownloadEntry(int downloadId, String name) {
        this.downloadId = downloadId;
        this.name = name;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }
}
