package com.daltano.wdm.fragment;

/**
 * Selection, loading and message contract for views whose items carry IdType ids.
 */
public interface ItemView<IdType> {
    void selectItem(IdType itemId);

    void clearSelection();

    void refresh();

    void showLoading();

    void hideLoading();

    boolean isSelectionMode();

    void showMessage(String message);

    void showItemMessage(String message);

    void highlightTask(int taskId);
}
