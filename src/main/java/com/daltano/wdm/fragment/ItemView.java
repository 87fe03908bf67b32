package com.daltano.wdm.fragment;

/**
 * Selection, sorting, deletion and label-filter contract for views whose items carry IdType ids.
 */
public interface ItemView<IdType> {
    void selectItem(IdType itemId);

    void clearSelection();

    void selectAll();

    void deleteSelected();

    void showSortDialog();

    boolean isSelectionMode();

    void filterByLabel(String label);

    void highlightTask(int taskId);
}
