/*
 * Shows download tasks stored in Realm as a selectable RecyclerView list, filtered by the fragment
 * arguments that the static factory methods set. onCreateView opens a Realm and runs the query
 * from createTaskQuery asynchronously. The first result builds the TaskRecyclerViewAdapter and
 * restores any saved selection and action mode; only then does the fragment register itself as the
 * results' change listener and register a local receiver for progress reports. Taps and long
 * presses reach a gesture detector through the item touch listener hook, and either toggle
 * selection or open task details. Batch actions send local broadcasts or run asynchronous Realm
 * transactions on the selected ids, and onDestroyView undoes the registrations and closes the
 * Realm.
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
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
import com.daltano.wdm.activity.ActivityTaskDetail;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.activity.MainNavigator;
import com.daltano.wdm.activity.PrivateBoxActivity;
import com.daltano.wdm.adapter.AdViewHolder;
import com.daltano.wdm.adapter.Selectable;
import com.daltano.wdm.adapter.SelectableAdapter;
import com.daltano.wdm.adapter.TaskRecyclerViewAdapter;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.dialog.DialogFileJoiner;
import com.daltano.wdm.model.DownloadEntry;
import com.daltano.wdm.model.ProgressEntry;
import com.daltano.wdm.service.DownloadService;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own action mode callback, touch listener, gesture listener and Realm change
 * listener, so the fields below are shared by all these callbacks. Several of these callbacks use
 * adapter, which is only assigned once the first asynchronous query result arrives.
 */
