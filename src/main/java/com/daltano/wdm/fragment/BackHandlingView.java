/*
 * Combines search-query submission with back-press handling in a single view contract.
 */
package com.daltano.wdm.fragment;

/**
 * A query view that can also handle a back press.
 */
public interface BackHandlingView extends QueryView {
    void onBackPressed();
}
