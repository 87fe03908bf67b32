/*
 * Binds the label row holder's four text views and its pointer by id from the inflated row, and
 * clears them again on unbind. Each lookup fails with an error naming the field when the view is
 * missing or is of another type.
 */
package com.daltano.wdm.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class LabelRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LabelRecyclerViewAdapter.ViewHolder target;

  public LabelRecyclerViewAdapter$ViewHolder_ViewBinding(LabelRecyclerViewAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'mTitle'", TextView.class);
    target.mSummTask = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mSummTask'", TextView.class);
    target.mSummQueue = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'mSummQueue'", TextView.class);
    target.mSummSchedule = Utils.findRequiredViewAsType(source, android.R.id.summary, "field 'mSummSchedule'", TextView.class);
    target.pointer = Utils.findRequiredView(source, R.id.tablet_list_pointer, "field 'pointer'");
  }

  /**
   * A second call throws, because target is cleared on the first. Nulling the holder's fields
   * drops its references to the row's views.
   */
  @Override
  public void unbind() {
    LabelRecyclerViewAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mSummTask = null;
    target.mSummQueue = null;
    target.mSummSchedule = null;
    target.pointer = null;
  }
}
