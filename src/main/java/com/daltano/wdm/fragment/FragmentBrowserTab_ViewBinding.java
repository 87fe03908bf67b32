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

  private View inputFindView;
  private View nextFindView;
  private View previousFindView;
  private View closeFindView;
  private View titleView;

  /**
   * This assigns the fragment's view fields and wires the find bar and title handlers. Each view
   * that gets a listener is also held in a field.
   */
  public FragmentBrowserTab_ViewBinding(final FragmentBrowserTab target, View source) {
    this.target = target;

    View view;
    target.textUrl = butterknife.a.b.b(source, android.R.id.summary, "field 'textUrl'", TextView.class);
    target.progressBar = butterknife.a.b.b(source, android.R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.refreshLayout = butterknife.a.b.b(source, R.id.refresh_layout, "field 'refreshLayout'",
        SwipeRefreshLayout.class);
    target.webView = butterknife.a.b.b(source, R.id.webview, "field 'webView'", AdvancedWebView.class);
    // The find input is bound both as the mInputFind field and as the editor-action source.
    view = butterknife.a.b.a(source, android.R.id.input, "field 'mInputFind' and method 'onEnterFind'");
    target.mInputFind = butterknife.a.b.c(view, android.R.id.input, "field 'mInputFind'", EditText.class);
    inputFindView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The value from onEnterFind tells the TextView whether the editor action was consumed.
        return target.onEnterFind(actionId);
      }
    });
    target.mFindCounter = butterknife.a.b.b(source, android.R.id.text1, "field 'mFindCounter'", TextView.class);
    target.mFindLayout = butterknife.a.b.b(source, android.R.id.widget_frame, "field 'mFindLayout'",
        ViewGroup.class);
    target.textTitle = butterknife.a.b.b(source, android.R.id.title, "field 'textTitle'", TextView.class);
    target.toolbar = butterknife.a.b.b(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // button1, button2 and button3 call nextFind, previousFind and closeFind respectively.
    view = butterknife.a.b.a(source, android.R.id.button1, "method 'nextFind'");
    nextFindView = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.nextFind();
      }
    });
    view = butterknife.a.b.a(source, android.R.id.button2, "method 'previousFind'");
    previousFindView = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.previousFind();
      }
    });
    view = butterknife.a.b.a(source, android.R.id.button3, "method 'closeFind'");
    closeFindView = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.closeFind();
      }
    });
    // A click on the view with android.R.id.content calls onTitleClicked.
    view = butterknife.a.b.a(source, android.R.id.content, "method 'onTitleClicked'");
    titleView = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.onTitleClicked();
      }
    });
  }
}
