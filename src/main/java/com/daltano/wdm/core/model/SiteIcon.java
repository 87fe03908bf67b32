/*
 * Holds a visited page as a Realm record with URL, title, date, integer state and an optional icon
 * file path. It provides helpers that copy it into a `CachedThumbnail` or a `Bookmark` in a Realm
 * the caller provides. `saveIcon` writes a bitmap as a PNG under `webicons` and returns the
 * normalized URL and absolute path. `deleteUnusedIcons` collects every icon path referenced by
 * site icons, thumbnails and bookmarks and removes any other file in that folder. The two copy
 * helpers call `copyToRealm`, so they must run inside a write transaction opened by the caller.
 */
package com.daltano.wdm.core.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Stored under this Realm class name, not the Java class name.
 */
@RealmClass(name = "WebHistory")
public class SiteIcon extends RealmObject {

    /**
     * Unique key stored in column `id`, and set only through `setId` here.
     */
    @PrimaryKey
    @RealmField("id")
    private long id;
    private String url;
    // queried by column name "icon"
    private String icon;
    private String title;
    private Date date;
    /**
     * Integer state, whose values are not defined in this class.
     */
    @RealmField("state")
    private int state;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconPath() {
        return icon;
    }

    public void setIconPath(String iconPath) {
        this.icon = iconPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getDisplayTitle() {
        return StringUtils.isBlank(getTitle()) ? Uri.parse(getUrl()).getHost() : getTitle();
    }

    public Bitmap loadBitmap() {
        // `decodeFile` returns null when the file is missing or cannot be decoded, so callers can
        // get null even with a path set.
        return getIconPath() != null ? BitmapFactory.decodeFile(getIconPath()) : null;
    }

    /**
     * Converts {@link SiteIcon} into {@link CachedThumbnail}
     */
    public void saveRecord(Realm realm) {
        // Takes its id from the thumbnail counter, which `addDefaultBookmarks` sets to the seeded
        // thumbnail count.
        CachedThumbnail thumbnail = new CachedThumbnail();
        thumbnail.setLocalId(DownloadManager.idGenerator.nextBookmarkId());
        thumbnail.setUrl(getUrl());
        thumbnail.setImagePath(getIconPath());
        thumbnail.setCreatedAt(getDate());
        thumbnail.setTitle(getDisplayTitle());
        realm.copyToRealm(thumbnail);
    }

    public void addToHomepage(Realm realm) {
        Bookmark bookmark = new Bookmark();
        bookmark.setRowId(DownloadManager.idGenerator.nextHomepageId());
        bookmark.setUrl(getUrl());
        bookmark.setIconPath(getIconPath());
        bookmark.setTitle(getDisplayTitle());
        // `max` yields null on an empty table. For an integer column it returns a `Long`, which
        // the cast below relies on.
        Number currentOrder = realm.where(Bookmark.class).max("order");
        // Appends after the current last position. For example, a maximum of 9 gives 10, and an
        // empty table gives 1.
        int nextOrder = currentOrder == null ? 1 : (int) ((Long) currentOrder + 1);
        bookmark.setOrder(nextOrder);
        realm.copyToRealm(bookmark);
    }

    /**
     * Deletes icon files that no site icon, thumbnail or bookmark refers to
     */
    public static void deleteUnusedIcons(final Context context, Realm realm) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Skips records whose `icon` column is null or empty, so those never protect a
                // file.
                RealmResults<SiteIcon> iconResults = realm.where(SiteIcon.class)
                        .isNotNull("icon").isNotEmpty("icon").findAll();
                Set<String> usedIcons = new HashSet<>(iconResults.size());
                for(SiteIcon icon : iconResults) {
                    usedIcons.add(icon.getIconPath());
                }

                RealmResults<CachedThumbnail> thumbnails = realm.where(CachedThumbnail.class)
                        .isNotNull("icon").isNotEmpty("icon").findAll();
                for(CachedThumbnail thumbnail : thumbnails) {
                    usedIcons.add(thumbnail.getImagePath());
                }

                RealmResults<Bookmark> bookmarks = realm.where(Bookmark.class)
                        .isNotNull("icon").isNotEmpty("icon").findAll();
                for(Bookmark bookmark : bookmarks) {
                    usedIcons.add(bookmark.getIconPath());
                }

                String iconDir = context.getFilesDir().getAbsolutePath() + "/webicons";
                // The folder is named without a trailing slash, and `listFiles` returns null when
                // it is missing or not a directory.
                File[] files = new File(iconDir).listFiles();
                if (files == null) return;
                for (File f : files) {
                    // A file is kept only if some record stores exactly its absolute path. A
                    // record holding a relative or differently formed path does not keep its file.
                    if (!usedIcons.contains(f.getAbsolutePath())) {
                        f.delete();
                    }
                }
            }
        });
    }

    /**
     * Saves the bitmap as a PNG file in the web icons directory
     */
    public static IconFile saveIcon(Context context, Bitmap image, String url) {
        // Returns null for a missing image or a URL with no host.
        if (image == null) return null;

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) return null;

        IconFile iconFile = new IconFile();
        String path = uri.getPath();
        // Rebuilds the URL from scheme, host and path only, dropping any query or fragment.
        iconFile.url = uri.getScheme() + "://" + host + path;

        String fileName = host + path.replace('/', '.');
        String fullPath = context.getFilesDir().getAbsolutePath() + "/webicons/" + fileName;
        // Trims the path to 245 characters when it exceeds 250, so the result with ".png" stays
        // under 250.
        if (fullPath.length() > 250) {
            fullPath = fullPath.substring(0, 245);
        }
        fullPath += ".png";
        // Merges doubled dots. A root path "/" gives "example.org." plus ".png", which becomes
        // "example.org.png".
        fullPath = fullPath.replace("..", ".");

        File file = new File(fullPath);
        file.getParentFile().mkdirs();

        if (file.isFile()) {
            // Reuses the existing file without rewriting it when its decoded pixels, size and
            // config match the new image.
            if (image.sameAs(BitmapFactory.decodeFile(file.getAbsolutePath()))) {
                iconFile.path = file.getAbsolutePath();
                return iconFile;
            }
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 0 is ignored. A path is returned only
            // when compression reports success, and the `finally` block closes the stream on every
            // exit.
            if(image.compress(Bitmap.CompressFormat.PNG, 0, out)) {
                iconFile.path = file.getAbsolutePath();
                return iconFile;
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            // Raised when the file cannot be opened, for example if the folder could not be
            // created. The error is printed and the method falls through to return null.
            e.printStackTrace();
        } finally {
            NetworkUtils.closeQuietly(out);
        }
        return null;
    }

    /**
     * Source URL and local file path of a saved icon
     */
    public static class IconFile {
        public String url;
        public String path;
    }
}
