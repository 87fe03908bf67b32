/*
 * Looks up seven views in a source view by id, casts each to its expected type and stores it in a
 * field of the fragment, then nulls those fields on unbind. The constructor does every lookup at
 * once, so the layout must contain all seven ids. Unbind may run only once for each binding
 * object.
 */
package com.daltano.wdm.fragment;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

public class BrowserFragment_ViewBinding implements Unbinder {
  private BrowserFragment target;

  /**
   * Each lookup throws, naming the field, if the id is absent or the view is of another type, so
   * dropping one of these ids from the layout makes construction fail.
   */
  public BrowserFragment_ViewBinding(BrowserFragment target, View source) {
    this.target = target;

    target.bottomNavigation = Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'bottomNavigation'", AHBottomNavigation.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    target.navigationViewRight = Utils.findRequiredViewAsType(source, R.id.nav_view_right, "field 'navigationViewRight'", NavigationView.class);
    target.frameLayout = Utils.findRequiredViewAsType(source, R.id.container, "field 'frameLayout'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    BrowserFragment target = this.target;
    // The target reference is cleared on the first call, so a second unbind throws instead of
    // passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomNavigation = null;
    target.searchView = null;
    target.drawer = null;
    target.navigationView = null;
    target.navigationViewRight = null;
    target.frameLayout = null;
    target.toolbar = null;
  }
}
