/*
 * Persists bookmark entries, each holding a URL, a title, a local icon file path and a display
 * position, as Realm objects. `addDefaultBookmarks` runs once per preferences store. It seeds nine
 * fixed bookmarks and three `CachedThumbnail` records, but only into tables that are still empty.
 * It copies each bundled icon asset into the app's `webicons` directory and stores the copy's
 * absolute path. `reorderBookmarks` renumbers the stored positions, and `SiteIcon.addToHomepage`
 * appends new entries after the highest position.
 */
package com.daltano.wdm.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.daltano.wdm.R;
import com.daltano.wdm.config.SetupPreferences;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.IdGenerator;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.io.File;
import java.io.IOException;

/**
 * Stored under this Realm class name rather than the Java class name, so changing the annotation
 * value points the model at a different table.
 */
@RealmClass(name = "WebHomepage")
public class Bookmark extends RealmObject {

    /**
     * Unique key stored in column `id`. The seeder assigns 1 to 9, and `SiteIcon.addToHomepage`
     * takes later values from the id generator's homepage counter.
     */
    @PrimaryKey
    @RealmField("id")
    private int rowId;
    private String url;
    private String title;
    // queried by column name "icon"
    private String icon;
    /**
     * One-based display position. Gaps can appear between values until `reorderBookmarks`
     * renumbers them.
     */
    private int order;

    /**
     * Sets fields through the setters, and leaves `rowId` and `order` at 0 until the caller
     * assigns them.
     */
    public Bookmark(String url, String title, String iconPath) {
        setUrl(url);
        setTitle(title);
        setIconPath(iconPath);
    }

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public Bookmark() {}

