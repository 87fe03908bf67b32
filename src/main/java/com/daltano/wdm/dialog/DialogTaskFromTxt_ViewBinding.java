/*
 * Connects a DialogTaskFromTxt instance to its layout through the ButterKnife Unbinder contract.
 * Four required views go into the dialog's fields, and the browse button gets a debounced click
 * listener that calls browse. unbind may be called once; it nulls those fields and drops the
 * stored button reference.
 */
package com.daltano.wdm.dialog;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class DialogTaskFromTxt_ViewBinding implements Unbinder {
  private DialogTaskFromTxt target;

  private View viewBrowseDir;

  public DialogTaskFromTxt_ViewBinding(final DialogTaskFromTxt target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing under source or the view has another type.
    target.tvPath = Utils.findRequiredViewAsType(source, R.id.tv_dir_path, "field 'tvPath'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.downloadNow = Utils.findRequiredViewAsType(source, R.id.download_now, "field 'downloadNow'", CheckBox.class);
    target.privateBox = Utils.findRequiredViewAsType(source, R.id.private_box, "field 'privateBox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_browse_dir, "method 'browse'");
    viewBrowseDir = view;
    // Debouncing drops repeat clicks that arrive before the previous one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.browse();
      }
    });
  }

  @Override
  public void unbind() {
    DialogTaskFromTxt target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPath = null;
    target.toolbar = null;
    target.downloadNow = null;
    target.privateBox = null;

    viewBrowseDir = null;
  }
}
