package com.daltano.wdm.core.model;

import io.realm.ae;
import io.realm.as;

/**
 * Stored record with an id and a path; only the path has a setter.
 */
public class SdCard extends ae implements as {

    public int id;

    public String path;

    public SdCard() {
    }

    @Override
    public int a() {
        return id;
    }

    @Override
    public void a(String path) {
        this.path = path;
    }

    @Override
    public String b() {
        return path;
    }

}
