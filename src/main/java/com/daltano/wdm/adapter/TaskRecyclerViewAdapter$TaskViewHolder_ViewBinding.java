/*
 * Binds the nine views of a TaskRecyclerViewAdapter.TaskViewHolder from its row by id, and unbind
 * sets all of those fields and its own holder reference to null. Every lookup is required, so
 * binding fails if the row lacks any of these ids or holds one of them with another type. After
 * unbind the binding is used up, and a second unbind throws an IllegalStateException.
 */
package com.daltano.wdm.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class TaskRecyclerViewAdapter$TaskViewHolder_ViewBinding implements Unbinder
{
    private TaskRecyclerViewAdapter.TaskViewHolder target;

    public TaskRecyclerViewAdapter$TaskViewHolder_ViewBinding(TaskRecyclerViewAdapter.TaskViewHolder target,
                                                              View source)
    {
        this.target = target;

        target.mTitle = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'mTitle'", TextView.class);
        target.mPriority = Utils.findRequiredViewAsType(source, R.id.priority, "field 'mPriority'", TextView.class);
        target.mState = Utils.findRequiredViewAsType(source, R.id.status_download, "field 'mState'", TextView.class);
        target.mSpeed = Utils.findRequiredViewAsType(source, R.id.speed, "field 'mSpeed'", TextView.class);
        target.mETA = Utils.findRequiredViewAsType(source, R.id.eta, "field 'mETA'", TextView.class);
        target.mChunkProgress = Utils.findRequiredViewAsType(source, R.id.chunk_progress, "field 'mChunkProgress'", TextView.class);
        target.handleView = Utils.findRequiredViewAsType(source, R.id.handle_order, "field 'handleView'", ImageView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_download, "field 'mProgressBar'",
                MaterialProgressBar.class);
        // The pointer is also required, so it must still be in the row when binding runs.
        // TaskViewHolder removes it only afterwards.
        target.pointer = Utils.findRequiredView(source, R.id.tablet_list_pointer, "field 'pointer'");
    }

    @Override
    public void unbind()
    {
        TaskRecyclerViewAdapter.TaskViewHolder target = this.target;
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is cleared first, which marks the binding as used up before the fields are
        // released.
        this.target = null;

        target.mTitle = null;
        target.mPriority = null;
        target.mState = null;
        target.mSpeed = null;
        target.mETA = null;
        target.mChunkProgress = null;
        target.handleView = null;
        target.mProgressBar = null;
        target.pointer = null;
    }

}
