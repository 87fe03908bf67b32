/*
 * Shows every distinct label found on download items, tasks and queues as a list, with per-label
 * counts, and lets the user open, select, share or delete labels. onCreateView starts three
 * asynchronous Realm queries, and each query's change listener calls refreshLabels. refreshLabels
 * rebuilds the adapter's NamedEntry list from all three result sets and, once all three initial
 * loads have arrived, restores any saved selection and the checked tablet row. Touches on the list
 * go through a gesture detector: a tap opens a label's details or toggles its selection, and a
 * long press starts the action mode. The Realm instance and its listeners live from onCreateView
 * until onDestroyView.
 */
package com.daltano.wdm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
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
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.activity.MainNavigator;
import com.daltano.wdm.adapter.LabelRecyclerViewAdapter;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.model.DownloadEntry;
import com.daltano.wdm.model.NamedEntry;
import com.daltano.wdm.service.DownloadService;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own action mode callback, item touch listener and gesture listener, so
 * selection state is split between actionMode (non-null means selection mode) and the adapter.
 */
public class FragmentLabel extends MasterFragment implements ActionMode.Callback, RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener, ItemView {

  private LabelRecyclerViewAdapter adapter;
  private ActionMode actionMode;
  private Realm realm;
  private GestureDetectorCompat gestureDetector;
  /**
   * Positions restored from saved state; they are held until the three initial loads finish, then
   * applied to the adapter and set back to null.
   */
  private List<Integer> selectedPositions;
  private RealmResults<DownloadItem> fileResults;
  private RealmResults<DownloadTask> queueResults;
  private RealmResults<DownloadQueue> scheduleResults;
  /**
   * Counts change sets in the INITIAL state across the three listeners; reaching 3 triggers the
   * one-time restore, after which it resets to 0.
   */
  private int initialLoadCount;
  @BindView(R.id.recycler_view)
  RecyclerView recyclerView;
  @BindView(R.id.tv_empty)
  TextView tvEmpty;
  
  /**
   * Creates the fragment with an empty argument bundle.
   */
  public static FragmentLabel newInstance() {
    FragmentLabel f = new FragmentLabel();
    f.setArguments(new Bundle());
    return f;
  }
  
  /**
   * Runs three synchronous queries on the given Realm and gathers each model's distinct non-null
   * labels. A label used by more than one model appears once in the returned set, e.g. item
   * "work", task "work" and queue "music" give {"work", "music"}.
   */
  public static Set<String> loadLabels(Realm realm) {
    final RealmResults<DownloadItem> fileResults = realm.where(DownloadItem.class).isNotNull("label").distinct("label").findAll();
    final RealmResults<DownloadTask> queueResults = realm.where(DownloadTask.class).isNotNull("label").distinct("label").findAll();
    final RealmResults<DownloadQueue> scheduleResults = realm.where(DownloadQueue.class).isNotNull("label").distinct("label").findAll();
    List<String> labels = new ArrayList<>();
    for (DownloadItem item : fileResults) labels.add(item.getLabel());
    for (DownloadTask item : queueResults) labels.add(item.getLabel());
    for (DownloadQueue item : scheduleResults) labels.add(item.getLabel());
    Collections.sort(labels);
    Set<String> labelSet = new HashSet<>();
    labelSet.addAll(labels);
    return labelSet;
  }
  
