/*
 * Shows saved page thumbnails as a searchable bookmark list that can be swiped to delete and used
 * to act on several rows at once. onCreateView opens a Realm, runs createQuery asynchronously and
 * registers this fragment as change listener, so onChange and onBookmarksChanged refresh
 * BookmarkAdapter whenever the results change. A long press starts an action mode. After that,
 * taps seen by the gesture detector toggle rows in the adapter's selectedPositions, which drives
 * opening tabs, deleting and adding to the homepage. Swipes go through the swipe manager's wrapped
 * adapter, whose onStart and onEnd callbacks delete a row and run the query again.
 */
package com.daltano.wdm.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.daltano.wdm.dialog.DialogEditBookmark;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.ItemAnimationListener;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own action-mode callback, item-touch listener, gesture listener, query view and
 * Realm change listener, so all of those inputs land on this one instance and share its fields.
 */
public class FragmentBookmark extends Fragment
    implements ActionMode.Callback,
        RecyclerView.OnItemTouchListener,
        GestureDetector.OnGestureListener,
        QueryView,
        RealmChangeListener {

  @BindView(R.id.recycler_view)
  RecyclerView recyclerView;
  @BindView(R.id.tv_empty)
  TextView empty;

  /**
   * Non-null only while the multi-select action mode is shown; binding, swiping, tapping and row
   * clicks all branch on it.
   */
  private ActionMode actionMode;
  /**
   * Found by tag in onAttach; used to open tabs from row clicks and from the action mode.
   */
  private BrowserTabsView browser;
  /**
   * Current result set the adapter reads from; submitQuery and onEnd each replace it and move the
   * change listener to the new results.
   */
  private RealmResults<CachedThumbnail> bookmarks;
  private Realm realm;
  private GestureDetectorCompat gestureDetector;

  /**
   * The swipe manager's wrapper around adapter; this is what the RecyclerView holds, and
   * onDestroyView releases it.
   */
  private RecyclerView.Adapter wrappedAdapter;
  private BookmarkAdapter adapter;
  private com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager touchActionGuardManager;
  private com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager swipeManager;

  /**
   * Row index of the last swipe-deleted item, set in onEnd and consumed by the next
   * onBookmarksChanged; 0 means nothing is pending.
   */
  private int pendingScrollPosition;

  /**
   * The empty argument Bundle matters because createQuery and submitQuery read and write the
   * search key through getArguments() and need it to exist.
   */
  public static FragmentBookmark newInstance() {
    Bundle args = new Bundle();
    FragmentBookmark fragment = new FragmentBookmark();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Looks the bookmark up by the URL text shown in the row and opens the edit dialog with its
   * stored title and URL.
   */
  private void showEditDialog(String url) {
    CachedThumbnail thumbnail = realm.where(CachedThumbnail.class).equalTo("url", url).findFirst();
    DialogEditBookmark.show(getActivity(), thumbnail.getTitle(), thumbnail.getUrl());
  }

  /**
   * Sorts newest first by date. With a blank search every thumbnail matches; otherwise a row
   * matches when its title or URL contains the pattern, ignoring case, e.g. "wiki" matches the
   * title "Wikipedia".
   */
  private RealmQuery<CachedThumbnail> createQuery() {
    final RealmQuery<CachedThumbnail> query = realm.where(CachedThumbnail.class).sort("date", Sort.DESCENDING);
    // This reads the same argument key that submitQuery writes, so a recreated fragment keeps its
    // search.
    String pattern = getArguments().getString("query_search");
    if (!StringUtils.isBlank(pattern)) {
      query.beginGroup()
          .contains("title", pattern, Case.INSENSITIVE)
          .or()
          .contains("url", pattern, Case.INSENSITIVE)
          .endGroup();
    }
    return query;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.content_recycler_view, container, false);
    // Binding has to come first, since it fills recyclerView and empty, which the following lines
    // use.
    ButterKnife.bind(this, view);
    recyclerView.addOnItemTouchListener(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

    com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator animator = new com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator();
    // Change animations stay off outside selection mode; onLongPress turns them on and
    // onDestroyActionMode turns them off again.
    animator.setSupportsChangeAnimations(false);
    recyclerView.setItemAnimator(animator);

    touchActionGuardManager = new com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager();
    // While an item animation runs, vertical scroll gestures are intercepted.
    touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
    touchActionGuardManager.setEnabled(true);

    swipeManager = new com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager();

    adapter = new BookmarkAdapter();
    // Stable ids come from each thumbnail's local id in getItemId and are set before the adapter
    // is wrapped.
    adapter.setHasStableIds(true);
    // The RecyclerView gets the wrapper, not adapter itself, so the swipe manager can route swipe
    // callbacks to BookmarkAdapter.
    wrappedAdapter = swipeManager.createWrappedAdapter(adapter);
    recyclerView.setAdapter(wrappedAdapter);

    touchActionGuardManager.attachRecyclerView(recyclerView);
    swipeManager.attachRecyclerView(recyclerView);

    // Receives every touch passed in by onInterceptTouchEvent and calls this fragment's gesture
    // callbacks.
    gestureDetector = new GestureDetectorCompat(getContext(), this);
    // This Realm is closed in onDestroyView, after the listener has been removed there.
    realm = Realm.getDefaultInstance();
    // Loads asynchronously; the list is refreshed when the change listener fires with the loaded
    // results.
    bookmarks = createQuery().findAllAsync();
    bookmarks.addChangeListener(this);
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Null if no fragment with that tag is in the activity's fragment manager at attach time; the
    // cast assumes the tagged fragment implements BrowserTabsView.
    browser = ((BrowserTabsView) getActivity().getSupportFragmentManager().findFragmentByTag("BrowserActivity_"));
  }

  /**
   * Runs however the action mode closes. It forwards to the activity, turns change animations back
   * off, drops the selection and rebinds all rows so their menu buttons return.
   */
  @Override
  public void onDestroyActionMode(ActionMode mode) {
    ((ActionModeCallback) getActivity()).onDestroyActionMode(mode);
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    adapter.selectedPositions.clear();
    adapter.notifyDataSetChanged();
    actionMode = null;
  }

  /**
   * Shows the empty label only when there are no results; INVISIBLE rather than GONE keeps its
   * layout space. After a swipe delete, onEnd has set pendingScrollPosition, so only that row is
   * animated out and the marker is reset; otherwise the whole list rebinds. A swipe on row 0
   * leaves the value at 0 and so takes the full-rebind path.
   */
  public void onBookmarksChanged(RealmResults<CachedThumbnail> results) {
    empty.setVisibility(results.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    if (pendingScrollPosition == 0) {
      adapter.notifyDataSetChanged();
    } else {
      adapter.notifyItemRemoved(pendingScrollPosition);
      pendingScrollPosition = 0;
    }
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Reuses the history menu without its add-bookmark and share items, then lets the activity
    // adjust the menu too.
    mode.getMenuInflater().inflate(R.menu.edit_history, menu);
    menu.removeItem(R.id.action_add_bookmark);
    menu.removeItem(R.id.action_share);
    ((ActionModeCallback) getActivity()).onCreateActionMode(mode, menu);
    // Returning true lets the action mode start.
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returning false tells the framework the menu was not changed.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_select_all:
        adapter.selectAll();
        break;
      case R.id.action_new_tab:
        // URLs are collected in ascending position order, since SparseBooleanArray keys are
        // sorted; with nothing selected no tabs open and the mode stays open.
        String[] bookmarks = new String[adapter.selectedPositions.size()];
        for (int i = 0; i < bookmarks.length; i++) {
          bookmarks[i] = this.bookmarks.get(adapter.selectedPositions.keyAt(i)).getUrl();
        }
        if (bookmarks.length > 0) {
          browser.openBackgroundTabs(bookmarks);
          mode.finish();
        }
        break;
      case R.id.action_delete:
        // URLs are read here because Realm objects belong to this thread; the background
        // transaction queries again by URL in its own Realm.
        final List<String> selectedUrls = adapter.getSelectedUrls();
        if (!selectedUrls.isEmpty()) {
          realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
              RealmResults<CachedThumbnail> thumbs = realm.where(CachedThumbnail.class)
                  .in("url", FormatUtils.toStringArray(selectedUrls)).findAll();
              for (CachedThumbnail thumb : thumbs) {
                // Boxing makes this remove the id as a value. A bare int would select
                // List.remove(int) if idGenerator is a list.
                DownloadManager.idGenerator.releaseBookmarkId(Integer.valueOf(thumb.getLocalId()));
              }
              // Ids were released in the loop above while each thumb's local id could still be
              // read; only then are the rows deleted.
              thumbs.deleteAllFromRealm();
            }
          }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
              // Runs on the main thread after the commit. Icons no longer used are removed, and
              // finishing the mode clears the selection through onDestroyActionMode, while the
              // results listener refreshes the list.
              SiteIcon.deleteUnusedIcons(getContext(), realm);
              if (actionMode != null) {
                actionMode.finish();
              }
            }
          });
        }
        break;
      case R.id.action_add_to_homepage:
        final List<String> selectedUrls2 = adapter.getSelectedUrls();
        if (!selectedUrls2.isEmpty()) {
          // One-element arrays let the background transaction hand its results to onSuccess,
          // because anonymous classes can only capture final locals.
          final int[] addedCount = {0};
          final boolean[] homepageFull = {false};
          realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
              // the homepage holds at most 9 entries
              int availableSpace = (int) (9L - realm.where(Bookmark.class).count());
              // The assignment also sets homepageFull; with no space left nothing is added and
              // onSuccess shows the full message.
              if (!(homepageFull[0] = availableSpace < 1)) {
                RealmResults<CachedThumbnail> thumbnails = realm.where(CachedThumbnail.class)
                    .in("url", FormatUtils.toStringArray(selectedUrls2)).findAll();
                // Caps additions at the smaller of selection size and free slots. Example: 6
                // homepage entries leave 3 slots and 5 rows are selected. A URL already on the
                // homepage is skipped without using a slot, and the loop stops once 3 have been
                // added.
                int allowedCount = (thumbnails.size() < availableSpace) ? thumbnails.size() : availableSpace;
                int counter = 0;
                for (CachedThumbnail thumbnail : thumbnails) {
                  if (allowedCount > 0 && counter < thumbnails.size()) {
                    if (realm.where(Bookmark.class).equalTo("url", thumbnail.getUrl()).count() == 0) {
                      thumbnail.addToHomepage(realm);
                      addedCount[0]++;
                      allowedCount--;
                    }
                    counter++;
                  } else {
                    break;
                  }
                }
              }
            }
          }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
              // Reorders the homepage after the additions commit; the toast reports how many were
              // added, or that the homepage was full.
              Bookmark.reorderBookmarks(realm);
              if (actionMode != null) {
                actionMode.finish();
              }
              Toast.makeText(getContext(), !homepageFull[0] ?
                  getResources().getQuantityString(R.plurals.homepage_added, addedCount[0], addedCount[0]) :
                  getString(R.string.homepage_full), Toast.LENGTH_SHORT).show();
            }
          });
        }
        break;
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
    // The result comes from the gesture callbacks below, which all return false, so rows keep
    // receiving their touches while the detector watches for taps and long presses.
    return gestureDetector.onTouchEvent(e);
  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent e) {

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
    // A tap toggles selection only while the action mode is active; otherwise the row's own click
    // listener opens the URL.
    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
    int position = recyclerView.getChildAdapterPosition(child);
    if (position >= 0 && !bookmarks.isEmpty() && actionMode != null) {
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
    // A long press on a row when no action mode is shown starts one with that row selected.
    // Rebinding first hides every row's menu button, because bindBookmarkItem ties the button to
    // actionMode.
    int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));
    if (position >= 0 && actionMode == null) {
      ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(true);
      actionMode = ((BaseActivity) getActivity()).startSupportActionMode(this);
      adapter.notifyDataSetChanged();
      adapter.toggleSelection(position);
      actionMode.setTitle(getString(R.string.selected_count, adapter.selectedPositions.size()));
    }
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onChange(Object element) {
    // The listener is only ever added to RealmResults of CachedThumbnail, so the cast holds.
    onBookmarksChanged((RealmResults<CachedThumbnail>) element);
  }

  @Override
  public void submitQuery(String query) {
    // Stores the search in the arguments for createQuery. It then moves the listener from the old
    // results to a fresh async query, so the old results no longer update the list.
    getArguments().putString("query_search", query);
    if (bookmarks != null) {
      bookmarks.removeChangeListener(this);
    }
    bookmarks = createQuery().findAllAsync();
    bookmarks.addChangeListener(this);
  }

  @Override
  public void onDestroyView() {
    // The listener is removed before the Realm closes, and the swipe helpers are released before
    // the adapter is detached and the wrapper freed.
    bookmarks.removeChangeListener(this);
    realm.close();
    swipeManager.release();
    touchActionGuardManager.release();
    recyclerView.setItemAnimator(null);
    recyclerView.setAdapter(null);
    com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.releaseAll(wrappedAdapter);
    super.onDestroyView();
  }

  /**
   * Adapter over the current bookmarks results. It also holds the multi-select state and is both
   * the swipe manager's adapter and the swipe animation's index listener.
   */
  class BookmarkAdapter
      extends RecyclerView.Adapter
      implements ItemAnimationListener.IndexListener, com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter {

    /**
     * Maps selected positions to true; a deselected position is deleted rather than set to false,
     * so size() is the selected count.
     */
    final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    @Override
    public int getItemCount() {
      // Zero until onCreateView has created the results.
      return bookmarks == null ? 0 : bookmarks.size();
    }

    @Override
    public long getItemId(int position) {
      return bookmarks.get(position).getLocalId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createBookmarkViewHolder(parent, viewType);
    }

    public BookmarkViewHolder createBookmarkViewHolder(ViewGroup parent, int viewType) {
      final View view = LayoutInflater.from(FragmentBookmark.this.getContext())
          .inflate(R.layout.model_web_history, parent, false);
      return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindBookmarkItem((BookmarkViewHolder) holder, position);
    }

    public void bindBookmarkItem(BookmarkViewHolder holder, int position) {
      // The checked state comes from selectedPositions for this position.
      holder.container.setChecked(selectedPositions.get(position, false));
      CachedThumbnail thumbnail = bookmarks.get(position);
      holder.titleView.setText(thumbnail.getTitle());
      holder.urlView.setText(thumbnail.getUrl());

      Bitmap thumbnailBitmap = thumbnail.loadBitmap();
      if (thumbnailBitmap != null) {
        holder.iconView.setImageBitmap(thumbnailBitmap);
      } else {
        // mutate() gives this row its own drawable state, so tinting the icon with the URL text
        // color does not change other uses of the same icon.
        Drawable defaultIcon = FragmentBookmark.this.getResources().getDrawable(R.drawable.ic_language_black_24dp);
        defaultIcon.mutate().setColorFilter(holder.urlView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
        holder.iconView.setImageDrawable(defaultIcon);
      }

      // The menu button is hidden and not clickable while rows are being selected.
      holder.menuButton.setVisibility(actionMode == null ? View.VISIBLE : View.INVISIBLE);
      holder.menuButton.setClickable(actionMode == null);
      // The tag carries the URL that BookmarkViewHolder.onClick opens.
      holder.container.setTag(thumbnail.getUrl());

      // the background is applied only when the high bit of the swipe state flags is set
      int flags = holder.getSwipeStateFlags();
      // Acts only when the swipe state changed. A row that is active or swiping gets a plain
      // window-background color, and a row at rest gets the highlight drawable back.
      if ((flags & SwipeableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
        if ((flags & SwipeableItemConstants.STATE_FLAG_IS_ACTIVE) != 0 || (flags & SwipeableItemConstants.STATE_FLAG_SWIPING) != 0) {
          int bgColorResId = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(FragmentBookmark.this.getContext(),
              android.R.attr.windowBackground);
          holder.container.setBackgroundColor(bgColorResId);
        } else {
          final int bgColorResId;
          bgColorResId = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(FragmentBookmark.this.getContext(),
              android.R.attr.windowBackground);
          ViewCompat.setBackground(holder.container,
              ViewUtils.createHighlightDrawable(FragmentBookmark.this.getContext(), bgColorResId));
        }
      }
    }

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
      return getSwipeFlags((BookmarkViewHolder) holder, position, x, y);
    }

    public int getSwipeFlags(BookmarkViewHolder holder, int position, int x, int y) {
      // swiping is disabled while an action mode is active
      return actionMode == null ? SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H : 0;
    }

    @Override
    public com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
      return createSwipeAction((BookmarkViewHolder) holder, position, result);
    }

    public com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction createSwipeAction(BookmarkViewHolder holder, int position, int result) {
      switch (result) {
        case SwipeableItemConstants.RESULT_SWIPED_LEFT:
        case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
          // A finished left or right swipe returns an ItemAnimationListener holding this adapter,
          // whose onStart and onEnd implement its index callbacks, and the row position; any other
          // result returns null.
          return new ItemAnimationListener<>(this, position);
        default:
          return null;
      }
    }

    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
      applySwipeBackground((BookmarkViewHolder) holder, position, type);
    }

    public void applySwipeBackground(BookmarkViewHolder holder, int position, int type) {
      // Picks the background drawn behind the row during a swipe; any other type leaves the
      // background as it is.
      switch (type) {
        case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
          holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_left);
          break;
        case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
          holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_right);
          break;
        case SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
          holder.itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
          break;
      }
    }

    @Override
    public void onSwipeItemStarted(RecyclerView.ViewHolder holder, int position) {
      onBindSwipeState((BookmarkViewHolder) holder, position);
    }

    public void onBindSwipeState(BookmarkViewHolder holder, int position) {
      // Rebinds every row when a swipe starts so bindBookmarkItem sees the new swipe state flags.
      notifyDataSetChanged();
    }

    void toggleSelection(int position) {
      // Flips one row: a present key is deleted, an absent one is put as true, and only that row
      // is rebound.
      if (selectedPositions.get(position, false)) {
        selectedPositions.delete(position);
      } else {
        selectedPositions.put(position, true);
      }
      notifyItemChanged(position);
    }

    void selectAll() {
      // Marks every position in the current results, rebinds all rows and puts the count in the
      // action mode title, so it needs an active action mode.
      for (int i = 0; i < bookmarks.size(); i++) {
        adapter.selectedPositions.put(i, true);
      }
      adapter.notifyDataSetChanged();
      actionMode.setTitle(getString(R.string.selected_count, adapter.selectedPositions.size()));
    }

    List<String> getSelectedUrls() {
      // Maps the selected positions, in ascending order, to URLs in the current results.
      List<String> items = new ArrayList<>(selectedPositions.size());
      for (int i = 0; i < selectedPositions.size(); i++) {
        items.add(bookmarks.get(selectedPositions.keyAt(i)).getUrl());
      }
      return items;
    }

    @Override
    public void onStart(int position) {
      // Removes the listener before deleting, so the write does not reach onBookmarksChanged
      // through these results while the row animates out.
      bookmarks.removeChangeListener(FragmentBookmark.this);
      CachedThumbnail.deleteByUrls(FragmentBookmark.this.getContext(), realm,
          Collections.singletonList(bookmarks.get(position).getUrl()));
    }

    @Override
    public void onEnd(int position) {
      // Remembers the removed row so the next onBookmarksChanged animates only that removal, then
      // queries again and listens on the new results.
      pendingScrollPosition = position;
      bookmarks = createQuery().findAllAsync();
      bookmarks.addChangeListener(FragmentBookmark.this);
    }

    /**
     * Row view holder. Its container is the view the swipe manager moves, and it also shows the
     * checked state and carries the URL tag.
     */
    class BookmarkViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder implements View.OnClickListener {

      final CheckableLinearLayout container;
      final TextView titleView;
      final TextView urlView;
      final ImageView iconView;
      final ImageView menuButton;

      public BookmarkViewHolder(View v) {
        super(v);
        this.container = v.findViewById(R.id.container);
        this.titleView = v.findViewById(android.R.id.title);
        this.urlView = v.findViewById(android.R.id.summary);
        this.iconView = v.findViewById(android.R.id.icon);
        this.menuButton = v.findViewById(android.R.id.button1);

        // Tints the menu icon to match the URL text color; mutate() keeps the tint on this row's
        // drawable.
        menuButton.getDrawable().mutate().setColorFilter(urlView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
        menuButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.popmenu_bookmark, popupMenu.getMenu());
            // Drops the add-bookmark entry from the popup menu; edit, share and copy are handled
            // below.
            popupMenu.getMenu().removeItem(R.id.action_add_bookmark);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                  case R.id.action_edit:
                    // Edit looks the bookmark up again by the URL text the row shows.
                    showEditDialog(urlView.getText().toString());
                    break;
                  case R.id.action_share:
                    ViewUtils.shareText(FragmentBookmark.this.getContext(), titleView.getText(), urlView.getText());
                    break;
                  case R.id.action_copy:
                    ViewUtils.copyToClipboard(v.getContext(), titleView.getText(), urlView.getText());
                    break;
                }
                return true;
              }
            });
            popupMenu.show();
          }
        });

        container.setOnClickListener(this);
        // A row with no background gets the window-colored highlight drawable, the same one
        // bindBookmarkItem restores after a swipe.
        if (container.getBackground() == null) {
          int bgColorResId = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(v.getContext(),
              android.R.attr.windowBackground);
          ViewCompat.setBackground(container,
              ViewUtils.createHighlightDrawable(v.getContext(), bgColorResId));
        }
      }

      @Override
      public View getSwipeableContainerView() {
        return container;
      }

      @Override
      public void onClick(View v) {
        // While rows are being selected, onSingleTapUp handles the tap, so the click does nothing
        // here.
        if (actionMode == null) {
          browser.openNewTab(v.getTag().toString(), true);
        }
      }
    }
  }
}
