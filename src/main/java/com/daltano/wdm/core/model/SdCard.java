/*
 * A stored id and path in the Sdcard table, the table DatabaseMigration removes when upgrading
 * from version 1.
 */
package com.daltano.wdm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass(name = "Sdcard")
public class SdCard extends RealmObject {

    public int id;

    public String path;

    public SdCard() {
    }

    public int getId() {
        return id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