  /**
   * Synchronized on the fragment because all three listeners call it. The label set comes from the
   * distinct result sets, and each row's three counts come from fresh synchronous count queries on
   * the fragment's Realm.
   */
  private void refreshLabels(OrderedCollectionChangeSet update) {
    synchronized (this) {
      Set<String> labelSet = new HashSet<>();
      for (DownloadItem item : fileResults)
        labelSet.add(item.getLabel());
      for (DownloadTask item : queueResults)
        labelSet.add(item.getLabel());
      for (DownloadQueue item : scheduleResults)
        labelSet.add(item.getLabel());
      // Captured before the list is cleared so the code below can tell whether the list shrank.
      int previousCount = adapter.getItemCount();
      adapter.getItems().clear();
      // Each label gets one NamedEntry holding how many items, tasks and queues carry it, e.g.
      // "work" on 3 items, 1 task and 0 queues gives counts 3, 1, 0.
      for (String label : labelSet) {
        NamedEntry namedEntry = new NamedEntry(label,
            (int) realm.where(DownloadItem.class).equalTo("label", label).count(),
            (int) realm.where(DownloadTask.class).equalTo("label", label).count(),
            (int) realm.where(DownloadQueue.class).equalTo("label", label).count());
        adapter.getItems().add(namedEntry);
      }
      // DownloadService.labelSortChoice holds the choice from the sort dialog in showSortDialog: 0
      // ("A - Z") maps to mode 1, anything else to mode 2.
      adapter.setSortMode(
          DownloadService.labelSortChoice == 0 ? 1 : 2);
      tvEmpty.setVisibility(adapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
      FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
      // When the rebuilt list is shorter than before, the top back-stack entry is popped. For
      // example, going from 5 labels to 4 with one entry on the stack pops it.
      if (previousCount > adapter.getItemCount() && fragmentManager.getBackStackEntryCount() > 0)
        fragmentManager.popBackStack();
      // Only initial loads advance the counter, so later updates never trigger the restore.
      if (update.getState() == OrderedCollectionChangeSet.State.INITIAL) initialLoadCount++;
      // all three result sets have delivered their initial load
      if (initialLoadCount == 3) {
        // actionMode is non-null here when onCreateView restarted it from saved state, so its
        // title and the saved row selections are reapplied now that rows exist.
        if (actionMode != null) {
          if (selectedPositions == null) {
            actionMode.setTitle(getString(R.string.selected_count, 0));
          } else {
            actionMode.setTitle(getString(R.string.selected_count, selectedPositions.size()));
            for (int position : selectedPositions) adapter.toggleSelection(position);
          }
        }
        initialLoadCount = 0;
        selectedPositions = null;
        // The post defers the work until after the RecyclerView lays out the new rows.
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; in that case
        // only the scroll happens.
        if (App.isTablet && adapter.selectedTitle != null) {
          recyclerView.post(new Runnable() {
            @Override public void run() {
              int position = findCheckedPosition();
              RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
              if (viewHolder != null) {
                CheckableLinearLayout card = (CheckableLinearLayout) viewHolder.itemView;
                card.setChecked(true);
                View view = card.findViewById(R.id.tablet_list_pointer);
                if (view != null) view.setVisibility(View.VISIBLE);
              }
              recyclerView.scrollToPosition(position);
            }
          });
        }
      }
    }
  }

  /**
   * Linear search by name; returns -1 when no row matches, including when selectedTitle is null,
   * since equals(null) is false.
   */
  private int findCheckedPosition() {
    int i = 0;
    for (DownloadEntry entry : adapter.getItems()) {
      if (entry.name.equals(adapter.selectedTitle))
        return i;
      i++;
    }
    return -1;
  }

  /**
   * Casts the argument to String, so any other type throws ClassCastException.
   */
  @Override public void selectItem(Object label) {
    selectLabel((String) label);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.content_recycler_view, container, false);
    ButterKnife.bind(this, view);
    // Registers this fragment with the RecyclerView through ViewUtils, presumably as the touch
    // listener whose onInterceptTouchEvent feeds the gesture detector.
    ViewUtils.setupRecyclerView(recyclerView, this);
    gestureDetector = new GestureDetectorCompat(getContext(), this);

    // The adapter is created and attached before the queries start, because the listeners write
    // into it and into tvEmpty.
    adapter = new LabelRecyclerViewAdapter(new ArrayList<NamedEntry>(), recyclerView);
    recyclerView.setAdapter(adapter);

    // Saved positions can't be applied yet because the adapter is still empty; refreshLabels
    // applies them after loading.
    if (savedInstanceState != null) {
      selectedPositions = savedInstanceState.getIntegerArrayList("selectedItems");
      adapter.selectedTitle = savedInstanceState.getString("checkedLabel");
      if (savedInstanceState.getBoolean("isActionMode")) {
        actionMode = ((BaseActivity) getActivity()).startSupportActionMode(this);
      }
    }

    // Opened here and closed in onDestroyView; refreshLabels and the dialogs use this instance.
    realm = Realm.getDefaultInstance();
    // Items with group_level 4 are left out of the list, while loadLabels includes all items.
    // findAllAsync delivers results later through the listeners, starting with an INITIAL change
    // set.
    fileResults = realm.where(DownloadItem.class).notEqualTo("group_level", Integer.valueOf(4))
        .isNotNull("label")
        .distinct("label").findAllAsync();
    fileResults.addChangeListener(fileListener);
    queueResults = realm.where(DownloadTask.class).isNotNull("label")
        .distinct("label").findAllAsync();
    queueResults.addChangeListener(queueListener);
    scheduleResults = realm.where(DownloadQueue.class).isNotNull("label")
        .distinct("label").findAllAsync();
    scheduleResults.addChangeListener(scheduleListener);
    return view;
  }

