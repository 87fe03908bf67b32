/*
 * Wires PrivateBoxActivity's bound fields to views looked up in the given root view, and clears
 * them again on unbind. drawer and navigationView are required, while the other five may be
 * missing and then stay null, which is how the activity tells its phone and tablet layouts apart.
 */
package com.daltano.wdm.activity;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltano.wdm.R;
import com.daltano.wdm.widget.ContainersLayout;
import com.daltano.wdm.widget.CustomAppBar;
import com.daltano.wdm.widget.LockableViewPager;

import net.xpece.android.support.widget.XpAppCompatSpinner;

public class PrivateBoxActivity_ViewBinding implements Unbinder {

  private PrivateBoxActivity target;

  public PrivateBoxActivity_ViewBinding(PrivateBoxActivity target, View source) {
    this.target = target;

    // Required lookups throw if the id is absent or the view has another type.
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view_label, "field 'navigationView'", NavigationView.class);
    // Optional lookups leave the field null when the current layout lacks the view.
    target.tabs = Utils.findOptionalViewAsType(source, android.R.id.tabs, "field 'tabs'", TabLayout.class);
    target.pager = Utils.findOptionalViewAsType(source, R.id.viewpager, "field 'pager'", LockableViewPager.class);
    target.spinner = Utils.findOptionalViewAsType(source, R.id.spinner_filter, "field 'spinner'", XpAppCompatSpinner.class);
    target.customAppBar =
        Utils.findOptionalViewAsType(
            source, R.id.activity_main__custom_appbar, "field 'customAppBar'",
            CustomAppBar.class
        );
    target.containersLayout =
        Utils.findOptionalViewAsType(
            source, R.id.activity_main__containers_layout, "field 'containersLayout'",
            ContainersLayout.class
        );
  }

  @Override
  public void unbind() {
    PrivateBoxActivity target = this.target;
    // Unbinding is single-use: target is cleared first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawer = null;
    target.navigationView = null;
    target.tabs = null;
    target.pager = null;
    target.spinner = null;
    target.customAppBar = null;
    target.containersLayout = null;
  }
}
