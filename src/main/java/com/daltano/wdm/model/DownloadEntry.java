package com.daltano.wdm.model;

/**
 * Base list row. Subclasses read state as the sort key selector; it defaults to 4.
 */
public class DownloadEntry {
    public int downloadId, totalSize;
    public String name;
    public String fileName;
    public int state = 4;

    public DownloadEntry() {
    }

    public DownloadEntry(int downloadId, String name) {
        this.downloadId = downloadId;
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }
}
