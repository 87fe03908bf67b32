/*
 * A persisted byte range of a download: start and end bound it, getLength returns end minus start,
 * and index numbers the range. Example: start 2,048 and end 6,144 give a length of 4,096 bytes.
 */
package com.daltano.wdm.core.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmField;

public class Chunk extends RealmObject {

    @RealmField("index")
    public int attempts;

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
     * Copies the index, start and end, but not attempts.
     */
    public Chunk copy() {
        Chunk chunk = new Chunk(getIndex());
        chunk.setStart(getStart());
        chunk.setEnd(getEnd());
        return chunk;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getLength() {
        return getEnd() - getStart();
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Returns the index as decimal text, so index 3 becomes "3".
     */
    public String getIndexText() {
        return getIndex() + "";
    }

    public int getIndex() {
        return index;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return getIndex() + "=> " + getStart() + " -- " + getEnd();
    }

}
