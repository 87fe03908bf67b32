/*
 * Fills the queue row holder's seven text views and its pointer by id from the inflated row, and
 * releases them on unbind. Each required lookup fails with an error naming the field if the view
 * is absent or has another type, so any layout handed to it must contain every one of these ids.
 */
package com.daltano.wdm.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class QueueRecyclerViewAdapter$QueueViewHolder_ViewBinding implements Unbinder {
  private QueueRecyclerViewAdapter.QueueViewHolder target;

  public QueueRecyclerViewAdapter$QueueViewHolder_ViewBinding(QueueRecyclerViewAdapter.QueueViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'mTitle'", TextView.class);
    target.mState = Utils.findRequiredViewAsType(source, R.id.tv_state, "field 'mState'", TextView.class);
    target.mTrials = Utils.findRequiredViewAsType(source, R.id.tv_trials, "field 'mTrials'", TextView.class);
    target.mFreq = Utils.findRequiredViewAsType(source, R.id.tv_frequency, "field 'mFreq'", TextView.class);
    target.mDateAdded = Utils.findRequiredViewAsType(source, R.id.tv_date_added, "field 'mDateAdded'", TextView.class);
    target.mDateCompleted = Utils.findRequiredViewAsType(source, R.id.tv_date_completed, "field 'mDateCompleted'", TextView.class);
    target.mLabel = Utils.findRequiredViewAsType(source, R.id.tv_label, "field 'mLabel'", TextView.class);
    target.pointer = Utils.findRequiredView(source, R.id.tablet_list_pointer, "field 'pointer'");
  }

  /**
   * Throws on a second call, since target is cleared first. Nulling each field drops the holder's
   * references to the row views, including a pointer the holder may already have nulled.
   */
  @Override
  public void unbind() {
    QueueRecyclerViewAdapter.QueueViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mState = null;
    target.mTrials = null;
    target.mFreq = null;
    target.mDateAdded = null;
    target.mDateCompleted = null;
    target.mLabel = null;
    target.pointer = null;
  }
}
