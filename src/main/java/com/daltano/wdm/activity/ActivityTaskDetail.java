/*
 * Shows the detail screen for one download item and turns its toolbar menu into commands for that
 * item. onCreate reads the item id from the intent or from saved state, puts a detail fragment for
 * it in the container, and starts an asynchronous Realm query for the item. Once that query loads,
 * updateMenuItems runs from change listeners on the item and, for a queued item, also on the
 * DownloadTask that lists it. Pause, resume and redownload send a local broadcast that carries an
 * ActionType and a one-element id list. Delete and the private-box moves run an asynchronous Realm
 * transaction and close the screen on success. The Realm opened in onCreate serves all of these
 * and is closed in onDestroy after the listeners are removed.
 */
package com.daltano.wdm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.dialog.DialogEditTask;
import com.daltano.wdm.fragment.FragmentTaskDetails;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements the folder chooser's callback so that a folder picked from the edit dialog comes back
 * here, and serves as the item's Realm listener after the first load.
 */
public class ActivityTaskDetail extends ServiceStarterActivity implements com.afollestad.materialdialogs.folderselector.FolderChooserDialog.FolderCallback, RealmChangeListener<DownloadItem> {

    /**
     * Id of the shown item. It is 0 when the intent has no "id" extra, and after recreation it is
     * restored from "task_id".
     */
    private int taskId;
    private Realm realm;
    /**
     * Result of findFirstAsync. It stays invalid until Realm finishes loading, so every reader
     * checks isValid() first.
     */
    private DownloadItem task;
    /**
     * Null until onCreateOptionsMenu runs, and updateMenuItems does nothing before then.
     */
    private Menu optionsMenu;
    /**
     * Set only inside the first-load listener and only for a queued item. In every other case it
     * stays null.
     */
    private DownloadTask taskPart;
    private RealmChangeListener<DownloadTask> taskPartListener;

    /**
     * Closing the chooser without a choice leaves the edit dialog unchanged.
     */
    @Override
    public void onFolderChooserDismissed(com.afollestad.materialdialogs.folderselector.FolderChooserDialog dialog) {

    }

    @Override
    public void onFolderSelection(com.afollestad.materialdialogs.folderselector.FolderChooserDialog dialog, File currentDirectory) {
        // The chosen folder reaches the task only through the edit dialog registered under
        // "dlg_edit_task", which receives the absolute path.
        final DialogEditTask dialogEditTask = (DialogEditTask) getSupportFragmentManager().findFragmentByTag("dlg_edit_task");
        dialogEditTask.changeDirectory(currentDirectory.getAbsolutePath());
    }

    @Override
    public void onChange(DownloadItem element) {
        // The menu refresh runs only while the isValid() check on the changed item passes.
        // updateMenuItems checks task the same way before reading it.
        if (!element.isValid()) return;
        updateMenuItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        ButterKnife.bind(this);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.general);

        // A recreated activity takes the id it saved in onSaveInstanceState, not the one in the
        // launching intent.
        taskId = savedInstanceState == null ?
                getIntent().getIntExtra("id", 0) : savedInstanceState.getInt("task_id");
        // After recreation the fragment already tagged "taskF" is reused, and replace keeps only
        // one instance in the container.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("taskF");
        if (fragment == null) {
            fragment = FragmentTaskDetails.newInstance(taskId);
        }
        // commitAllowingStateLoss lets the transaction run even after state has been saved, at the
        // cost of that change not being restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "taskF").commitAllowingStateLoss();

