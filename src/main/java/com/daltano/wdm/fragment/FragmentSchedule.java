/*
 * Shows schedule records (DownloadQueue rows read from Realm) in a RecyclerView, filtered either
 * by a fixed label or by a tab plus an optional label filter, and handles highlighting,
 * multi-selection, sorting and bulk actions on them. onCreateView opens a Realm instance and
 * starts an async query. A one-shot listener builds the adapter from the first result, restores
 * saved selection and action mode, and only then registers the fragment as the ongoing change
 * listener and a minute-tick receiver. Later changes reach onChange, which rebuilds the list and
 * reuses existing DateEntry objects by id. Resume and pause are sent to the download service as
 * local broadcasts, deletion runs in an async Realm transaction, and onDestroyView undoes the
 * registrations before closing Realm.
 */
package com.daltano.wdm.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityLabelDetail;
import com.daltano.wdm.activity.ActivityQueueDetail;
import com.daltano.wdm.activity.ActivityTaskDetail;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.activity.MainNavigator;
import com.daltano.wdm.adapter.AdViewHolder;
import com.daltano.wdm.adapter.ScheduleRecyclerViewAdapter;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.dialog.DialogNewSchedule;
import com.daltano.wdm.model.DateEntry;
import com.daltano.wdm.service.DownloadService;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Items are keyed by integer download ids: selectItem takes one and stores it as the adapter's
 * selectedId. The same class serves both as a standalone list and as the list inside the label
 * details screen, whose action mode it can drive.
 */
