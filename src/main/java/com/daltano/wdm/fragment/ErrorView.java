package com.daltano.wdm.fragment;

/**
 * A message view that can also be told to retry.
 */
public interface ErrorView extends MessageView {
    void onRetry();
}
