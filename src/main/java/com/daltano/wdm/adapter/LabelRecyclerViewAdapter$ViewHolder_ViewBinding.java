package com.daltano.wdm.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

/**
 * Binds ViewHolder fields by view id. pointer is looked up as required, so model_label must
 * contain tablet_list_pointer even though release builds remove it afterwards.
 */
public class LabelRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LabelRecyclerViewAdapter.ViewHolder target;

  public LabelRecyclerViewAdapter$ViewHolder_ViewBinding(LabelRecyclerViewAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.b(source, android.R.id.title, "field 'mTitle'", TextView.class);
    target.mSummTask = Utils.b(source, android.R.id.text1, "field 'mSummTask'", TextView.class);
    target.mSummQueue = Utils.b(source, android.R.id.text2, "field 'mSummQueue'", TextView.class);
    target.mSummSchedule = Utils.b(source, android.R.id.summary, "field 'mSummSchedule'", TextView.class);
    target.pointer = Utils.findRequiredView(source, R.id.tablet_list_pointer, "field 'pointer'");
  }
}
