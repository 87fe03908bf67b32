/*
 * Connects DialogTaskPart's view fields to the views inside a given root view and routes the
 * enable switch's checked changes to enableRangebar. The constructor looks up each view by id, and
 * Utils raises an error naming the field if a required view is missing or has the wrong type.
 * unbind reverses this by nulling the fields and detaching the listener; it must follow the
 * constructor and be called only once.
 */
package com.daltano.wdm.dialog;

import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;
import com.appyvet.materialrangebar.RangeBar;

public class DialogTaskPart_ViewBinding implements Unbinder {
  private DialogTaskPart target;

  /**
   * Kept so unbind can still detach the listener after the target's enablePart field has been
   * nulled.
   */
  private View enablePartView;

  public DialogTaskPart_ViewBinding(final DialogTaskPart target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    View view;
    // One lookup serves both the field and the listener, so the error description names both.
    view = Utils.findRequiredView(source, R.id.enable_part, "field 'enablePart' and method 'enableRangebar'");
    target.enablePart = Utils.castView(view, R.id.enable_part, "field 'enablePart'", SwitchCompat.class);
    enablePartView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.enableRangebar(isChecked);
      }
    });
    target.rangeBar = Utils.findRequiredViewAsType(source, R.id.range_picker, "field 'rangeBar'", RangeBar.class);
    target.partPicker = Utils.findRequiredViewAsType(source, R.id.part_seek_bar, "field 'partPicker'", SeekBar.class);
    target.tvPart = Utils.findRequiredViewAsType(source, R.id.tv_part_number, "field 'tvPart'", TextView.class);
    target.tvSizeBegin = Utils.findRequiredViewAsType(source, R.id.tv_size_begin, "field 'tvSizeBegin'", TextView.class);
    target.tvSizeEnd = Utils.findRequiredViewAsType(source, R.id.tv_size_end, "field 'tvSizeEnd'", TextView.class);
    target.tvSizeRange = Utils.findRequiredViewAsType(source, R.id.tv_size_range, "field 'tvSizeRange'", TextView.class);
  }

  @Override
  public void unbind() {
    DialogTaskPart target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.enablePart = null;
    target.rangeBar = null;
    target.partPicker = null;
    target.tvPart = null;
    target.tvSizeBegin = null;
    target.tvSizeEnd = null;
    target.tvSizeRange = null;

    ((CompoundButton) enablePartView).setOnCheckedChangeListener(null);
    enablePartView = null;
  }
}
