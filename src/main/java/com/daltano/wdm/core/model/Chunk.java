package com.daltano.wdm.core.model;

import io.realm.ae;
import io.realm.ao;

/**
 * Byte range of one segment, identified by its index. getLength() is end minus start, so 1,000 to
 * 5,000 gives 4,000.
 */
public class Chunk extends ae implements ao {

    public int id;

    public int index;

    public long start;

    public long end;

    public Chunk() {
    }

    public Chunk(int index) {
        setIndex(index);
    }

    /**
     * Copies the index, start and end, but not id.
     */
    public Chunk copy() {
        Chunk chunk = new Chunk(d());
        chunk.a(e());
        chunk.b(f());
        return chunk;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void a(long start) {
        this.start = start;
    }

    public long getLength() {
        return f() - e();
    }

    @Override
    public void b(long end) {
        this.end = end;
    }

    public String getIndexText() {
        return d() + "";
    }

    @Override
    public int d() {
        return index;
    }

    @Override
    public long e() {
        return start;
    }

    @Override
    public long f() {
        return end;
    }

    @Override
    public String toString() {
        return d() + "=> " + e() + " -- " + f();
    }

}
