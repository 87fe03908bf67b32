/*
 * Gives the master-pane lists no-op defaults for label selection and task highlighting, so each
 * subclass overrides only what its rows support. It also holds the selected-count title logic that
 * both the action-mode case and the label-details toolbar case use.
 */
package com.daltano.wdm.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;

import com.daltano.wdm.R;

/**
 * Base of the list fragments that MainNavigator and PrivateBoxActivity place in the master pane
 * under the tag "tag_master". The pane is told which row's details are open: tasks, queues and
 * schedules by id through selectItem, labels by name through selectLabel.
 */
public abstract class MasterFragment<IdType> extends Fragment implements ItemView<IdType> {

    /**
     * Only the label list has rows named by label, so other lists ignore this.
     */
    public void selectLabel(String label) {
    }

    /**
     * Only the task list has task rows, so other lists ignore this.
     */
    @Override
    public void highlightTask(int taskId) {
    }

    /**
     * Shows the selected count in the list's own action mode. Without one the list is a page of
     * the label details, whose toolbar shows it.
     */
    void showSelectedCount(ActionMode actionMode, int count) {
        String title = getString(R.string.selected_count, count);
        // With an action mode the parent fragment is never touched; without one the parent must be
        // a FragmentLabelDetails, or the cast throws.
        if (actionMode != null) actionMode.setTitle(title);
        else ((FragmentLabelDetails) getParentFragment()).getToolbar().setTitle(title);
    }
}
