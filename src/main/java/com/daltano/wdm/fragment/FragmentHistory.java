/*
 * Shows browsing history, stored as SiteIcon rows in Realm, as a swipeable list with the newest
 * first, optionally filtered by a search string kept in the fragment arguments. onCreateView opens
 * the Realm, sets the adapter inside the swipe manager's wrapper, and starts an async query whose
 * change listener refreshes the list; submitQuery reruns that query the same way, and
 * onDestroyView tears everything down. A long press starts an action mode in which taps toggle
 * selections held by position. Menu actions map those positions to ids to open tabs, bookmark,
 * delete or pin entries to the homepage in async transactions. Swiping a row deletes it, with the
 * listener detached during the delete and reattached by onEnd.
 */
package com.daltano.wdm.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltano.wdm.R;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.CachedThumbnail;
import com.daltano.wdm.core.model.SiteIcon;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.ItemAnimationListener;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;

import io.realm.Case;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own action mode callback, item touch listener, gesture listener and Realm change
 * listener, so all of these share the fields below; browser must be set by onAttach before taps or
 * menu actions use it.
 */
public class FragmentHistory extends Fragment implements ActionMode.Callback, RecyclerView.OnItemTouchListener,
        GestureDetector.OnGestureListener, QueryView, OrderedRealmCollectionChangeListener<RealmResults<SiteIcon>> {

    @BindView(R.id.tv_empty) TextView empty;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;

    /**
     * Opened in onCreateView and closed in onDestroyView; every query and async transaction here
     * runs against it, so it must not be used after the view is destroyed.
     */
    private Realm database;
    /**
     * Live async results behind the adapter; submitQuery and onEnd reassign it, and selected
     * positions index into whichever instance is current.
     */
    private RealmResults<SiteIcon> historyResults;
    private HistoryAdapter adapter;
    /**
     * The swipe manager's wrapper around adapter; the RecyclerView holds this rather than adapter,
     * so onChange sends its notifications through it.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager touchActionGuardManager;
    private com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager swipeManager;
    private GestureDetectorCompat gestureDetector;
    /**
     * Non-null only while the selection action mode is shown; many methods branch on it to switch
     * between normal and selection behaviour.
     */
    private ActionMode actionMode;
    /**
     * Position of the last swipe-deleted row, set by onEnd and consumed by the next onChange; zero
     * means no removal is pending.
     */
    private int pendingScrollPosition;
    private BrowserTabsView browser;

    /**
     * Deletes the given SiteIcon ids in a background transaction; an empty collection returns at
     * once, so no transaction is queued and any action mode stays open.
     */
    private void deleteHistory(final Collection<Long> ids) {
        if (ids.isEmpty())
            return;

        database.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The ids become an array for the in() filter; ids with no matching row are simply
                // not matched.
                realm.where(SiteIcon.class).in("id", FormatUtils.toLongArray(ids)).findAll().deleteAllFromRealm();
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Cleanup runs only after the delete has committed. The deleted ids are also
                // removed from DownloadManager.idGenerator.
                SiteIcon.deleteUnusedIcons(getContext(), database);
                DownloadManager.idGenerator.releaseHistoryIds(ids);
                // finish() leads to onDestroyActionMode, which clears the selected positions;
                // after the delete those positions would refer to rows that have moved.
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
    }

    /**
     * Saves each selected entry through SiteIcon.saveRecord, skipping any whose url already has a
     * CachedThumbnail row; the toast still shows after commit even when every entry was skipped.
     */
    private void addToBookmarks(final Collection<Long> ids) {
        if (ids.isEmpty())
            return;

        database.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (SiteIcon si : realm.where(SiteIcon.class).in("id", FormatUtils.toLongArray(ids)).findAll()) {
                    if (realm.where(CachedThumbnail.class).equalTo("url", si.getUrl()).count() == 0) {
                        si.saveRecord(realm);
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Toast.makeText(getContext(), R.string.added_to_bookmark, Toast.LENGTH_SHORT).show();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
    }

    /**
     * Supplies an empty arguments Bundle, which createQuery and submitQuery need to be non-null to
     * read and store the search string.
     */
    public static FragmentHistory newInstance() {
        Bundle args = new Bundle();
        FragmentHistory fragment = new FragmentHistory();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the history query sorted by date, newest first; when the stored search is non-blank
     * it keeps rows whose title or url contains it, ignoring case. For example, a search of "news"
     * keeps a row titled "Local News" as well as one whose url contains "news".
     */
    private RealmQuery<SiteIcon> createQuery() {
        RealmQuery<SiteIcon> query = database.where(SiteIcon.class).sort("date", Sort.DESCENDING);

        String searchQuery = getArguments().getString("query_search");
        if (!StringUtils.isBlank(searchQuery)) {
            // beginGroup and endGroup bracket the or() so the two contains() tests form a single
            // condition.
            query.beginGroup().contains("title", searchQuery, Case.INSENSITIVE).or().contains("url", searchQuery, Case.INSENSITIVE).endGroup();
        }

        return query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_recycler_view, container, false);
        ButterKnife.bind(this, view);

        // The fragment intercepts touches itself so its gesture detector sees taps and long
        // presses on rows.
        recyclerView.addOnItemTouchListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator(
                ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));
        com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator animator = new com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator();
        // Change animations stay off outside selection mode; onLongPress turns them on and
        // onDestroyActionMode turns them off again.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);
        touchActionGuardManager = new com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while a swipe animation is running.
        touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchActionGuardManager.setEnabled(true);
        swipeManager = new com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager();
        adapter = new HistoryAdapter();
        // Stable ids come from the SiteIcon ids through getItemId.
        adapter.setHasStableIds(true);
        wrappedAdapter = swipeManager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(wrappedAdapter);
        touchActionGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);

        gestureDetector = new GestureDetectorCompat(getContext(), this);
        // The query starts asynchronously, so the list stays empty until the first onChange
        // delivers results.
        database = Realm.getDefaultInstance();
        historyResults = createQuery().findAllAsync();
        historyResults.addChangeListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looks up the browser fragment by tag in the activity's fragment manager; taps and the
        // action menu open tabs through it.
        browser = (BrowserTabsView) getActivity().getSupportFragmentManager().findFragmentByTag("BrowserActivity_");
    }

    /**
     * Runs whenever selection mode ends, including the finish() calls after menu actions. It
     * forwards to the activity, switches change animations back off, clears all selections and
     * rebinds every row so the menu buttons reappear.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        ((ActionModeCallback)getActivity()).onDestroyActionMode(actionMode);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter.selectedPositions.clear();
        adapter.notifyDataSetChanged();
        this.actionMode = null;
    }

    /**
     * Called by Realm when the async results load or change; it toggles the empty text and
     * refreshes the wrapped adapter.
     */
    @Override
    public void onChange(RealmResults<SiteIcon> element, OrderedCollectionChangeSet changeSet) {
        empty.setVisibility(element.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        // After a swipe delete, onEnd records the position and this branch removes just that row
        // so the dismiss animation is kept; a pending value of 0 takes the full refresh path,
        // which also covers a removal at the first row.
        if (pendingScrollPosition == 0) {
            wrappedAdapter.notifyDataSetChanged();
        } else {
            wrappedAdapter.notifyItemRemoved(pendingScrollPosition);
            pendingScrollPosition = 0;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    /**
     * Inflates the selection menu, then lets the activity add its own handling; returning true
     * shows the mode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.edit_history, menu);
        ((ActionModeCallback)getActivity()).onCreateActionMode(actionMode, menu);
        return true;
    }

    /**
     * Returning false tells the framework the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    /**
     * Each case reads the current selection from the adapter. Opening tabs and the async cases
     * finish the mode themselves, while select all keeps it open; the method returns false in
     * every case.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_tab:
                // SparseBooleanArray keys are the selected positions in ascending order, so tabs
                // open in list order: selecting positions 4 and then 1 gives the urls of rows 1
                // and 4, in that order.
                String[] urls = new String[adapter.selectedPositions.size()];
                for (int i=0; i<urls.length; i++) {
                    urls[i] = historyResults.get(adapter.selectedPositions.keyAt(i)).getUrl();
                }
                // With nothing selected, no tabs open and the mode stays.
                if (urls.length > 0) {
                    browser.openBackgroundTabs(urls);
                    actionMode.finish();
                }
                break;
            case R.id.action_select_all:
                adapter.selectAll();
                break;
            case R.id.action_add_bookmark:
                addToBookmarks(adapter.getSelectedIds());
                break;
            case R.id.action_delete:
                deleteHistory(adapter.getSelectedIds());
                break;
            // Pins selected entries to the homepage, up to the slots left free by the existing
            // Bookmark rows.
            case R.id.action_add_to_homepage: {
                final List<Long> selectedIds = adapter.getSelectedIds();
                if (selectedIds.isEmpty())
                    break;

                // Single-element arrays let the background transaction hand its results to the
                // success callback, because captured locals must be final.
                final int[] added = {0};
                final boolean[] full = {false};
                database.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // the homepage holds at most nine sites
                        int remaining = (int) (9 - realm.where(Bookmark.class).count());
                        // With nine or more Bookmark rows nothing is added, and the toast reports
                        // the homepage as full.
                        full[0] = remaining < 1;
                        if (full[0])
                            return;

                        RealmResults<SiteIcon> siteIcons = realm.where(SiteIcon.class).in("id", FormatUtils.toLongArray(selectedIds)).findAll();
                        // Caps the budget at the number of matched rows: 6 existing bookmarks
                        // leave 3 slots, and 2 selected entries lower that to 2.
                        if (siteIcons.size() < remaining) {
                            remaining = siteIcons.size();
                        }

                        // Entries whose url is already a Bookmark are skipped without using a
                        // slot, so later entries can still fill it; only real additions are
                        // counted.
                        for (int i=0; remaining > 0 && i<siteIcons.size(); i++) {
                            SiteIcon si = siteIcons.get(i);
                            if (realm.where(Bookmark.class).equalTo("url", si.getUrl()).count() == 0) {
                                si.addToHomepage(realm);
                                added[0]++;
                                remaining--;
                            }
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Reordering runs on the UI thread after the commit, using this fragment's
                        // Realm.
                        Bookmark.reorderBookmarks(database);
                        if (FragmentHistory.this.actionMode != null) {
                            FragmentHistory.this.actionMode.finish();
                        }
                        // added[0] is passed both as the plural quantity and as the format
                        // argument, so 2 additions pick the plural form and show 2.
                        Toast.makeText(getContext(), !full[0] ? getResources().getQuantityString(R.plurals.homepage_added,
                                added[0], added[0]) : getString(R.string.homepage_full), Toast.LENGTH_SHORT).show();
                    }
                });
            }
                break;
        }
        return false;
    }

    /**
     * Undoes onCreateView. The listener is removed before the Realm closes, and the swipe and
     * guard managers are released before the adapter is detached and the wrapper chain released.
     */
    @Override
    public void onDestroyView() {
        historyResults.removeChangeListener(this);
        database.close();
        swipeManager.release();
        touchActionGuardManager.release();
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(null);
        com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.releaseAll(wrappedAdapter);
        super.onDestroyView();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Interception follows the gesture detector's result; the gesture callbacks here return
        // false, so events still reach the rows and the swipe handling.
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    /**
     * Stores the search in the arguments for createQuery, detaches the listener from the old
     * results and starts a new async query; the list updates when onChange fires for the new
     * results.
     */
    @Override
    public void submitQuery(String query) {
        getArguments().putString("query_search", query);
        if (historyResults != null) {
            historyResults.removeChangeListener(this);
        }
        historyResults = createQuery().findAllAsync();
        historyResults.addChangeListener(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    /**
     * Taps only toggle a row while selection mode is active; outside it, the row's own click
     * listener opens the url. Negative positions are ignored.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = recyclerView.getChildAdapterPosition(childView);
        if (position >= 0 && !historyResults.isEmpty() && actionMode != null) {
            adapter.toggleSelection(position);
            actionMode.setTitle(getString(R.string.selected_count, adapter.selectedPositions.size()));
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Starts selection mode on a long-pressed row when none is active. Change animations are
        // enabled for the checked state, every row is rebound so the menu buttons hide, and the
        // pressed row becomes the first selection.
        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = recyclerView.getChildAdapterPosition(childView);
        if (position >= 0 && actionMode == null) {
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(true);
            actionMode  = ((BaseActivity)getActivity()).startSupportActionMode(this);
            adapter.notifyDataSetChanged();
            adapter.toggleSelection(position);
            actionMode.setTitle(getString(R.string.selected_count, adapter.selectedPositions.size()));
        }
    }

    /**
     * Binds rows straight from historyResults by position; selection is kept as a set of
     * positions, and only getSelectedIds turns it into ids.
     */
    class HistoryAdapter extends RecyclerView.Adapter implements ItemAnimationListener.IndexListener,
            com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter {

        /**
         * Keys are adapter positions; a key that is present means selected, because
         * toggleSelection deletes keys instead of storing false.
         */
        final SparseBooleanArray selectedPositions = new SparseBooleanArray();

        @Override
        public int getItemCount() {
            // Guards against null because historyResults is unset until onCreateView runs.
            return historyResults == null ? 0 : historyResults.size();
        }

        @Override
        public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
            return getSwipeFlags((HistoryViewHolder) holder, position, x, y);
        }

        @Override
        public long getItemId(int position) {
            return historyResults.get(position).getId();
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHistoryViewHolder(parent, viewType);
        }

        @Override
        public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
            setSwipeBackground((HistoryViewHolder) holder, position, type);
        }

        /**
         * Flips one position and redraws only that row.
         */
        void toggleSelection(int i) {
            if (selectedPositions.get(i, false)) {
                selectedPositions.delete(i);
            } else {
                selectedPositions.put(i, true);
            }
            notifyItemChanged(i);
        }

        /**
         * Marks every current position as selected and updates the count in the title.
         */
        void selectAll() {
            for (int i=0; i < historyResults.size(); i++) {
                adapter.selectedPositions.put(i, true);
            }
            adapter.notifyDataSetChanged();
            actionMode.setTitle(getString(R.string.selected_count, adapter.selectedPositions.size()));
        }

        /**
         * Converts positions to SiteIcon ids in ascending position order, since the async
         * transactions query by id.
         */
        List<Long> getSelectedIds() {
            List<Long> ids = new ArrayList<>(selectedPositions.size());
            for (int i=0; i < selectedPositions.size(); i++) {
                ids.add(historyResults.get(selectedPositions.keyAt(i)).getId());
            }
            return ids;
        }

        // items can only be swiped outside of the action mode
        public int getSwipeFlags(HistoryViewHolder holder, int position, int x, int y) {
            return actionMode == null ? SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H : 0;
        }

        public HistoryViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
            return new HistoryViewHolder(LayoutInflater.from(FragmentHistory.this.getContext())
                    .inflate(R.layout.model_web_history, parent, false));
        }

        /**
         * Sets the checked state, title, url and icon, falling back to a tinted default drawable
         * when no bitmap loads; the menu button is hidden and unclickable in selection mode. The
         * url tag on container is what onClick opens.
         */
        public void bindItem(HistoryViewHolder holder, int position) {
            holder.container.setChecked(selectedPositions.get(position, false));
            SiteIcon si = historyResults.get(position);
            holder.menuButton.setVisibility(actionMode == null ? View.VISIBLE : View.INVISIBLE);
            holder.menuButton.setClickable(actionMode == null);
            holder.titleView.setText(si.getDisplayTitle());
            holder.urlView.setText(si.getUrl());
            Bitmap icon = si.loadBitmap();
            if (icon != null) {
                holder.iconView.setImageBitmap(icon);
            } else {
                Drawable defaultIcon = FragmentHistory.this.getResources().getDrawable(R.drawable.ic_language_black_24dp);
                // mutate() keeps the tint from reaching other users of the same drawable.
                defaultIcon.mutate().setColorFilter(holder.urlView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                holder.iconView.setImageDrawable(defaultIcon);
            }
            holder.menuButton.setTag(si.getId());
            holder.container.setTag(si.getUrl());
            int flags = holder.getSwipeStateFlags();
            // the background is only reset when the swipe state has been updated
            if ((SwipeableItemConstants.STATE_FLAG_IS_UPDATED & flags) != 0) {
                // An active or swiping row gets a solid window-colour background, and any other
                // row gets the highlight drawable back.
                if ((flags & SwipeableItemConstants.STATE_FLAG_IS_ACTIVE) != 0 || (flags & SwipeableItemConstants.STATE_FLAG_SWIPING) != 0) {
                    int backgroundColor = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(FragmentHistory.this.getContext(),
                            android.R.attr.windowBackground);
                    holder.container.setBackgroundColor(backgroundColor);
                } else {
                    Drawable defaultBackground = ViewUtils.createHighlightDrawable(FragmentHistory.this.getContext(),
                            com.afollestad.materialdialogs.util.DialogUtils.resolveColor(FragmentHistory.this.getContext(),
                                    android.R.attr.windowBackground));
                    ViewCompat.setBackground(holder.container, defaultBackground);
                }
            }
        }

        /**
         * Chooses the background shown behind the row for the swipe direction reported; any other
         * type leaves it unchanged.
         */
        public void setSwipeBackground(HistoryViewHolder holder, int position, int type) {
            // 0: neutral, 1: swiping to the left, 3: swiping to the right
            switch (type) {
                case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                    holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_right);
                    break;
                case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                    holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_left);
                    break;
                case SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
        }

        @Override
        public void onSwipeItemStarted(RecyclerView.ViewHolder holder, int position) {
            refreshItem((HistoryViewHolder) holder, position);
        }

        /**
         * Ignores holder and position and refreshes every row when a swipe starts.
         */
        public void refreshItem(HistoryViewHolder holder, int position) {
            notifyDataSetChanged();
        }

        @Override
        public com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
            return getSwipeAction((HistoryViewHolder) holder, position, result);
        }

        // only the horizontal swipe results remove the item
        public com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction getSwipeAction(HistoryViewHolder holder, int position, int result) {
            if (result != SwipeableItemConstants.RESULT_SWIPED_LEFT && result != SwipeableItemConstants.RESULT_SWIPED_RIGHT) {
                return null;
            }
            // Hands this adapter, as the IndexListener, and the swiped position to the result
            // action.
            return new ItemAnimationListener<>(this, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((HistoryViewHolder) holder, position);
        }

        /**
         * Detaches the change listener before deleting the swiped row, so the commit does not
         * trigger the full refresh in onChange; onEnd reattaches the listener to a fresh query.
         */
        @Override
        public void onStart(int i) {
            historyResults.removeChangeListener(FragmentHistory.this);
            deleteHistory(Collections.singletonList(historyResults.get(i).getId()));
        }

        /**
         * Records the removed position for onChange and starts a new async query; its first
         * onChange then removes just that row.
         */
        @Override
        public void onEnd(int position) {
            pendingScrollPosition = position;
            historyResults = createQuery().findAllAsync();
            historyResults.addChangeListener(FragmentHistory.this);
        }

        /**
         * Finds the row views and wires up the popup menu and the row click; the checkable layout
         * is the part that moves during a swipe.
         */
        class HistoryViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder implements View.OnClickListener {

            final CheckableLinearLayout container;
            final TextView titleView, urlView;
            final ImageView iconView, menuButton;

            public HistoryViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                titleView = view.findViewById(android.R.id.title);
                urlView = view.findViewById(android.R.id.summary);
                iconView = view.findViewById(android.R.id.icon);
                menuButton = view.findViewById(android.R.id.button1);

                // Tints the menu icon to the url text colour, on a mutated copy so the tint stays
                // with this row.
                menuButton.getDrawable().mutate().setColorFilter(urlView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PopupMenu popMenu = new PopupMenu(v.getContext(), v);
                        popMenu.getMenuInflater().inflate(R.menu.popmenu_bookmark, popMenu.getMenu());
                        // Reuses the bookmark popup without its edit entry.
                        popMenu.getMenu().removeItem(R.id.action_edit);
                        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_share:
                                        ViewUtils.shareText(FragmentHistory.this.getContext(), titleView.getText(), urlView.getText());
                                        break;
                                    case R.id.action_copy:
                                        ViewUtils.copyToClipboard(v.getContext(), titleView.getText(), urlView.getText());
                                        break;
                                    case R.id.action_add_bookmark:
                                        // getAdapterPosition gives the row's position at click
                                        // time rather than the one it was bound at.
                                        SiteIcon si = historyResults.get(getAdapterPosition());
                                        addToBookmarks(Collections.singletonList(si.getId()));
                                        break;
                                }
                                return true;
                            }
                        });
                        popMenu.show();
                    }
                });

                container.setOnClickListener(this);
                // Sets a highlight background only when the layout supplies none.
                if (container.getBackground() == null) {
                    ViewCompat.setBackground(container, ViewUtils.createHighlightDrawable(
                            view.getContext(), com.afollestad.materialdialogs.util.DialogUtils.resolveColor(view.getContext(),
                                    android.R.attr.windowBackground)
                    ));
                }
            }

            @Override
            public View getSwipeableContainerView() {
                return container;
            }

            @Override
            public void onClick(View view) {
                // In selection mode onSingleTapUp handles taps instead, so the row click does
                // nothing.
                if (actionMode == null) {
                    browser.openNewTab(view.getTag().toString(), true);
                }
            }
        }
    }
}
