/*
 * Wires IntroActivity's annotated fields and its click handler to views found under a source view,
 * and clears them again in unbind. The constructor looks up the pager, the indicator and the
 * button as required views, then sends button clicks through a debouncing listener to
 * startNextPage.
 */
package com.daltano.wdm.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;
import com.rd.PageIndicatorView;

public class IntroActivity_ViewBinding implements Unbinder {
  private IntroActivity target;

  private View btnNextView;

  public IntroActivity_ViewBinding(final IntroActivity target, View source) {
    this.target = target;

    View view;
    target.pager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'pager'", ViewPager.class);
    target.pageIndicatorView = Utils.findRequiredViewAsType(source, android.R.id.tabs, "field 'pageIndicatorView'", PageIndicatorView.class);
    view = Utils.findRequiredView(source, android.R.id.button1, "field 'btnNext' and method 'startNextPage'");
    target.btnNext = Utils.castView(view, android.R.id.button1, "field 'btnNext'", Button.class);
    // Kept so that unbind can remove the click listener from the button.
    btnNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startNextPage();
      }
    });
  }

  @Override
  public void unbind() {
    IntroActivity target = this.target;
    // A second call finds target null and throws, so unbind may run only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;
    target.pageIndicatorView = null;
    target.btnNext = null;

    // Removing the listener drops the button's reference to the activity, which the listener
    // captured.
    btnNextView.setOnClickListener(null);
    btnNextView = null;
  }
}
