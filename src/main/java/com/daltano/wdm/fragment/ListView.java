package com.daltano.wdm.fragment;

/**
 * Adds empty-state toggling and refresh completion to the item view contract.
 */
public interface ListView<IdType> extends ItemView<IdType> {
    void showEmptyState();

    void hideEmptyState();

    void onRefreshComplete();
}
