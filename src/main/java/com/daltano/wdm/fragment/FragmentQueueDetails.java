/*
 * Shows one download queue, picked by the id in the fragment arguments, as a list of ProgressEntry
 * rows, and lets the user select, reorder, start, pause, delete or change its members. The queue
 * is loaded asynchronously from Realm. After the first result, the fragment registers itself on
 * the queue and its item list, so later changes flow through onQueueChanged and the list onChange,
 * which rebuild the title, the rows and the toolbar menu. Progress arrives separately as local
 * broadcasts while the fragment is resumed, and each one updates a single row. Toolbar actions
 * either send local broadcasts carrying ActionType values or run async Realm transactions. The
 * actionMode and reorderOpen flags decide which menu items updateMenu and updateMenuVisibility
 * show.
 */
package com.daltano.wdm.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.adapter.SelectableAdapter;
import com.daltano.wdm.adapter.TaskRecyclerViewAdapter;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.dialog.DialogNewQueue;
import com.daltano.wdm.helper.OnStartDragListener;
import com.daltano.wdm.helper.ReorderCallback;
import com.daltano.wdm.model.ProgressEntry;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.ViewUtils;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is itself the touch, gesture, menu, drag and Realm listener. It has two onChange
 * overloads: onChange(Object) receives the queue object, and the typed overload receives the
 * queue's item list.
 */
