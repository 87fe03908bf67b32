/*
 * Binds MainActivity's view fields to views under a source view, attaches its two click handlers,
 * and undoes all of it in unbind. Seven fields use optional lookups and stay null when the layout
 * lacks that view. The navigation view, drawer, fab, menu card, label navigation view, browser
 * frame and open-browser button are required. Clicks on the fab and on the open-browser button go
 * through debouncing listeners to fabClicked and openWebBrowser.
 */
package com.daltano.wdm.activity;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltano.wdm.R;
import com.daltano.wdm.widget.ContainersLayout;
import com.daltano.wdm.widget.CustomAppBar;
import com.daltano.wdm.widget.LockableViewPager;

import net.xpece.android.support.widget.XpAppCompatSpinner;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View fabView;

  private View openBrowserView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // These seven lookups are optional, so each field may be null depending on the layout that was
    // inflated.
    target.navigationSideView = Utils.findOptionalViewAsType(source, R.id.nav_view_side, "field 'navigationSideView'", NavigationView.class);
    target.insetsView = Utils.findOptionalViewAsType(source, R.id.activity_main__insets, "field 'insetsView'", ViewGroup.class);
    target.customAppBar = Utils.findOptionalViewAsType(source, R.id.activity_main__custom_appbar, "field 'customAppBar'", CustomAppBar.class);
    target.containersLayout = Utils.findOptionalViewAsType(source, R.id.activity_main__containers_layout, "field 'containersLayout'", ContainersLayout.class);
    target.tabs = Utils.findOptionalViewAsType(source, android.R.id.tabs, "field 'tabs'", TabLayout.class);
    target.pager = Utils.findOptionalViewAsType(source, R.id.viewpager, "field 'pager'", LockableViewPager.class);
    target.spinner = Utils.findOptionalViewAsType(source, R.id.spinner_filter, "field 'spinner'", XpAppCompatSpinner.class);
    // Required lookups from here on: each of these views must exist in the layout.
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'fabClicked'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    // Kept so that unbind can remove the fab's click listener.
    fabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fabClicked();
      }
    });
    target.menuCard = Utils.findRequiredViewAsType(source, R.id.menu_card, "field 'menuCard'", CardView.class);
    target.navigationViewLabel = Utils.findRequiredViewAsType(source, R.id.nav_view_label, "field 'navigationViewLabel'", NavigationView.class);
    target.browserFrame = Utils.findRequiredViewAsType(source, R.id.browser_frame, "field 'browserFrame'", FrameLayout.class);
    // The open-browser button is bound only for its click and has no field, so the view is held
    // here for unbind.
    view = Utils.findRequiredView(source, R.id.btn_open_browser, "method 'openWebBrowser'");
    openBrowserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openWebBrowser();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Guards against a second unbind, which throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is cleared, the optional ones included.
    target.navigationSideView = null;
    target.insetsView = null;
    target.customAppBar = null;
    target.containersLayout = null;
    target.tabs = null;
    target.pager = null;
    target.spinner = null;
    target.navigationView = null;
    target.drawer = null;
    target.fab = null;
    target.menuCard = null;
    target.navigationViewLabel = null;
    target.browserFrame = null;

    // Removing both listeners drops the views' references to the activity, which the listeners
    // captured.
    fabView.setOnClickListener(null);
    fabView = null;
    openBrowserView.setOnClickListener(null);
    openBrowserView = null;
  }
}
