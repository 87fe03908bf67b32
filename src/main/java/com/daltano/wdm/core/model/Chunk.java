package com.daltano.wdm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmField;

/**
 * Byte range of one segment, identified by its index. getLength() is end minus start, so 1,000 to
 * 5,000 gives 4,000.
 */
public class Chunk extends RealmObject {

    @RealmField("index")
    public int id;

    @RealmField("id")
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

    public int getId() { return d(); }

    public int getIndex() { return d(); }

    public long getStart() { return e(); }

    public void setFrom(long start) { a(start); }

    public long getEnd() { return f(); }

    public long getTo() { return f(); }

    public void setTo(long end) { b(end); }

    public long getDownloadedBytes() { return e(); }

    public void setDownloadedBytes(long downloaded) { a(downloaded); }

    public void setIndex(int index) {
        this.index = index;
    }

    public void a(long start) {
        this.start = start;
    }

    public long getLength() {
        return f() - e();
    }

    public void b(long end) {
        this.end = end;
    }

    public String getIndexText() {
        return d() + "";
    }

    public int d() {
        return index;
    }

    public long e() {
        return start;
    }

    public long f() {
        return end;
    }

    @Override
    public String toString() {
        return d() + "=> " + e() + " -- " + f();
    }

}
