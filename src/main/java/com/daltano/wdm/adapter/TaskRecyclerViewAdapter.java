/*
 * Shows download progress entries as task rows, with an optional ad banner as the header row, on
 * top of the selection, sorting and id mapping that SelectableAdapter provides. Each bind turns an
 * entry's status, size, progress, speed, ETA and date into the row's texts, the progress bar's
 * mode and which views are visible. Rows can be dragged into a manual order through onItemMove,
 * and turning manual order off saves the current list order to the task in Realm. In a two-column
 * layout with a FragmentTask master, the row whose downloadId equals selectedTaskId is checked and
 * shows its pointer.
 */
package com.daltano.wdm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.fragment.FragmentTask;
import com.daltano.wdm.helper.Highlightable;
import com.daltano.wdm.helper.ItemTouchAdapter;
import com.daltano.wdm.helper.OnStartDragListener;
import com.daltano.wdm.model.ProgressEntry;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class TaskRecyclerViewAdapter extends SelectableAdapter<ProgressEntry, RecyclerView.ViewHolder> implements ItemTouchAdapter {

    /**
     * Read on each bind. When showPriority is also set, rows show a drag handle.
     */
    public boolean manualOrder;
    /**
     * Shows each row's number and is needed for the manualOrder drag handle to appear.
     */
    public boolean showPriority;

    /**
     * The downloadId of the checked row in two-column mode, -1 by default.
     */
    public int selectedTaskId = -1;
    /**
     * When set, new holders drop their pointer view and binds skip the checked state.
     */
    public boolean hidePointer;

    private final OnStartDragListener dragListener;

    public TaskRecyclerViewAdapter(List<ProgressEntry> itemList, final RecyclerView recyclerView, OnStartDragListener dragListener, boolean sort, boolean header)
    {
        super(recyclerView, itemList, sort, header);
        // Stable ids come from getItemId: 0 for the header and the downloadId for every other row.
        setHasStableIds(true);
        this.dragListener = dragListener;
        // The pointer is kept only in two-column mode with a FragmentTask under the tag
        // "tag_master". The RecyclerView's context must be a FragmentActivity for this cast to
        // work.
        hidePointer = !App.isTwoColumn || !(((FragmentActivity) recyclerView.getContext()).getSupportFragmentManager().findFragmentByTag("tag_master") instanceof FragmentTask);
    }

    @Override
    public long getItemId(int position)
    {
        return getItemViewType(position) == 1 ? 0 : getItem(position).downloadId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The header is an ad holder with nothing to bind.
        if(getItemViewType(position) == 1) return;
        final TaskViewHolder vh = (TaskViewHolder) holder;
        // The activated state shows whether this adapter position is selected.
        vh.itemView.setActivated(selectedPositions.get(position, false));

        boolean isItemMoving = false;
        ProgressEntry progressEntry = getItem(position);
        vh.mTitle.setText(progressEntry.name);
        // The bar is indeterminate for statuses 6 and 7, for any status with bit 0x10 set, and for
        // status 3 while the size is still 0.
        if(progressEntry.status == 7 || progressEntry.status == 6
                || (progressEntry.status & 0x10) != 0
                || (progressEntry.size == 0 && progressEntry.status == 3))
            vh.mProgressBar.setIndeterminate(true);
        else vh.mProgressBar.setIndeterminate(false);

        vh.mProgressBar.setProgress((int) progressEntry.progress);

        Context c = holder.itemView.getContext();
        String stateInfo;
        // Statuses 2 and 8 add the size to the status text, and statuses 3, 4, 5 and 9 add the
        // percent and the size. Any of these with a size of 0 shows only the status through
        // task_state_1. Status 7 also marks the item as moving.
        switch (progressEntry.status)
        {
            default: stateInfo = TaskStatus.getStatusText(c, progressEntry.status); break;
            case 2:
            case 8:
                if(progressEntry.size > 0) stateInfo = holder.itemView.getContext().getString(R.string.task_state_2,
                        TaskStatus.getStatusText(c, progressEntry.status),
                        Formatter.formatFileSize(c, progressEntry.size));
                else stateInfo = holder.itemView.getContext().getString(R.string.task_state_1,
                        TaskStatus.getStatusText(c, progressEntry.status));
                break;

            case 3:
            case 4:
            case 5:
            case 9:
                if(progressEntry.size > 0) stateInfo = holder.itemView.getContext().getString(R.string.task_state_3,
                        TaskStatus.getStatusText(c, progressEntry.status),
                        FormatUtils.formatPercent(progressEntry.progress),
                        Formatter.formatFileSize(c, progressEntry.size));
                else stateInfo = holder.itemView.getContext().getString(R.string.task_state_1,
                        TaskStatus.getStatusText(c, progressEntry.status));
                break;

            case 7:
                isItemMoving = true;
                stateInfo = TaskStatus.getStatusText(c, progressEntry.status);
                break;
        }

        vh.mState.setText(stateInfo);

        // only items larger than 12 MB show their part progress while moving
        final boolean showOnlyPart = isItemMoving && progressEntry.size > 12582912L;
        // The speed shows while the status is 3 or while a large item is moving, and is hidden
        // otherwise.
        vh.mSpeed.setVisibility(progressEntry.status != 3 && !showOnlyPart ? View.GONE : View.VISIBLE);
        // An empty speedText falls back to a formatted zero speed.
        vh.mSpeed.setText(progressEntry.speedText.length() == 0 ? FormatUtils.formatSpeed(c, 0L) : progressEntry.speedText);

        // && binds tighter than ||, so the ETA shows for status 3 with a known size, or for any
        // large item that is moving.
        vh.mETA.setVisibility(progressEntry.size > 0 && progressEntry.status == 3 || showOnlyPart ? View.VISIBLE : View.GONE);
        // The etaText goes into the ETA view. An empty etaText shows the "unknown" string.
        vh.mETA.setText(progressEntry.etaText.length() == 0 ? c.getString(R.string.unknown) : progressEntry.etaText);

        String chunkInfo;
        if(showOnlyPart) chunkInfo = progressEntry.partProgress;
        else chunkInfo = DateFormat.getDateInstance().format(progressEntry.createdDate);
        vh.mChunkProgress.setText(chunkInfo);

        if(showPriority)
        {
            vh.mPriority.setVisibility(View.VISIBLE);
            // The number is the adapter position plus one, so position 0 shows "1".
            vh.mPriority.setText(String.format("%s", position + 1));
            if(manualOrder)
            {
                vh.handleView.setVisibility(View.VISIBLE);
                vh.handleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Only ACTION_DOWN starts the drag. Returning false leaves the event
                        // unconsumed.
                        if(event.getAction() == MotionEvent.ACTION_DOWN) dragListener.onStartDrag(vh);
                        return false;
                    }
                });
            }
            else vh.handleView.setVisibility(View.GONE);
        }

        if(App.isTwoColumn && !hidePointer)
        {
            CheckableLinearLayout linearLayout = (CheckableLinearLayout) vh.itemView;
            // Only the row for selectedTaskId is checked. Its pointer becomes visible, while the
            // other rows keep the pointer's space as INVISIBLE.
            linearLayout.setChecked(progressEntry.downloadId == selectedTaskId);
            // The pointer is null in holders that were built while hidePointer was true.
            if(vh.pointer != null) vh.pointer.setVisibility(!linearLayout.isChecked() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setManualOrder(boolean manualOrder)
    {
        this.manualOrder = manualOrder;
        // Turning manual order on only redraws the rows so their handles appear.
        if(manualOrder) notifyDataSetChanged();
        else
        {
            // This Realm instance is opened here and closed in onSuccess.
            final Realm realm = Realm.getDefaultInstance();
            // The list is copied here on the UI thread, which alone changes it, because the
            // transaction below runs on a background thread.
            final List<ProgressEntry> items = new ArrayList<>(getItems());
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm)
                {
                    // The task is the one whose tasks list holds the first item's id, so the list
                    // needs at least one item, and all of its items are written into that task.
                    DownloadTask task = realm.where(DownloadTask.class).equalTo("tasks.id", items.get(0).downloadId).findFirst();
                    // The task's items are cleared and added again in the adapter's order, so
                    // Realm stores the order left by the drags.
                    task.getItems().clear();
                    for(int i = 0; i < items.size(); i++)
                    {
                        ProgressEntry entry = items.get(i);
                        task.addItem(realm.where(DownloadItem.class).equalTo("id", entry.downloadId).findFirst());
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess()
                {
                    realm.close();
                    // The redraw runs after the save, so rows lose their handles only once the new
                    // order is stored.
                    notifyDataSetChanged();
                }
            });
        }
    }


    @Override
    public int getItemViewType(int position)
    {
        // Type 1 is the header at position 0 when hasHeader is set. Every other position is type
        // 0.
        return hasHeader && position == 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Type 1 gets the ad banner layout, and its holder starts loading an ad when it is
        // created.
        if(viewType == 1) return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_banner_list_item, parent, false));
        else return new TaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.model_task, parent, false));
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // The backing list is swapped directly, so the new order is what getItems() returns and
        // what setManualOrder saves. The header shifts adapter positions by one, and the id map
        // follows the new order.
        Collections.swap(getItems(), hasHeader ? fromPosition - 1 : fromPosition, hasHeader ? toPosition - 1 : toPosition);
        rebuildIdMap();
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Dismissal leaves the list unchanged.
     */
    @Override
    public void onItemDismiss(int position) {}

    /**
     * An inner class, so the constructor can read the adapter's hidePointer.
     */
    class TaskViewHolder extends RecyclerView.ViewHolder implements Highlightable {

        @BindView(android.R.id.title)
        TextView mTitle;

        @BindView(R.id.priority)
        TextView mPriority;

        @BindView(R.id.status_download)
        TextView mState;

        @BindView(R.id.speed)
        TextView mSpeed;

        @BindView(R.id.eta)
        TextView mETA;

        @BindView(R.id.chunk_progress)
        TextView mChunkProgress;

        @BindView(R.id.handle_order)
        ImageView handleView;

        @BindView(R.id.progress_download)
        MaterialProgressBar mProgressBar;

        @BindView(R.id.tablet_list_pointer)
        View pointer;

        TaskViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // This runs after ButterKnife.bind because the binding requires the pointer view. Only
            // then is the pointer removed from the row's LinearLayout and its field set to null.
            if(hidePointer)
            {
                ((LinearLayout) this.itemView).removeView(pointer);
                pointer = null;
            }
        }

        @Override
        public void onItemSelected()
        {
            // A light gray background marks the highlighted state, and onItemClear resets it to
            // transparent.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear()
        {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

}
