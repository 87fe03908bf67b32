package com.daltano.wdm.adapter;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

/**
 * Binds ScheduleViewHolder fields by view id. pointer is looked up as required, so model_schedule
 * must contain tablet_list_pointer even though the holder may remove it right after binding.
 */
public class ScheduleRecyclerViewAdapter$ScheduleViewHolder_ViewBinding implements Unbinder {
  private ScheduleRecyclerViewAdapter.ScheduleViewHolder target;

  public ScheduleRecyclerViewAdapter$ScheduleViewHolder_ViewBinding(ScheduleRecyclerViewAdapter.ScheduleViewHolder target,
      View source) {
    this.target = target;

    target.mTitle = Utils.b(source, android.R.id.title, "field 'mTitle'", TextView.class);
    target.mDate = Utils.b(source, R.id.tv_sch_date, "field 'mDate'", TextView.class);
    target.mTime = Utils.b(source, R.id.tv_sch_time, "field 'mTime'", TextView.class);
    target.mLabel = Utils.b(source, R.id.tv_label, "field 'mLabel'", TextView.class);
    target.mDateAdded = Utils.b(source, R.id.tv_date_added, "field 'mDateAdded'", TextView.class);
    target.mForce = Utils.b(source, R.id.tv_pause_after, "field 'mForce'", TextView.class);
    target.switchCompat = Utils.b(source, R.id.switch_compat, "field 'switchCompat'", SwitchCompat.class);
    target.pointer = Utils.findRequiredView(source, R.id.tablet_list_pointer, "field 'pointer'");
  }
}
