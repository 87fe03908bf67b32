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
    public String fileName;
    @RealmField("icon")
    public String imagePath;
    @RealmField("date")
    public Date createdAt;

    public CachedThumbnail() {}

    public CachedThumbnail(String url, String fileName, String imagePath) {
        setUrl(url);
        b(fileName);
        c(imagePath);
        a(new Date());
    }

    public static void deleteByUrls(final Context context, final Realm realm, final Collection<String> urls) {
        // Runs asynchronously. The thumbnail ids are released inside the transaction, before
        // results.e() runs.
        realm.executeTransactionAsync(new Realm.Transaction() {
            public void execute(Realm realm) {
                RealmResults<CachedThumbnail> results = realm.where(CachedThumbnail.class)
                        .in("url", FormatUtils.toStringArray(urls))
                        .findAll();
                for (CachedThumbnail o : results) {
                    DownloadManager.idGenerator.releaseBookmarkId(o.b());
                }
                results.deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            public void onSuccess() {
                // Icon cleanup runs only after the transaction succeeds, using the caller's realm.
                SiteIcon.deleteUnusedIcons(context, realm);
            }
        });
    }

    public Bitmap loadBitmap() {
        // Returns null when there is no image path. It is also null when BitmapFactory cannot
        // decode the file.
        return e() != null ? BitmapFactory.decodeFile(e()) : null;
    }

    public void addOrder(Realm realm) {
        Bookmark bookmark = new Bookmark();
        bookmark.setRowId(DownloadManager.idGenerator.nextHomepageId());
        bookmark.a(c());
        bookmark.c(e());
        bookmark.b(d());
        Number currentOrder = realm.where(Bookmark.class).max("order");
        // The order is one past currentOrder, or 1 when currentOrder is null.
        bookmark.b(currentOrder == null ? 1 : (int) (((Long) currentOrder).longValue() + 1));
        realm.insertOrUpdate(bookmark);
    }

    // ############# wrapper methods

    public void setUrl(String url) {
        this.url = url;
    }

    public void b(String fileName) {
        this.fileName = fileName;
    }

    public void c(String imagePath) {
        this.imagePath = imagePath;
    }

    public void a(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int b() {
        return localId;
    }

    public void a(int localId) {
        this.localId = localId;
    }

    public String c() {
        return url;
    }

    public String d() {
        return fileName;
    }

    public String e() {
        return imagePath;
    }

    public Date f() {
        return createdAt;
    }

    public int getId() { return b(); }

    public int getLocalId() { return b(); }

    public void setLocalId(int localId) { a(localId); }

    public String getUrl() { return c(); }

    public String getTitle() { return d(); }

    public void setTitle(String title) { b(title); }

    public String getFileName() { return e(); }

    public void setFileName(String icon) { c(icon); }

    public void setImagePath(String icon) { c(icon); }

    public void setCreatedAt(Date date) { a(date); }

    public void setDate(Date date) { a(date); }

    public boolean isBookmarked() { return isValid(); }

    public void removeBookmark() { deleteFromRealm(); }

    // ############# end of wrapper methods

}
