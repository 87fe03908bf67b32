/*
 * Finds the bookmark fragment's empty-state TextView and RecyclerView by id in the inflated view
 * and assigns them to its fields; unbind sets both fields back to null.
 */
package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;

public class FragmentBookmark_ViewBinding implements Unbinder {
  private FragmentBookmark target;

  public FragmentBookmark_ViewBinding(FragmentBookmark target, View source) {
    this.target = target;

    target.empty = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'empty'", TextView.class);
    target.recyclerView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FragmentBookmark target = this.target;
    // Because the first unbind clears target, a second call throws instead of touching the
    // fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.empty = null;
    target.recyclerView = null;
  }
}
