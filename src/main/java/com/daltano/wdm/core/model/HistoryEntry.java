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

    public long getLastVisit() {
        return lastVisit;
    }

    public void setLastVisit(long lastVisit) {
        this.lastVisit = lastVisit;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getFaviconPath() {
        return faviconPath;
    }

    public void setFaviconPath(String faviconPath) {
        this.faviconPath = faviconPath;
    }

    public Date getVisitDate() {
        return visitDate;
    }

    public void setVisitDate(Date visitDate) {
        this.visitDate = visitDate;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setId(int id) { setRowId(id); }

    public String getFileName() { return getTitle(); }

    public void setFileName(String fileName) { setTitle(fileName); }

    public void setReferer(String referer) { setIconPath(referer); }

    public void setUserAgent(String userAgent) { setFaviconPath(userAgent); }

    public void setDate(Date date) { setVisitDate(date); }

    public void setType(int mediaType) { setVisitCount(mediaType); }

    public void setTabId(int tabId) { setSortOrder(tabId); }

    public void setSize(long size) { setLastVisit(size); }

    @Override
    public String toString() {
        return getTitle() + ": "+getUrl();
    }
}
