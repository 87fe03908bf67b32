package com.daltano.wdm.fragment;

import android.graphics.drawable.Drawable;

/**
 * Tabs are addressed by index; openTab loads a url into the given tab.
 */
public interface BrowserTabsView {

    void setTabs(String[] urls);

    void addTab(int index, CharSequence title, Drawable icon);

    void setTabTitle(int index, CharSequence title, boolean locked);

    void setTabEnabled(String message, boolean enabled);

    void openTab(FragmentBrowserTab tab, String url);

    void removeTab(int index);
}
