/*
 * Lists named entries, each with its task, queue and schedule counts, on top of
 * SelectableAdapter's multi-selection. Selection shows through the row's activated state. In
 * two-column mode the row whose name equals selectedTitle is also checked and shows its pointer.
 * Rows can be re-sorted by the entries' natural order, optionally reversed.
 */
package com.daltano.wdm.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.model.NamedEntry;
import com.daltano.wdm.widget.CheckableLinearLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LabelRecyclerViewAdapter extends SelectableAdapter<NamedEntry, RecyclerView.ViewHolder> {

    /**
     * Compared with each entry's name while binding in two-column mode; null checks no row.
     */
    public String selectedTitle;

    public LabelRecyclerViewAdapter(List<NamedEntry> list, RecyclerView recyclerView) {
        super(recyclerView, list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.model_label, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Positions absent from selectedPositions default to unselected.
        viewHolder.itemView.setActivated(selectedPositions.get(position, false));

        NamedEntry item = getItem(position);
        viewHolder.mTitle.setText(item.name);
        viewHolder.mSummTask.setText(viewHolder.itemView.getContext().getString(R.string.task_count, item.taskCount));
        viewHolder.mSummQueue.setText(viewHolder.itemView.getContext().getString(R.string.queue_count, item.queueCount));
        viewHolder.mSummSchedule.setText(viewHolder.itemView.getContext().getString(R.string.schedule_count, item.scheduleCount));

        if (App.isTwoColumn) {
            CheckableLinearLayout v = (CheckableLinearLayout) viewHolder.itemView;
            v.setChecked(item.name.equals(selectedTitle));
            if (viewHolder.pointer != null)
                viewHolder.pointer.setVisibility(v.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Duplicate names among the selected entries collapse into one element of the set.
     */
    public Set<String> getSelectedNames() {
        Set<String> names = new HashSet<>(getSelectedCount());
        for (NamedEntry entry : getSelectedItems()) {
            names.add(entry.name);
        }
        return names;
    }

    public void sortItems(int order) {
        // Sorts in place by NamedEntry's own ordering; any order other than 2 leaves the list
        // ascending.
        Collections.sort(getItems());
        // order 2 reverses the sorted list
        if (order == 2)
            Collections.reverse(getItems());
        // After the list is reordered, the view is fully refreshed and scrolled back to the first
        // row.
        resortItems();
        notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    ////////////// Static class ///////////////

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(android.R.id.title)
        TextView mTitle;
        @BindView(android.R.id.text1)
        TextView mSummTask;
        @BindView(android.R.id.text2)
        TextView mSummQueue;
        @BindView(android.R.id.summary)
        TextView mSummSchedule;
        @BindView(R.id.tablet_list_pointer)
        View pointer;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            // Outside two-column mode the pointer is taken out of the row layout and nulled, which
            // is why binding checks it for null before use.
            if (!App.isTwoColumn) {
                ((LinearLayout) view).removeView(pointer);
                pointer = null;
            }
        }
    }
}