public class FragmentQueueDetails extends Fragment implements RecyclerView.OnItemTouchListener,
        Toolbar.OnMenuItemClickListener, GestureDetector.OnGestureListener, OnStartDragListener, OrderedRealmCollectionChangeListener<RealmList<DownloadItem>>, RealmChangeListener {

    @BindView(R.id.tv_empty)
    TextView empty;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Holds the result of findFirstAsync. onQueueChanged, the list onChange and onDestroyView
     * check isValid before reading it.
     */
    private DownloadTask queue;
    /**
     * Opened in onCreateView and closed in onDestroyView; every query and async transaction here
     * starts from it.
     */
    private Realm realm;
    /**
     * True between the reorder and reorder-confirm menu actions and copied into
     * dragCallback.reorderOpen. While set, a long press does not enter action mode and
     * updateMenuVisibility shows only the confirm item.
     */
    private boolean reorderOpen;
    private ReorderCallback dragCallback;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    private android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
    private TaskRecyclerViewAdapter adapter;
    /**
     * Adapter positions restored from saved state. The first list onChange applies them once,
     * after the rows exist, and then sets this field to null.
     */
    private List<Integer> selectedItems;
    /**
     * Multi-select mode. A long press enters it; the navigation click or a finished task deletion
     * leaves it. While set, taps toggle selection and menu actions apply to the selected ids.
     */
    private boolean actionMode;

    /**
     * Active only between onResume and onPause. The row is looked up by the "task_id" extra (0
     * when absent), but the notified position comes from report.downloadId. A broadcast without a
     * matching row or without a report is ignored.
     */
    private final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadReport report = intent.getParcelableExtra("report");
            ProgressEntry entry = adapter.getItemById(intent.getIntExtra("task_id", 0));
            if (entry != null && report != null) {
                entry.updateFromReport(context, report);
                adapter.notifyItemChanged(adapter.positionOf(report.downloadId));
            }
        }
    };

    /**
     * Stores the queue id under "id". onCreateView reads it for the query, and the queue
     * broadcasts and both transactions read it again.
     */
    public static FragmentQueueDetails newInstance(int queueId) {
        Bundle args = new Bundle();
        args.putInt("id", queueId);

        FragmentQueueDetails fragment = new FragmentQueueDetails();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the "reportKey" action that carries the DownloadReport extras read by
        // reportReceiver.
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(reportReceiver, new IntentFilter("reportKey"));
    }

    @Override
    public void onPause() {
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reportReceiver);
        super.onPause();
    }

    /**
     * Restores the flags and selection before anything else, because the first queue load reads
     * actionMode to decide whether to redraw the action-mode toolbar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            actionMode = savedInstanceState.getBoolean("isActionMode");
            reorderOpen = savedInstanceState.getBoolean("isReorderOpen");
            selectedItems = savedInstanceState.getIntegerArrayList("selectedItems");
        }
        final View view = inflater.inflate(R.layout.fragment_queue_details, container, false);
        ButterKnife.bind(this, view);

        ViewUtils.setElevationDp(toolbar, 1);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.edit_queue);
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
        // A back icon is shown when there is more than one back stack entry or the layout is
        // single-column; exitActionMode applies the same rule when it restores the icon.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1 || !App.isTwoColumn) {
            toolbar.setNavigationIcon(R.drawable.md_nav_back);
        }

        gestureDetector = new android.support.v4.view.GestureDetectorCompat(getContext(), this);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        ViewUtils.setupRecyclerView(recyclerView, this);
        // The adapter starts empty; the list onChange fills it once the queue has loaded.
        adapter = new TaskRecyclerViewAdapter(new ArrayList<ProgressEntry>(), recyclerView, this, false, false);
        adapter.showPriority = true;
        recyclerView.setAdapter(adapter);
        // The drag callback works on the same adapter, and its reorderOpen flag is toggled
        // together with the fragment's own flag.
        dragCallback = new ReorderCallback(adapter);
        itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        realm = Realm.getDefaultInstance();
        // The query is asynchronous, so queue cannot be read until the listener below fires.
        queue = realm.where(DownloadTask.class).equalTo("id", Integer.valueOf(getArguments().getInt("id"))).findFirstAsync();
        // After the first load fills the title and list, the fragment itself is passed to the
        // queue and its item list, whose later changes arrive at the two onChange methods below.
        queue.addChangeListener(new RealmChangeListener<DownloadTask>() {
            @Override
            public void onChange(DownloadTask task) {
                // The one-shot listener is removed first, so only the fragment's own listeners
                // react to later changes.
                task.removeChangeListener(this);
                onQueueChanged(task);
                // A null change set is accepted because the list handler rebuilds all rows and
                // never reads it.
                FragmentQueueDetails.this.onChange(task.getItems(), null);
                task.addChangeListener(FragmentQueueDetails.this);
                task.getItems().addChangeListener(FragmentQueueDetails.this);
                // A restored action mode is redrawn only now, because updateMenu queries the
                // queue's items.
                if (actionMode) {
                    updateMenu();
                }
            }
        });

        return view;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean toBoolean) {
        // nothing to do
    }

    /**
     * Both touch paths feed the gesture detector, so taps and long presses on rows reach the
     * callbacks below.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false lets the RecyclerView and the ItemTouchHelper still handle scrolling and
        // dragging.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Position -1 means no row under the tap. In action mode, with queue status other than 1, the
     * tap toggles that row and the title shows the selected count. Otherwise the tap opens the
     * task's details by its downloadId. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (adapter.getItemCount() > 0) {
            int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));
            if (position != -1 && actionMode && queue.getStatus() != 1) {
                adapter.toggleSelection(position);
                toolbar.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
            } else if (position != -1) {
                ProgressEntry task = adapter.getItem(position);
                ((MainActivity) getActivity()).navigator.showTaskDetails(task.downloadId);
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Action mode starts only on a row, when not already in action mode, with queue status
        // other than 1 and no reorder open. actionMode is set before onSingleTapUp is called, so
        // that call selects the pressed row instead of opening its details.
        if (recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY())) != -1 && !actionMode && queue.getStatus() != 1 && !reorderOpen) {
            actionMode = true;
            updateMenu();
            onSingleTapUp(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Drag requests from rows are ignored while the queue status is 1.
        if (queue.getStatus() != 1)
            itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Called for the first load and for every later queue change. An invalid queue is skipped. In
     * action mode the title is left alone, because it shows the selection count.
     */
    public void onQueueChanged(DownloadTask task) {
        if (!task.isValid())
            return;

        if (!actionMode)
            toolbar.setTitle(task.getName());
        updateMenuVisibility(task);
    }

    /**
     * Entry point of the raw RealmChangeListener registered on the queue object; it casts and
     * forwards.
     */
    @Override
    public void onChange(Object o) {
        onQueueChanged((DownloadTask) o);
    }

    /**
     * Rebuilds the whole adapter from the queue's item list each time, reusing entries by id.
     */
    public void onChange(RealmList<DownloadItem> tasks, OrderedCollectionChangeSet changeSet) {
        if (!queue.isValid())
            return;

        // The empty-state text shows only when the queue has no items.
        empty.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
        List<ProgressEntry> newItems = new ArrayList<>(tasks.size());
        for (DownloadItem task : tasks) {
            ProgressEntry entry = adapter.getItemById(task.getId());
            // Existing entries are reused so their progress values survive a refresh and are only
            // compared with the new data. New entries start at sortMode 0.
            if (entry == null) {
                entry = new ProgressEntry(task);
                entry.sortMode = 0;
            } else
                entry.updateFromItem(task);
            newItems.add(entry);
        }
        // Computed before clearItems, because the item count drops to zero afterwards. Example: 3
        // rows shown and 4 items now means added is true, so the list scrolls to the first entry's
        // position.
        boolean added = tasks.size() > adapter.getItemCount();
        adapter.clearItems();
        // Only an empty list triggers this explicit refresh, because afterwards no rows are added
        // to report the change.
        if (tasks.isEmpty())
            adapter.notifyDataSetChanged();
        ((SelectableAdapter) adapter).addItems(newItems);
        if (added && !newItems.isEmpty())
            recyclerView.scrollToPosition(adapter.positionOf(newItems.get(0).downloadId));

        // A restored selection is replayed once, after the rows exist. Example: saved positions
        // [0, 2] set the title count to 2 and toggle rows 0 and 2.
        if (selectedItems != null) {
            toolbar.setTitle(getString(R.string.selected_count, selectedItems.size()));
            for (Integer i : selectedItems)
                adapter.toggleSelection(i);
            selectedItems.clear();
            selectedItems = null;
        }

        // Runs on every rebuild because visibility depends on the item count, e.g. reorder needs
        // more than one item.
        updateMenuVisibility(queue);
    }

    /**
     * Every branch returns true, including menu ids not handled here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        android.support.v4.content.LocalBroadcastManager broadcastManager;
        Intent intent;
        ArrayList<Integer> selectedIds;
        switch (item.getItemId()) {
            case R.id.action_reorder:
                // Reorder mode opens only when the queue has items. The adapter switches to manual
                // order and both flags are set before the menu is redrawn.
                if (!queue.getItems().isEmpty()) {
                    adapter.setManualOrder(true);
                    reorderOpen = true;
                    dragCallback.reorderOpen = true;
                    updateMenuVisibility(queue);
                }
                return true;
            // Leaves reorder mode by reversing the three changes made when it opened.
            case R.id.action_reorder_ok:
                adapter.setManualOrder(false);
                reorderOpen = false;
                dragCallback.reorderOpen = false;
                updateMenuVisibility(queue);
                return true;
            case R.id.action_resume:
                // Without a network this does nothing. In action mode, a DOWNLOAD action is sent
                // with the selected item ids under "task_id". Otherwise START_QUEUE is sent with a
                // one-element list holding this queue's id under "queue_id".
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    if (actionMode) {
                        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service").putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.DOWNLOAD)
                                .putIntegerArrayListExtra("task_id", adapter.getSelectedIds()));
                    } else {
                        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getContext());
                        intent = new Intent("receive_task_from_activity_to_service")
                                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.START_QUEUE);
                        selectedIds = new ArrayList<>(Collections.singletonList(getArguments().getInt("id")));
                        broadcastManager.sendBroadcast(intent.putIntegerArrayListExtra("queue_id", selectedIds));
                    }
                }
                return true;
            case R.id.action_pause:
                // Mirrors resume without a network check: PAUSE for the selected ids in action
                // mode, otherwise PAUSE_QUEUE for this queue.
                if (actionMode) {
                    android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service").putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE)
                            .putIntegerArrayListExtra("task_id", adapter.getSelectedIds()));
                } else {
                    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getContext());
                    intent = new Intent("receive_task_from_activity_to_service")
                            .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE_QUEUE);
                    selectedIds = new ArrayList<>(Collections.singletonList(getArguments().getInt("id")));
                    broadcastManager.sendBroadcast(intent.putIntegerArrayListExtra("queue_id", selectedIds));
                }
                return true;
            case R.id.action_edit:
                new DialogNewQueue.QueueBuilder()
                        .setId(queue.getId())
                        .show((BaseActivity) getActivity());
                return true;
            case R.id.action_delete:
                // Outside action mode this deletes the whole queue; inside it, only the selected
                // items.
                showDeleteDialog(!actionMode);
                return true;
            case R.id.action_add:
                showAddTasksDialog();
                return true;
        }
        return true;
    }

    /**
     * Switches the toolbar to the action-mode look. If any queue item has state 3, 6 or 7, or a
     * state of 16 or more, every menu item is hidden. Otherwise delete and resume are shown, and
     * add, edit and reorder are hidden. Pause is shown in both cases.
     */
    private void updateMenu() {
        toolbar.setNavigationIcon(R.drawable.md_nav_back);
        toolbar.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.details_toolbar_action_mode));
        if (queue.getItems().where().in("state", new Integer[]{3, 6, 7}).or().greaterThanOrEqualTo("state", 16).count() > 0) {
            for (int i = 0; i < toolbar.getMenu().size(); i++)
                toolbar.getMenu().getItem(i).setVisible(false);
        } else {
            toolbar.getMenu().findItem(R.id.action_add).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_edit).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_reorder).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_resume).setVisible(true);
        }
        toolbar.getMenu().findItem(R.id.action_pause).setVisible(true);
    }

    /**
     * actionMode is cleared before updateMenuVisibility, because that method only touches the menu
     * when not in action mode. The navigation icon is removed only with at most one back stack
     * entry in a two-column layout.
     */
    private void exitActionMode() {
        actionMode = false;
        toolbar.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.details_toolbar));
        toolbar.setTitle(queue.getName());
        updateMenuVisibility(queue);
        adapter.clearSelection();
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 1 && App.isTwoColumn) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.md_nav_back);
        }
    }

    /**
     * In reorder mode only the confirm item shows. Outside action mode, visibility follows the
     * queue status. Example: status 0 with 2 items shows add, edit, resume, reorder and delete,
     * and hides pause. Status 1 with items shows pause, keeps add and edit visible but disabled,
     * and hides resume, reorder and delete. In action mode nothing changes, leaving updateMenu's
     * choice.
     */
    public void updateMenuVisibility(DownloadTask task) {
        if (reorderOpen) {
            toolbar.getMenu().findItem(R.id.action_add).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_edit).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_resume).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_pause).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_reorder).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_reorder_ok).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
        } else if (!actionMode) {
            int state = task.getStatus();
            toolbar.getMenu().findItem(R.id.action_add).setEnabled(state != 1)
                    .setVisible(true);
            toolbar.getMenu().findItem(R.id.action_edit).setEnabled(state != 1)
                    .setVisible(true);
            toolbar.getMenu().findItem(R.id.action_resume).setVisible(state != 1
                    && !task.getItems().isEmpty() && state == 0);
            toolbar.getMenu().findItem(R.id.action_pause).setVisible(!task.getItems().isEmpty()
                    && state == 1);
            toolbar.getMenu().findItem(R.id.action_reorder).setVisible(task.getItems().size() > 1
                    && state == 0);
            toolbar.getMenu().findItem(R.id.action_reorder_ok).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(task.getStatus() != 1);
        }
    }

    /**
     * fallback true deletes the whole queue; false removes only the selected items. The screen
     * orientation stays locked from here until the dialog is cancelled or the transaction
     * succeeds.
     */
    private void showDeleteDialog(final boolean fallback) {
        DownloadManager.lockOrientation(getActivity());
        // Index 0 of the checked options means deleting files, index 1 removing the tasks too.
        // Index 0 is passed as the last argument of deleteQueues. The list is refilled on every
        // selection change, so it holds the final choice when the positive button is pressed.
        final List<Integer> options = new ArrayList<>(2);
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .content(fallback ? getString(R.string.content_delete_queue) : getString(R.string.content_delete_tasks, adapter.getSelectedCount()))
                .positiveText(R.string.delete).negativeText(android.R.string.cancel).alwaysCallMultiChoiceCallback()
                .items(getResources().getTextArray(R.array.delete_queue_opts))
                .itemsCallbackMultiChoice(null, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, Integer[] integers, CharSequence[] charSequences) {
                        options.clear();
                        options.addAll(Arrays.asList(integers));
                        return true;
                    }
                }).onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction which) {
                final Context context = getContext();
                final Handler handler = new Handler();
                // A one-element array lets the background transaction report failure to onSuccess
                // through a final variable.
                final boolean[] ok = new boolean[]{true};
                // Read here: the UI thread changes the adapter while the transaction runs.
                final ArrayList<Integer> selectedIds = adapter.getSelectedIds();
                // The transaction runs off the UI thread. The Handler, created here on the UI
                // thread, carries the error toast back to it.
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        String message = null;
                        if (fallback) {
                            try {
                                // The second-to-last argument is whether index 1 (remove tasks)
                                // was checked.
                                DownloadManager.deleteQueues(context, realm, Collections.singletonList(
                                        getArguments().getInt("id")),
                                        options.contains(1), options.contains(0));
                            } catch (PermissionDeniedException e) {
                                message = e.getMessage();
                            }
                        } else {
                            // The realm passed to execute is used, not the field, because the
                            // transaction runs on its own thread and instance.
                            DownloadTask task = (DownloadTask) realm.where(DownloadTask.class)
                                    .equalTo("id", Integer.valueOf(getArguments().getInt("id"))).findFirst();
                            RealmResults<DownloadItem> items = task.getItems().where().in("id", FormatUtils.toIntegerArray(selectedIds)).findAll();
                            // With option 1 checked the items are removed outright, their files
                            // too if option 0 was checked. Otherwise items are only detached
                            // from the queue, their status is reset and their files are deleted if
                            // option 0 was checked.
                            if (options.contains(1)) {
                                // ids is filled from the front, so items that throw leave null
                                // slots at the end and their ids are not collected.
                                Integer[] ids = new Integer[items.size()];
                                int index = 0;
                                for (DownloadItem item : items) {
                                    try {
                                        item.remove(realm, options.contains(0), context);
                                        ids[index++] = item.getId();
                                    } catch (PermissionDeniedException e) {
                                        // skipped: its id is not collected
                                    }
                                }
                                RealmResults<DownloadItem> remainingItems = realm.where(DownloadItem.class).in("id", ids).findAll();
                                // Fewer found records than slots means at least one item was
                                // skipped. Example: 3 selected items with one failure leave at
                                // most 2 ids in a 3-slot array, which sets the message.
                                boolean missingPermission = remainingItems.size() != ids.length;
                                // The ids found again are collected before remainingItems.deleteAllFromRealm()
                                // runs, so they can still be passed to
                                // DownloadManager.idGenerator.release afterwards.
                                Integer[] deletedFiles = new Integer[remainingItems.size()];
                                index = 0;
                                for (DownloadItem item : remainingItems)
                                    deletedFiles[index++] = item.getId();
                                remainingItems.deleteAllFromRealm();
                                DownloadManager.idGenerator.releaseTaskIds(deletedFiles);
                                if (missingPermission)
                                    message = "Some tasks could not be deleted because of missing storage permission.";
                            } else {
                                boolean deleteFile = options.contains(0);
                                for (DownloadItem item : items) {
                                    if (deleteFile) {
                                        try {
                                            item.deleteFile(context);
                                        } catch (PermissionDeniedException e) {
                                            message = "Some files could not be deleted because of missing storage permission.";
                                        }
                                    }
                                    // Items are unlinked from the queue one at a time; a
                                    // permission failure on one file does not stop the others from
                                    // being detached.
                                    item.setGroupLevel(item.getGroupLevel() == 3 ? 2 : 0);
                                    task.getItems().remove(item);
                                }
                            }
                            // The status becomes 2 only when the queue is non-empty and every item
                            // has state 8; otherwise it becomes 0. Example: two items, both state
                            // 8, give 2; if only one has state 8, the result is 0.
                            task.setStatus(task.getItems().isEmpty()
                                    || task.getItems().where().equalTo("state", Integer.valueOf(8)).count()
                                    != task.getItems().size() ? 0 : 2);
                        }
                        // Only the last error message is kept, and any message marks the deletion
                        // as not ok.
                        if (message != null) {
                            ok[0] = false;
                            final String finalMessage = message;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, finalMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // After a whole-queue deletion without error, the fragment pops itself off
                        // the back stack. After a selection deletion, action mode is left. A
                        // failed whole-queue deletion leaves the screen as it is.
                        DownloadManager.unlockOrientation(getActivity());
                        if (fallback && ok[0])
                            getActivity().getSupportFragmentManager().popBackStack();
                        else if (actionMode) {
                            exitActionMode();
                        }
                    }
                });
            }
        }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadManager.unlockOrientation(getActivity());
            }
        }).show();
    }

    /**
     * Candidates are items with group_level 0 or 2 and state 1, 2, 4 or 9, sorted by name and
     * loaded asynchronously. The listener removes itself, so the dialog opens once per menu click.
     */
    private void showAddTasksDialog() {
        realm.where(DownloadItem.class).in("group_level", new Integer[]{0, 2})
                .in("state", new Integer[]{1, 2, 4, 9}).sort("name").findAllAsync().addChangeListener(new RealmChangeListener<RealmResults<DownloadItem>>() {
            @Override
            public void onChange(RealmResults<DownloadItem> list) {
                list.removeChangeListener(this);
                // The dialog opens when the queue has members or there are candidates; otherwise a
                // toast reports that none are available.
                if (!queue.getItems().isEmpty() || !list.isEmpty()) {
                    final List<CharSequence> items = new ArrayList<>();
                    // The labels list current members first, pre-checked, then the candidates, and
                    // itemIds runs parallel to the labels. Example: 2 members and 3 candidates
                    // give 5 labels, defaultSelectedIndexes [0, 1], and members at itemIds 0 and
                    // 1.
                    final Integer[] defaultSelectedIndexes = new Integer[queue.getItems().size()];
                    final List<Integer> itemIds = new ArrayList<>(defaultSelectedIndexes.length + list.size());
                    for (int i = 0; i < defaultSelectedIndexes.length; i++) {
                        defaultSelectedIndexes[i] = i;
                        DownloadItem task = queue.getItems().get(i);
                        items.add(task.getFullFileName());
                        itemIds.add(task.getId());
                    }
                    for (DownloadItem task : list) {
                        items.add(task.getFullFileName());
                        itemIds.add(task.getId());
                    }

                    DownloadManager.lockOrientation(getActivity());
                    // This local list shadows the selectedItems field, which holds the restored
                    // selection from saved state. It starts as the pre-checked current members.
                    final List<Integer> selectedItems = new ArrayList<>(itemIds.subList(0, defaultSelectedIndexes.length));
                    final List<Integer> unselectedItems = new ArrayList<>();
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                            .title(R.string.task)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .alwaysCallMultiChoiceCallback()
                            .items(items)
                            .itemsCallbackMultiChoice(defaultSelectedIndexes, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackMultiChoice() {
                                @Override
                                public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, Integer[] integers, CharSequence[] charSequences) {
                                    // Dialog indexes are mapped to ids each time the selection
                                    // changes. Any current member left unchecked goes to
                                    // unselectedItems. Example: unchecking index 1 puts member 1's
                                    // id there.
                                    selectedItems.clear();
                                    for (Integer i : integers)
                                        selectedItems.add(itemIds.get(i));

                                    unselectedItems.clear();
                                    for (int i = 0; i < defaultSelectedIndexes.length; i++) {
                                        if (!selectedItems.contains(itemIds.get(i)))
                                            unselectedItems.add(itemIds.get(i));
                                    }
                                    return true;
                                }
                            })
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction which) {
                                    realm.executeTransactionAsync(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // Unchecked members get their group level reversed
                                            // before the list is rebuilt; they are not added back
                                            // below.
                                            if (!unselectedItems.isEmpty()) {
                                                RealmResults<DownloadItem> removedTasks = realm.where(DownloadItem.class)
                                                        .in("id", FormatUtils.toIntegerArray(unselectedItems))
                                                        .findAll();
                                                for (DownloadItem task : removedTasks) {
                                                    task.setGroupLevel(task.getGroupLevel() == 3 ? 2 : 0);
                                                }
                                            }

                                            DownloadTask task = realm.where(DownloadTask.class).equalTo("id", Integer.valueOf(getArguments().getInt("id"))).findFirst();
                                            // The member list is cleared and refilled in the order
                                            // of selectedItems, so checked members and new
                                            // candidates end up in one list.
                                            task.getItems().clear();

                                            for (int id : selectedItems) {
                                                DownloadItem item = realm.where(DownloadItem.class).equalTo("id", Integer.valueOf(id)).findFirst();
                                                // Adding maps status 2 to 3 and 0 to 1, and a member
                                                // keeps its 3 or 1. Removal maps 3 back to 2 and
                                                // anything else to 0, so the two mappings must
                                                // change together.
                                                item.setGroupLevel(item.getGroupLevel() == 2 || item.getGroupLevel() == 3 ? 3 : 1);
                                                task.addItem(item);
                                            }
                                            // Same status rule as after deletion: 2 only when
                                            // there are items and all have state 8, otherwise 0.
                                            task.setStatus(task.getItems().isEmpty()
                                                    || task.getItems().where().equalTo("state", Integer.valueOf(8)).count()
                                                    != task.getItems().size() ? 0 : 2);
                                        }
                                    }, new Realm.Transaction.OnSuccess() {
                                        @Override
                                        public void onSuccess() {
                                            DownloadManager.unlockOrientation(getActivity());
                                        }
                                    });
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    DownloadManager.unlockOrientation(getActivity());
                                }
                            })
                            .show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_task_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Saves adapter positions, not ids. They are stored only when something is selected, so an
     * unselected restore leaves selectedItems null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isActionMode", actionMode);
        outState.putBoolean("isReorderOpen", reorderOpen);
        if (adapter.getSelectedCount() != 0) {
            outState.putIntegerArrayList("selectedItems", adapter.getSelectedPositions());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The listeners attached after the first load are removed, when the queue is valid, before
        // the Realm instance they depend on is closed.
        if (queue.isValid()) {
            queue.getItems().removeChangeListener(this);
            queue.removeChangeListener(this);
        }
        realm.close();
        super.onDestroyView();
    }

    /**
     * While in action mode, the navigation icon leaves action mode instead of going back.
     */
    private class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (actionMode)
                exitActionMode();
            else
                getActivity().onBackPressed();
        }
    }
}