public class FragmentSchedule
        extends MasterFragment<Integer>
        implements ActionMode.Callback, RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener,
        ActivityLabelDetail.EmptyCheckable, ScheduleRecyclerViewAdapter.OnScheduleClickListener,
        ItemView<Integer>, RealmChangeListener<RealmResults<DownloadQueue>> {

    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.tv_empty) TextView tvEmpty;

    private ScheduleRecyclerViewAdapter adapter;
    private ActionMode actionMode;
    private GestureDetectorCompat gestureDetector;
    private Realm realm;

    /**
     * Rebinds every row on each system minute tick. It is registered only after the adapter
     * exists, so adapter is never null when this runs.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Live result set. filterByLabel swaps it for a new query and moves the fragment's change
     * listener along with it.
     */
    private RealmResults<DownloadQueue> results;

    /**
     * Example: with label "work" the query is only label == "work", and tabs and label_filter are
     * ignored. With no label, label_filter "x" and tabs_filter 6, it is label == "x" and task not
     * null. With tabs_filter 0 and no filter, it is only queue not null. Both factories set
     * arguments, so getArguments() is non-null here.
     */
    private RealmQuery<DownloadQueue> createQuery() {
        RealmQuery<DownloadQueue> query = realm.where(DownloadQueue.class);

        String label = getArguments().getString("label");
        if (!TextUtils.isEmpty(label)) {
            return query.equalTo("label", label);
        } else {
            label = getArguments().getString("label_filter");
            if (!TextUtils.isEmpty(label)) {
                query.equalTo("label", label);
            }
            // Tab 6 lists task-bound schedules. Any other value lists queue-bound ones, including
            // 0, which getInt returns when the key is absent.
            return query.isNotNull(getArguments().getInt("tabs_filter") == 6 ? "task" : "queue");
        }
    }

    /**
     * Label mode: createQuery matches this label exactly, and deleteSelected treats the fragment
     * as queue mode, which splits the selection into tasks and queues.
     */
    public static FragmentSchedule newInstanceByLabel(String label) {
        FragmentSchedule fragment = new FragmentSchedule();
        Bundle bundle = new Bundle();
        bundle.putString("label", label);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Tab mode: the tab value picks task or queue schedules, keys the per-tab sort choice on
     * phones, and picks the delete options.
     */
    public static FragmentSchedule newInstanceByTabsFilter(int tabsFilter) {
        FragmentSchedule fragment = new FragmentSchedule();
        Bundle args = new Bundle();
        args.putInt("tabs_filter", tabsFilter);
        fragment.setArguments(args);
        return fragment;
    }

    // Maps the stored sort choice to the adapter's sort mode.
    private int mapSortOption(int option) {
        // Choices 0, 1, 3, 4 and 5 each shift up by one. Choice 2 and any out-of-range value map
        // to 3. The callers fall back to choice 3 when nothing is stored, which gives mode 4.
        switch (option) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            default:
                return 3;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_recycler_view, container, false);
        ButterKnife.bind(this, rootView);
        ViewUtils.setupRecyclerView(recyclerView, this);
        // Fed from onInterceptTouchEvent. It calls back onSingleTapUp and onLongPress, which
        // implement multi-selection.
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        // Closed in onDestroyView. The async delete transaction in deleteSelected is started from this
        // instance.
        realm = Realm.getDefaultInstance();
        // The async query returns at once with unloaded results. The listener below fires once
        // loading completes.
        results = createQuery().findAllAsync();
        results.addChangeListener(new RealmChangeListener<RealmResults<DownloadQueue>>() {
            @Override
            public void onChange(RealmResults<DownloadQueue> element) {
                // Removed first so later changes reach only onChange and never rebuild the
                // adapter. A view destroyed before this first load gets nothing.
                results.removeChangeListener(this);
                if (getView() == null) return;

                // A time format that follows the device's locale and 12/24-hour setting. onChange
                // builds it again so a changed setting is picked up.
                DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
                List<DateEntry> list = new ArrayList<>(element.size());
                for (DownloadQueue downloadQueue : element) {
                    list.add(new DateEntry(dateFormat, downloadQueue));
                }

                tvEmpty.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);

                // True only inside MainActivity, and there only for tab 6 or when this fragment
                // was added with the tag "tag_master".
                boolean isTaskMaster = getContext() instanceof MainActivity
                        && (getTabsFilter() == 6
                        || "tag_master".equals(getTag()));
                String label = getArguments().getString("label");
                adapter = new ScheduleRecyclerViewAdapter(list, recyclerView, StringUtils.isBlank(label), isTaskMaster, FragmentSchedule.this);
                // -1 means no highlighted row. onSaveInstanceState saves a real id only while the
                // "details_schedule" fragment exists.
                adapter.selectedId = savedInstanceState != null ? savedInstanceState.getInt("checkedId") : -1;
                // Tablets share one sort choice stored under key 0. Phones keep one per tab. A
                // missing entry reads as 3.
                adapter.setSortMode(mapSortOption(DownloadService.getScheduleSortChoices().get(App.isTablet ? 0 : getTabsFilter(), 3)));
                recyclerView.setAdapter(adapter);

                // Restores the state written by onSaveInstanceState. Selection is restored by
                // position, so it relies on the reloaded list keeping the same order.
                if (savedInstanceState != null) {
                    List<Integer> checkedItems = savedInstanceState.getIntegerArrayList("selectedItems");
                    if (savedInstanceState.getBoolean("isActionMode"))
                        actionMode = ((BaseActivity) getActivity()).startSupportActionMode(FragmentSchedule.this);

                    if (actionMode != null) {
                        if (checkedItems == null)
                            actionMode.setTitle(getString(R.string.selected_count, 0));
                        else {
                            actionMode.setTitle(getString(R.string.selected_count, checkedItems.size()));
                            for (int position : checkedItems) {
                                adapter.toggleSelection(position);
                            }
                        }
                    } else {
                        // Without an action mode of its own, the saved positions may belong to the
                        // label details fragment's action mode. They are re-applied only if that
                        // fragment still reports being in it.
                        FragmentLabelDetails details = (FragmentLabelDetails)
                                getActivity().getSupportFragmentManager().findFragmentByTag("details_label");
                        if (details != null && details.getArguments().getBoolean("isActionMode") && checkedItems != null) {
                            for (int position : checkedItems) {
                                adapter.toggleSelection(position);
                            }
                        }
                    }

                    if (adapter.selectedId != -1) {
                        // Posted so the scroll runs after the RecyclerView has laid out the new
                        // adapter.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(adapter.positionOf(adapter.selectedId));
                            }
                        });
                    }
                }

                // Registered only after the adapter is built, so onChange can always use it.
                results.addChangeListener(FragmentSchedule.this);

                // onDestroyView treats a non-null adapter as proof that this registration
                // happened, because both occur in this same callback.
                getContext().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            }
        });
        return rootView;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Drops four actions that do not apply to schedules before the host activity adds its own
        // handling of the menu.
        mode.getMenuInflater().inflate(R.menu.list_long_tap, menu);
        menu.removeItem(R.id.action_share);
        menu.removeItem(R.id.action_restart);
        menu.removeItem(R.id.action_join_tasks);
        menu.removeItem(R.id.action_move_to_private_box);
        ((ActionModeCallback) getActivity()).onCreateActionMode(mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Resume and pause close the mode right after broadcasting. Edit, select all and delete
        // keep it open, and delete closes it itself once the transaction succeeds.
        boolean finished = false;
        switch (item.getItemId()) {
            case R.id.action_edit:
                editSelected();
                break;
            case R.id.action_resume:
                scheduleSelected();
                finished = true;
                break;
            case R.id.action_pause:
                stopSelected();
                finished = true;
                break;
            case R.id.action_select_all:
                selectAll();
                break;
            case R.id.action_delete:
                deleteSelected();
                break;
        }
        if (finished)
            mode.finish();
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (mode != null)
            ((ActionModeCallback) getActivity()).onDestroyActionMode(mode);
        // Resetting actionMode makes isSelectionMode false and lets a later long press start a new
        // mode.
        adapter.clearSelection();
        actionMode = null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Only observes the event. Returning false leaves scrolling and the adapter's own click
        // handling working.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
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
        // A tap toggles a row only while some selection mode is active. Ordinary taps reach
        // onScheduleClick through the adapter.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = recyclerView.getChildAdapterPosition(child);
        // When the adapter has a header, position 0 is that header (an ad view per onDestroyView)
        // and is never selectable.
        if (adapter.hasHeader && position == 0) return false;
        if (position != RecyclerView.NO_POSITION && adapter.getItemCount() > 0) {
            FragmentLabelDetails details = (FragmentLabelDetails)
                    getActivity().getSupportFragmentManager().findFragmentByTag("details_label");
            // The label details fragment's action mode takes precedence. Its toolbar, not this
            // fragment's action mode, shows the count.
            if (details != null && details.getArguments().getBoolean("isActionMode")) {
                adapter.toggleSelection(position);
                details.getToolbar().setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
            } else if (actionMode != null) {
                adapter.toggleSelection(position);
                actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * A long press enters a selection mode if none is active and then calls onSingleTapUp, so the
     * pressed row becomes the first selected one. A long press during an active mode does nothing.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));
        if (adapter.hasHeader && position == 0) return;
        if (position != RecyclerView.NO_POSITION) {
            FragmentLabelDetails details = (FragmentLabelDetails)
                    getActivity().getSupportFragmentManager().findFragmentByTag("details_label");
            if (details != null) {
                if (details.getArguments().getBoolean("isActionMode")) {
                    return;
                } else {
                    details.enterActionMode();
                }
            } else {
                if (actionMode != null) {
                    return;
                } else {
                    actionMode = ((BaseActivity) getActivity()).startSupportActionMode(this);
                }
                // Removes the single highlighted row from two-column mode so it does not look
                // selected alongside the multi-selection.
                clearSelection();
            }
            onSingleTapUp(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Ignored while this fragment's action mode is active. Example: an item with taskId 12 opens
     * task 12, and one with taskId 0 and queueId 7 opens queue 7, either in MainActivity's detail
     * pane or in a separate detail activity.
     */
    @Override
    public void onScheduleClick(CheckableLinearLayout v, final DateEntry item, int position) {
        MainNavigator navigator = getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).navigator : null;
        if (navigator != null && actionMode == null) {
            if (getContext() instanceof MainActivity) {
                // When drawer entry 3 is selected, its screen is popped before the schedule
                // details are shown.
                if (navigator.getSelectedDrawer() == 3)
                    navigator.popBackStack();
                // The checked highlight and pointer are applied only when App.isTwoColumn.
                if (App.isTwoColumn) {
                    clearSelection();
                    v.setChecked(true);
                    View pointer = v.findViewById(R.id.tablet_list_pointer);
                    if (pointer != null) pointer.setVisibility(View.VISIBLE);
                }
                // Remembered so onSaveInstanceState can save it and a recreated fragment can
                // highlight and scroll back to it.
                adapter.selectedId = item.downloadId;
                // The last argument tells the navigator whether the id passed is a task id or a
                // queue id.
                navigator.showScheduleDetails(item.downloadId, item.taskId != 0 ? item.taskId : item.queueId, item.taskId != 0);
            } else {
                getContext().startActivity(new Intent(getContext(), item.taskId == 0 ? ActivityQueueDetail.class : ActivityTaskDetail.class)
                        .putExtra("id", item.taskId != 0 ? item.taskId : item.queueId));
            }
        } else if (getContext() instanceof ActivityLabelDetail && actionMode == null) {
            getContext().startActivity(new Intent(getContext(), item.taskId == 0 ? ActivityQueueDetail.class : ActivityTaskDetail.class)
                    .putExtra("id", item.taskId != 0 ? item.taskId : item.queueId));
        }
    }

    @Override
    public void onChange(RealmResults<DownloadQueue> queues) {
        // Each row is rebuilt from the live results. Example: an existing entry with id 5 is
        // rebound in place, a new id 9 gets a fresh DateEntry, and ids no longer present are
        // dropped because the list is replaced as a whole.
        tvEmpty.setVisibility(queues.isEmpty() ? View.VISIBLE : View.GONE);
        List<DateEntry> list = new ArrayList<>(queues.size());
        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        for (DownloadQueue queue : queues) {
            DateEntry downloadInfo = adapter.getItemById(queue.getId());
            if (downloadInfo == null)
                downloadInfo = new DateEntry(dateFormat, queue);
            else
                downloadInfo.bindFields(dateFormat, queue);
            list.add(downloadInfo);
        }
        adapter.clearItems();
        if (queues.isEmpty()) adapter.notifyDataSetChanged();
        adapter.addItems(list);
    }

    /**
     * Clears only the single highlighted row used for the detail pane, not the multi-selection.
     * The null check covers calls after the view is gone.
     */
    @Override
    public void clearSelection() {
        if (recyclerView == null) return;
        // The holder is null when the highlighted row is off screen. Then only selectedId is
        // reset.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapter.positionOf(adapter.selectedId));
        if (holder != null) {
            if (holder.itemView instanceof CheckableLinearLayout) {
                CheckableLinearLayout checkableLayout = (CheckableLinearLayout) holder.itemView;
                if (checkableLayout.isChecked()) {
                    View pointer = checkableLayout.findViewById(R.id.tablet_list_pointer);
                    if (pointer != null) pointer.setVisibility(View.INVISIBLE);
                }
                checkableLayout.setChecked(false);
            }
        }
        adapter.selectedId = -1;
    }

    @Override
    public void selectItem(Integer id) {
        // The old highlight is cleared first. The full refresh then redraws rows against the new
        // selectedId before the list scrolls to it.
        clearSelection();
        adapter.selectedId = id;
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(adapter.positionOf(id));
    }

    @Override
    public boolean isSelectionMode() {
        return actionMode != null;
    }

    @Override
    public void selectAll() {
        adapter.selectAll();
        // Without its own action mode this is reached from the label details' action mode.
        showSelectedCount(actionMode, adapter.getSelectedCount());
    }

    @Override
    public void filterByLabel(String label) {
        // Stored in the arguments so createQuery and any recreated fragment see it. It has an
        // effect only when no fixed "label" argument is set.
        getArguments().putString("label_filter", label);
        if (results != null)
            results.removeChangeListener(this);
        // The new results report to onChange, which reuses the existing adapter instead of
        // building a new one.
        results = createQuery().findAllAsync();
        results.addChangeListener(this);
    }

    public void scheduleSelected() {
        // Does nothing with an empty selection. Otherwise the selected ids go to the download
        // service with the schedule-now action.
        if (adapter.getSelectedCount() == 0) return;
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.SCHEDULE_NOW)
                .putIntegerArrayListExtra("schedule_id", adapter.getSelectedIds()));
    }

    public void stopSelected() {
        // Same broadcast as scheduleSelected, carrying the stop action.
        if (adapter.getSelectedCount() == 0) return;
        LocalBroadcastManager.getInstance(getContext()).
                sendBroadcast(new Intent("receive_task_from_activity_to_service")
                        .putExtra("receive_task_from_activity_to_service",
                                (Parcelable) ActionType.STOP_SCHEDULE)
                        .putIntegerArrayListExtra("schedule_id", adapter.getSelectedIds()));
    }

    public void editSelected() {
        // Editing needs exactly one selected row. Any other count, including zero, only shows a
        // toast.
        if (adapter.getSelectedCount() == 1) {
            final DateEntry item = adapter.getItem(adapter.getSelectedPositions().get(0));
            new DialogNewSchedule.ScheduleBuilder()
                    .fromDownloadInfo(item)
                    .show(((BaseActivity) getActivity()));
        } else
            Toast.makeText(getContext(), R.string.select_1_sch, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void deleteSelected() {
        // Returns before the first load has created the adapter, and when nothing is selected.
        int selectionCount = adapter != null ? adapter.getSelectedCount() : 0;
        if (selectionCount == 0) return;
        // Queue mode (a fixed label) can mix task and queue schedules, task mode is tab 6, and
        // every other tab deletes queue schedules. Each mode has its own option list.
        final boolean queueMode = !StringUtils.isBlank(getArguments().getString("label")),
                taskMode = !queueMode && getTabsFilter() == 6;
        // Holds the indices of the checked dialog options. Indices 0, 1 and 2 become the boolean
        // flags passed to DownloadManager.
        final Collection<Integer> options = new ArrayList<>(3);
        String[] items = queueMode ? getResources().getStringArray(R.array.delete_sch_opts_1) :
                taskMode ? getResources().getStringArray(R.array.delete_sch_opts_2)
                        : getResources().getStringArray(R.array.delete_sch_opts_3);
        new MaterialDialog.Builder(getContext())
                .content(R.string.content_delete_schedules, selectionCount)
                .positiveText(R.string.delete)
                .negativeText(android.R.string.cancel)
                .items(items)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Replaced rather than appended to, so the collection holds exactly the
                        // last reported checked set.
                        options.clear();
                        options.addAll(Arrays.asList(which));
                        return true;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        final Context context = getContext();
                        ((BaseActivity) context).showDeletingDialog();
                        // Created on the UI thread and passed to showPermissionError, since the
                        // transaction body runs on a background thread.
                        final Handler handler = new Handler();
                        // Read here: the UI thread changes the adapter while the transaction runs.
                        final List<DateEntry> selectedItems = adapter.getSelectedItems();
                        final ArrayList<Integer> selectedIds = adapter.getSelectedIds();
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                try {
                                    if (queueMode) {
                                        Collection<Integer> taskIds = new ArrayList<>(),
                                                queueIds = new ArrayList<>();
                                        for (DateEntry item : selectedItems) {
                                            // A taskId of 0 marks a queue schedule, so the
                                            // selection is split into two id lists.
                                            if (item.taskId != 0)
                                                taskIds.add(item.taskId);
                                            else
                                                queueIds.add(item.queueId);

                                        }
                                        DownloadManager.removeTaskSchedules(context, realm, taskIds, options.contains(0), options.contains(1));
                                        DownloadManager.removeSchedules(context, realm, queueIds, options.contains(0), options.contains(1), options.contains(2));
                                    } else if (taskMode) {
                                        DownloadManager.removeTaskSchedules(context, realm, selectedIds, options.contains(0), options.contains(1));
                                    } else {
                                        DownloadManager.removeSchedules(context, realm, selectedIds, options.contains(0), options.contains(1), options.contains(2));
                                    }
                                } catch (PermissionDeniedException e) {
                                    FileUtils.showPermissionError(context, handler);
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                ((BaseActivity) context).dismissDeletingDialog();
                                // Closing the mode clears the selection through
                                // onDestroyActionMode.
                                if (actionMode != null)
                                    actionMode.finish();
                            }
                        });
                    }
                })
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Positions are saved rather than ids, and the key is omitted when nothing is selected.
        // The restore code handles both cases.
        if (adapter != null && adapter.getSelectedCount() != 0)
            outState.putIntegerArrayList("selectedItems", adapter.getSelectedPositions());
        outState.putInt("checkedId", getActivity().getSupportFragmentManager().findFragmentByTag("details_schedule") != null && adapter != null ? adapter.selectedId : -1);
        // Restored in onCreateView to restart the action mode.
        outState.putBoolean("isActionMode", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showSortDialog() {
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.sort) + " " + (App.isTablet ? getString(R.string.schedule).toLowerCase() : getArguments().getString("title")))
                .items(R.array.sort_sch_list)
                .itemsCallbackSingleChoice(DownloadService.getScheduleSortChoices().get(App.isTablet ? 0 : getTabsFilter(), 3), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // On a tablet a changed choice is stored under key 0. Otherwise the
                        // per-tab entry is compared, an unchanged choice returns without
                        // resorting, and a new one is stored under the tab key.
                        if (App.isTablet && DownloadService.getScheduleSortChoices().get(0, 3) != which)
                            DownloadService.getScheduleSortChoices().put(0, which);
                        else {
                            if (DownloadService.getScheduleSortChoices().get(getTabsFilter(), 3) == which)
                                return true;
                            DownloadService.getScheduleSortChoices().put(getTabsFilter(), which);
                        }
                        adapter.setSortMode(mapSortOption(which));
                        return true;
                    }
                })
                .show();
    }

    public int getTabsFilter() {
        // Returns 0 for fragments made by newInstanceByLabel, since they never set this key.
        return getArguments().getInt("tabs_filter");
    }

    @Override
    public void onDestroyView() {
        // The receiver is registered together with the adapter's creation on the first load.
        if (adapter != null)
            getContext().unregisterReceiver(timeTickReceiver);
        // The listener is removed before realm.close(), which follows it.
        if (results.isValid())
            results.removeChangeListener(this);
        // Closes the instance opened in onCreateView.
        realm.close();
        // The ad view is destroyed only if its row is still attached. An off-screen header has no
        // holder here.
        if (adapter != null && adapter.hasHeader) {
            AdViewHolder adViewHolder = (AdViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            if (adViewHolder != null)
                adViewHolder.adView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public boolean isEmpty() {
        // Needs the adapter, which exists only after the first query result has loaded.
        return adapter.getItems().isEmpty();
    }
}
