package com.daltano.wdm.core.model;

import com.daltano.wdm.util.IdGenerator;

import io.realm.ab;
import io.realm.ag;
import io.realm.aj;
import io.realm.h;

import java.util.Date;

import static io.realm.i.PRIMARY_KEY;

/**
 * Database migration to the latest version.
 */
public class DatabaseMigration implements ab {

    /**
     * Ids given to existing bookmarks in the version 5 step start at 1 for each instance of this
     * class.
     */
    private int nextBookmarkId = 1;

    @Override
    public void a(io.realm.g realm, long oldVersion, long newVersion) {
        aj schema = realm.m();
        // DynamicRealm exposes an editable schema
        if (oldVersion == 0) {
            if (schema.a("sdcard") != null) {
                schema.a("Sdcard").a("external_storage");
            }
            schema.a("Task").a("date_expired");
            schema.a("Queue").a("trials", "trial");
            oldVersion++;
        }
        if (oldVersion == 1) {
            schema.c("Sdcard");
            oldVersion++;
        }
        if (oldVersion == 2) {
            schema.a("TaskPart").a("task_id", int.class, PRIMARY_KEY);
            schema.a("Task").a(new ag.c() {
                @Override
                public void a(h obj) {
                    h part_schema = obj.a("part");
                    if (part_schema != null) {
                        part_schema.K();
                        obj.K();
                    }
                }
            });
            oldVersion++;
        }
        if (oldVersion == 3) {
            schema.a("Task")
                    .a("pseudonym", String.class);
            oldVersion++;
        }
        if (oldVersion == 4) {
            schema.a("Task")
                    .a("user_agent", String.class)
                    .a("from_page", String.class);

            schema.b("WebHistory")
                    .a("id", long.class, PRIMARY_KEY)
                    .a("url", String.class)
                    .a("title", String.class)
                    .a("date", Date.class)
                    .a("state", int.class)
                    .a("icon", String.class);

            schema.b("WebBookmark")
                    .a("url", String.class, PRIMARY_KEY)
                    .a("title", String.class)
                    .a("date", Date.class)
                    .a("icon", String.class);

            schema.b("WebHomepage")
                    .a("id", int.class, PRIMARY_KEY)
                    .a("url", String.class)
                    .a("title", String.class)
                    .a("icon", String.class)
                    .a("order", int.class);

            schema.b("WebMedia")
                    .a("id", int.class, PRIMARY_KEY)
                    .a("url", String.class)
                    .a("filename", String.class)
                    .a("userAgent", String.class)
                    .a("fromPage", String.class)
                    .a("size", long.class)
                    .a("mediaType", int.class)
                    .a("caughtDate", Date.class)
                    .a("tabId", int.class);

            oldVersion++;
        }
        // This is the last step and does not raise oldVersion.
        if (oldVersion == 5) {
            schema.a("WebBookmark")
                    .a("id", int.class)
                    .a(new ag.c() {
                        @Override
                        public void a(h obj) {
                            // Bookmarks are numbered in visiting order. The "bookmark" counter
                            // always holds the next free id, so three bookmarks get 1, 2 and 3 and
                            // the counter ends at 4.
                            obj.a("id", nextBookmarkId++);
                            IdGenerator.getCounters().put("bookmark", nextBookmarkId);
                        }
                    });
        }
    }

}
