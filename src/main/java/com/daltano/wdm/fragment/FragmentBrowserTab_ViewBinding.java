/*
 * Connects a browser tab fragment to its inflated layout. The constructor finds by id the URL and
 * title text, progress bar, refresh layout, web view, toolbar, and the find-in-page input, counter
 * and frame. It also wires listeners that call the fragment's find and title methods. The views
 * that get listeners are kept here, so unbind can null the fragment's fields and then detach each
 * listener; unbind may run only once.
 */
package com.daltano.wdm.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.daltano.wdm.R;
import com.daltano.wdm.widget.AdvancedWebView;

public class FragmentBrowserTab_ViewBinding implements Unbinder {
  private FragmentBrowserTab target;

  /**
   * Held only so unbind can remove the listeners set on these views.
   */
  private View inputFindView;
  private View nextFindView;
  private View previousFindView;
  private View closeFindView;
  private View titleView;

  public FragmentBrowserTab_ViewBinding(final FragmentBrowserTab target, View source) {
    this.target = target;

    View view;
    target.textUrl = butterknife.internal.Utils.findRequiredViewAsType(source, android.R.id.summary, "field 'textUrl'", TextView.class);
    target.progressBar = butterknife.internal.Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.refreshLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'",
        SwipeRefreshLayout.class);
    target.webView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", AdvancedWebView.class);
    // The find input is fetched as a plain View first because it needs both a field and an
    // editor-action listener; castView then requires it to be an EditText.
    view = butterknife.internal.Utils.findRequiredView(source, android.R.id.input, "field 'mInputFind' and method 'onEnterFind'");
    target.mInputFind = butterknife.internal.Utils.castView(view, android.R.id.input, "field 'mInputFind'", EditText.class);
    inputFindView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The fragment's onEnterFind decides from the action id whether the editor action counts
        // as handled.
        return target.onEnterFind(actionId);
      }
    });
    target.mFindCounter = butterknife.internal.Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mFindCounter'", TextView.class);
    target.mFindLayout = butterknife.internal.Utils.findRequiredViewAsType(source, android.R.id.widget_frame, "field 'mFindLayout'",
        ViewGroup.class);
    target.textTitle = butterknife.internal.Utils.findRequiredViewAsType(source, android.R.id.title, "field 'textTitle'", TextView.class);
    target.toolbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = butterknife.internal.Utils.findRequiredView(source, android.R.id.button1, "method 'nextFind'");
    nextFindView = view;
    // The debouncing listener drops further clicks until the reset it posted on the view has run,
    // so a quick double tap calls nextFind once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.nextFind();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, android.R.id.button2, "method 'previousFind'");
    previousFindView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.previousFind();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, android.R.id.button3, "method 'closeFind'");
    closeFindView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.closeFind();
      }
    });
    // The content view acts as the clickable title area and calls onTitleClicked.
    view = butterknife.internal.Utils.findRequiredView(source, android.R.id.content, "method 'onTitleClicked'");
    titleView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTitleClicked();
      }
    });
  }

  @Override
  public void unbind() {
    FragmentBrowserTab target = this.target;
    // Clearing target first makes any later unbind throw instead of touching the fragment again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textUrl = null;
    target.progressBar = null;
    target.refreshLayout = null;
    target.webView = null;
    target.mInputFind = null;
    target.mFindCounter = null;
    target.mFindLayout = null;
    target.textTitle = null;
    target.toolbar = null;

    ((TextView) inputFindView).setOnEditorActionListener(null);
    inputFindView = null;
    nextFindView.setOnClickListener(null);
    nextFindView = null;
    previousFindView.setOnClickListener(null);
    previousFindView = null;
    closeFindView.setOnClickListener(null);
    closeFindView = null;
    titleView.setOnClickListener(null);
    titleView = null;
  }
}
