/*
 * Shows the saved bookmarks as a grid of icon cards under a banner ad, and lets the user reorder
 * and delete them. An async Realm query sorted by "order" feeds onChange, which rebuilds the
 * adapter's item list. The adapter is wrapped by a drag-drop manager, so a long press starts a
 * drag and puts every card into edit mode with a close button. Dropping writes the list order back
 * to Realm, and a close tap deletes the bookmark in a background transaction whose commit calls
 * onChange again. Grid padding is recomputed after layout through posted runnables, and
 * onDestroyView tears everything down in a set order.
 */
package com.daltano.wdm.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltano.wdm.R;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.SiteIcon;
import com.daltano.wdm.util.ViewUtils;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import io.realm.RealmResults;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class FragmentHomepage extends android.support.v4.app.Fragment implements OrderedRealmCollectionChangeListener<RealmResults<Bookmark>> {

    private RecyclerViewDragDropManager dragSwipeManager;
    private RealmResults<Bookmark> bookmarks;
    private Realm realm;
    private HomepageAdapter adapter;
    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Read by bindHolder for the close buttons and by card clicks, which are ignored while it is
     * true; it is set by onItemDragStarted, saved with the instance state, and cleared only by
     * exitEditMode.
     */
    private boolean inEditMode;
    private GridLayoutManager layoutManager;

    @BindView(R.id.tv_empty) TextView empty;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.adView) AdView adView;

    /**
     * The fragment tagged "BrowserActivity_" is cast to this when a drag starts outside edit mode,
     * so that fragment must implement it.
     */
    public interface EditModeListener {
        void onEditModeRequested();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
    }

    public FragmentHomepage() {}

    public static FragmentHomepage newInstance() {
        Bundle args = new Bundle();
        FragmentHomepage fragment = new FragmentHomepage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage, container, false);
        ButterKnife.bind(this, view);

        adView.loadAd(new AdRequest.Builder().build());

        dragSwipeManager = new RecyclerViewDragDropManager();
        // A drag starts only after a card is held for 750 ms, not on a move, and the lifted card
        // is drawn at 80% opacity, 1.3 times its size and tilted 15 degrees.
        dragSwipeManager.setInitiateOnLongPress(true);
        dragSwipeManager.setInitiateOnMove(false);
        dragSwipeManager.setLongPressTimeout(750);
        dragSwipeManager.setDragStartItemAnimationDuration(250);
        dragSwipeManager.setDraggingItemAlpha(0.8f);
        dragSwipeManager.setDraggingItemScale(1.3f);
        dragSwipeManager.setDraggingItemRotation(15.0f);

        adapter = new HomepageAdapter();
        // The ids come from getItemId, which returns each item's pageId, the bookmark's row id.
        adapter.setHasStableIds(true);
        wrappedAdapter = dragSwipeManager.createWrappedAdapter(adapter);

        // isInMultiWindowMode exists only from API 24, so the version test comes first and
        // short-circuits on older devices; portrait or split screen gets 3 columns, otherwise 5,
        // the same rule updatePadding applies again.
        boolean multiWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity().isInMultiWindowMode();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        recyclerView.setItemAnimator(new com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator());
        layoutManager = new GridLayoutManager(getContext(), multiWindow || portrait ? 3 : 5, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        dragSwipeManager.attachRecyclerView(recyclerView);

        realm = Realm.getDefaultInstance();
        // The results stay registered to this fragment until onDestroyView, which removes the listener and
        // then closes this instance.
        bookmarks = realm.where(Bookmark.class).sort("order").findAllAsync();
        // Async results start empty, so onChange first fires when the query completes, and again
        // after each commit that touches bookmarks, including this fragment's own reorder and
        // delete transactions.
        bookmarks.addChangeListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted because the view width and ad height that updatePadding reads are still zero
        // before the first layout pass.
        view.post(new Runnable() {
            @Override
            public void run() {
                updatePadding();

                // Restores edit mode through the adapter's onItemDragStarted(0), which sets the flag and rebinds
                // so the close buttons show.
                if (savedInstanceState != null && savedInstanceState.getBoolean("isInEditMode"))
                    adapter.onItemDragStarted(0);
            }
        });
    }

    // Picks the column count for the current window and centres the grid, keeping the top clear of the ad
    private void updatePadding() {
        final boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final boolean multiWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity().isInMultiWindowMode();
        layoutManager.setSpanCount(multiWindow || portrait ? 3 : 5);
        int rows = multiWindow || portrait ? 3 : 2;
        // Worked example at density 2 in portrait: items are 200 px, so three rows plus an action
        // bar of, say, 112 px and 112 px for the 56 dp give 824 px of content.
        int gridItemHeight = (int) ViewUtils.dpToPx(100.0f, getContext());
        int gridContentHeight = rows * gridItemHeight + com.afollestad.materialdialogs.util.DialogUtils.resolveDimension(getContext(), android.R.attr.actionBarSize) + (int) ViewUtils.dpToPx(56.0f, getContext());
        // On a 1920 px tall screen that leaves (1920 - 824) / 2 = 548 px above and below; the
        // height comes from the whole display, not from this view.
        int vPadding = (int) ((Resources.getSystem().getDisplayMetrics().heightPixels - gridContentHeight) / 2);
        // Items are treated as squares, so a 1080 px wide view with three 200 px columns gets
        // (1080 - 600) / 2 = 240 px on each side.
        int hPadding = (int) ((getView().getWidth() - gridItemHeight * (multiWindow || portrait ? 3 : 5)) / 2);
        // The bottom always keeps vPadding, while the top is raised to the ad's height when the
        // centred value would be smaller.
        int topPadding = vPadding < adView.getHeight() ? adView.getHeight() : vPadding;
        recyclerView.setPadding(hPadding, topPadding, hPadding, vPadding);
    }

    @Override
    public void onChange(RealmResults<Bookmark> bookmarks, OrderedCollectionChangeSet changeSet) {
        // The change set is ignored: the list is rebuilt from scratch in "order" order, and every
        // icon file is decoded again on each change.
        empty.setVisibility(bookmarks.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        adapter.items.clear();
        for (Bookmark bookmark : bookmarks) {
            HomepageItem item = new HomepageItem(getContext(), bookmark.getRowId(), bookmark.getIconPath(), bookmark.getUrl(), bookmark.getTitle());
            adapter.items.add(item);
        }
        // A full refresh matches the wholesale rebuild and also rebinds the close buttons for the
        // current edit mode.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        // Padding and columns are recomputed after the next layout whenever the fragment is shown
        // again.
        if (!isHidden) recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updatePadding();
            }
        });
    }

    /**
     * Rebinding hides every close button; unlike entering edit mode, no listener is told.
     */
    public void exitEditMode() {
        inEditMode = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This key must match the one read in onViewCreated.
        outState.putBoolean("isInEditMode", inEditMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The same deferred recompute as onHiddenChanged, run on every visibility hint, whether
        // shown or hidden.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updatePadding();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before the Realm closes, so no change reaches this fragment
        // after its views are gone.
        bookmarks.removeChangeListener(this);
        realm.close();
        adView.destroy();

        if (dragSwipeManager != null) {
            dragSwipeManager.release();
            dragSwipeManager = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            // The adapter is detached from the grid before the wrapper chain is released below.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (wrappedAdapter != null) {
            com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        super.onDestroyView();
    }

    /**
     * One grid card built from a Bookmark; its icon is decoded from the stored file path when
     * there is one, otherwise FragmentBrowserTab's default favicon is used.
     */
    private static class HomepageItem {
        int pageId;
        Drawable icon;
        String url, title;

        public HomepageItem(Context mContext, int pageId, String iconPath, String url, String title) {
            this.pageId = pageId;
            this.url = url;
            this.title = title;

            this.icon = iconPath != null ?
                    new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeFile(iconPath)) :
                    FragmentBrowserTab.getDefaultFavicon(mContext);
        }

        @Override
        public boolean equals(Object item) {
            // Two items are equal when their URLs match, the same key removePage and
            // onItemDragFinished use to find the Bookmark.
            return url.equals(((HomepageItem) item).url);
        }
    }

    /**
     * Deletes the bookmark with this URL off the UI thread, releasing its row id through
     * DownloadManager.idGenerator first; a URL with no bookmark changes nothing. The context is
     * captured at call time for the later callback.
     */
    private void removePage(final String url) {
        final Context mContext = getContext();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Bookmark bookmark = realm.where(Bookmark.class).equalTo("url", url).findFirst();
                if (bookmark != null) {
                    DownloadManager.idGenerator.releaseHomepageId(Integer.valueOf(bookmark.getRowId()));
                    bookmark.deleteFromRealm();
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Here realm is the fragment's own field, not the transaction's parameter; the
                // delete itself already reaches onChange through the listener.
                Bookmark.reorderBookmarks(realm);
                SiteIcon.deleteUnusedIcons(mContext, realm);
            }
        });
    }

    class HomepageAdapter extends RecyclerView.Adapter implements com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter {

        /**
         * Replaced wholesale in onChange and reordered in place by onMoveItem during a drag; 9 is
         * only the starting capacity.
         */
        final List<HomepageItem> items = new ArrayList<>(9);

        /**
         * Each holder finds the URL to act on in cardView's tag, which bindHolder sets; the close
         * listener reads cardView only at click time, after the constructor has assigned it.
         */
        class HomepageViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder implements View.OnClickListener {
            TextView titleView;
            ImageView iconView;
            ImageView closeButton;
            CardView cardView;

            public HomepageViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(android.R.id.title);
                iconView = itemView.findViewById(android.R.id.icon);
                closeButton = itemView.findViewById(android.R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removePage(cardView.getTag().toString());
                    }
                });
                cardView = itemView.findViewById(R.id.card_view);
                cardView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // In edit mode taps do nothing; otherwise the URL opens in a new tab through the
                // fragment tagged "BrowserActivity_", which must be a BrowserTabsView.
                if (!inEditMode) {
                    ((BrowserTabsView) FragmentHomepage.this.getActivity().getSupportFragmentManager().findFragmentByTag("BrowserActivity_"))
                            .openNewTab(cardView.getTag().toString(), true);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).pageId;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHomepageViewHolder(parent, viewType);
        }

        public HomepageViewHolder createHomepageViewHolder(ViewGroup parent, int viewType) {
            return new HomepageViewHolder(LayoutInflater.from(FragmentHomepage.this.getContext()).inflate(R.layout.item_homepage, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HomepageViewHolder) holder, position);
        }

        public void bindHolder(HomepageViewHolder holder, int position) {
            HomepageItem item = items.get(position);

            holder.cardView.setTag(item.url);
            holder.titleView.setText(item.title);
            holder.iconView.setImageDrawable(item.icon);
            // Edit mode is read at bind time, so a change needs a rebind, which onItemDragStarted
            // and exitEditMode trigger.
            holder.closeButton.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
        }

        // Stores the current item order after a drag
        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean isSwap) {
            // Runs synchronously, even when nothing moved. Example: [A, B, C] with C dragged to
            // the front becomes [C, A, B] through onMoveItem, and this writes C=1, A=2, B=3; the
            // commit then fires onChange, which rebuilds that same order from the sorted query.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    int order = 1;
                    for (HomepageItem item : items) {
                        realm.where(Bookmark.class).equalTo("url", item.url).findFirst().setOrder(order);
                        ++order;
                    }
                }
            });
        }

        @Override
        public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
            return canSwipe((HomepageViewHolder) holder, position, x, y);
        }

        public boolean canSwipe(HomepageViewHolder holder, int position, int x, int y) {
            // Any card may be dragged from any touch point.
            return true;
        }

        @Override
        public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
            return getSwipeResult((HomepageViewHolder) holder, position);
        }

        public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange getSwipeResult(HomepageViewHolder holder, int position) {
            // No range is returned, so this adapter places no limit on where a card can move.
            return null;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            // Mirrors the move in items so later binds and the order saved by onItemDragFinished
            // match the screen.
            if (fromPosition == toPosition) return;
            HomepageItem item = items.remove(fromPosition);
            items.add(toPosition, item);
        }

        @Override
        public void onItemDragStarted(int position) {
            // The listener is told only on the way into edit mode, so later drags do not ask
            // again; onViewCreated also calls this with position 0 to restore a saved edit mode.
            if (!inEditMode) {
                ((EditModeListener) FragmentHomepage.this.getActivity().getSupportFragmentManager().findFragmentByTag("BrowserActivity_")).onEditModeRequested();
            }
            inEditMode = true;
            notifyDataSetChanged();
        }

        @Override
        public boolean onCheckCanDrop(int fromPosition, int toPosition) {
            // Every target position accepts a drop.
            return true;
        }
    }
}
