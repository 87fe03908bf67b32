package com.daltano.wdm.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;

public class FragmentBookmark_ViewBinding implements Unbinder {
  private FragmentBookmark target;

  /**
   * This assigns both views from the inflated layout. R.id.tv_empty and R.id.recycler_view must
   * exist in it.
   */
  public FragmentBookmark_ViewBinding(FragmentBookmark target, View source) {
    this.target = target;

    target.empty = butterknife.a.b.b(source, R.id.tv_empty, "field 'empty'", TextView.class);
    target.recyclerView = butterknife.a.b.b(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }
}
