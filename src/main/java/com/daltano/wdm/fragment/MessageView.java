package com.daltano.wdm.fragment;

/**
 * Smallest contract: anything able to show a text message.
 */
public interface MessageView {
    void showMessage(String message);
}