public class FragmentTask extends MasterFragment<Integer> implements
        ActionMode.Callback, RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener,
        ActivityLabelDetail.EmptyCheckable, DownloadListView<Integer>, RealmChangeListener<RealmResults<DownloadItem>> {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.tv_empty)
    TextView tvEmpty;

    /**
     * Null until the first query result in onCreateView builds it; from then on onChange refills
     * it rather than replacing it.
     */
    public TaskRecyclerViewAdapter adapter;
    /**
     * Opened in onCreateView and closed in onDestroyView, so it is valid only while the view
     * exists; shareTasks and the async transactions start from it.
     */
    private Realm realm;
    /**
     * Held so its change listener can be removed; filterByLabel replaces it with a new query
     * result.
     */
    private RealmResults<DownloadItem> realmResults;
    /**
     * Non-null only while this fragment's own contextual mode is open; onDestroyActionMode sets it
     * back to null, and isSelectionMode reads it.
     */
    private ActionMode actionMode;
    /**
     * Fed every intercepted touch by onInterceptTouchEvent, and calls back into the gesture
     * methods at the end of the class.
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Registered only after the adapter exists, for action "reportKey". It looks the entry up by
     * the "task_id" extra (0 when absent) and acts only when both that entry and the parcelled
     * report are present; the entry then updates itself from the report and one row is rebound.
     */
    private final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            ProgressEntry task = adapter.getItemById(intent.getIntExtra("task_id", 0));
            DownloadReport report = intent.getParcelableExtra("report");
            if (task != null && report != null) {
                task.updateFromReport(context, report);
                adapter.notifyItemChanged(adapter.positionOf(report.downloadId));
            }
        }
    };

    /**
     * Static and typed on Selectable, so it works with any selectable adapter and Realm passed in.
     * It does nothing when nothing is selected. Only selected rows whose stored state equals 8 are
     * shared; other selected tasks are left out of the list handed to FileUtils.shareFiles.
     */
    public static void shareTasks(Context context, Realm realm, Selectable<ProgressEntry> selectableAdapter) {
        int taskCount = selectableAdapter.getSelectedCount();
        if (taskCount > 0) {
            // The selected id list is converted to an Integer array because Realm's in() takes an
            // array of values.
            RealmResults<DownloadItem> result = realm.where(DownloadItem.class)
                .in("id", FormatUtils.toIntegerArray(selectableAdapter.getSelectedIds()))
                .equalTo("state", Integer.valueOf(8))
                .findAll();
            // Sized to the result count since every matching row adds exactly one document file.
            List<android.support.v4.provider.DocumentFile> uris = new ArrayList<>(result.size());
            for (DownloadItem item : result) {
                uris.add(item.getDocumentFile(context));
            }
            FileUtils.shareFiles(context, uris);
        }
    }

    /**
     * Collects the download ids of selected entries that have canResume set and status 8. The
     * HashSet drops repeated ids, so at least two distinct ids are needed. For example, three
     * selected entries with two qualifying open the joiner with those two ids, while one
     * qualifying entry only shows a toast.
     */
    public static void joinTasks(FragmentActivity activity, Selectable<ProgressEntry> selectableAdapter) {
        Set<Integer> downloadIds = new HashSet<>(selectableAdapter.getSelectedCount());
        for (ProgressEntry progressEntry : selectableAdapter.getSelectedItems()) {
            if (progressEntry.canResume && progressEntry.status == 8) {
                downloadIds.add(progressEntry.downloadId);
            }
        }
        if (downloadIds.size() > 1) {
            // DialogFileJoiner.show takes a primitive int array, so the set is copied out; the
            // order follows the set's iteration, not the selection order.
            int[] ids = new int[downloadIds.size()];
            int index = 0;
            for (int downloadId : downloadIds) {
                ids[index++] = downloadId;
            }
            DialogFileJoiner.show(activity, ids);
        } else {
            Toast.makeText(activity, R.string.no_task_to_join, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the join item only when at least two selected entries pass the same test as joinTasks.
     * For example, in five selected entries where the first and third qualify, the loop stops on
     * the third.
     */
    public static void updateJoinMenuItem(Menu actionModeMenu, Selectable<ProgressEntry> selectableAdapter) {
        boolean showJoin = false;
        int taskCount = selectableAdapter.getSelectedCount();
        // With fewer than two selected entries, two qualifiers are impossible, so the loop is
        // skipped and the item stays hidden.
        if (taskCount > 1) {
            int mergeableTaskCount = 0;
            for (ProgressEntry progressEntry : selectableAdapter.getSelectedItems()) {
                if (progressEntry.canResume && progressEntry.status == 8
                    && ++mergeableTaskCount == 2) {
                    showJoin = true;
                    break;
                }
            }
        }
        actionModeMenu.findItem(R.id.action_join_tasks).setVisible(showJoin);
    }

    /**
     * Builds the query from the arguments in priority order. A non-blank fixed "label" returns at
     * once with nothing else applied. Otherwise it adds the optional label_filter, then the
     * group_level set, then either a category or a tab filter. For example, tabs_filter 3 without
     * a category gives group_level in {0, 2} and state equal to 8.
     */
    private RealmQuery<DownloadItem> createTaskQuery() {
        RealmQuery<DownloadItem> query = realm.where(DownloadItem.class);

        // A fixed label ignores all other filters
        String label = getArguments().getString("label");
        if (!StringUtils.isBlank(label)) {
            return query.equalTo("label", label);
        } else {
            label = getArguments().getString("label_filter");
            if (!TextUtils.isEmpty(label)) {
                query.equalTo("label", label);
            }

            // A missing privateBox key reads as false, so only private box instances query
            // group_level 4.
            query.in("group_level", getArguments().getBoolean("privateBox") ?
                new Integer[]{4} :
                new Integer[]{0, 2});

            String categoryFilterKey = "file_type";
            Integer categoryFilterValue;
            // A category other than -1 wins over the tab filter, and it is matched against
            // file_type.
            if (getArguments().getInt("category", -1) != -1) {
                categoryFilterValue = getArguments().getInt("category");
            } else {
                // getTabsFilter gives -1 when the key is absent, which lands in the default branch
                // with no state filter.
                switch (getTabsFilter()) {
                    case 3:
                        categoryFilterKey = "state";
                        categoryFilterValue = 8;
                        break;
                    case 4:
                        categoryFilterKey = "state";
                        categoryFilterValue = 9;
                        break;
                    case 1:
                        // Tabs 1 and 2 need several states at once, so they apply in() and return
                        // instead of reaching the single equalTo at the end.
                        query.in("state", new Integer[]{3, 7, 6});
                        return query;
                    case 2:
                        query.in("state", new Integer[]{4, 2});
                        return query;
                    default:
                        return query;
                }
            }

            // Reached only with a category, or with tab 3 or 4 having set the key to state.
            return query.equalTo(categoryFilterKey, categoryFilterValue);
        }
    }

    /**
     * Does nothing with an empty selection. Moving into the private box runs at once, while moving
     * out first asks for confirmation with a plural warning sized to the selection.
     */
    private void confirmMoveToPrivateBox(final boolean toPrivate) {
        if (adapter.getSelectedCount() == 0) return;

        if (toPrivate) {
            moveTasks(true);
        } else {
            new MaterialDialog.Builder(getContext())
                .content(getResources().getQuantityString(R.plurals.move_out_private_task_warnings, adapter.getSelectedCount()))
                .positiveText(R.string.move)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                        moveTasks(false);
                    }
                })
                .show();
        }
    }

    /**
     * Each factory builds a fresh Bundle whose keys are read back by createTaskQuery,
     * getTabsFilter and the header check in onCreateView.
     */
    public static FragmentTask newInstanceForLabel(String label) {
        FragmentTask fragment = new FragmentTask();
        Bundle args = new Bundle();
        args.putString("label", label);
        fragment.setArguments(args);
        return fragment;
    }

    public static FragmentTask newInstanceForTabs(int tabsFilter) {
        FragmentTask fragment = new FragmentTask();
        Bundle args = new Bundle();
        args.putInt("tabs_filter", tabsFilter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds privateBox to the Bundle that newInstanceForTabs already set, so createTaskQuery
     * switches to group_level 4.
     */
    public static FragmentTask newPrivateBoxInstance(int tabsFilter) {
        FragmentTask fragment = newInstanceForTabs(tabsFilter);
        fragment.getArguments().putBoolean("privateBox", true);
        return fragment;
    }

    public static FragmentTask newInstanceForCategory(int category) {
        FragmentTask fragment = new FragmentTask();
        Bundle args = new Bundle();
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * -1 for label and category instances, which never set this key.
     */
    public int getTabsFilter() {
        return getArguments().getInt("tabs_filter", -1);
    }

    /**
     * Translates a sort dialog index into the adapter's sort mode. Index 2 and any unlisted index
     * fall through to 3; for example 4 gives 7 and 3 gives 4.
     */
    private int mapSortOrder(int index) {
        switch (index) {
            case 0: return 1;
            case 1: return 2;
            case 3: return 4;
            case 4: return 7;
            case 5: return 8;
        }
        return 3;
    }

    /**
     * Runs on a background Realm through executeTransactionAsync, with the selected ids read when
     * the transaction executes. On success the action mode is finished, and onDestroyActionMode
     * then clears the selection.
     */
    private void moveTasks(final boolean toPrivate) {
        final Context context = getContext();
        // Created on the calling thread so FileUtils.showPermissionError can post back to it from
        // inside the background transaction.
        final Handler handler = new Handler();

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Uses the transaction's own Realm parameter, because Realm instances are confined
                // to the thread that opened them.
                RealmResults<DownloadItem> downloadItems = realm.where(DownloadItem.class)
                    .in("id", FormatUtils.toIntegerArray(adapter.getSelectedIds()))
                    .findAll();

                if (toPrivate) {
                    for (DownloadItem downloadItem : downloadItems) {
                        // The catch is per item, so a permission failure on one task shows the
                        // error and the loop goes on to the rest.
                        try {
                            downloadItem.moveToPrivateBox(context);
                        } catch (PermissionDeniedException e) {
                            FileUtils.showPermissionError(context, handler);
                        }
                    }
                } else {
                    for (DownloadItem downloadItem : downloadItems) {
                        downloadItem.moveOutOfPrivateBox(context);
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override public void onSuccess() {
                if (actionMode != null) actionMode.finish();
            }
        });
    }

    /**
     * Everything that needs the adapter waits for the first asynchronous result, so this method
     * returns the view before any data is shown.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
                                          final Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.content_recycler_view, container, false);
        ButterKnife.bind(this, view);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        ViewUtils.setupRecyclerView(recyclerView, this);
        // This fragment is the listener; events arrive only through onInterceptTouchEvent.
        gestureDetector = new GestureDetectorCompat(getContext(), this);

        // Opened here and closed in onDestroyView.
        realm = Realm.getDefaultInstance();
        // findAllAsync returns an unloaded result at once; the data arrives through the change
        // listener added below.
        realmResults = createTaskQuery().findAllAsync();
        // The first result builds the adapter; later changes are handled by this fragment
        realmResults.addChangeListener(new RealmChangeListener<RealmResults<DownloadItem>>() {
            @Override public void onChange(RealmResults<DownloadItem> result) {
                // This listener removes itself so the adapter is built only once; later changes go
                // to this fragment's onChange, added at the end of this callback.
                realmResults.removeChangeListener(this);
                List<ProgressEntry> progressEntries = new ArrayList<>(result.size());
                for (DownloadItem downloadItem : result) {
                    progressEntries.add(new ProgressEntry(downloadItem));
                }

                // A header sits at position 0 only in MainActivity, for tab 0, category 2 or tag
                // "tag_master". Taps on it are ignored, and onDestroyView releases its ad.
                boolean hasHeader = getContext() instanceof MainActivity &&
                    (getTabsFilter() == 0 ||
                        getArguments().getInt("category", -1) == 2 || "tag_master".equals(getTag()));
                // The header flag computed above is passed in here, and later read as
                // adapter.hasHeader by the touch handlers and by onDestroyView.
                adapter = new TaskRecyclerViewAdapter(progressEntries, recyclerView, null, true, hasHeader);
                // -1 means no highlighted task, which is the same value clearSelection writes.
                adapter.selectedTaskId = (savedInstanceState != null) ?
                    savedInstanceState.getInt("checkedId") : -1;
                // The stored sort choice is keyed by 0 on tablets and by the tab filter otherwise,
                // with 3 as the default; 3 passes through mapSortOrder to sort mode 4.
                adapter.setSortMode(mapSortOrder(DownloadService.getTaskSortChoices().get(App.isTablet ? 0 : getTabsFilter(),
                    3)));
                recyclerView.setAdapter(adapter);
                tvEmpty.setVisibility(progressEntries.isEmpty() ? View.VISIBLE : View.GONE);

                // Selection state is restored only when the fragment is recreated from a saved
                // bundle.
                if (savedInstanceState != null) {
                    List<Integer> checkedPositions = savedInstanceState.getIntegerArrayList("selectedItems");

                    // Starting the mode calls back into onCreateActionMode, so actionMode is set
                    // before the branch below tests it.
                    if (savedInstanceState.getBoolean("isActionMode")) {
                        actionMode = ((BaseActivity) getActivity()).startSupportActionMode(FragmentTask.this);
                    }

                    Menu menu;
                    if (actionMode != null) {
                        // onSaveInstanceState stores positions only for a non-empty selection, so
                        // a missing list means zero selected.
                        if (checkedPositions == null) {
                            actionMode.setTitle(getString(R.string.selected_count, 0));
                        } else {
                            actionMode.setTitle(getString(R.string.selected_count, checkedPositions.size()));

                            // Positions rather than ids were saved, so they are toggled again
                            // against the freshly built list.
                            for (int position : checkedPositions) {
                                adapter.toggleSelection(position);
                            }
                            menu = actionMode.getMenu();
                            FragmentTask.updateJoinMenuItem(menu, adapter);
                        }
                    } else {
                        // Without its own mode, the selection may belong to the label details
                        // fragment's toolbar mode, whose menu then gets the join update.
                        FragmentLabelDetails fragmentLabelDetails = (FragmentLabelDetails) getActivity()
                            .getSupportFragmentManager().findFragmentByTag("details_label");

                        if (fragmentLabelDetails != null &&
                            fragmentLabelDetails.getArguments().getBoolean("isActionMode") && checkedPositions != null) {

                            for (int position : checkedPositions) {
                                adapter.toggleSelection(position);
                            }
                            menu = fragmentLabelDetails.getToolbar().getMenu();
                            FragmentTask.updateJoinMenuItem(menu, adapter);
                        }
                    }

                    // Posted so the scroll runs after the RecyclerView has handled the adapter
                    // just set.
                    if (adapter.selectedTaskId != -1) {
                        recyclerView.post(new Runnable() {
                            @Override public void run() {
                                recyclerView.scrollToPosition(adapter.positionOf(adapter.selectedTaskId));
                            }
                        });
                    }
                }

                // Both registrations come last because onChange and the report receiver
                // dereference the adapter.
                realmResults.addChangeListener(FragmentTask.this);
                android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(reportReceiver, new IntentFilter("reportKey"));
            }
        });

        return view;
    }

    /**
     * Rebuilds the list in the result's order and reuses the existing ProgressEntry for each id,
     * updating it from the item, so entry objects survive across changes. With an empty result,
     * the cleared list is refreshed explicitly with notifyDataSetChanged.
     */
    @Override
    public void onChange(RealmResults<DownloadItem> result) {
        tvEmpty.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
        List<ProgressEntry> progressEntries = new ArrayList<>(result.size());
        for (DownloadItem item : result) {
            // The lookups run before clearItems, because clearing first would leave no existing
            // entries to reuse.
            ProgressEntry progressEntry = adapter.getItemById(item.getId());
            if (progressEntry == null) {
                progressEntry = new ProgressEntry(item);
            } else {
                progressEntry.updateFromItem(item);
            }
            progressEntries.add(progressEntry);
        }
        adapter.clearItems();
        if (result.isEmpty()) adapter.notifyDataSetChanged();
        ((SelectableAdapter) adapter).addItems(progressEntries);
    }

    /**
     * The task id is stored as selectedTaskId and passed to positionOf.
     */
    @Override
    public void selectItem(Integer taskId) {
        // A list built just now has no adapter until its first query result; no row to mark yet.
        if (adapter == null) return;
        // Unmarks the previously highlighted row before the id changes, since clearSelection finds
        // that row through the current selectedTaskId.
        clearSelection();
        adapter.selectedTaskId = taskId;
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(adapter.positionOf(taskId));
    }

    @Override
    public void highlightTask(int taskId) {
        // Delegates so that highlighting and selecting share the adapter null check.
        selectItem(taskId);
    }

    /**
     * Concerns the single highlighted task used for details, not the multi-selection of the action
     * mode. Only a row currently bound on screen can be unchecked here; its pointer is hidden only
     * if the row was checked.
     */
    @Override
    public void clearSelection() {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(adapter.positionOf(adapter.selectedTaskId));
        if (viewHolder != null && viewHolder.itemView instanceof CheckableLinearLayout) {
            CheckableLinearLayout checkableTabletLL = (CheckableLinearLayout) viewHolder.itemView;
            if (checkableTabletLL.isChecked()) {
                android.view.View tabletListPointer = checkableTabletLL.findViewById(R.id.tablet_list_pointer);
                if (tabletListPointer != null) {
                    tabletListPointer.setVisibility(View.INVISIBLE);
                }
            }
            checkableTabletLL.setChecked(false);
        }
        // Reset even when no row was on screen, so later lookups and saved state see no
        // highlighted task.
        adapter.selectedTaskId = -1;
    }

    @Override
    public boolean isSelectionMode() {
        return actionMode != null;
    }

    @Override
    public void deleteSelected() {
        // Does nothing without an adapter or a selection. The dialog's single checkbox state lives
        // in the fragment arguments under deleteDownloadedFiles, so it is preselected next time
        // and is kept with the arguments when the fragment is recreated.
        int selectedCount = adapter != null ? adapter.getSelectedCount() : 0;
        if (selectedCount == 0) return;

        new MaterialDialog.Builder(getContext())
            .content(R.string.content_delete_tasks, selectedCount)
            .positiveText(R.string.delete)
            .negativeText(android.R.string.cancel)
            .items(new CharSequence[]{getString(R.string.delete_downloaded_file)})
            .alwaysCallMultiChoiceCallback()
            .itemsCallbackMultiChoice(getArguments().getBoolean("deleteDownloadedFiles") ? new Integer[]{0} : new Integer[]{},
                new MaterialDialog.ListCallbackMultiChoice() {
                @Override public boolean onSelection(MaterialDialog dialog, Integer[] indices, CharSequence[] items) {
                    // alwaysCallMultiChoiceCallback makes this run on every toggle, so the
                    // argument already holds the choice when the positive button is pressed.
                    getArguments().putBoolean("deleteDownloadedFiles", indices.length != 0);
                    return true;
                }
            })
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                    final Context context = getContext();
                    ((BaseActivity) context).showDeletingDialog();
                    final Handler handler = new Handler();

                    // The deleting dialog shown just before is dismissed only in onSuccess. A
                    // PermissionDeniedException is caught inside the transaction, so the
                    // transaction still completes.
                    realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                try {
                                    // Ids and the file flag are read inside the background
                                    // transaction, with the transaction's Realm passed on.
                                    DownloadManager.cancelTasks(context, realm,
                                        adapter.getSelectedIds(),
                                        getArguments().getBoolean("deleteDownloadedFiles"));
                                } catch (PermissionDeniedException e) {
                                    FileUtils.showPermissionError(context, handler);
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override public void onSuccess() {
                                ((BaseActivity) context).dismissDeletingDialog();
                                if (actionMode != null) actionMode.finish();
                            }
                        }
                    );
                }
            }).show();
    }

    /**
     * Without its own action mode this is reached from the label details' action mode.
     */
    @Override
    public void selectAll() {
        adapter.selectAll();
        showSelectedCount(actionMode, adapter.getSelectedCount());
    }

    @Override
    public void showSortDialog() {
        // The title uses a lowercased "category" or "task" string on tablets, and the "title"
        // argument otherwise. The preselected index uses the same key and default of 3 as
        // onCreateView.
        new MaterialDialog.Builder(getContext())
            .title(getString(R.string.sort) + " " +
                (App.isTablet ? getString(getArguments().getInt("category", -1) !=
                    -1 ? R.string.category : R.string.task).toLowerCase() :
                    getArguments().getString("title")))
            .items(R.array.sort_task_list)
            .itemsCallbackSingleChoice(DownloadService.getTaskSortChoices().get(App.isTablet ? 0 : getTabsFilter(), 3),
                new MaterialDialog.ListCallbackSingleChoice() {
                @Override public boolean onSelection(MaterialDialog dialog, android.view.View itemView, int which, CharSequence text) {
                    // On a tablet, a pick that differs from the choice stored under key 0 is
                    // stored there. Otherwise, a pick that differs from the choice under the tab
                    // filter key is stored under that key. When neither differs, nothing is stored
                    // or re-sorted.
                    if (App.isTablet && DownloadService.getTaskSortChoices().get(0, 3) != which) {
                        DownloadService.getTaskSortChoices().put(0, which);
                    } else if (DownloadService.getTaskSortChoices().get(getTabsFilter(), 3) != which) {
                        DownloadService.getTaskSortChoices().put(getTabsFilter(), which);
                    } else {
                        return true;
                    }

                    // The stored index is mapped to a sort mode, for example index 1 to mode 2.
                    adapter.setSortMode(mapSortOrder(which));
                    return true;
                }
            })
            .show();
    }

    @Override
    public boolean isEmpty() {
        // Requires the adapter, so it is valid only after the first query result.
        return adapter.getItems().isEmpty();
    }

    /**
     * Stores label as label_filter and reruns the query. The old result's listener is removed
     * first, so only the current query updates the list.
     */
    @Override
    public void filterByLabel(String label) {
        getArguments().putString("label_filter", label);
        if (realmResults != null) realmResults.removeChangeListener(this);
        realmResults = createTaskQuery().findAllAsync();
        // The new result reports straight to onChange, which refills the existing adapter instead
        // of building a new one.
        realmResults.addChangeListener(this);
    }

    @Override
    public void pauseSelected() {
        // Sends the selected ids and ActionType.PAUSE as one local broadcast; onActionItemClicked
        // then finishes the mode.
        if (adapter.getSelectedCount() == 0) return;
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new android.content.Intent("receive_task_from_activity_to_service")
            .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE)
            .putIntegerArrayListExtra("task_id", adapter.getSelectedIds()));
    }

    @Override
    public void resumeSelected() {
        // Returns silently when offline, sending nothing for the selected tasks.
        if (adapter.getSelectedCount() == 0 || !NetworkUtils.isNetworkAvailable(getContext())) return;
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new android.content.Intent("receive_task_from_activity_to_service")
            .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.DOWNLOAD)
            .putIntegerArrayListExtra("task_id", adapter.getSelectedIds()));
    }

    /**
     * Asks before sending ActionType.REDOWNLOAD_TASK, under the same selection and network checks
     * as resumeSelected.
     */
    @Override
    public void restartSelected() {
        int selectedSize = adapter != null ? adapter.getSelectedCount() : 0;
        if (selectedSize == 0 || !NetworkUtils.isNetworkAvailable(getContext())) return;

        new MaterialDialog.Builder(getContext())
            .content(R.string.content_redownloads, selectedSize)
            .positiveText(R.string.redownload)
            .negativeText(android.R.string.cancel)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                    android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new android.content.Intent("receive_task_from_activity_to_service")
                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.REDOWNLOAD_TASK)
                        .putIntegerArrayListExtra("task_id", adapter.getSelectedIds()));
                    // The mode is finished only after the user confirms; cancelling keeps the
                    // selection.
                    if (actionMode != null) actionMode.finish();
                }
            }).show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Positions are saved only for a non-empty selection; onCreateView treats a missing list
        // as zero selected.
        if (adapter != null && adapter.getSelectedCount() != 0) {
            savedInstanceState.putIntegerArrayList("selectedItems", adapter.getSelectedPositions());
        }

        // The highlighted id is kept only while a "details_task" fragment exists; otherwise -1 is
        // restored, so no row is re-highlighted.
        int checkedTaskId = getActivity().getSupportFragmentManager().findFragmentByTag("details_task") != null ?
            adapter.selectedTaskId : -1;
        savedInstanceState.putInt("checkedId", checkedTaskId);

        savedInstanceState.putBoolean("isActionMode", actionMode != null);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unregistered here to match the registration made after the first query result.
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reportReceiver);
        // The listener is removed only from valid results, and the Realm is closed afterwards
        // because results from a closed Realm can no longer be used.
        if (realmResults.isValid()) realmResults.removeChangeListener(this);
        realm.close();

        // The header row holds an ad that must be released
        if (adapter != null && adapter.hasHeader) {
            // Position 0 is the header; a view holder is found only while that row is bound, and
            // then its ad view is destroyed.
            AdViewHolder vh = (AdViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            if (vh != null) {
                vh.adView.destroy();
            }
        }

        super.onDestroyView();
    }

    /**
     * Select-all and the dialog actions return before mode.finish(). Their dialog callbacks call
     * actionMode.finish() themselves after confirming. Moving into the private box skips the dialog,
     * and moveTasks calls actionMode.finish() on success.
     */
    @Override   public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                selectAll();
                return false;
            case R.id.action_resume:
                resumeSelected();
                break;
            case R.id.action_restart:
                restartSelected();
                return false;
            case R.id.action_pause:
                pauseSelected();
                break;
            case R.id.action_delete:
                deleteSelected();
                return false;
            case R.id.action_share:
                shareTasks(getContext(), realm, adapter);
                break;
            case R.id.action_join_tasks:
                FragmentTask.joinTasks(getActivity(), adapter);
                break;
            case R.id.action_move_to_private_box:
                confirmMoveToPrivateBox(true);
                return false;
            case R.id.action_move_out_private_box:
                confirmMoveToPrivateBox(false);
                return false;
            default:
                return false;
        }
        // Reached only through the break cases, so resume, pause, share and join end the mode
        // right after running, even when resume returned early while offline.
        mode.finish();
        return false;
    }

    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Reuses the long-tap menu without its edit item, then lets the activity adjust the mode;
        // the activity must implement ActionModeCallback or the cast fails.
        mode.getMenuInflater().inflate(R.menu.list_long_tap, menu);
        menu.removeItem(R.id.action_edit);
        ((ActionModeCallback) getActivity()).onCreateActionMode(mode, menu);
        return true;
    }

    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is never changed here; join visibility is set directly through
        // updateJoinMenuItem instead.
        return false;
    }

    @Override public void onDestroyActionMode(ActionMode mode) {
        // Clearing the adapter selection and nulling actionMode lets isSelectionMode report false,
        // and lets the next long press start a new mode.
        if (mode != null) ((ActionModeCallback) getActivity()).onDestroyActionMode(mode);
        adapter.clearSelection();
        actionMode = null;
    }

    @Override   public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override   public void onShowPress(MotionEvent e) {}

    /**
     * Ignores the header row, then routes the tap in a fixed order: toggle in the label details
     * mode, toggle in this fragment's mode, or open the task's details according to the host
     * activity. It always returns false.
     */
    @Override   public boolean onSingleTapUp(MotionEvent e) {
        android.view.View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = recyclerView.getChildAdapterPosition(childView);

        if (adapter.hasHeader && position == 0) return false;

        // The cast assumes non-header rows are CheckableLinearLayout views; it is only used in the
        // two-column branches.
        CheckableLinearLayout checkableTabletLL = (CheckableLinearLayout) childView;

        if (position != RecyclerView.NO_POSITION && adapter.getItemCount() > 0) {
            FragmentLabelDetails fragmentLabelDetails = (FragmentLabelDetails) getActivity().getSupportFragmentManager()
                .findFragmentByTag("details_label");

            if (fragmentLabelDetails != null && fragmentLabelDetails.getArguments().getBoolean("isActionMode")) {
                adapter.toggleSelection(position);
                fragmentLabelDetails.getToolbar().setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
                FragmentTask.updateJoinMenuItem(fragmentLabelDetails.getToolbar().getMenu(), adapter);
            } else if (actionMode != null) {
                adapter.toggleSelection(position);
                actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
                FragmentTask.updateJoinMenuItem(actionMode.getMenu(), adapter);
            } else {
                DownloadEntry selectedItem = adapter.getItem(position);

                if (getActivity() instanceof MainActivity) {
                    MainNavigator fragmentNavigator = ((MainActivity) getActivity()).navigator;
                    if (App.isTablet) {
                        // On tablets, the back stack is popped first when the navigator reports
                        // drawer 1 or 4.
                        if (fragmentNavigator.getSelectedDrawer() == 1 ||
                            fragmentNavigator.getSelectedDrawer() == 4) {
                            fragmentNavigator.popBackStack();
                        }
                    }

                    // In two-column layouts, the previous highlight is cleared before the tapped
                    // row is checked and its pointer shown.
                    if (App.isTwoColumn) {
                        clearSelection();
                        checkableTabletLL.setChecked(true);

                        android.view.View tabletListPointer = checkableTabletLL.findViewById(R.id.tablet_list_pointer);
                        if (tabletListPointer != null) {
                            tabletListPointer.setVisibility(View.VISIBLE);
                        }
                    }

                    // Recorded before navigating so clearSelection and onSaveInstanceState see the
                    // task now open in details.
                    adapter.selectedTaskId = selectedItem.downloadId;
                    fragmentNavigator.showTaskDetails(selectedItem.downloadId);
                } else if (getActivity() instanceof PrivateBoxActivity) {
                    if (App.isTablet) {
                        // In the private box on tablets, the whole back stack is cleared before
                        // the new details are shown.
                        getActivity().getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    if (App.isTwoColumn) {
                        clearSelection();
                        checkableTabletLL.setChecked(true);

                        android.view.View tabletListPointer = checkableTabletLL.findViewById(R.id.tablet_list_pointer);
                        if (tabletListPointer != null) {
                            tabletListPointer.setVisibility(View.VISIBLE);
                        }
                    }
                    adapter.selectedTaskId = (selectedItem.downloadId);
                    ((PrivateBoxActivity) getActivity()).showTaskDetails(selectedItem.downloadId);
                } else {
                    // Any other host opens a separate detail activity with the download id as the
                    // "id" extra.
                    startActivity(new Intent(getContext(), ActivityTaskDetail.class)
                        .putExtra("id", selectedItem.downloadId));
                }
            }
        }
        return false;
    }

    /**
     * Starts selection and then reuses onSingleTapUp to toggle the pressed row. A long press while
     * the label details mode or this fragment's mode is already open is ignored. For example, a
     * long press on a row with no mode open starts this fragment's mode, clears the highlighted
     * task, and makes that row the first selected one.
     */
    @Override   public void onLongPress(MotionEvent e) {
        int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));

        if (adapter.hasHeader && position == 0) return;

        if (position != RecyclerView.NO_POSITION) {
            FragmentLabelDetails fragmentLabelDetails = (FragmentLabelDetails) getActivity().getSupportFragmentManager()
                .findFragmentByTag("details_label");
            if (fragmentLabelDetails != null) {
                if (fragmentLabelDetails.getArguments().getBoolean("isActionMode")) {
                    return;
                } else fragmentLabelDetails.enterActionMode();
            } else if (actionMode != null) {
                return;
            } else {
                actionMode = ((BaseActivity) getActivity()).startSupportActionMode(this);
                clearSelection();
            }

            // The mode is open by this point, so onSingleTapUp toggles the row rather than opening
            // details.
            onSingleTapUp(e);
        }
    }

    /**
     * Flings and scrolls are not handled; these return false.
     */
    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
    @Override   public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
    @Override   public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    /**
     * Every intercepted event goes to the gesture detector, and false is returned so the
     * RecyclerView keeps handling scrolling. Because this listener never intercepts, its
     * onTouchEvent above is never called.
     */
    @Override   public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }
    @Override   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
}