  /**
   * Unchecks the previous row, records the new label, resorts, then smooth-scrolls to the first
   * row with that name; if no row matches, nothing scrolls.
   */
  @Override
  public void selectLabel(String label) {
    clearSelection();
    adapter.selectedTitle = label;
    adapter.resortItems();
    for (int i = 0; i < adapter.getItemCount(); i++)
      if (((NamedEntry) adapter.getItem(i)).name.equals(label)) {
        recyclerView.smoothScrollToPosition(i);
        break;
      }
  }

  @Override public void clearSelection() {
    // Returns early when the view has not been bound yet.
    if (recyclerView == null) return;
    // Only a laid-out row can be unchecked visually, but selectedTitle is cleared in every case.
    int position = findCheckedPosition();
    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
    if (viewHolder != null) {
      CheckableLinearLayout card = (CheckableLinearLayout) viewHolder.itemView;
      card.setChecked(false);
      View view = card.findViewById(R.id.tablet_list_pointer);
      if (view != null) view.setVisibility(View.INVISIBLE);
    }
    adapter.selectedTitle = null;
  }

  /**
   * Inflates the shared long-tap menu and strips the actions that don't apply to labels; the
   * activity then adjusts the menu too.
   */
  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    mode.getMenuInflater().inflate(R.menu.list_long_tap, menu);
    menu.removeItem(R.id.action_edit);
    menu.removeItem(R.id.action_pause);
    menu.removeItem(R.id.action_resume);
    menu.removeItem(R.id.action_restart);
    menu.removeItem(R.id.action_join_tasks);
    menu.removeItem(R.id.action_move_to_private_box);
    ((ActionModeCallback) getActivity()).onCreateActionMode(mode, menu);
    return true;
  }

  @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Nothing changes between invalidations, so false reports the menu as unchanged.
    return false;
  }

  /**
   * Share ends the action mode at once; delete leaves it open until its transaction succeeds, and
   * the success callback finishes it.
   */
  @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      // selectAll() selects every row and updates the title; deleteSelected() opens the delete
      // confirmation.
      case R.id.action_select_all:
        selectAll();
        break;
      case R.id.action_delete:
        deleteSelected();
        break;
      case R.id.action_share:
        shareLabelFiles();
        mode.finish();
        break;
    }
    return false;
  }

  /**
   * Assumes the action mode is active, since actionMode is dereferenced without a null check.
   */
  @Override public void selectAll() {
    adapter.selectAll();
    actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
  }

  /**
   * Collects items whose label is among the selected names and whose state equals 8, then passes
   * their document files to FileUtils.shareFiles; does nothing when no row is selected.
   */
  public void shareLabelFiles() {
    if (adapter.getSelectedCount() > 0) {
      RealmResults<DownloadItem> downloadItems = realm.where(DownloadItem.class)
          .in("label", FormatUtils.toStringArray(adapter.getSelectedNames()))
          .equalTo("state", Integer.valueOf(8)).findAll();
      List<android.support.v4.provider.DocumentFile> uris = new ArrayList<>(downloadItems.size());
      for (DownloadItem item : downloadItems)
        uris.add(item.getDocumentFile(getContext()));
      FileUtils.shareFiles(getContext(), uris);
    }
  }

  /**
   * Clearing actionMode makes isSelectionMode false, so later taps open details instead of
   * toggling selection.
   */
  @Override public void onDestroyActionMode(ActionMode mode) {
    if (mode != null) ((ActionModeCallback) getActivity()).onDestroyActionMode(mode);
    adapter.clearSelection();
    actionMode = null;
  }

  /**
   * Passes every event to the gesture detector but returns false, so the RecyclerView keeps
   * handling scrolls itself; taps and long presses are resolved in the gesture callbacks.
   */
  @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
    gestureDetector.onTouchEvent(e);
    return false;
  }

  @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
  }

  @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

  }

  @Override public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override public void onShowPress(MotionEvent e) {

  }

  @Override public boolean onSingleTapUp(MotionEvent e) {
    CheckableLinearLayout card = (CheckableLinearLayout) recyclerView.findChildViewUnder(e.getX(), e.getY());
    // A position of -1 means the touched row has no adapter position.
    int position = recyclerView.getChildAdapterPosition(card);
    if (position != -1 && adapter.getItemCount() > 0) {
      if (actionMode == null) { // is in view mode
        DownloadEntry item = adapter.getItem(position);
        MainNavigator navigator = ((MainActivity) getActivity()).navigator;
        // On tablets, the current details screen is popped and the tapped row is marked checked
        // with its pointer shown before the new details open.
        if (App.isTablet) {
          navigator.popBackStack();
        }
        if (App.isTablet) {
          clearSelection();
          card.setChecked(true);
          View view = card.findViewById(R.id.tablet_list_pointer);
          if (view != null) view.setVisibility(View.VISIBLE);
        }
        // Stored before navigating so onSaveInstanceState and refreshLabels can find and re-check
        // this row.
        adapter.selectedTitle = item.name;
        navigator.showLabelDetails(item.name);
      } else {
        adapter.toggleSelection(position);
        // show the number of selected items in the action mode title
        actionMode.setTitle(getString(R.string.selected_count, adapter.getSelectedCount()));
      }
    }
    return false;
  }

  @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  /**
   * Starts the action mode, clears the tablet check, then reuses onSingleTapUp. Because actionMode
   * is now non-null, that call toggles the pressed row and sets the title to 1 selected.
   */
  @Override public void onLongPress(MotionEvent e) {
    int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));
    if (position != -1 && actionMode == null) {
      actionMode = ((BaseActivity) getActivity()).startSupportActionMode(this);
      clearSelection();
      onSingleTapUp(e);
    }
  }

  @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public boolean isSelectionMode() {
    return actionMode != null;
  }

  /**
   * Positions are saved only when something is selected. The checked label is saved only while a
   * fragment tagged "details_label" exists, otherwise null, so no row is re-checked after
   * recreation.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    if (adapter.getSelectedCount() != 0)
      outState.putIntegerArrayList("selectedItems", adapter.getSelectedPositions());
    String activeLabel = null;
    if (getActivity().getSupportFragmentManager().findFragmentByTag("details_label") != null) {
      activeLabel = adapter.selectedTitle;
    }
    outState.putString("checkedLabel", activeLabel);
    outState.putBoolean("isActionMode", actionMode != null);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void deleteSelected() {
    // Safe before the adapter exists; with nothing selected, no dialog is shown.
    int count = adapter != null ? adapter.getSelectedCount() : 0;
    if (count == 0) return;
    new MaterialDialog.Builder(getActivity())
        .content(R.string.content_delete_labels, new Object[]{count})
        .positiveText(R.string.delete)
        .negativeText(android.R.string.cancel)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog materialDialog, DialogAction action) {
            // Names are copied into a plain String array because the background transaction works
            // on its own Realm and can't use managed objects from the fragment's instance.
            final List<String> tags = new ArrayList<>();
            for (Object item : adapter.getSelectedItems())
              tags.add(((NamedEntry) item).name);
            final String[] labels = new String[tags.size()];
            for (int i = 0; i < labels.length; i++)
              labels[i] = tags.get(i);

            // Kept so the success callback can reach the activity to dismiss the deleting dialog.
            final Context activityContext = getContext();
            ((BaseActivity) activityContext).showDeletingDialog();
            realm.executeTransactionAsync(new Realm.Transaction() {
              // The parameter shadows the field: this is the background transaction's Realm.
              @Override public void execute(Realm realm) {
                // Deleting a label only sets it to null on every item, task and queue that carries
                // it; no records are removed. The change listeners then rebuild the list.
                final RealmResults<DownloadItem> fileResults = realm.where(DownloadItem.class).in("label", labels).findAll();
                for (DownloadItem item : fileResults) {
                  item.setLabel(null);
                }
                final RealmResults<DownloadTask> queueResults = realm.where(DownloadTask.class).in("label", labels).findAll();
                for (DownloadTask item : queueResults) {
                  item.setLabel(null);
                }
                final RealmResults<DownloadQueue> scheduleResults = realm.where(DownloadQueue.class).in("label", labels).findAll();
                for (DownloadQueue item : scheduleResults) {
                  item.setLabel(null);
                }
              }
            }, new Realm.Transaction.OnSuccess() {
              @Override public void onSuccess() {
                ((BaseActivity) activityContext).dismissDeletingDialog();
                // The boolean returned by removeSelected decides whether the empty view is shown.
                tvEmpty.setVisibility(adapter.removeSelected() ? View.VISIBLE : View.GONE);
                if (actionMode != null) actionMode.finish();
              }
            });
          }
        }).show();
  }

  @Override
  public void showSortDialog() {
    // Preselects the current choice; only a different choice is stored and triggers a resort, and
    // returning true accepts the selection.
    new MaterialDialog.Builder(getActivity())
        .title(R.string.sort_label)
        .items(new CharSequence[]{"A - Z", "Z - A"})
        .itemsCallbackSingleChoice(DownloadService.labelSortChoice, new MaterialDialog.ListCallbackSingleChoice() {
          @Override
          public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            if (DownloadService.labelSortChoice != which) {
              DownloadService.labelSortChoice = which;
              adapter.sortItems(DownloadService.labelSortChoice == 0 ? 1 : 2);
            }
            return true;
          }
        }).show();
  }

  @Override
  public void filterByLabel(String label) {
  }

  /**
   * Listeners are removed before the Realm closes, so no change callback reaches refreshLabels
   * afterwards.
   */
  @Override public void onDestroyView() {
    fileResults.removeChangeListener(fileListener);
    queueResults.removeChangeListener(queueListener);
    scheduleResults.removeChangeListener(scheduleListener);
    realm.close();
    super.onDestroyView();
  }

  /**
   * Each of the three listeners forwards its change set unchanged, so each one's INITIAL delivery
   * counts once toward initialLoadCount.
   */
  private OrderedRealmCollectionChangeListener<RealmResults<DownloadItem>> fileListener = new OrderedRealmCollectionChangeListener<RealmResults<DownloadItem>>() {
    @Override public void onChange(RealmResults<DownloadItem> results, OrderedCollectionChangeSet update) {
      refreshLabels(update);
    }
  };

  private OrderedRealmCollectionChangeListener<RealmResults<DownloadTask>> queueListener = new OrderedRealmCollectionChangeListener<RealmResults<DownloadTask>>() {
    @Override public void onChange(RealmResults<DownloadTask> results, OrderedCollectionChangeSet update) {
      refreshLabels(update);
    }
  };

  private OrderedRealmCollectionChangeListener<RealmResults<DownloadQueue>> scheduleListener = new OrderedRealmCollectionChangeListener<RealmResults<DownloadQueue>>() {
    @Override public void onChange(RealmResults<DownloadQueue> results, OrderedCollectionChangeSet update) {
      refreshLabels(update);
    }
  };
}
