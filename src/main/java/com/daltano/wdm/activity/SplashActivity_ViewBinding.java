/*
 * Wires the permission screen's android.R.id.button1 to SplashActivity.grantAccess through a
 * debouncing click listener; unbind clears both the listener and the references.
 */
package com.daltano.wdm.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  private View grantAccessView;

  public SplashActivity_ViewBinding(final SplashActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, android.R.id.button1, "method 'grantAccess'");
    grantAccessView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.grantAccess();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws because target is already null; removing the listener stops the view
    // from holding on to the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    grantAccessView.setOnClickListener(null);
    grantAccessView = null;
  }
}
