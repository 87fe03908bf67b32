/*
 * Holds one caught media URL as a Realm record, with its byte size, referring page, user agent,
 * capture date, integer media type, file name and tab id. Several fields are stored under column
 * names that differ from their Java names. Access is through plain getters and setters, and
 * `toString` joins the file name and URL.
 */
package com.daltano.wdm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Date;

/**
 * Stored under this Realm class name, not the Java class name.
 */
@RealmClass(name = "WebMedia")
public class HistoryEntry extends RealmObject {

    /**
     * Unique key stored in column `id`. No code here assigns it, so callers must set it before
     * inserting.
     */
    @PrimaryKey
    @RealmField("id")
    private int rowId;
    @RealmField("size")
    private long size;
    private String url;
    /**
     * Holds the referring page, stored in column `fromPage`.
     */
    @RealmField("fromPage")
    private String referer;
    @RealmField("userAgent")
    private String userAgent;
    /**
     * Capture time, stored in column `caughtDate`.
     */
    @RealmField("caughtDate")
    private Date date;
    /**
     * Integer media type code, whose values are not defined in this class.
     */
    @RealmField("mediaType")
    private int type;
    @RealmField("filename")
    private String fileName;
    @RealmField("tabId")
    private int tabId;

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    @Override
    public String toString() {
        // Produces "fileName: url", and a null field prints as "null".
        return getFileName() + ": "+getUrl();
    }
}