    /**
     * Seeds the default home page bookmarks and thumbnails once, on first launch.
     */
    public static void addDefaultBookmarks(final Context context) {
        SharedPreferences setupPreferences = SetupPreferences.getSetupPreferences(context);
        // The flag is written before the transaction runs, so seeding is attempted at most once
        // for this preferences store.
        if (setupPreferences.getBoolean("first_launch_homepage_bookmark", false)) return;
        setupPreferences.edit().putBoolean("first_launch_homepage_bookmark", true).apply();

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Icons live in the app's internal files directory, and `mkdirs` does nothing if
                // the folder already exists.
                final String iconDir = context.getFilesDir().getAbsolutePath() + "/webicons/";
                new File(iconDir).mkdirs();

                final AssetManager assets = context.getAssets();
                // Built before the empty-table checks because the thumbnail seeding below reuses
                // this entry's URL and title even when bookmarks already exist.
                Bookmark mediumArticle = new Bookmark();
                mediumArticle.setIconPath("medium.com.png");
                String title;
                // Picks the localized guide URL and title when the `default_lang` resource equals
                // "in", and otherwise picks the English ones.
                if (context.getString(R.string.default_lang).equals("in")) {
                    mediumArticle.setUrl("https://guides.example/cara-menggunakan-aplikasi-download-manager");
                    title = "Cara Menggunakan Aplikasi Watercat Download Manager";
                } else {
                    mediumArticle.setUrl("https://guides.example/complete-guide-to-download-manager-app");
                    title = "Complete Guide to Watercat Download Manager App";
                }
                mediumArticle.setTitle(title);

                // Seeds only an empty bookmark table, so existing entries are never duplicated.
                // The thumbnail table is checked separately below.
                if(realm.where(Bookmark.class).count() == 0) {
                    Bookmark[] defaultBookmarks = new Bookmark[] {
                            new Bookmark("https://duckduckgo.com/", "DuckDuckGo", "duckduckgo.com.png"),
                            new Bookmark("https://www.google.com/", "Google", "www.google.com.png"),
                            new Bookmark("https://www.wikipedia.org/", "Wikipedia", "www.wikipedia.org.png"),
                            new Bookmark("https://www.udacity.com/", "Udacity", "www.udacity.com.png"),
                            new Bookmark("https://m.facebook.com/", "Facebook", "m.facebook.com.png"),
                            new Bookmark("https://mobile.twitter.com/", "Twitter", "mobile.twitter.com.png"),
                            new Bookmark("https://m.9gag.com/", "9GAG", "m.9gag.com.png"),
                            new Bookmark("https://www.amazon.com/", "Amazon", "www.amazon.com.png"),
                            mediumArticle
                    };

                    // Counts from 1 so that id and position both equal the array position. For
                    // example, the guide entry, ninth in the array, gets id 9 and order 9.
                    for (int i = 1; i <= defaultBookmarks.length; i++) {
                        Bookmark bookmark = defaultBookmarks[i - 1];
                        bookmark.setRowId(i);
                        bookmark.setOrder(i);

                        // The icon field still holds the bare asset name here. The old file is
                        // deleted before copying; if the copy fails, for example because the asset
                        // is missing, the error is only printed.
                        File icon = new File(iconDir, bookmark.getIconPath());
                        try {
                            icon.delete();
                            FileUtils.copyStreamToFile(assets.open("favicons/" + bookmark.getIconPath()), icon);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Rewritten to the absolute path whether or not the copy succeeded;
                        // `deleteUnusedIcons` compares against exactly this form.
                        bookmark.setIconPath(icon.getAbsolutePath());
                    }

                    // Inserts the unmanaged array entries as new managed objects.
                    realm.copyToRealm(new RealmList<Bookmark>(
                            defaultBookmarks
                    ));
                    // Records 9, the highest id just assigned, under the "homepage" counter key
                    // that `nextHomepageId` is read from.
                    IdGenerator.getCounters().put("homepage", defaultBookmarks.length);
                }

                // Two of these records name the same image file, so the second delete and copy
                // rewrites it and both records end up pointing at one path.
                if (realm.where(CachedThumbnail.class).count() == 0) {
                    CachedThumbnail[] defaultThumbnails = new CachedThumbnail[] {
                            new CachedThumbnail(mediumArticle.getUrl(), mediumArticle.getTitle(), "medium.com.png"),
                            new CachedThumbnail("https://play.google.com/store/apps/details?id=com.example.wdm", "Watercat Download Manager", "play.google.com.png"),
                            new CachedThumbnail("https://play.google.com/store/apps/details?id=com.example.ping", "Signal Detector", "play.google.com.png")
                    };
                    // Local ids 1 to 3 follow array order.
                    for (int i = 1; i <= defaultThumbnails.length; i++) {
                        CachedThumbnail thumb = defaultThumbnails[i - 1];
                        thumb.setLocalId(i);

                        File icon = new File(iconDir, thumb.getImagePath());
                        try {
                            icon.delete();
                            FileUtils.copyStreamToFile(assets.open("favicons/" + thumb.getImagePath()), icon);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        thumb.setImagePath(icon.getAbsolutePath());
                    }
                    RealmList<CachedThumbnail> thumbList = new RealmList<>(
                            defaultThumbnails
                    );
                    realm.copyToRealm(thumbList);
                    // Thumbnails are counted under the "bookmark" key, matching `nextBookmarkId`
                    // in `SiteIcon.saveRecord`.
                    IdGenerator.getCounters().put("bookmark", thumbList.size());
                }
            }
        });
    }

    /**
     * Sorts by current position and rewrites positions as 1 to n, keeping relative order. For
     * example, positions 2, 5 and 9 become 1, 2 and 3.
     */
    public static void reorderBookmarks(Realm realm) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Bookmark> bookmarks = realm.where(Bookmark.class).sort("order").findAll();

                for(int i = 0; i < bookmarks.size();) {
                    // The post-increment makes `i` one past the fetched index, so the first entry
                    // gets 1.
                    Bookmark bookmark = bookmarks.get(i++);
                    bookmark.setOrder(i);
                }
            }
        });
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Backed by the `icon` field, which is the column name that `SiteIcon.deleteUnusedIcons`
     * queries.
     */
    public String getIconPath() {
        return icon;
    }

    public void setIconPath(String iconPath) {
        this.icon = iconPath;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
