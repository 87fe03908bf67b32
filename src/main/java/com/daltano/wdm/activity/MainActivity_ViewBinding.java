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

/**
 * Binds MainActivity's views by id. The fab and the open-browser button are looked up as required
 * views, and their clicks go to fabClicked and openWebBrowser through debouncing listeners that
 * drop repeat clicks within a frame.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View fabView;

  private View openBrowserView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.navigationSideView = Utils.a(source, R.id.nav_view_side, "field 'navigationSideView'", NavigationView.class);
    target.insetsView = Utils.a(source, R.id.activity_main__insets, "field 'insetsView'", ViewGroup.class);
    target.customAppBar = Utils.a(source, R.id.activity_main__custom_appbar, "field 'customAppBar'", CustomAppBar.class);
    target.containersLayout = Utils.a(source, R.id.activity_main__containers_layout, "field 'containersLayout'", ContainersLayout.class);
    target.tabs = Utils.a(source, android.R.id.tabs, "field 'tabs'", TabLayout.class);
    target.pager = Utils.a(source, R.id.viewpager, "field 'pager'", LockableViewPager.class);
    target.spinner = Utils.a(source, R.id.spinner_filter, "field 'spinner'", XpAppCompatSpinner.class);
    target.navigationView = Utils.b(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    target.drawer = Utils.b(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    // The description names both the field and the method, so a missing view reports which binding
    // needed it.
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'fabClicked'");
    target.fab = Utils.c(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    fabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fabClicked();
      }
    });
    target.menuCard = Utils.b(source, R.id.menu_card, "field 'menuCard'", CardView.class);
    target.navigationViewLabel = Utils.b(source, R.id.nav_view_label, "field 'navigationViewLabel'", NavigationView.class);
    target.browserFrame = Utils.b(source, R.id.browser_frame, "field 'browserFrame'", FrameLayout.class);
    // This button has no field on the target. Only its view is kept here, next to the click
    // listener set on it.
    view = Utils.findRequiredView(source, R.id.btn_open_browser, "method 'openWebBrowser'");
    openBrowserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openWebBrowser();
      }
    });
  }
}
