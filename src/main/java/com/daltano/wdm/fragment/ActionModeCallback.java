/*
 * Callback pair told when a support-library action mode is created, with its menu, and when it is
 * destroyed.
 */
package com.daltano.wdm.fragment;

import android.view.Menu;

public interface ActionModeCallback {
    void onCreateActionMode(android.support.v7.view.ActionMode actionMode, Menu menu);
    void onDestroyActionMode(android.support.v7.view.ActionMode actionMode);
}
