/*
 * Shows the tasks of one download queue, loaded from Realm by the id in the launching intent or
 * the saved state, and keeps the list in step with the database and with progress reports.
 * onCreate only starts an asynchronous load of the queue. The adapter, drag helper, restored
 * selection, change listeners and report receiver are all set up once that load arrives, so
 * adapter and reorderCallback are null until then. Touches reach the list through a gesture
 * detector: a tap opens task details, and in action mode a tap toggles selection. The options menu
 * and action mode send start and pause requests to the service by local broadcast, and run delete
 * and add-task transactions off the main thread. updateMenu recomputes menu visibility after every
 * queue or task-list change.
 */
package com.daltano.wdm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.adapter.TaskRecyclerViewAdapter;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.dialog.DialogNewQueue;
import com.daltano.wdm.fragment.FragmentTask;
import com.daltano.wdm.helper.OnStartDragListener;
import com.daltano.wdm.helper.ReorderCallback;
import com.daltano.wdm.model.DownloadEntry;
import com.daltano.wdm.model.ProgressEntry;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.ViewUtils;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own action-mode callback, list touch listener, gesture listener, drag starter and
 * Realm listener. The raw RealmChangeListener overload, onChange(Object), receives changes to the
 * queue object. The ordered-collection overload receives changes to the queue's task list.
 */
public class ActivityQueueDetail extends ServiceStarterActivity implements android.support.v7.view.ActionMode.Callback, RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener, OnStartDragListener, OrderedRealmCollectionChangeListener<RealmList<DownloadItem>>, RealmChangeListener {

