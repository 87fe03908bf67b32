/*
 * Shows schedule entries with their date, time, added date, force-pause length, label and an
 * on/off switch, plus an optional header row at position 0 that uses the ad banner layout. Row
 * clicks go to the OnScheduleClickListener. Switch taps are handled in the holder and sent as a
 * local broadcast to start or stop that schedule. Starting a selection locks every switch on later
 * binds, and in two-column mode the row whose downloadId equals selectedId is checked.
 */
package com.daltano.wdm.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.fragment.FragmentSchedule;
import com.daltano.wdm.model.DateEntry;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScheduleRecyclerViewAdapter extends SelectableAdapter<DateEntry, RecyclerView.ViewHolder> implements Selectable<DateEntry> {

    /**
     * Set by toggleSelection; while it is true, each bind disables the row's switch.
     */
    public boolean locked;
    public int selectedId = -1;
    private boolean showLabels, hidePointer;
    /**
     * Called without a null check on every row click, so it must be supplied.
     */
    private final OnScheduleClickListener clickListener;

    public ScheduleRecyclerViewAdapter(List<DateEntry> list, RecyclerView recyclerView,
                                       boolean showLabels, boolean hasHeader, OnScheduleClickListener listener) {
        super(recyclerView, list, true, hasHeader);
        setHasStableIds(true);
        this.showLabels = showLabels;
        this.clickListener = listener;
        // Computed once at construction. The pointer stays only in two-column mode when the
        // fragment tagged tag_master is a FragmentSchedule, and the cast needs a FragmentActivity
        // context.
        hidePointer = !App.isTwoColumn || !(((FragmentActivity) recyclerView.getContext())
                .getSupportFragmentManager().findFragmentByTag("tag_master") instanceof FragmentSchedule);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 1 ? new AdViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ad_banner_list_item, parent, false)) : new ScheduleViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_schedule, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 1)
            return;

        holder.itemView.setActivated(selectedPositions.get(position, false));

        final DateEntry entry = getItem(position);
        final Context context = holder.itemView.getContext();
        final ScheduleViewHolder viewHolder = (ScheduleViewHolder) holder;

        // With showLabels the title is the bare name. Otherwise it is prefixed with [task] when
        // taskId is nonzero, and with [queue] when it is 0.
        viewHolder.mTitle.setText(showLabels ? entry.name : '[' + context.getString(entry.taskId != 0 ? R.string.task : R.string.queue) + "] " + entry.name);
        viewHolder.mDate.setText(entry.formattedDate);
        viewHolder.mTime.setText(entry.formattedTime);

        // pauseSeconds is the force-pause duration. A value of 0 hides the line, but its text is still
        // set.
        viewHolder.mForce.setVisibility(entry.pauseSeconds == 0 ? View.GONE : View.VISIBLE);
        viewHolder.mForce.setText(context.getString(R.string.force_pause_after_, FormatUtils.formatDuration(context, entry.pauseSeconds)));

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        viewHolder.mDateAdded.setText(context.getString(R.string.added_on_, timeFormat.format(entry.date), DateFormat.getDateInstance().format(entry.date)));
        viewHolder.mLabel.setVisibility(showLabels && entry.label != null ? View.VISIBLE : View.GONE);
        viewHolder.mLabel.setText(entry.label);

        // && binds before ||, so the switch is disabled when the adapter is locked, or when the
        // schedule is off and its time is at most 59 s away or already past. Example: an off entry
        // due in 30 s has timestamp <= now + 59000, so it cannot be switched back on.
        boolean disable = locked || !entry.enabled && entry.timestamp <= System.currentTimeMillis() + 59000;
        viewHolder.switchCompat.setEnabled(!disable);
        viewHolder.switchCompat.setChecked(entry.enabled);
        // The tag carries the entry to ScheduleViewHolder.onClick, which reads it back from the
        // switch.
        viewHolder.switchCompat.setTag(entry);
        // The listener is replaced on every bind so it holds this row's entry. getAdapterPosition
        // gives the row's position at click time rather than the position it was bound at.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onScheduleClick((CheckableLinearLayout) view, entry, viewHolder.getAdapterPosition());
            }
        });

        if (App.isTwoColumn) {
            CheckableLinearLayout v = (CheckableLinearLayout) viewHolder.itemView;
            v.setChecked(entry.downloadId == selectedId);
            if (viewHolder.pointer != null)
                viewHolder.pointer.setVisibility(v.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
    }


    @Override
    public void toggleSelection(int position) {
        // Entering selection locks the switches for later binds before the base class updates the
        // selection.
        locked = true;
        super.toggleSelection(position);
    }

    @Override
    public long getItemId(int position) {
        // downloadId doubles as the stable id; the header gets 0.
        return getItemViewType(position) == 1 ? 0L : getItem(position).downloadId;
    }

    @Override
    public int getItemViewType(int position) {
        return hasHeader && position == 0 ? 1 : 0;
    }

    class ScheduleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(android.R.id.title)
        TextView mTitle;
        @BindView(R.id.tv_sch_date)
        TextView mDate;
        @BindView(R.id.tv_sch_time)
        TextView mTime;
        @BindView(R.id.tv_label)
        TextView mLabel;
        @BindView(R.id.tv_date_added)
        TextView mDateAdded;
        @BindView(R.id.tv_pause_after)
        TextView mForce;
        @BindView(R.id.switch_compat)
        SwitchCompat switchCompat;
        @BindView(R.id.tablet_list_pointer)
        View pointer;

        ScheduleViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            // The holder itself handles switch taps; the row click is wired separately in
            // onBindViewHolder.
            switchCompat.setOnClickListener(this);

            if (hidePointer) {
                ((LinearLayout) view).removeView(pointer);
                pointer = null;
            }
        }

        @Override
        public void onClick(View v) {
            DateEntry entry = (DateEntry) v.getTag();
            // By now isChecked holds the state after the tap. Turning off a schedule due within 59
            // s disables the switch at once, which matches the rule applied in onBindViewHolder.
            if (!switchCompat.isChecked() && entry.timestamp <= System.currentTimeMillis() + 59000)
                switchCompat.setEnabled(false);

            // The action and the extra share the same key. The Parcelable casts make the
            // conditional use putExtra's Parcelable overload, and the id list holds only this
            // entry's downloadId.
            LocalBroadcastManager.getInstance(v.getContext())
                    .sendBroadcast(new Intent("receive_task_from_activity_to_service")
                            .putExtra("receive_task_from_activity_to_service", switchCompat.isChecked() ? (Parcelable) ActionType.SCHEDULE_NOW : (Parcelable) ActionType.STOP_SCHEDULE)
                            .putIntegerArrayListExtra("schedule_id", new ArrayList<>(Collections.singletonList(entry.downloadId))));
        }
    }

    /**
     * Receives the clicked row as a CheckableLinearLayout, together with its entry and its current
     * adapter position.
     */
    public interface OnScheduleClickListener {
        void onScheduleClick(CheckableLinearLayout view, DateEntry entry, int position);
    }
}
