/*
 * Lists download queues, DownloadTask rows read from Realm, filtered by a label argument or by a
 * tab filter plus an optional label filter. onCreateView starts an async query whose first result
 * builds the adapter, and later changes arrive through onChange to updateQueueList. Touches reach
 * a GestureDetector via onInterceptTouchEvent: taps open a queue or toggle its selection, and long
 * taps start this fragment's action mode or the one of a "details_label" fragment. Menu actions
 * pause, resume or restart selected queues by local broadcast to the service, delete them in an
 * async Realm transaction, or share their files. Selection state is saved and replayed after the
 * first load.
 */
package com.daltano.wdm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityLabelDetail;
import com.daltano.wdm.activity.ActivityQueueDetail;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.activity.MainNavigator;
import com.daltano.wdm.adapter.AdViewHolder;
import com.daltano.wdm.adapter.QueueRecyclerViewAdapter;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.model.DownloadEntry;
import com.daltano.wdm.model.TaskEntry;
import com.daltano.wdm.service.DownloadService;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentQueue extends MasterFragment<Integer>
        implements android.support.v7.view.ActionMode.Callback, DownloadListView<Integer>, RealmChangeListener, GestureDetector.OnGestureListener,
            ActivityLabelDetail.EmptyCheckable,RecyclerView.OnItemTouchListener {
    /**
     * FragmentQueue_ViewBinding assigns this field and the next one from the inflated layout, and
     * its unbind sets both back to null.
     */
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.tv_empty) TextView tvEmpty;
    /**
     * Created in the first query callback, so it is null until the first result arrives;
     * deleteSelected, restartSelected, onDestroyView and onSaveInstanceState check for that before
     * using it.
     */
    private QueueRecyclerViewAdapter adapter;
    /**
     * Non-null only while this fragment's own action mode is open; onDestroyActionMode resets it
     * and isSelectionMode reads it.
     */
    private android.support.v7.view.ActionMode actionMode;
    /**
     * Opened in onCreateView and closed in onDestroyView; the list query, the share query and the
     * delete transaction all start from this instance.
     */
    private Realm realm;
    /**
     * Receives every touch that the RecyclerView passes to onInterceptTouchEvent and calls back
     * onSingleTapUp and onLongPress.
     */
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    /**
     * The live async query; filterByLabel replaces it, and the fragment itself becomes its change
     * listener only after the first load.
     */
    private RealmResults<DownloadTask> queueResults;
    /**
     * With a non-blank "label" argument, createQueueQuery ignores the tab filter and matches only
     * queues with exactly that label.
     */
    public static FragmentQueue newLabelInstance(String label) {
        FragmentQueue fragment = new FragmentQueue();

        Bundle args = new Bundle();
        args.putString("label", label);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * No "label" argument is set here, so createQueueQuery applies this tab filter plus any
     * "label_filter" stored later by filterByLabel.
     */
    public static FragmentQueue newTabInstance(int tabsFilter) {
        FragmentQueue fragment = new FragmentQueue();

        Bundle args = new Bundle();
        args.putInt("tabs_filter", tabsFilter);
        fragment.setArguments(args);

        return fragment;
    }
    // Converts the option chosen in the sort dialog to the adapter's sort mode
    private int mapSortOrder(int sortCode) {
        // Example: the stored default 3 maps to 4, code 2 falls to the default branch and gives 3,
        // and codes 0 and 1 give 1 and 2.
        switch (sortCode) {
            case 0: return 1;
            case 1: return 2;
            case 3: return 4;
            default: return 3;
        }
    }
    /**
     * Builds a query over all DownloadTask rows and narrows it from the arguments. A label
     * argument wins outright; otherwise tab filters 1, 3 and 5 add a state condition and any other
     * filter value, 0 by default, leaves every state. Example: tab filter 3 with label_filter "x"
     * gives state == 2 and label == "x".
     */
    private RealmQuery<DownloadTask> createQueueQuery() {
        RealmQuery<DownloadTask> baseQuery = realm.where(DownloadTask.class);
        // getArguments is non-null for fragments built by newLabelInstance or newTabInstance,
        // since both set a Bundle.
        String labelName = getArguments().getString("label");

        if (StringUtils.isBlank(labelName)) {
            switch (getTabsFilter()) {
                case 1: baseQuery.equalTo("state", 1); break;
                case 3: baseQuery.equalTo("state", 2); break;
                case 5: baseQuery.equalTo("state", 0); break;
            }
            // Written by filterByLabel. An empty value leaves the state-filtered query without a
            // label condition.
            labelName = getArguments().getString("label_filter");
            if (TextUtils.isEmpty(labelName))
                return baseQuery;
        }
        // Reached either with the label argument or with a non-empty label_filter.
        return baseQuery.equalTo("label", labelName);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_recycler_view, container, false);
        ButterKnife.bind(this, view);
        ViewUtils.setupRecyclerView(recyclerView, this);
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(getContext(), this);
        // Read once, before the async callback, and handed to the adapter as its labelBlank flag.
        final boolean labelBlank = StringUtils.isBlank(getArguments().getString("label"));

        realm = Realm.getDefaultInstance();
        // findAllAsync returns at once; the rows are usable only when the listener below fires.
        queueResults = createQueueQuery().findAllAsync();
        // The first notification builds the adapter. This one-shot listener then removes itself
        // and registers the fragment as the listener. Later changes therefore go through onChange to
        // updateQueueList, which needs the adapter to exist already.
        queueResults.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange(Object object) {
                onQueryLoaded((RealmResults<DownloadTask>) object);
            }

            public void onQueryLoaded(RealmResults<DownloadTask> results) {
                queueResults.removeChangeListener(this);
                // A view destroyed before this first load gets nothing.
                if (getView() == null) return;

                // Fresh TaskEntry objects are built on this first load; later refreshes reuse them
                // by id in updateQueueList.
                List<TaskEntry> queues = new ArrayList<>(results.size());
                for (DownloadTask taskEntity : results)
                    queues.add(new TaskEntry(taskEntity));
                tvEmpty.setVisibility(queues.isEmpty() ? View.VISIBLE : View.GONE);
                // Ads are shown only when the host is MainActivity and either the tab filter is 0
                // or this fragment carries the tag "tag_master".
                boolean showAds = getContext() instanceof MainActivity
                        && (getTabsFilter() == 0 || "tag_master".equals(getTag()));
                adapter = new QueueRecyclerViewAdapter(queues, recyclerView, labelBlank, showAds);
                // -1 means no row is checked; a saved checkedId brings back the id stored while a
                // "details_queue" fragment existed.
                adapter.selectedId = savedInstanceState != null ? savedInstanceState.getInt("checkedId") : -1;
                // The sort choice is stored per tab filter, or under key 0 on tablets; with
                // nothing stored, 3 is used, which mapSortOrder turns into 4.
                adapter.setSortMode(mapSortOrder(DownloadService.getQueueSortChoices()
                        .get(App.isTablet ? 0 : getTabsFilter(), 3)));
                recyclerView.setAdapter(adapter);

                // Restoring happens inside this callback and not in onCreateView's body, because
                // before now there is no adapter to toggle rows on.
                if (savedInstanceState != null) {
                    List<Integer> list = savedInstanceState.getIntegerArrayList("selectedItems");
                    // Starting the mode runs onCreateActionMode, so the menu exists before the
                    // saved rows are toggled.
                    if (savedInstanceState.getBoolean("isActionMode")) {
                        actionMode = ((BaseActivity) getActivity()).startSupportActionMode(FragmentQueue.this);
                    }

                    if (actionMode != null) {
                        if (list == null)
                            actionMode.setTitle(getString(R.string.selected_count, 0));
                        else {
                            actionMode.setTitle(getString(R.string.selected_count, list.size()));
                            // The saved list holds adapter positions, not ids, so it marks the
                            // same queues only if the rows come back in the same order.
                            for (int position : list)
                                adapter.toggleSelection(position);
                        }
                    } else {
                        // Without its own action mode, the selection may have belonged to the
                        // label details fragment's action mode, so rows are toggled only when that
                        // fragment reports isActionMode.
                        FragmentLabelDetails detailsFragment = (FragmentLabelDetails) getActivity().getSupportFragmentManager().findFragmentByTag("details_label");
                        if (detailsFragment != null && detailsFragment.getArguments().getBoolean("isActionMode") && list != null) {
                            for (int position : list)
                                adapter.toggleSelection(position);
                        }
                    }

                    // The scroll is posted so that it runs after the RecyclerView has laid out the
                    // new adapter.
                    if (adapter.selectedId != -1)
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(adapter.positionOf(adapter.selectedId));
                            }});
                }

                // From here on, every change reaches onChange.
                queueResults.addChangeListener(FragmentQueue.this);
            }
        });
        return view;
    }
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.list_long_tap, menu);
        menu.removeItem(R.id.action_edit);
        menu.removeItem(R.id.action_join_tasks);
        menu.removeItem(R.id.action_move_to_private_box);
        ((ActionModeCallback) getActivity()).onCreateActionMode(mode, menu);
        return true;
    }
    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        return false;
    }
    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pause: pauseSelected(); break;
            case R.id.action_resume: resumeSelected(); break;
            case R.id.action_restart: restartSelected(); return false;
            case R.id.action_delete: deleteSelected(); return false;
            case R.id.action_select_all: selectAll(); return false;
            case R.id.action_share: shareTasks(); break;
            default: return false;
        }
        mode.finish();
        return false;
    }
    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
        if (mode != null)
            ((ActionModeCallback) getActivity()).onDestroyActionMode(mode);
        adapter.clearSelection();
        actionMode = null;
    }
    /**
     * Existing TaskEntry objects are reused by id and updated through updateFromTask, so per-item
     * state survives a refresh. Rows whose id is new get a fresh entry.
     */
    public void updateQueueList(RealmResults<DownloadTask> results) {
        tvEmpty.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        List<TaskEntry> tempList = new ArrayList<>(results.size());

        for (DownloadTask entry : results) {
            TaskEntry item = adapter.getItemById(entry.getId());
            if (item == null)
                item = new TaskEntry(entry);
            else
                item.updateFromTask(entry);
            tempList.add(item);
        }
        // clearItems followed by addItems replaces the whole list; the extra notifyDataSetChanged
        // covers the case where every queue is gone and addItems receives an empty list.
        adapter.clearItems();
        if (results.isEmpty()) {
            adapter.notifyDataSetChanged();
        }
        adapter.addItems(tempList);
    }
    /**
     * Highlights a queue chosen from outside the list: the old checked row is unchecked first,
     * then the list redraws with the new selectedId and scrolls to its position.
     */
    public void selectItem(Integer id) {
        clearSelection();
        adapter.selectedId = id;
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(adapter.positionOf(id));
    }
    @Override
    public void clearSelection() {
        if (recyclerView == null) return;
        int position = adapter.positionOf(adapter.selectedId);
        RecyclerView.ViewHolder boxHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (boxHolder != null && boxHolder.itemView instanceof CheckableLinearLayout) {
            CheckableLinearLayout box = (CheckableLinearLayout) boxHolder.itemView;
            if (box.isChecked()) {
                // Only checked rows show the pointer (see onSingleTapUp), so it is hidden only
                // when the row was checked.
                View pointer = box.findViewById(R.id.tablet_list_pointer);
                if (pointer != null) pointer.setVisibility(View.INVISIBLE);
            }
            box.setChecked(false);
        }
        adapter.selectedId = -1;
    }
    @Override
    public void resumeSelected() {
        if (adapter.getSelectedCount() == 0 || !NetworkUtils.isNetworkAvailable(getContext())) return;
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.START_QUEUE)
                .putIntegerArrayListExtra("queue_id", adapter.getSelectedIds()));
    }
    @Override
    public boolean isEmpty() {
        return adapter.getItems().isEmpty();
    }
    @Override
    public boolean isSelectionMode() {
        return actionMode != null;
    }
    @Override
    public void onChange(Object object) {
        updateQueueList((RealmResults<DownloadTask>) object);
    }
    @Override
    public void deleteSelected() {
        final int selectedCount = adapter != null ? adapter.getSelectedCount() : 0;
        if (selectedCount == 0) return;

        // Holds the checked indices of delete_queue_opts. Index 1 becomes the fourth argument of
        // deleteQueues and index 0 the fifth.
        final Set<Integer> selectedOptions = new HashSet<>(2);
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .content(R.string.content_delete_queues, selectedCount)
                .positiveText(R.string.delete)
                .negativeText(android.R.string.cancel)
                .items(R.array.delete_queue_opts).alwaysCallMultiChoiceCallback()
                .itemsCallbackMultiChoice(null, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Cleared first so that an unchecked option does not linger from an
                        // earlier call.
                        selectedOptions.clear();
                        selectedOptions.addAll(Arrays.asList(which));
                        return true;
                    }})
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction which) {
                        final Context context = getContext();
                        // The context is cast to BaseActivity, so this dialog must be shown from
                        // one.
                        final BaseActivity baseActivity = (BaseActivity) context;
                        baseActivity.showDeletingDialog();
                        // executeTransactionAsync runs execute on a background thread; this
                        // Handler, created on the UI thread, is passed along when the permission
                        // error is shown.
                        final Handler mHandler = new Handler();
                        // Read here: the UI thread changes the adapter while the transaction runs.
                        final ArrayList<Integer> selectedIds = adapter.getSelectedIds();

                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                try {
                                    DownloadManager.deleteQueues(context, realm, selectedIds,
                                            selectedOptions.contains(1), selectedOptions.contains(0));
                                } catch (PermissionDeniedException e) {
                                    FileUtils.showPermissionError(context, mHandler);
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                baseActivity.dismissDeletingDialog();
                                if (actionMode != null) actionMode.finish();
                            }
                        });
                    }})
                .show();
    }
    @Override
    public void showSortDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title(getString(R.string.sort) + " " + (App.isTablet ? getString(R.string.queue).toLowerCase() : getArguments().getString("title")))
                .items(R.array.sort_queue_list)
                .itemsCallbackSingleChoice(DownloadService.getQueueSortChoices()
                        .get(App.isTablet ? 0 : getTabsFilter(), 3), new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (App.isTablet && DownloadService.getQueueSortChoices().get(0, 3) != which) {
                            DownloadService.getQueueSortChoices().put(0, which);
                        } else {
                            if (DownloadService.getQueueSortChoices().get(getTabsFilter(), 3) == which)
                                return true;
                            else
                                DownloadService.getQueueSortChoices().put(getTabsFilter(), which);
                        }
                        adapter.setSortMode(mapSortOrder(which));
                        return true;
                    }})
                .show();
    }
    @Override
    public void filterByLabel(String label) {
        // Stores the label filter, moves the fragment's listener from the old results to the new
        // query, and lets the next notification refresh the list.
        getArguments().putString("label_filter", label);
        if (queueResults != null)
            queueResults.removeChangeListener(this);
        queueResults = createQueueQuery().findAllAsync();
        // The fragment registers directly this time, so the new results go through updateQueueList
        // and reuse the existing adapter and its entries.
        queueResults.addChangeListener(this);
    }
    @Override
    public void selectAll() {
        // Without its own action mode this is reached from the label details' action mode.
        adapter.selectAll();
        // actionMode is null on the label-details path and is passed to showSelectedCount as it
        // is.
        showSelectedCount(actionMode, adapter.getSelectedCount());
    }
    @Override
    public void pauseSelected() {
        if (adapter.getSelectedCount() == 0) return;
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE_QUEUE)
                .putIntegerArrayListExtra("queue_id", adapter.getSelectedIds()));
    }
    /**
     * For each selected queue whose tasks list is not empty, collects the document files of its
     * items with state 8 and passes them all to FileUtils.shareFiles.
     */
    public void shareTasks() {
        if (adapter.getSelectedCount() > 0) {
            // This query uses findAll and runs synchronously on the UI thread, unlike the async
            // list query.
            RealmResults<DownloadTask> results = realm.where(DownloadTask.class)
                    .in("id", FormatUtils.toIntegerArray(adapter.getSelectedIds()))
                    .isNotEmpty("tasks").findAll();
            List<android.support.v4.provider.DocumentFile> files = new ArrayList<>();

            for (DownloadTask entity : results)
                for (DownloadItem downloadItem : entity.getItems().where().equalTo("state", 8).findAll())
                    files.add(downloadItem.getDocumentFile(getContext()));
            FileUtils.shareFiles(getContext(), files);
        }
    }
    /**
     * Returns 0 for label instances, since only newTabInstance stores "tabs_filter" and
     * Bundle.getInt defaults to 0.
     */
    public int getTabsFilter() {
        return getArguments().getInt("tabs_filter");
    }
    @Override
    public void restartSelected() {
        final int selectedCount = adapter != null ? adapter.getSelectedCount() : 0;
        if (selectedCount == 0 || !NetworkUtils.isNetworkAvailable(getContext()))
            return;
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title(R.string.requeue)
                .content(R.string.content_restart_queue)
                .positiveText(R.string.restart)
                .negativeText(android.R.string.cancel)
                .items(new CharSequence[] {getString(R.string.download_completed_task)})
                .alwaysCallMultiChoiceCallback()
                .itemsCallbackMultiChoice(getArguments().getBoolean("downloadCompletedItem") ? new Integer[] { 0 } : new Integer[0],
                        new com.afollestad.materialdialogs.MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                getArguments().putBoolean("downloadCompletedItem", which.length != 0);
                                return true;
                            }})
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction which) {
                        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.REDOWNLOAD_QUEUE)
                                .putIntegerArrayListExtra("queue_id", adapter.getSelectedIds())
                                .putExtra("downloadCompletedItem", getArguments().getBoolean("downloadCompletedItem")));
                        if (actionMode != null) actionMode.finish();
                    }})
                .show();
    }

    @Override
    public void onDestroyView() {
        if (queueResults.isValid())
            queueResults.removeChangeListener(this);
        realm.close();

        // Release the ad view shown in the list header
        if (adapter != null && adapter.hasHeader) {
            // Position 0 is the ad header only when hasHeader is set; a holder that is off screen
            // comes back null and is skipped.
            AdViewHolder headerHolder = (AdViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            if (headerHolder != null)
                headerHolder.adView.destroy();
        }

        super.onDestroyView();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (adapter != null && adapter.getSelectedCount() != 0)
            outState.putIntegerArrayList("selectedItems", adapter.getSelectedPositions());
        // checkedId is kept only while a "details_queue" fragment exists and the list has loaded.
        // Otherwise it is -1, so restoring skips the scroll.
        outState.putInt("checkedId", getActivity().getSupportFragmentManager().findFragmentByTag("details_queue") != null
                && adapter != null ? adapter.selectedId : -1);
        outState.putBoolean("isActionMode", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    /*
    * Long tap selector
    * */

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {

    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        View itemView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = recyclerView.getChildAdapterPosition(itemView);
        if (adapter.hasHeader && position == 0) return false;
        CheckableLinearLayout box = (CheckableLinearLayout) itemView;

        // -1 means the touch hit no adapter item.
        if (position != -1 && adapter.getItemCount() > 0) {
            FragmentLabelDetails detailsFragment = (FragmentLabelDetails) getActivity().getSupportFragmentManager().findFragmentByTag("details_label");
            if (detailsFragment != null && detailsFragment.getArguments().getBoolean("isActionMode")) {
                adapter.toggleSelection(position);
                detailsFragment.getToolbar().setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
            } else if (actionMode != null) {
                adapter.toggleSelection(position);
                actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
            } else {
                DownloadEntry entity = adapter.getItem(position);
                if (getActivity() instanceof MainActivity) {
                    MainNavigator navigator = ((MainActivity) getActivity()).navigator;
                    if (App.isTablet && navigator.getSelectedDrawer() == 2)
                        navigator.popBackStack();

                    if (App.isTwoColumn) {
                        // The previously checked row is unchecked first, so it loses its pointer
                        // before this row shows one.
                        clearSelection();
                        box.setChecked(true);
                        View pointer = box.findViewById(R.id.tablet_list_pointer);
                        if (pointer != null) pointer.setVisibility(View.VISIBLE);
                    }
                    // This selectedId is what onSaveInstanceState stores as checkedId and what
                    // clearSelection later unchecks.
                    adapter.selectedId = entity.downloadId;
                    navigator.showQueueDetails(entity.downloadId);
                }
                else
                    startActivity(new Intent(getContext(), ActivityQueueDetail.class)
                            .putExtra("id", entity.downloadId));
            }
        }
        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {
        View itemView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = recyclerView.getChildAdapterPosition(itemView);
        if (adapter.hasHeader && position == 0) return;

        if (position != -1) {
            FragmentLabelDetails detailsFragment = (FragmentLabelDetails) getActivity().getSupportFragmentManager().findFragmentByTag("details_label");
            if (detailsFragment != null) {
                if (detailsFragment.getArguments().getBoolean("isActionMode"))
                    return; //Prevent repeated long tap when in action mode
                else
                    detailsFragment.enterActionMode();
            } else {
                // A long press during this fragment's own action mode does nothing; in that mode
                // plain taps toggle rows.
                if (actionMode != null) return;
                actionMode = ((BaseActivity) getActivity()).startSupportActionMode(FragmentQueue.this);
                clearSelection();
            }
            onSingleTapUp(e);
        }
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }
}
