/*
 * Fills the schedule row holder's text views, its on/off switch and its pointer by id from the
 * inflated row, and clears them on unbind. Each required lookup fails with an error naming the
 * field if the id is missing or the view has another type, so the switch view must be a
 * SwitchCompat.
 */
package com.daltano.wdm.adapter;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class ScheduleRecyclerViewAdapter$ScheduleViewHolder_ViewBinding implements Unbinder {
  private ScheduleRecyclerViewAdapter.ScheduleViewHolder target;

  public ScheduleRecyclerViewAdapter$ScheduleViewHolder_ViewBinding(ScheduleRecyclerViewAdapter.ScheduleViewHolder target,
      View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'mTitle'", TextView.class);
    target.mDate = Utils.findRequiredViewAsType(source, R.id.tv_sch_date, "field 'mDate'", TextView.class);
    target.mTime = Utils.findRequiredViewAsType(source, R.id.tv_sch_time, "field 'mTime'", TextView.class);
    target.mLabel = Utils.findRequiredViewAsType(source, R.id.tv_label, "field 'mLabel'", TextView.class);
    target.mDateAdded = Utils.findRequiredViewAsType(source, R.id.tv_date_added, "field 'mDateAdded'", TextView.class);
    target.mForce = Utils.findRequiredViewAsType(source, R.id.tv_pause_after, "field 'mForce'", TextView.class);
    target.switchCompat = Utils.findRequiredViewAsType(source, R.id.switch_compat, "field 'switchCompat'", SwitchCompat.class);
    target.pointer = Utils.findRequiredView(source, R.id.tablet_list_pointer, "field 'pointer'");
  }

  /**
   * Throws on a second call, because target is cleared first. Nulling each field, the switch
   * included, drops the holder's references to the row's views.
   */
  @Override
  public void unbind() {
    ScheduleRecyclerViewAdapter.ScheduleViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mDate = null;
    target.mTime = null;
    target.mLabel = null;
    target.mDateAdded = null;
    target.mForce = null;
    target.switchCompat = null;
    target.pointer = null;
  }
}
