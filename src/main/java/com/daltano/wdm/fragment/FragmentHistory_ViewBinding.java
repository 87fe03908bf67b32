/*
 * ButterKnife binding for FragmentHistory: the constructor fills empty and recyclerView from the
 * inflated view and fails if either view is missing, and unbind clears them once and throws on a
 * second call.
 */
package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;

public class FragmentHistory_ViewBinding implements Unbinder {
  private FragmentHistory target;

  public FragmentHistory_ViewBinding(FragmentHistory target, View source) {
    this.target = target;

    target.empty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'empty'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FragmentHistory target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.empty = null;
    target.recyclerView = null;
  }
}