        realm = Realm.getDefaultInstance();
        // findFirstAsync returns at once with an unloaded object. Its first change notification is
        // what marks the load as finished.
        task = realm.where(DownloadItem.class).equalTo("id", taskId).findFirstAsync();
        // Runs once when the task is loaded, then hands over to the activity's own listener
        task.addChangeListener(new RealmChangeListener<DownloadItem>() {
            @Override
            public void onChange(DownloadItem downloadItem) {
                // Removing this one-shot listener first sends later changes only to the activity's
                // onChange, so the taskPart lookup below happens once.
                downloadItem.removeChangeListener(this);
                updateMenuItems();
                task.addChangeListener(ActivityTaskDetail.this);
                // taskPart is looked up only when isQueued() holds on the loaded item. It is the
                // DownloadTask whose "tasks" list contains this id.
                if (downloadItem.isQueued()) {
                    taskPartListener = new RealmChangeListener<DownloadTask>() {
                        @Override
                        public void onChange(DownloadTask downloadTask) {
                            updateMenuItems();
                        }
                    };
                    // This query is asynchronous as well, so taskPartListener fires once when it
                    // loads and again on each later change to that DownloadTask.
                    taskPart = realm.where(DownloadTask.class).equalTo("tasks.id", taskId).findFirstAsync();
                    taskPart.addChangeListener(taskPartListener);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_long_tap, menu);
        // The shared long-tap menu includes select-all, which is hidden on this single-item
        // screen.
        menu.findItem(R.id.action_select_all).setVisible(false);
        optionsMenu = menu;
        // Covers the case where the item loaded before the menu existed. Later refreshes come from
        // the Realm listeners.
        updateMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Listeners come off before the Realm closes. taskPart stays null if the first load never
        // fired or isQueued() was false.
        if (task.isValid()) task.removeChangeListener(this);
        if (taskPart != null && taskPartListener != null) taskPart.removeChangeListener(taskPartListener);
        realm.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One-element array so the dialog callbacks in inner classes can write to it. It starts
        // false, so the preselection is null and the checkbox opens unticked.
        final boolean[] deleteTempFile = {false};

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                // Shares the item's document file under its own MIME type.
                FileUtils.shareFile(this, task.getDocumentFile(this), task.getMimeType());
                break;
            case R.id.action_restart:
                // Without a network the confirmation dialog is not shown and the tap does nothing.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    new MaterialDialog.Builder(this)
                            .content(R.string.content_redownload)
                            .positiveText(R.string.redownload)
                            .negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    // The action string is used both as the intent action and as
                                    // the key of the ActionType extra. The ids travel as an
                                    // ArrayList<Integer> under "task_id", here holding a single
                                    // id.
                                    Intent intent = new Intent("receive_task_from_activity_to_service").putExtra(
                                            "receive_task_from_activity_to_service", (Parcelable) ActionType.REDOWNLOAD_TASK)
                                            .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(taskId)));
                                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                                }
                            }).show();
                }
                break;
            case R.id.action_pause:
                // A resumable item pauses at once. An unresumable item in state 3 first asks for
                // confirmation, and any other unresumable state ignores the tap.
                if (task.isResumable()) {
                    Intent intent = new Intent("receive_task_from_activity_to_service").putExtra(
                            "receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE)
                            .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(taskId)));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if (task.getState() == 3) {
                    new MaterialDialog.Builder(this)
                            .content(R.string.unresumable_task_warning)
                            .negativeText(android.R.string.cancel)
                            .positiveText(R.string.stop)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    Intent intent = new Intent("receive_task_from_activity_to_service").putExtra(
                                            "receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE)
                                            .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(taskId)));
                                    LocalBroadcastManager.getInstance(materialDialog.getContext()).sendBroadcast(intent);
                                }
                            }).show();
                }
                break;
            case R.id.action_resume:
                // Resume sends DOWNLOAD for this id, but only while a network is available.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent("receive_task_from_activity_to_service").putExtra(
                            "receive_task_from_activity_to_service", (Parcelable) ActionType.DOWNLOAD)
                            .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(taskId)));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;
            case R.id.action_move_to_private_box:
                togglePrivateBox(true);
                break;
            case R.id.action_move_out_private_box:
                togglePrivateBox(false);
                break;
            case R.id.action_delete:
                // The dialog asks whether the downloaded file should be deleted along with the
                // task, and the tick box feeds deleteTempFile.
                new MaterialDialog.Builder(this)
                        .content(R.string.content_delete_task)
                        .negativeText(android.R.string.cancel)
                        .positiveText(R.string.delete)
                        .items(new CharSequence[]{
                                getString(R.string.delete_downloaded_file)
                        }).alwaysCallMultiChoiceCallback()
                        .itemsCallbackMultiChoice(deleteTempFile[0] ? new Integer[]{0} : null,
                                new MaterialDialog.ListCallbackMultiChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                        // Any ticked entry (the list has only one) means the file
                                        // is deleted too. Returning true accepts the selection
                                        // change.
                                        deleteTempFile[0] = which.length != 0;
                                        return true;
                                    }
                                })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Created here on the main thread and passed into the background
                                // transaction, so the permission error is reported through a
                                // main-thread handler.
                                Handler handler = new Handler();
                                // Cleared when cancelTasks throws PermissionDeniedException, so
                                // that the screen stays open.
                                final boolean[] successfullyExec = {true};
                                // The transaction runs on a background thread with its own Realm,
                                // passed in as the parameter, and not the activity's field.
                                realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        try {
                                            DownloadManager.cancelTasks(ActivityTaskDetail.this, realm,
                                                    Collections.singletonList(taskId), deleteTempFile[0]);

                                        } catch (PermissionDeniedException e) {
                                            // The exception is caught inside the transaction, so
                                            // the transaction still commits and OnSuccess still
                                            // fires. That is why the flag is needed.
                                            FileUtils.showPermissionError(ActivityTaskDetail.this, handler);
                                            successfullyExec[0] = false;
                                        }
                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        // Finishes only when cancelling went through. After a
                                        // permission failure the user stays on this screen.
                                        if (successfullyExec[0])
                                            finish();
                                    }
                                });
                            }
                        }).show();
                break;
            case R.id.action_edit:
                // Editing is refused while FileUtils reports that a file move is in progress.
                if (FileUtils.isMovingFile) Toast.makeText(this, R.string.a_file_moving, Toast.LENGTH_SHORT).show();
                else new DialogEditTask.EditTaskState(task).show(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloadManager.broadcastUpdateView(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets onCreate find the same item after recreation.
        outState.putInt("task_id", taskId);
        super.onSaveInstanceState(outState);
    }

    // The visible actions depend on the raw status code of the task
    private void updateMenuItems() {
        // Before the menu is inflated there is nothing to update. onCreateOptionsMenu calls this
        // method again once the menu exists.
        if (optionsMenu != null) {
            boolean isActionButtonUpdated = true;
            // If the owning DownloadTask has status 1, pause, resume, restart and edit are hidden
            // and the per-item block below is skipped, so delete, share and the private-box items
            // keep their last visibility.
            if (taskPart != null && taskPart.isValid()) {
                isActionButtonUpdated = taskPart.getStatus() != 1;
                optionsMenu.findItem(R.id.action_pause).setVisible(isActionButtonUpdated);
                optionsMenu.findItem(R.id.action_resume).setVisible(isActionButtonUpdated);
                optionsMenu.findItem(R.id.action_restart).setVisible(isActionButtonUpdated);
                optionsMenu.findItem(R.id.action_edit).setVisible(isActionButtonUpdated);
            }

            if (isActionButtonUpdated && task.isValid()) {
                final int status = task.getState();
                // Example: status 6 counts as running, so pause shows and resume hides. Status 18
                // also counts as running because 18 & 0x10 = 16, which is not 0.
                final boolean isRunning = status == 3 || status == 6 ||
                        status == 7 || (status & 0x10) != 0;
                optionsMenu.findItem(R.id.action_pause).setVisible(isRunning);
                optionsMenu.findItem(R.id.action_resume).setVisible(!isRunning);
                // Delete shows for states 4, 8 or 9 or for any state that is not running. For
                // example, status 3 is running and is not among 4, 8 and 9, so delete hides.
                final boolean isRedownloadable = status == 4 ||
                        status == 9 || status == 8;
                optionsMenu.findItem(R.id.action_restart).setVisible(isRedownloadable);
                optionsMenu.findItem(R.id.action_delete).setVisible(isRedownloadable || !isRunning);
                // Edit shows only when the code appears in TaskStatus.allStatusCodes.
                optionsMenu.findItem(R.id.action_edit).setVisible(StringUtils.arrayContains(TaskStatus.allStatusCodes, status));
                optionsMenu.findItem(R.id.action_share).setVisible(status == 8);
                // For an unresumable item this replaces the !isRunning result set above: resume
                // shows only for states 1, 2 or 5.
                if (!task.isResumable()) optionsMenu.findItem(R.id.action_resume).setVisible(
                        status == 1 || status == 2 ||
                                status == 5
                );
                // Runs last, so for status 8 it overrides every earlier pause and resume setting,
                // while share, restart and delete stay visible.
                if (status == 8){
                    optionsMenu.findItem(R.id.action_pause).setVisible(false);
                    optionsMenu.findItem(R.id.action_resume).setVisible(false);
                }

                // Only privacy 0 or 4 offers a move. Any other value hides both items, until the
                // privacy returns to 0 or 4.
                if (task.getGroupLevel() == 0 || task.getGroupLevel() == 4) {
                    optionsMenu.findItem(R.id.action_move_to_private_box)
                            .setVisible(task.getGroupLevel() == 0);
                    optionsMenu.findItem(R.id.action_move_out_private_box)
                            .setVisible(task.getGroupLevel() == 4);
                } else {
                    optionsMenu.findItem(R.id.action_move_to_private_box).setVisible(false);
                    optionsMenu.findItem(R.id.action_move_out_private_box).setVisible(false);
                }
            }
        }
    }

    /**
     * A move into the box starts at once. A move out first asks for confirmation, using the plural
     * warning text with a quantity of 1.
     */
    private void togglePrivateBox(boolean add) {
        if (add) {
            movePrivateTask(true);
            return;
        }
        new MaterialDialog.Builder(this)
                .content(getResources().getQuantityString(R.plurals.move_out_private_task_warnings, 1))
                .positiveText(R.string.move)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        movePrivateTask(false);
                    }
                }).show();
    }

    private void movePrivateTask(final boolean add) {
        // Created on the main thread so that the background transaction can report a permission
        // error through it.
        final Handler handler = new Handler();
        final boolean[] isMovingSuccess = {true};
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Re-queried by id because Realm objects are tied to their thread, and the task
                // field belongs to the main-thread Realm.
                DownloadItem task = realm.where(DownloadItem.class).equalTo("id", taskId).findFirst();
                if (add) {
                    try {
                        task.moveToPrivateBox(ActivityTaskDetail.this);
                    } catch (PermissionDeniedException e) {
                        FileUtils.showPermissionError(ActivityTaskDetail.this, handler);
                        isMovingSuccess[0] = false;
                    }
                } else
                    task.moveOutOfPrivateBox(ActivityTaskDetail.this);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Only a failed move into the box clears the flag. The move-out branch never does,
                // so it always finishes after the commit.
                if (isMovingSuccess[0])
                    finish();
            }
        });
    }

}
