package com.daltano.wdm.fragment;

/**
 * Smallest contract: anything able to take a submitted search query.
 */
public interface MessageView {
    void submitQuery(String query);
}
