/*
 * Stores a URL with its title, an image file path, a creation time and a numeric local id as a
 * Realm record keyed by the URL. deleteByUrls removes many records in one background transaction,
 * handing each local id back to DownloadManager.idGenerator before deleting. After the commit it
 * triggers icon cleanup. addToHomepage copies one record into a new Bookmark placed after the
 * highest existing order.
 */
package com.daltano.wdm.core.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.util.FormatUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Collection;
import java.util.Date;

@RealmClass(name = "WebBookmark")
public class CachedThumbnail extends RealmObject {

    @RealmField("id")
    public int localId;
    @PrimaryKey
    public String url;
    @RealmField("title")
    public String title;
    @RealmField("icon")
    public String imagePath;
    @RealmField("date")
    public Date createdAt;

    public CachedThumbnail() {}

    /**
     * localId is not set here and stays 0 until setLocalId is called.
     */
    public CachedThumbnail(String url, String title, String imagePath) {
        setUrl(url);
        setTitle(title);
        setImagePath(imagePath);
        setCreatedAt(new Date());
    }

    /**
     * execute receives a background Realm that shadows the outer one. The outer realm and context
     * are used only by the success callback.
     */
    public static void deleteByUrls(final Context context, final Realm realm, final Collection<String> urls) {
        // Runs asynchronously. The thumbnail ids are released inside the transaction, before
        // the results are deleted.
        realm.executeTransactionAsync(new Realm.Transaction() {
            public void execute(Realm realm) {
                RealmResults<CachedThumbnail> results = realm.where(CachedThumbnail.class)
                        .in("url", FormatUtils.toStringArray(urls))
                        .findAll();
                for (CachedThumbnail o : results) {
                    // The ids are read before deleteAllFromRealm, because a deleted Realm object
                    // can no longer be read.
                    DownloadManager.idGenerator.releaseBookmarkId(o.getLocalId());
                }
                results.deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            public void onSuccess() {
                // This runs only after a successful commit, so icon cleanup sees the records
                // already removed. A failed transaction skips it.
                SiteIcon.deleteUnusedIcons(context, realm);
            }
        });
    }

    public Bitmap loadBitmap() {
        // BitmapFactory.decodeFile also returns null when the file is missing or cannot be
        // decoded.
        return getImagePath() != null ? BitmapFactory.decodeFile(getImagePath()) : null;
    }

    public void addToHomepage(Realm realm) {
        Bookmark bookmark = new Bookmark();
        bookmark.setRowId(DownloadManager.idGenerator.nextHomepageId());
        bookmark.setUrl(getUrl());
        bookmark.setIconPath(getImagePath());
        bookmark.setTitle(getTitle());
        // insertOrUpdate needs a write transaction, which the caller must already have open.
        Number currentOrder = realm.where(Bookmark.class).max("order");
        // max comes back as a Long, or null when no Bookmark exists. With orders 1 to 5 the new
        // bookmark gets 6; with none it gets 1.
        bookmark.setOrder(currentOrder == null ? 1 : (int) (((Long) currentOrder).longValue() + 1));
        realm.insertOrUpdate(bookmark);
    }

    // ############# wrapper methods

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    // ############# end of wrapper methods

}
