package com.daltano.wdm.fragment;

import android.graphics.drawable.Drawable;

/**
 * Tabs are addressed by tab id; editUrl opens the search bar on the given tab's url.
 */
public interface BrowserTabsView {

    void openBackgroundTabs(String[] urls);

    void updateTab(int tabId, CharSequence title, Drawable favicon);

    void registerTab(int tabId, CharSequence title, boolean makeCurrent);

    void openNewTab(String url, boolean inForeground);

    void editUrl(FragmentBrowserTab tab, String url);

    void removeTab(int tabId);
}
