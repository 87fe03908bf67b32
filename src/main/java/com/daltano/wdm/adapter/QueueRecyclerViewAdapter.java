/*
 * Shows download queue entries with their state, trial count, frequency, dates and an optional
 * label, plus an optional header row at position 0 that uses the ad banner layout. It extends
 * SelectableAdapter for multi-selection and uses each entry's downloadId as a stable id. In
 * two-column mode the row whose downloadId equals selectedId is checked. Its pointer is kept only
 * when the master fragment is a FragmentQueue.
 */
package com.daltano.wdm.adapter;

import android.support.v4.app.FragmentActivity;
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
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.fragment.FragmentQueue;
import com.daltano.wdm.model.TaskEntry;
import com.daltano.wdm.widget.CheckableLinearLayout;

import java.text.DateFormat;
import java.util.List;

public class QueueRecyclerViewAdapter extends SelectableAdapter<TaskEntry, RecyclerView.ViewHolder> implements Selectable<TaskEntry> {

    /**
     * -1 leaves every row unchecked unless some entry's downloadId is -1.
     */
    public int selectedId = -1;
    private final boolean showLabels;
    /**
     * Worked out once at construction, so a later change of master fragment is not picked up. The
     * cast needs the recycler view's context to be a FragmentActivity.
     */
    private final boolean hidePointer;

    public QueueRecyclerViewAdapter(List<TaskEntry> list, RecyclerView recyclerView, boolean showLabels, boolean hasHeader) {
        super(recyclerView, list, true, hasHeader);
        // Stable ids come from getItemId, which returns downloadId for entries and 0 for the
        // header.
        setHasStableIds(true);
        this.showLabels = showLabels;
        hidePointer = !App.isTwoColumn || !(((FragmentActivity) recyclerView.getContext())
                .getSupportFragmentManager().findFragmentByTag("tag_master") instanceof FragmentQueue);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 1 ? new AdViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ad_banner_list_item, parent, false)) : new QueueViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_queue, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header row has no entry data to bind.
        if (getItemViewType(position) == 1)
            return;

        holder.itemView.setActivated(selectedPositions.get(position, false));

        TaskEntry item = getItem(position);
        QueueViewHolder viewHolder = (QueueViewHolder) holder;

        viewHolder.mTitle.setText(item.name);
        viewHolder.mState.setText(viewHolder.itemView.getContext().getString(
                R.string.queue_state,
                DownloadTask.getStatusText(viewHolder.itemView.getContext(), item.queueState),
                item.completedCount,
                item.fileCount));
        viewHolder.mTrials.setText(viewHolder.itemView.getContext().getString(R.string.trial, item.trial));
        viewHolder.mFreq.setText(viewHolder.itemView.getContext().getString(R.string.frequency, item.frequency));
        // The completed-date line is hidden when modifiedDate is null. Its text is set only when a
        // date exists, so a reused holder may keep older text while the line is hidden.
        viewHolder.mDateCompleted.setVisibility(item.modifiedDate == null ? View.GONE : View.VISIBLE);

        viewHolder.mLabel.setText(item.label);
        // The label shows only if it exists and labels are enabled for this list.
        viewHolder.mLabel.setVisibility(item.label == null || !showLabels ? View.GONE : View.VISIBLE);

        DateFormat dateFormat = DateFormat.getDateInstance();
        // The time follows the device's 12/24-hour setting, and the date uses the default locale's
        // style.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(viewHolder.itemView.getContext());
        viewHolder.mDateAdded.setText(viewHolder.itemView.getContext().getString(R.string.added_on_, timeFormat.format(item.createdDate), dateFormat.format(item.createdDate)));
        if (item.modifiedDate != null)
            viewHolder.mDateCompleted.setText(viewHolder.itemView.getContext().getString(R.string.completed_on_, timeFormat.format(item.modifiedDate), dateFormat.format(item.modifiedDate)));

        if (App.isTwoColumn) {
            CheckableLinearLayout v = (CheckableLinearLayout) viewHolder.itemView;
            v.setChecked(item.downloadId == selectedId);
            if (viewHolder.pointer != null)
                viewHolder.pointer.setVisibility(v.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == 1 ? 0L : getItem(position).downloadId;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is used only for the header at position 0 when hasHeader is set; every other
        // position is an entry row.
        return hasHeader && position == 0 ? 1 : 0;
    }

    class QueueViewHolder extends RecyclerView.ViewHolder {
        @BindView(android.R.id.title)
        TextView mTitle;
        @BindView(R.id.tv_state)
        TextView mState;
        @BindView(R.id.tv_trials)
        TextView mTrials;
        @BindView(R.id.tv_frequency)
        TextView mFreq;
        @BindView(R.id.tv_date_added)
        TextView mDateAdded;
        @BindView(R.id.tv_date_completed)
        TextView mDateCompleted;
        @BindView(R.id.tv_label)
        TextView mLabel;
        @BindView(R.id.tablet_list_pointer)
        View pointer;

        QueueViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            if (hidePointer) {
                ((LinearLayout) view).removeView(pointer);
                pointer = null;
            }
        }
    }
}