    /**
     * Opened in onCreate and closed in onDestroy. Every query on the main thread goes through this
     * instance.
     */
    private Realm realm;
    /**
     * Falls back to 0 when the intent carries no "id" extra.
     */
    private int queueId;
    /**
     * Comes from findFirstAsync, so isValid() is false until the load completes, and also once the
     * queue is deleted.
     */
    private DownloadTask queue;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    /**
     * Kept in step with reorderCallback.reorderOpen and with the adapter's manual-order flag, both
     * at each toggle and on restore.
     */
    private boolean reorderOpen;
    private TaskRecyclerViewAdapter adapter;
    /**
     * Non-null only while selection mode is showing; onDestroyActionMode clears it.
     */
    private android.support.v7.view.ActionMode actionMode;
    private android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
    private ReorderCallback reorderCallback;
    /**
     * Null until onCreateOptionsMenu runs, and updateMenu returns early in that case.
     */
    private Menu menu;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.tv_empty)
    TextView tvEmpty;

    /**
     * Applies a progress report to the matching row. A report for a task that is not in the
     * adapter, or an intent without a report, is ignored.
     */
    private final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadReport report = intent.getParcelableExtra("report");
            // A missing "task_id" gives 0. Only ids the adapter already holds lead to an update.
            int taskId = intent.getIntExtra("task_id", 0);
            ProgressEntry item = adapter.getItemById(taskId);
            if (item != null && report != null) {
                item.updateFromReport(context, report);
                // Notifies only the changed row, looked up by its download id, so the rest of the
                // list is not redrawn.
                adapter.notifyItemChanged(adapter.positionOf(item.downloadId));
            }
        }


    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list);
        ButterKnife.bind(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        ViewUtils.setupRecyclerView(recyclerView, this);

        // The saved state takes priority over the intent, so a recreated activity reopens the same
        // queue.
        if (savedInstanceState == null)
            queueId = getIntent().getIntExtra("id", 0);
        else
            queueId = savedInstanceState.getInt("queue_id");
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(this, this);
        realm = Realm.getDefaultInstance();
        // Returns a placeholder object at once. Everything that needs the queue's contents waits
        // for the listener below.
        queue = realm.where(DownloadTask.class).equalTo("id", queueId).findFirstAsync();
        queue.addChangeListener(new RealmChangeListener<DownloadTask>() {
            @Override
            public void onChange(DownloadTask element) {
                // Removes itself so that this one-time setup runs only for the first load. Later
                // changes reach the activity's own listeners, which are added at the end of this
                // block.
                element.removeChangeListener(this);
                getSupportActionBar().setTitle(element.getName());
                // Only shows the empty view. Hiding it is left to the task-list listener once
                // items arrive.
                if (element.getItems().isEmpty())
                    tvEmpty.setVisibility(View.VISIBLE);

                // Copies each queue item into a ProgressEntry, keeping the order of the queue's
                // list.
                ArrayList<ProgressEntry> progressEntries = new ArrayList<>();
                for (DownloadItem item : element.getItems()) {
                    ProgressEntry progressEntry = new ProgressEntry(item);
                    // Every entry uses sortMode 0, the same value the change listener gives tasks
                    // added later.
                    progressEntry.sortMode = 0;
                    progressEntries.add(progressEntry);
                }
                adapter = new TaskRecyclerViewAdapter(progressEntries, recyclerView, ActivityQueueDetail.this, false, false);
                adapter.showPriority = true;
                recyclerView.setAdapter(adapter);
                reorderCallback = new ReorderCallback(adapter);
                itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(reorderCallback);
                itemTouchHelper.attachToRecyclerView(recyclerView);

                // Restoration has to come after the adapter and ReorderCallback exist, because it
                // drives both of them.
                if (savedInstanceState != null) {
                    reorderOpen = savedInstanceState.getBoolean("isReorderOpen");
                    reorderCallback.reorderOpen = reorderOpen;

                    if (reorderOpen)
                        adapter.setManualOrder(true);

                    // Starting action mode here sets actionMode, so the selection block below runs
                    // only when action mode was saved as open.
                    if (savedInstanceState.getBoolean("isActionMode"))
                        actionMode = ActivityQueueDetail.this.startSupportActionMode(ActivityQueueDetail.this);

                    // These are adapter positions saved by onSaveInstanceState, and each one is
                    // toggled back on.
                    List<Integer> selected = savedInstanceState.getIntegerArrayList("selectedItems");
                    if (selected != null && actionMode != null) {
                        actionMode.setTitle(getString(R.string.selected_count, selected.size()));
                        for (int n : selected)
                            adapter.toggleSelection(n);
                        FragmentTask.updateJoinMenuItem(actionMode.getMenu(), adapter);
                    }
                }
                updateMenu(element);
                // Registered only now, so the activity's onChange overloads never see a queue that
                // has not loaded or an adapter that is still null.
                element.addChangeListener(ActivityQueueDetail.this);
                element.getItems().addChangeListener(ActivityQueueDetail.this);
                // The receiver is also registered only after the adapter exists, because onReceive
                // dereferences it.
                LocalBroadcastManager.getInstance(ActivityQueueDetail.this).registerReceiver(reportReceiver, new IntentFilter("reportKey"));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_queue, menu);
        this.menu = menu;
        // Before the queue loads this check is false, and the load listener calls updateMenu
        // itself once the menu and data are both ready.
        if (queue.isValid())
            updateMenu(queue);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In reorder mode only the confirm item is visible. Otherwise visibility follows the queue
     * status and the item count. For example, status 0 with three items enables add and edit and
     * shows resume, reorder and delete, while pause stays hidden. Status 1 disables add and edit,
     * shows pause if the queue has items, and hides resume, reorder and delete. Resume needs
     * status 0 and at least one item. Reorder needs status 0 and more than one item.
     */
    public void updateMenu(DownloadTask task) {
        if (menu == null) return;
        if (reorderOpen) {
            menu.findItem(R.id.action_add).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_resume).setVisible(false);
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_reorder).setVisible(false);
            menu.findItem(R.id.action_reorder_ok).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(false);
        } else {
            int queueState = task.getStatus();
            menu.findItem(R.id.action_add).setEnabled(queueState != 1).setVisible(true);
            menu.findItem(R.id.action_edit).setEnabled(queueState != 1).setVisible(true);
            menu.findItem(R.id.action_resume).setVisible(queueState != 1 && !task.getItems().isEmpty()
                    && queueState == 0);
            menu.findItem(R.id.action_pause).setVisible(!task.getItems().isEmpty() && queueState == 1);
            menu.findItem(R.id.action_reorder).setVisible(task.getItems().size() > 1 && queueState == 0);
            menu.findItem(R.id.action_delete).setVisible(queueState != 1);
            menu.findItem(R.id.action_reorder_ok).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        ArrayList<Integer> queueIds;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_edit:
                new DialogNewQueue.QueueBuilder()
                        .setId(queue.getId())
                        .show(this);
                break;

            case R.id.action_resume:
                // With no network nothing is sent, and the user gets no message.
                if (!NetworkUtils.isNetworkAvailable(this)) break;
                // The action string is also the extra key for the action type. The queue id is
                // wrapped in a one-element list because the receiver reads an integer list under
                // "queue_id".
                intent = new Intent("receive_task_from_activity_to_service")
                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.START_QUEUE);
                queueIds = new ArrayList<>(Collections.singletonList(this.queueId));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putIntegerArrayListExtra("queue_id", queueIds));
                break;

            case R.id.action_pause:
                if (!NetworkUtils.isNetworkAvailable(this)) break;
                intent = new Intent("receive_task_from_activity_to_service")
                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE_QUEUE);
                queueIds = new ArrayList<>(Collections.singletonList(this.queueId));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putIntegerArrayListExtra("queue_id", queueIds));
                break;

            case R.id.action_reorder:
                if (!queue.getItems().isEmpty()) {
                    // The assignment inside the call sets reorderOpen and passes the same true to
                    // the adapter.
                    adapter.setManualOrder(reorderOpen = true);
                    reorderCallback.reorderOpen = true;
                    updateMenu(queue);
                }
                break;

            case R.id.action_delete:
                showDeleteDialog(true);
                break;

            case R.id.action_add:
                showAddTasksDialog();
                break;

            case R.id.action_reorder_ok:
                // Leaves manual-order mode and restores the normal menu through updateMenu.
                adapter.setManualOrder(reorderOpen = false);
                reorderCallback.reorderOpen = false;
                updateMenu(queue);
        }
        // Every case falls through to the superclass after handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Drag handles do nothing while the queue status is 1.
        if (queue.getStatus() != 1)
            itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        // Returns false because the menu is fully prepared in onCreateActionMode and needs no
        // refresh.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        // Reuses the long-tap menu of the task list, minus edit and restart.
        mode.getMenuInflater().inflate(R.menu.list_long_tap, menu);
        menu.removeItem(R.id.action_edit);
        menu.findItem(R.id.action_restart).setVisible(false);

        // Leave only the pause action while any task of the queue is in one of these states
        long count = queue.getItems().where()
                .in("state", TaskStatus.activeStatusCodes).or()
                .greaterThanOrEqualTo("state", 16).count();
        if (count != 0L) {
            for (int n = 0; n < menu.size(); n++)
                menu.getItem(n).setVisible(false);
            menu.findItem(R.id.action_pause).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(final android.support.v7.view.ActionMode mode, MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_delete:
                // With nothing selected it returns without finishing, so action mode stays open.
                if (adapter.getSelectedCount() == 0) return false;
                // Action mode is not finished here. The delete transaction's success callback
                // finishes it once the rows are gone.
                showDeleteDialog(false);
                return false;
            case R.id.action_resume:
                // Without network the break still reaches mode.finish(), so action mode closes and
                // nothing is sent. Pause, below, does not check the network.
                if (!NetworkUtils.isNetworkAvailable(this)) break;
                intent = new Intent("receive_task_from_activity_to_service")
                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.DOWNLOAD)
                        .putIntegerArrayListExtra("task_id", adapter.getSelectedIds());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case R.id.action_pause:
                intent = new Intent("receive_task_from_activity_to_service")
                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE)
                        .putIntegerArrayListExtra("task_id", adapter.getSelectedIds());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;

            case R.id.action_join_tasks:
                FragmentTask.joinTasks(this, adapter);
                break;

            case R.id.action_share:
                FragmentTask.shareTasks(this, realm, adapter);
                break;

            // Returns before mode.finish() so action mode stays open after selecting all.
            case R.id.action_select_all:
                adapter.selectAll();
                return false;
        }
        // Every case that breaks, rather than returns, ends action mode.
        mode.finish();
        return false;
    }

    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode actionMode) {
        this.actionMode = null;
        // Clears the adapter's selection so rows do not stay highlighted after action mode closes.
        adapter.clearSelection();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A position of -1 means no list row lies under the touch point.
        int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));
        // Selection toggling applies only in action mode and when the queue status is not 1. In
        // any other case a tap on a row opens that task's details.
        if (position != -1 && actionMode != null && queue.getStatus() != 1) {
            adapter.toggleSelection(position);
            actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
            FragmentTask.updateJoinMenuItem(actionMode.getMenu(), adapter);
        } else if (position != -1) {
            ProgressEntry entry = adapter.getItem(position);
            // The priority extra is the one-based row position, so the first row is sent as 1.
            startActivity(new Intent(this, ActivityTaskDetail.class)
                    .putExtra("id", entry.downloadId)

                    .putExtra("label", entry.label)
                    .putExtra("priority", position + 1));
        }
        // Returns false so the tap is not treated as consumed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));
        // Starts action mode only if it is not already open, the queue status is not 1 and reorder
        // mode is off.
        if (position != -1 && actionMode == null && queue.getStatus() != 1 && !reorderOpen) {
            actionMode = startSupportActionMode(ActivityQueueDetail.this);
            // actionMode is now set, so this call selects the pressed row and sets the title to
            // one selected item.
            onSingleTapUp(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Passes every event to the gesture detector but returns false, so the RecyclerView still
        // scrolls and ItemTouchHelper still drags.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    /**
     * When isDeleteQueue is true it deletes the whole queue. Otherwise it deletes only the tasks
     * selected in action mode. Orientation stays locked from here until the transaction succeeds
     * or the dialog is cancelled.
     */
    private void showDeleteDialog(final boolean isDeleteQueue) {
        DownloadManager.lockOrientation(this);
        // Holds the checked option indexes and stays empty if none is checked. Index 1 drives the
        // file-deleting paths below. For a queue delete, indexes 1 and 0 are passed as the two
        // flags of deleteQueues.
        final List<Integer> selected = new ArrayList<>(2);
        new MaterialDialog.Builder(this)
                .content(isDeleteQueue ? getString(R.string.content_delete_queue) :
                        getString(R.string.content_delete_tasks, adapter.getSelectedCount()))
                .positiveText(R.string.delete)
                .negativeText(android.R.string.cancel)
                .alwaysCallMultiChoiceCallback()
                .items(getResources().getTextArray(R.array.delete_queue_opts))
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        selected.clear();
                        // Because alwaysCallMultiChoiceCallback is set, this runs on every check
                        // change, so selected always mirrors the current checks.
                        selected.addAll(Arrays.asList(which));
                        return true;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The progress dialog stays up until the transaction's onSuccess dismisses
                        // it.
                        showDeletingDialog();
                        // Created on the main thread, so messages produced inside the background
                        // transaction can be posted back to it for the toast.
                        final Handler handler = new Handler();
                        // A one-element array, so the transaction can clear the flag. onSuccess
                        // reads it to decide whether to close the screen.
                        final boolean[] noMessage = {true};
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                String message = null;
                                if (isDeleteQueue) {
                                    try {
                                        DownloadManager.deleteQueues(getBaseContext(), realm, Collections.singletonList(queueId),
                                                selected.contains(1), selected.contains(0));
                                    } catch (PermissionDeniedException e) {
                                        message = e.getMessage();
                                    }
                                } else {
                                    // Queried again from the transaction's own Realm, because the
                                    // queue field belongs to the main-thread instance.
                                    DownloadTask task = realm.where(DownloadTask.class).equalTo("id", queueId).findFirst();
                                    // Limits the selected ids to tasks that are in this queue.
                                    RealmResults<DownloadItem> items = task.getItems()
                                            .where()
                                            .in("id", FormatUtils.toIntegerArray(adapter.getSelectedIds()))
                                            .findAll();
                                    // Each item is removed with the file flag taken from option 1.
                                    // An item whose remove throws leaves its slot null at the end
                                    // of activeIds. For example, with three selected items where
                                    // one throws, activeIds holds two ids and a null. If both
                                    // records are then found, 2 differs from the length 3 and the
                                    // warning is set.
                                    if (selected.size() == 2) { // both options are checked
                                        boolean showWarning;
                                        Integer[] activeIds = new Integer[items.size()];
                                        int no = 0;
                                        for (DownloadItem item : items)
                                            try {
                                                item.remove(realm, selected.contains(1), ActivityQueueDetail.this);
                                                activeIds[no++] = item.getId();
                                            } catch (PermissionDeniedException e) {
                                                // ignored
                                            }
                                        RealmResults<DownloadItem> remaining = realm.where(DownloadItem.class).in("id", activeIds).findAll();
                                        showWarning = remaining.size() != activeIds.length;

                                        // The ids are copied before deleteAllFromRealm, because
                                        // the deleted objects can no longer be read afterwards.
                                        Integer[] remainingIds = new Integer[remaining.size()];
                                        no = 0;
                                        for (DownloadItem item : remaining)
                                            remainingIds[no++] = item.getId();
                                        remaining.deleteAllFromRealm();
                                        // The ids that were found are also taken out of
                                        // DownloadManager.idGenerator.
                                        DownloadManager.idGenerator.releaseTaskIds(remainingIds);

                                        if (showWarning)
                                            message = "Some tasks could not be deleted because of missing storage permission.";
                                    } else {
                                        // With zero or one option checked, the tasks are only
                                        // unlinked from the queue and their records are kept.
                                        // Their files are deleted first when option 1 is checked.
                                        boolean showWarning = false;
                                        boolean remove = selected.contains(1);
                                        for (DownloadItem item : items) {
                                            if (remove) {
                                                try {
                                                    item.deleteFile(ActivityQueueDetail.this);
                                                } catch (PermissionDeniedException e) {
                                                    showWarning = true;
                                                }
                                            }
                                            // Reverses the group-level raise made when tasks are
                                            // added: 3 goes back to 2, and any other value becomes
                                            // 0.
                                            item.setGroupLevel(item.getGroupLevel() == 3 ? 2 : 0);
                                            task.getItems().remove(item);
                                        }
                                        if (showWarning)
                                            message = "Some files could not be deleted because of missing storage permission.";
                                    }
                                    // The status becomes 2 only when the list is non-empty and
                                    // every item has state 8. Otherwise it is 0. For example,
                                    // three items all in state 8 give 2, two of three give 0, and
                                    // an empty list gives 0.
                                    task.setStatus(task.getItems().isEmpty() || task.getItems().where()
                                            .equalTo("state", 8).count() != task.getItems().size() ?
                                            0 : 2);
                                }
                                // With no message, noMessage stays true and no toast is shown.
                                if (message == null) return;
                                noMessage[0] = false;
                                final String toastMessage = message;
                                // The transaction runs on a background thread, so the toast is
                                // posted to the main-thread handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ActivityQueueDetail.this, toastMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                dismissDeletingDialog();
                                DownloadManager.unlockOrientation(ActivityQueueDetail.this);
                                // A queue deletion with no warning closes the screen. In every
                                // other case, including a queue deletion that produced a warning,
                                // only action mode is ended, if it is open.
                                if (isDeleteQueue && noMessage[0]) finish();
                                else if (actionMode != null) actionMode.finish();
                            }
                        });
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog also unlocks orientation, because the transaction
                        // that would otherwise unlock it never starts.
                        DownloadManager.unlockOrientation(ActivityQueueDetail.this);
                    }
                })
                .show();
    }

    /**
     * The candidates are tasks with group_level 0 or 2 and state 1, 2, 4 or 9, sorted by name. The
     * dialog lists the queue's current tasks first, checked in advance, followed by these
     * candidates.
     */
    private void showAddTasksDialog() {
        realm.where(DownloadItem.class)
                .in("group_level", new Integer[]{0, 2})
                .in("state", new Integer[]{1, 2, 4, 9})
                .sort("name")
                .findAllAsync()
                .addChangeListener(new RealmChangeListener<RealmResults<DownloadItem>>() {
                    @Override
                    public void onChange(RealmResults<DownloadItem> elements) {
                        // One-shot, so the dialog opens once rather than on every later change to
                        // the results.
                        elements.removeChangeListener(this);

                        if (queue.getItems().isEmpty() && elements.isEmpty()) {
                            Toast.makeText(ActivityQueueDetail.this, R.string.no_task_available, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        List<String> names = new ArrayList<>();
                        // Serves both as the pre-checked positions and as the count of current
                        // queue members at the head of names and ids. The index into ids matches
                        // the row index in names.
                        final Integer[] indices = new Integer[queue.getItems().size()];
                        final List<Integer> ids = new ArrayList<>(indices.length + elements.size());
                        for (int i = 0; i < indices.length; i++) {
                            indices[i] = i;
                            DownloadItem item = queue.getItems().get(i);
                            names.add(item.getFullFileName());
                            ids.add(item.getId());
                        }

                        for (DownloadItem downloadItem : elements) {
                            names.add(downloadItem.getFullFileName());
                            ids.add(downloadItem.getId());
                        }

                        DownloadManager.lockOrientation(ActivityQueueDetail.this);
                        // Starts as the pre-checked queued tasks, so confirming without a tap
                        // keeps them.
                        final List<Integer> selected = new ArrayList<>(ids.subList(0, indices.length));
                        final List<Integer> unselected = new ArrayList<>();
                        new MaterialDialog.Builder(ActivityQueueDetail.this)
                                .title(R.string.task)
                                .positiveText(android.R.string.ok)
                                .negativeText(android.R.string.cancel)
                                .alwaysCallMultiChoiceCallback()
                                .items(names)
                                .itemsCallbackMultiChoice(indices, new MaterialDialog.ListCallbackMultiChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                        selected.clear();
                                        // Maps the checked rows back to task ids. For example,
                                        // with queue [7, 9] and candidate [4], ids is [7, 9, 4],
                                        // and checking rows 1 and 2 gives selected [9, 4].
                                        for (int n : which)
                                            selected.add(ids.get(n));

                                        unselected.clear();
                                        // Only current queue members can land in unselected,
                                        // because unchecked candidates were never in the queue. In
                                        // the example above, unselected becomes [7].
                                        for (int i = 0; i < indices.length; i++) {
                                            if (!selected.contains(ids.get(i)))
                                                unselected.add(ids.get(i));
                                        }
                                        return true;
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        realm.executeTransactionAsync(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // Unselected members have their group level lowered
                                                // the same way the delete path does it.
                                                if (!unselected.isEmpty()) {
                                                    RealmResults<DownloadItem> downloadListToUpdate = realm.where(DownloadItem.class)
                                                            .in("id", FormatUtils.toIntegerArray(unselected))
                                                            .findAll();
                                                    for (DownloadItem downloadItem : downloadListToUpdate)
                                                        downloadItem.setGroupLevel(downloadItem.getGroupLevel() == 3 ? 2 : 0);
                                                }

                                                DownloadTask task = realm.where(DownloadTask.class).equalTo("id", queueId).findFirst();
                                                // The queue list is cleared and rebuilt in the order
                                                // of selected. Confirming without touching the
                                                // checks therefore restores the same members.
                                                task.getItems().clear();
                                                for (int n : selected) {
                                                    DownloadItem item = realm.where(DownloadItem.class).equalTo("id", n).findFirst();
                                                    // Status 2 becomes 3 and 0 becomes 1; tasks already in
                                                    // the queue keep their 3 or 1. The removal paths map
                                                    // these back: 3 to 2, anything else to 0.
                                                    item.setGroupLevel(item.getGroupLevel() >= 2 ? 3 : 1);
                                                    task.addItem(item);
                                                }

                                                // The same rule as in deletion: 2 only when every
                                                // item of a non-empty list has state 8, otherwise 0.
                                                task.setStatus(task.getItems().isEmpty() || task.getItems().where()
                                                        .equalTo("state", 8).count() != task.getItems().size() ?
                                                        0 : 2);
                                            }
                                        }, new Realm.Transaction.OnSuccess() {
                                            @Override
                                            public void onSuccess() {
                                                if (isVisible())
                                                    DownloadManager.unlockOrientation(ActivityQueueDetail.this);
                                            }
                                        });
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        DownloadManager.unlockOrientation(ActivityQueueDetail.this);
                                    }
                                })
                                .show();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloadManager.broadcastUpdateView(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate. The selection is saved only when it is non-empty,
        // and adapter is still null if the queue had not loaded yet.
        outState.putInt("queue_id", queueId);
        outState.putBoolean("isReorderOpen", reorderOpen);
        outState.putBoolean("isActionMode", actionMode != null);
        if (adapter != null && adapter.getSelectedCount() != 0)
            outState.putIntegerArrayList("selectedItems", adapter.getSelectedPositions());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reportReceiver);
        // An unloaded, missing or deleted queue has no task list to read.
        if (queue.isValid()) queue.getItems().removeChangeListener(this);
        // The object listener is removed whether or not the queue is still valid. The realm is
        // closed only after both listeners are gone.
        queue.removeChangeListener(this);
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onChange(Object o) {
        // Registered on the queue object itself in the load listener, so the argument is always
        // that DownloadTask.
        onQueueChanged((DownloadTask) o);
    }

    public void onQueueChanged(DownloadTask notifiedQueue) {
        // A deleted queue is ignored, which leaves the title and menu as they were.
        if (!notifiedQueue.isValid()) return;
        getSupportActionBar().setTitle(notifiedQueue.getName());
        updateMenu(notifiedQueue);
    }

    @Override
    public void onChange(RealmList<DownloadItem> notifiedTasks, OrderedCollectionChangeSet changeSet) {
        // Skips the update once the queue is deleted or not yet loaded.
        if (!queue.isValid()) return;
        tvEmpty.setVisibility(notifiedTasks.isEmpty() ? View.VISIBLE : View.GONE);

        List<Integer> downloadIdList = new ArrayList<>(notifiedTasks.size());
        List<Integer> idToDelete = new ArrayList<>();
        List<ProgressEntry> entriesToAdd = new ArrayList<>(notifiedTasks.size());

        for (DownloadItem downloadItem : notifiedTasks) {
            ProgressEntry item = adapter.getItemById(downloadItem.getId());

            // if item is null, new task added into current queue. So insert it!
            if (item == null) {
                // New tasks get sortMode 0, like the entries built in onCreate.
                item = new ProgressEntry(downloadItem);
                item.sortMode = 0;
                entriesToAdd.add(item);
            } else {
                item.updateFromItem(downloadItem);
                adapter.notifyItemChanged(adapter.positionOf(item.downloadId));
            }
            downloadIdList.add(item.downloadId);
        }

        // Any adapter entry whose download id is missing from the current list is collected for
        // removal.
        for (DownloadEntry entry : adapter.getItems()) {
            if (!downloadIdList.contains(entry.downloadId)) {
                idToDelete.add(entry.downloadId);
            }
        }
        // Stale rows are removed before new ones are appended, so the new entries end up at the
        // end of the adapter.
        adapter.removeIds(idToDelete);
        adapter.addItems(entriesToAdd);

        // Refreshes the menu, because the resume, pause and reorder items depend on the item
        // count.
        updateMenu(queue);
    }
}
