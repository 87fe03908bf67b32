/*
 * Exposes a list's current selection as download ids, as items and as a count.
 */
package com.daltano.wdm.adapter;

import com.daltano.wdm.model.DownloadEntry;

import java.util.ArrayList;
import java.util.List;

public interface Selectable<M extends DownloadEntry>
{
    ArrayList<Integer> getSelectedIds();

    List<M> getSelectedItems();

    int getSelectedCount();
}
