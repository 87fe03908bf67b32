/*
 * Keeps a list of sortable download entries behind a RecyclerView. An optional header row at
 * adapter position 0 shifts every item down by one. The selection is a set of adapter positions,
 * and idToPosition maps each downloadId to its adapter position. Each change to the list's order
 * or content rebuilds or clears that map. Sorting gives every item the sort mode, sorts with the
 * items' own comparison, and reverses the result for modes 2, 3, 6 and 8. resortItems and
 * removeSelected both drop the selection, because positions change.
 */
package com.daltano.wdm.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.daltano.wdm.model.DownloadEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class SelectableAdapter<M extends DownloadEntry & Comparable, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements Selectable<M>
{
    /**
     * Keys are adapter positions, so with a header they start at 1. Only true values are kept, so
     * the array's size is the selection count.
     */
    final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    /**
     * Starts at 4 and changes only through setSortMode, which re-sorts at once.
     */
    private int sortMode = 4;
    final List<M> items;
    final SparseIntArray idToPosition;
    final RecyclerView recyclerView;
    public final boolean hasHeader;

    SelectableAdapter(RecyclerView recyclerView, List<M> items)
    {
        // This constructor sorts the given list and has no header.
        this(recyclerView, items, true, false);
    }

    SelectableAdapter(RecyclerView recyclerView, List<M> items, boolean sort, boolean hasHeader)
    {
        if(sort)
        {
            // This sort uses the items' current sort mode, because setSortMode runs only in
            // resortItems.
            Collections.sort(items);
            // these sort modes show the items in descending order
            switch(sortMode)
            {
                case 2: case 3: case 6: case 8: Collections.reverse(items);
            }
        }
        this.items = items;
        this.recyclerView = recyclerView;
        this.hasHeader = hasHeader;
        // The map is sized for the list and filled at once, so positionOf works as soon as the
        // adapter is built.
        idToPosition = new SparseIntArray(items.size());
        rebuildIdMap();
    }

    /**
     * Each item gets the sort mode through setSortMode before sorting. The selection is dropped
     * because positions change.
     */
    public void resortItems()
    {
        for(M item : items) item.setSortMode(sortMode);
        idToPosition.clear();
        selectedPositions.clear();
        Collections.sort(items);

        switch(sortMode)
        {
            case 2: case 3: case 6: case 8: Collections.reverse(items);
        }
        rebuildIdMap();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // The header adds one row, so 5 items give 6 rows.
        return hasHeader ? items.size() + 1 : items.size();
    }

    public void removeIds(Collection<Integer> ids)
    {
        if(ids.isEmpty()) return;
        List<Integer> actualPositions = new ArrayList<>(ids.size());
        // Each value is looked up as a downloadId and turned into a list index. Removing from the
        // highest index down keeps earlier removals from shifting later ones. An id that is not in
        // the map gives a negative index and removes nothing.
        for(int id : ids) actualPositions.add(idToPosition.get(id, -1) - (hasHeader ? 1 : 0));

        Collections.sort(actualPositions, Collections.reverseOrder());
        for(int i : actualPositions) if(i >= 0) items.remove(i);
        // Cleared before the rebuild because rebuildIdMap only puts entries, so the ids of removed
        // items would otherwise stay mapped.
        idToPosition.clear();
        rebuildIdMap();
        notifyDataSetChanged();
    }

    public void addItems(List<M> list)
    {
        if(list.isEmpty()) return;
        items.addAll(list);
        // The first new item's sortMode decides. Nonzero re-sorts everything, and 0 keeps the items
        // in append order.
        if(list.get(0).sortMode != 0) resortItems();
        else
        {
            idToPosition.clear();
            rebuildIdMap();
            notifyDataSetChanged();
        }
    }

    public void clearItems()
    {
        // No change is notified here, so the view keeps its old rows until something notifies the
        // adapter.
        items.clear();
        idToPosition.clear();
        selectedPositions.clear();
    }

    public void selectAll()
    {
        // Selection starts after the header. With 5 items and a header, count is 6 and positions 1
        // to 5 are selected.
        int count = this.getItemCount(), start = hasHeader ? 1 : 0;
        for (int i = start; i < count; i++) selectedPositions.put(i, true);
        // After the loop the selection holds every item row, so the changed range runs from start
        // and is as long as the item count.
        notifyItemRangeChanged(start, selectedPositions.size());
    }

    public void setSortMode(int sortMode)
    {
        this.sortMode = sortMode;
        resortItems();
    }

    public void toggleSelection(int position)
    {
        // A deselected position is deleted rather than set to false, which keeps the array's size
        // equal to the selection count.
        if(selectedPositions.get(position, false)) selectedPositions.delete(position);
        else selectedPositions.put(position, true);
        notifyItemChanged(position);
    }

    @Override
    public ArrayList<Integer> getSelectedIds()
    {
        ArrayList<Integer> items = new ArrayList<>(getSelectedCount());
        // Positions come in ascending order, so the ids follow list order, and getItem takes care
        // of the header offset.
        for(int selectedPosition : getSelectedPositions())
            items.add(getItem(selectedPosition).downloadId);
        return items;
    }

    public ArrayList<Integer> getSelectedPositions()
    {
        ArrayList<Integer> items = new ArrayList<>(selectedPositions.size());
        // The result is sorted ascending, so callers get the positions in list order.
        for(int i = 0; i < selectedPositions.size(); i++) items.add(selectedPositions.keyAt(i));
        Collections.sort(items);
        return items;
    }

    public int positionOf(int id)
    {
        // Returns an adapter position that counts the header, or -1 for an id that is not mapped.
        return idToPosition.get(id, -1);
    }

    public M getItem(int position)
    {
        // Takes an adapter position. With a header, position 1 is list index 0.
        return items.get(hasHeader ? position - 1 : position);
    }

    @Override
    public List<M> getSelectedItems()
    {
        List<M> items = new ArrayList<>(getSelectedCount());
        for(int selectedPosition : getSelectedPositions())
            items.add(getItem(selectedPosition));
        return items;
    }

    @Override
    public int getSelectedCount()
    {
        return selectedPositions.size();
    }

    public M getItemById(int id)
    {
        int position = positionOf(id);
        // A position of -1 means the id is not in the map, so the result is null.
        return position == -1 ? null : getItem(position);
    }

    public void clearSelection()
    {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public boolean removeSelected()
    {
        List<Integer> selectedPositions = getSelectedPositions();
        // Removal runs in descending order so that earlier indices stay valid. With selected
        // positions 2 and 4, position 4 is removed before position 2, each minus one when there is
        // a header.
        Collections.reverse(selectedPositions);
        for(int p : selectedPositions) items.remove(hasHeader ? p - 1 : p);
        this.selectedPositions.clear();
        idToPosition.clear();
        rebuildIdMap();
        notifyDataSetChanged();
        // Returns true when no items are left, for example after every row was selected and
        // removed.
        return items.isEmpty();
    }

    public List<M> getItems()
    {
        // This is the adapter's own list, so changes made through it skip the id map and the
        // change notifications.
        return items;
    }

    final void rebuildIdMap() {
        int count = getItemCount(), start = hasHeader ? 1 : 0;
        // Adapter position i maps to list index i - start, so with a header the first item gets
        // position 1.
        for(int i = start; i < count; i++) idToPosition.put(items.get(i - start).downloadId, i);
    }

}
