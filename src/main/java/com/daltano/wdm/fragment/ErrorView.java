package com.daltano.wdm.fragment;

/**
 * A message view that can also handle a back press.
 */
public interface ErrorView extends MessageView {
    void onBackPressed();
}
