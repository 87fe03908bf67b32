package com.daltano.wdm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Date;

/**
 * Realm model for a visited page. It holds only stored fields, with no logic of its own.
 */
@RealmClass(name = "WebMedia")
public class HistoryEntry extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private int rowId;
    @RealmField("size")
    private long lastVisit;
    private String url;
    @RealmField("fromPage")
    private String iconPath;
    @RealmField("userAgent")
    private String faviconPath;
    @RealmField("caughtDate")
    private Date visitDate;
    @RealmField("mediaType")
    private int visitCount;
    @RealmField("filename")
    private String title;
    @RealmField("tabId")
    private int sortOrder;

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public long getSize() {
        return lastVisit;
    }

    public void setSize(long lastVisit) {
        this.lastVisit = lastVisit;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferer() {
        return iconPath;
    }

    public void setReferer(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getUserAgent() {
        return faviconPath;
    }

    public void setUserAgent(String faviconPath) {
        this.faviconPath = faviconPath;
    }

    public Date getDate() {
        return visitDate;
    }

    public void setDate(Date visitDate) {
        this.visitDate = visitDate;
    }

    public int getType() {
        return visitCount;
    }

    public void setType(int visitCount) {
        this.visitCount = visitCount;
    }

    public String getFileName() {
        return title;
    }

    public void setFileName(String title) {
        this.title = title;
    }

    public int getTabId() {
        return sortOrder;
    }

    public void setTabId(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString() {
        return getFileName() + ": "+getUrl();
    }
}
