/*
 * Root of the fragment view contracts; implementers receive each submitted search string.
 */
package com.daltano.wdm.fragment;

/**
 * Smallest contract: anything able to take a submitted search query.
 */
public interface QueryView {
    void submitQuery(String query);
}
