/*
 * Upgrades the stored Realm schema one version at a time: each block handles one old version and
 * increments oldVersion, so a database several versions behind runs every later block in order
 * within a single migrate call. The steps drop or rename old fields and tables, give part records
 * a task_id key and delete tasks linked to a part, add task metadata fields, create tables for web
 * history, bookmarks, homepage entries and media, and finally number the existing bookmarks.
 * Bookmark numbering starts at 1 on every new instance.
 */
package com.daltano.wdm.core.model;

import com.daltano.wdm.util.IdGenerator;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

import static io.realm.FieldAttribute.PRIMARY_KEY;

/**
 * Database migration to the latest version.
 */
public class DatabaseMigration implements RealmMigration {

    /**
     * Next id given to an existing bookmark; after each use the last block stores it as the
     * bookmark counter in IdGenerator, so three bookmarks get 1, 2 and 3 and leave the counter at
     * 4.
     */
    private int nextBookmarkId = 1;

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        // DynamicRealm exposes an editable schema
        if (oldVersion == 0) {
            if (schema.get("sdcard") != null) {
                schema.get("Sdcard").removeField("external_storage");
            }
            schema.get("Task").removeField("date_expired");
            schema.get("Queue").renameField("trials", "trial");
            oldVersion++;
        }
        if (oldVersion == 1) {
            schema.remove("Sdcard");
            oldVersion++;
        }
        if (oldVersion == 2) {
            schema.get("TaskPart").addField("task_id", int.class, PRIMARY_KEY);
            // Each task whose part link is set is deleted together with that part; tasks without a
            // part remain.
            schema.get("Task").transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    DynamicRealmObject part_schema = obj.getObject("part");
                    if (part_schema != null) {
                        part_schema.deleteFromRealm();
                        obj.deleteFromRealm();
                    }
                }
            });
            oldVersion++;
        }
        if (oldVersion == 3) {
            schema.get("Task")
                    .addField("pseudonym", String.class);
            oldVersion++;
        }
        if (oldVersion == 4) {
            schema.get("Task")
                    .addField("user_agent", String.class)
                    .addField("from_page", String.class);

            // WebBookmark is keyed by url here and gains an integer id only in the next step.
            schema.create("WebHistory")
                    .addField("id", long.class, PRIMARY_KEY)
                    .addField("url", String.class)
                    .addField("title", String.class)
                    .addField("date", Date.class)
                    .addField("state", int.class)
                    .addField("icon", String.class);

            schema.create("WebBookmark")
                    .addField("url", String.class, PRIMARY_KEY)
                    .addField("title", String.class)
                    .addField("date", Date.class)
                    .addField("icon", String.class);

            schema.create("WebHomepage")
                    .addField("id", int.class, PRIMARY_KEY)
                    .addField("url", String.class)
                    .addField("title", String.class)
                    .addField("icon", String.class)
                    .addField("order", int.class);

            schema.create("WebMedia")
                    .addField("id", int.class, PRIMARY_KEY)
                    .addField("url", String.class)
                    .addField("filename", String.class)
                    .addField("userAgent", String.class)
                    .addField("fromPage", String.class)
                    .addField("size", long.class)
                    .addField("mediaType", int.class)
                    .addField("caughtDate", Date.class)
                    .addField("tabId", int.class);

            oldVersion++;
        }
        if (oldVersion == 5) {
            // Existing bookmarks receive ids in the order transform visits them.
            schema.get("WebBookmark")
                    .addField("id", int.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setInt("id", nextBookmarkId++);
                            IdGenerator.getCounters().put("bookmark", nextBookmarkId);
                        }
                    });
        }
    }

}
