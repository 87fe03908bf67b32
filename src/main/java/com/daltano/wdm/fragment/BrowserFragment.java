/*
 * Runs an in-app web browser as child fragments sharing one container: a home slot tagged
 * "tag_home" holds the homepage, bookmarks or history, and each browser tab gets a numeric tag
 * from lastTabId. The static tabs map holds each tab's title, favicon and running futures, and
 * feeds the left drawer's tab list. checkedTabId names the current tab, or R.id.nav_new_tab when
 * the home slot is current. Child tabs call back through BrowserTabsView (registerTab, updateTab,
 * removeTab, editUrl, openNewTab) to keep that list, the search bar and the current tab in step.
 * The right drawer lists the current tab's caught media from a live Realm query on HistoryEntry,
 * refreshed through onChange, and holds preference switches.
 */
package com.daltano.wdm.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.HistoryEntry;
import com.daltano.wdm.dialog.DialogNewTask;
import com.daltano.wdm.settings.SettingsActivity;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class BrowserFragment extends Fragment implements android.support.design.widget.NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener, CompoundButton.OnCheckedChangeListener, FragmentHomepage.EditModeListener, ActionModeCallback, BrowserTabsView, AHBottomNavigation.OnTabSelectedListener, RealmChangeListener {

    /**
     * Static, so entries outlive a recreated view. Keys are the numeric tab tags, and SparseArray
     * keeps them sorted, so key order is the row order of the tab drawer.
     */
    public static final SparseArray<TabState> tabs = new SparseArray<>();
    /**
     * clearTabs stops it with shutdownNow and sets it back to null.
     */
    public static ExecutorService executor;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;
    @BindView(R.id.nav_view)
    NavigationView navigationView;
    @BindView(R.id.nav_view_right)
    NavigationView navigationViewRight;
    @BindView(R.id.search_view)
    public SearchView searchView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.container)
    FrameLayout frameLayout;
    @BindView(R.id.bottom_navigation)
    public AHBottomNavigation bottomNavigation;
    private TabAdapter tabAdapter;
    private MediaAdapter mediaAdapter;
    /**
     * Source of numeric tags for browser tabs; it is incremented before each use, so a fresh
     * counter gives 1 first. Its value is saved and restored with the instance state, so tags stay
     * unique after recreation.
     */
    private AtomicInteger lastTabId;
    /**
     * Tag number of the current tab. R.id.nav_new_tab means the home slot is current, and
     * resetActiveTab sets -1 for a moment while a new current tab is chosen.
     */
    private int checkedTabId;
    private SwitchCompat incognitoSwitch, blockPopupSwitch, blockAdsSwitch, mediaCatcherSwitch;
    /**
     * Header views of the right and left drawers, shown only while their list has rows.
     */
    private View rightSpacer, spacer;
    /**
     * Live async query for the current tab's media; MediaAdapter reads it directly and this
     * fragment listens for its changes.
     */
    private RealmResults<HistoryEntry> mediaResults;
    /**
     * Opened in onViewCreated and closed in onDestroyView.
     */
    private Realm realm;

    /**
     * Builds the browser with an optional URL that onViewCreated opens at once in a first tab.
     */
    public static BrowserFragment newInstance(String url) {
        Bundle b = new Bundle();
        // A null url leaves no "openThisUrl" key, so onViewCreated takes the restore or home
        // path.
        if (url != null) b.putString("openThisUrl", url);
        BrowserFragment frag = new BrowserFragment();
        frag.setArguments(b);
        return frag;
    }

    /**
     * Shows the fragment, adding it first if needed, and returns its tab id.
     *
     * @param tag tag of the fragment; browser tabs get a new numeric tag
     */
    private int addFragment(Fragment tab, String tag) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Every existing child whose tag matches is shown and all others hidden. A fragment added
        // below is not in that list yet, and an added fragment is visible by default.
        setFragmentsVisible(ft, tag);

        if (tab.isAdded()) ft.show(tab);
        else {
            // A browser tab that is not yet added always gets the next numeric tag, overriding the
            // tag passed in.
            if (tab instanceof FragmentBrowserTab)
                tag = lastTabId.incrementAndGet() + "";
            ft.add(R.id.container, tab, tag);
        }
        // commit is asynchronous, so the manager may not hold the change yet when this returns.
        ft.commit();
        // The tag is parsed as the tab id, with R.id.nav_new_tab as the default that
        // getCurrentFragment maps back to "tag_home". Example: lastTabId at 2 and a new tab gives
        // tag "3" and returns 3.
        return FormatUtils.parseIntOrDefault(tag, R.id.nav_new_tab);
    }

    /**
     * Show fragment with tag and hide all other fragments
     *
     * @param tags tag that will be shown
     */
    private void setFragmentsVisible(FragmentTransaction ft, String... tags) {
        List<Fragment> frags = getChildFragmentManager().getFragments();
        for (Fragment frag : frags) {
            if (frag == null)
                continue;
            // A null varargs array hides every child.
            if (tags != null && StringUtils.equalsAny(frag.getTag(), tags))
                ft.show(frag);
            else
                ft.hide(frag);
        }
    }

    /**
     * Forgets every tab. It cancels their futures, shuts the shared executor down and takes every
     * HistoryEntry row id, not just one tab's, out of DownloadManager.idGenerator.
     */
    private void clearTabs() {
        // Every future of every tab is cancelled with interruption before the map is emptied.
        for (int i = 0; i < tabs.size(); i++) {
            TabState ts = tabs.get(tabs.keyAt(i));
            for (Future future : ts.futures)
                future.cancel(true);
            ts.futures.clear();
        }
        tabs.clear();

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        // Runs synchronously on this fragment's Realm instance.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<HistoryEntry> history = realm.where(HistoryEntry.class).findAll();
                for (HistoryEntry entry : history)
                    DownloadManager.idGenerator.releaseWebMediaId(Integer.valueOf(entry.getRowId()));
                history.deleteAllFromRealm();
            }
        });
    }

    /**
     * Deletes only the current tab's media rows, releasing each row id first. On the home slot
     * there is no tab, so nothing is done.
     */
    private void clearMediaForTab() {
        if (checkedTabId == R.id.nav_new_tab) return;

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<HistoryEntry> history = realm.where(HistoryEntry.class).equalTo("tabId", checkedTabId).findAll();
                for (HistoryEntry entry : history)
                    DownloadManager.idGenerator.releaseWebMediaId(Integer.valueOf(entry.getRowId()));
                history.deleteAllFromRealm();
            }
        });
    }

    /**
     * After the animation the bar is gone and empty, and the current browser tab gets back the
     * toolbar navigation click that editUrl removed.
     */
    private void collapseSearch() {
        searchView.clearFocus();
        ((ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
        // The margin reset above drops the space showSearchBar reserved. The reveal centre sits
        // half the bar height in from the top-left corner, so a 56 px bar gives (28, 28).
        int cx = searchView.getHeight() / 2;
        // Shrinks the circle from the distance to the farthest corner down to radius 0, the
        // reverse of the reveal in editUrl.
        Animator anim =
                io.codetail.animation.ViewAnimationUtils.createCircularReveal(searchView, cx, cx, ViewUtils.distanceToFarthestCorner(searchView.getHeight(), searchView.getWidth(), cx, cx), 0, 2);
        anim.setDuration(350);
        anim.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                searchView.setVisibility(View.GONE);
                searchView.setQuery("", false);
                Fragment tab = getCurrentFragment();
                if (tab instanceof FragmentBrowserTab) {
                    FragmentBrowserTab browserTab = (FragmentBrowserTab) tab;
                    browserTab.toolbar.setNavigationOnClickListener(browserTab);
                }
            }
        });
        anim.start();
    }

    /**
     * Maps checkedTabId to a child tag: "tag_home" for R.id.nav_new_tab, otherwise the number as
     * text. With -1 from resetActiveTab no child has the tag "-1", so the lookup gives null.
     */
    private Fragment getCurrentFragment() {
        return getChildFragmentManager().findFragmentByTag(checkedTabId == R.id.nav_new_tab ? "tag_home" : String.valueOf(checkedTabId));
    }

    /**
     * Reuses whatever occupies the home slot, which onTabSelected may have set to a bookmark or
     * history list, or makes a new homepage.
     */
    private Fragment getHomeFragment() {
        Fragment hp = getChildFragmentManager().findFragmentByTag("tag_home");
        if (hp == null) hp = FragmentHomepage.newInstance();
        return hp;
    }

    /**
     * Used while a browser tab is current: the container takes the full height, and the bar and
     * bottom navigation disappear.
     */
    private void hideSearchBar() {
        ((ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
        searchView.setVisibility(View.GONE);
        bottomNavigation.setVisibility(View.GONE);
    }

    /**
     * Reserves one action bar height above the container for the search bar and brings back the
     * bottom navigation, restoring it in case it was hidden.
     */
    private void showSearchBar() {
        ((ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams()).
                setMargins(0, com.afollestad.materialdialogs.util.DialogUtils.resolveDimension(getContext(), android.R.attr.actionBarSize), 0, 0);
        searchView.setVisibility(View.VISIBLE);
        bottomNavigation.setVisibility(View.VISIBLE);
        bottomNavigation.restoreBottomNavigation();
    }

    /**
     * Hands control back to MainActivity: clears its browsing flag, unlocks both of its drawers,
     * fades the browser frame out and hides this fragment. The fragment and its tabs stay alive.
     */
    private void returnToMain() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.navigator.isBrowsing = false;
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        ViewUtils.fadeOut(mainActivity.browserFrame);
        mainActivity.getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .hide(this).commit();
    }

    @Override
    @SuppressLint("CutPasteId")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_browser, container, false);
        ButterKnife.bind(this, v);
        // Paints the drawer with the theme's window background color.
        drawer.setBackgroundColor(com.afollestad.materialdialogs.util.DialogUtils.resolveColor(getContext(), android.R.attr.windowBackground));
        return v;
    }

    /**
     * Only updates a tab that registerTab already registered. Unknown ids are ignored.
     */
    @Override
    public void updateTab(int id, CharSequence title, Drawable favicon) {
        TabState tab = tabs.get(id);
        if (tab != null) {
            tab.favicon = favicon;
            tab.title = title;
            // The row position is the key's index in the sorted SparseArray.
            tabAdapter.notifyItemChanged(tabs.indexOfKey(id));
        }
    }

    @Override
    public void registerTab(int id, CharSequence title, boolean makeCurrent) {
        // Registers or replaces the entry with a null favicon, so the row takes the progress
        // branch until updateTab supplies one.
        TabState old = tabs.get(id);
        TabState tab = new TabState(title, null);
        // A replaced entry hands on its running loads, so closing the tab still cancels them.
        if (old != null) tab.futures.addAll(old.futures);
        tabs.put(id, tab);
        // With a tab registered the list is not empty, so its header spacer shows and the New tab
        // item loses its check.
        spacer.setVisibility(View.VISIBLE);
        navigationView.getMenu().getItem(0).setChecked(false);
        if (makeCurrent) {
            // makeCurrent makes this tab current. Other rows lose their check, and the media list
            // switches to its entries.
            tabAdapter.resetActiveTab();
            checkedTabId = id;
            observeMedia();
        }
        // A new key becomes an inserted row at its sorted index; a replaced key only changes that
        // row.
        if (old == null) tabAdapter.notifyItemInserted(tabs.indexOfKey(id));
        else tabAdapter.notifyItemChanged(tabs.indexOfKey(id));
    }

    /**
     * Enters the homepage edit mode. The bar turns INVISIBLE so its space stays, both drawers are
     * locked shut, and every bottom item except the current one is disabled, so the home slot
     * cannot change until onDestroyActionMode runs. mode and menu are unused.
     */
    @Override
    public void onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        searchView.clearFocus();
        ViewUtils.hideSoftKeyboard(getContext(), searchView);
        searchView.setVisibility(View.INVISIBLE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

        for (int i = 0; i < bottomNavigation.getItemsCount(); i++) {
            if (i != bottomNavigation.getCurrentItem())
                bottomNavigation.disableItemAtPosition(i);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar serves only as the edit-mode bar: onEditModeRequested shows it and
        // onDestroyActionMode hides it.
        toolbar.setVisibility(View.GONE);
        toolbar.setTitle(R.string.done);
        toolbar.setNavigationIcon(R.drawable.ic_done_white_24dp);
        toolbar.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Done button leaves edit mode in the same order as onBackPressed, first here
                // and then in the homepage held under "tag_home".
                onDestroyActionMode(null);
                FragmentHomepage hp = (FragmentHomepage) getChildFragmentManager().findFragmentByTag("tag_home");
                hp.exitEditMode();
            }
        });

        // The order of these three items sets the positions tested in onTabSelected,
        // onQueryTextSubmit and onQueryTextChange.
        bottomNavigation.setAccentColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorAccent));
        bottomNavigation.addItem(new com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem(getString(R.string.home), R.drawable.ic_home_black_24dp));
        bottomNavigation.addItem(new com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem(getString(R.string.bookmark), R.drawable.ic_star_white_24dp));
        bottomNavigation.addItem(new com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem(getString(R.string.history), R.drawable.ic_history_black_24dp));
        bottomNavigation.setOnTabSelectedListener(this);

        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        EditText searchInput = searchView.findViewById(R.id.search_src_text);
        // The query text gets the customEntry dimension, given in pixels.
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.customEntry));

        // Each view gets its own Realm instance, so every query and transaction below runs on it.
        realm = Realm.getInstance(DownloadManager.realmConfig);

        String currentTag = "tag_home";

        // The keys read here must match those written in onSaveInstanceState. Restoring keeps the static
        // tabs.
        if (savedInstanceState != null) {
            searchView.setQuery(savedInstanceState.getString("query"), false);
            checkedTabId = savedInstanceState.getInt("checkedTabId");
            lastTabId = new AtomicInteger(savedInstanceState.getInt("atomic_last_id"));
            currentTag = savedInstanceState.getString("current_tag");
        } else {
            // A fresh start wipes the static tab state and every stored media row left behind by
            // an earlier instance.
            checkedTabId = R.id.nav_new_tab;
            lastTabId = new AtomicInteger();
            clearTabs();
        }

        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                searchView.clearFocus();
            }
        });

        // Losing focus collapses the bar only while a browser tab is current; on the home slot the
        // bar stays as a fixed search field.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && checkedTabId != R.id.nav_new_tab)
                    collapseSearch();
            }
        });

        // Initiate left drawer
        View headerView = navigationView.getHeaderView(0);
        spacer = headerView.findViewById(R.id.spacer);
        RecyclerView rv = headerView.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        tabAdapter = new TabAdapter();
        // Stable ids are the tab keys, from TabAdapter.getItemId.
        tabAdapter.setHasStableIds(true);
        rv.setAdapter(tabAdapter);

        navigationView.bringToFront();
        navigationView.setNavigationItemSelectedListener(this);
        // Tabs restored in the static map show the spacer at once.
        spacer.setVisibility(tabs.size() > 0 ? View.VISIBLE : View.GONE);
        // A restored browser tab starts full screen, without the bar.
        if (checkedTabId != R.id.nav_new_tab) {
            hideSearchBar();
            navigationView.getMenu().getItem(0).setChecked(false);
        }

        // Initiate right drawer
        navigationViewRight.bringToFront();
        navigationViewRight.setNavigationItemSelectedListener(this);
        headerView = navigationViewRight.getHeaderView(0);
        rightSpacer = headerView.findViewById(R.id.spacer);
        rv = headerView.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        mediaAdapter = new MediaAdapter();
        // Stable ids are the media row ids.
        mediaAdapter.setHasStableIds(true);
        rv.setAdapter(mediaAdapter);

        // Initiate checkbox
        Menu menu = navigationViewRight.getMenu();
        incognitoSwitch = (SwitchCompat) menu.findItem(R.id.nav_incognito).getActionView();
        blockAdsSwitch = (SwitchCompat) menu.findItem(R.id.nav_block_ads).getActionView();
        blockPopupSwitch = (SwitchCompat) menu.findItem(R.id.nav_block_popup).getActionView();
        mediaCatcherSwitch = (SwitchCompat) menu.findItem(R.id.nav_enable_media_catcher).getActionView();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults: incognito and ad blocking start off, popup blocking and media catching on.
        incognitoSwitch.setChecked(sp.getBoolean("incognito_mode", false));
        blockPopupSwitch.setChecked(sp.getBoolean("block_popup", true));
        blockAdsSwitch.setChecked(sp.getBoolean("enable_ad_blocker", false));
        mediaCatcherSwitch.setChecked(sp.getBoolean("enable_media_catcher", true));
        // Each tag is the preference key that onCheckedChanged writes to.
        incognitoSwitch.setTag("incognito_mode");
        blockPopupSwitch.setTag("block_popup");
        blockAdsSwitch.setTag("enable_ad_blocker");
        mediaCatcherSwitch.setTag("enable_media_catcher");
        incognitoSwitch.setOnCheckedChangeListener(this);
        blockPopupSwitch.setOnCheckedChangeListener(this);
        blockAdsSwitch.setOnCheckedChangeListener(this);
        mediaCatcherSwitch.setOnCheckedChangeListener(this);

        // These two items are hidden, though their switches stay wired to their preferences.
        menu.findItem(R.id.nav_block_popup).setVisible(false);
        menu.findItem(R.id.nav_block_ads).setVisible(false);

        FragmentManager fm = getChildFragmentManager();
        // The home slot is built synchronously first, so the next transaction can find and hide it
        // by tag. The URL's tab is then added with the next numeric tag.
        if (getArguments().containsKey("openThisUrl")) {
            hideSearchBar();
            fm.beginTransaction().add(R.id.container, FragmentHomepage.newInstance(), "tag_home").commitNow();
            Fragment tab = FragmentBrowserTab.newInstance(getArguments().getString("openThisUrl"));
            // Fragment arguments survive recreation, so removing the URL keeps a recreated
            // fragment from opening it a second time.
            getArguments().remove("openThisUrl");
            // openDirectly is true only for the incoming URL. Tabs from openNewTab(url, false)
            // and openBackgroundTabs get false.
            tab.getArguments().putBoolean("openDirectly", true);
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .hide(fm.findFragmentByTag("tag_home"))
                    .add(R.id.container, tab, lastTabId.incrementAndGet() + "")
                    .commit();
        } else {
            // Without a URL, the saved current fragment is shown, or a new homepage when no child
            // has the saved tag, and the media query starts for checkedTabId.
            Fragment tab = fm.findFragmentByTag(currentTag);
            if (tab == null)
                tab = FragmentHomepage.newInstance();
            addFragment(tab, currentTag);
            observeMedia();
        }
    }

    /**
     * Switches the media list to rows whose tabId equals checkedTabId, newest caughtDate first.
     * Changes arrive through onChange(Object).
     */
    private void observeMedia() {
        // Detaches from the old query first, so only one result set drives the adapter.
        if (mediaResults != null) mediaResults.removeChangeListener(this);
        mediaResults = realm.where(HistoryEntry.class)
                .equalTo("tabId", checkedTabId)
                .sort("caughtDate", Sort.DESCENDING)
                .findAllAsync();
        mediaResults.addChangeListener(this);
    }

    /**
     * Opens the search bar over a browser tab to edit its URL. The tab argument is unused, and the
     * current tab is found again at the end. The reveal grows from 0 to the distance from the
     * centre to the far right corner: a 56 by 400 px bar gives cx 28 and hypot(28, 372), about
     * 373.
     */
    @Override
    public void editUrl(FragmentBrowserTab tab, String url) {
        searchView.setQuery(url, false);
        searchView.setVisibility(View.VISIBLE);
        int cx = searchView.getHeight() / 2;
        Animator anim = io.codetail.animation.ViewAnimationUtils.createCircularReveal(searchView, cx, cx, 0, (float) Math.hypot(cx, searchView.getWidth() - cx), 2);
        anim.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        anim.setDuration(400);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once revealed, the bar takes focus and selects all of its text, so typing
                // replaces the URL. The tab toolbar's navigation click is removed while editing,
                // and collapseSearch puts it back.
                searchView.setVisibility(View.VISIBLE);
                searchView.requestFocusFromTouch();
                EditText searchInput = searchView.findViewById(R.id.search_src_text);
                searchInput.selectAll();
                ViewUtils.toggleSoftKeyboard(BrowserFragment.this.getContext());
                Fragment tab = getCurrentFragment();
                if (tab instanceof FragmentBrowserTab)
                    ((FragmentBrowserTab) tab).toolbar.setNavigationOnClickListener(null);
            }
        });
        anim.start();
    }

    /**
     * Runs for every change of the current media query. The spacer and the Clear item show only
     * when rows exist, and every row is rebound.
     */
    public void onMediaChanged(RealmResults<HistoryEntry> media) {
        rightSpacer.setVisibility(media.isEmpty() ? View.GONE : View.VISIBLE);
        navigationViewRight.getMenu().findItem(R.id.nav_clear_media)
                .setVisible(!media.isEmpty());
        mediaAdapter.notifyDataSetChanged();
    }

    /**
     * A null url means the home slot, anything else a browser tab. In the foreground the fragment
     * shows at once and becomes current; in the background it is added hidden and checkedTabId
     * stays as it was.
     */
    @Override
    public void openNewTab(String url, boolean inForeground) {

        if (inForeground) {
            // Unchecks every row; checkedTabId stays -1 until addFragment returns below.
            tabAdapter.resetActiveTab();
            Fragment frag;
            String tag;
            if (url == null) {
                frag = getHomeFragment();
                showSearchBar();
                navigationView.getMenu().getItem(0).setChecked(true);
                tag = "tag_home";
            } else {
                frag = FragmentBrowserTab.newInstance(url);
                hideSearchBar();
                searchView.setQuery("", false);
                navigationView.getMenu().getItem(0).setChecked(false);
                // A null tag lets addFragment assign the next numeric one.
                tag = null;
            }
            // The home slot gives R.id.nav_new_tab, a browser tab its new number.
            checkedTabId = addFragment(frag, tag);
            observeMedia();
        } else {
            Fragment frag = FragmentBrowserTab.newInstance(url);
            frag.getArguments().putBoolean("openDirectly", false);
            FragmentManager fm = getChildFragmentManager();
            // commitNow adds it synchronously, so the next transaction can find it by tag and hide
            // it.
            fm.beginTransaction().add(R.id.container, frag, lastTabId.incrementAndGet() + "").commitNow();
            fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .hide(fm.findFragmentByTag(frag.getTag()))
                    .commit();
        }
    }

    @Override
    public void openBackgroundTabs(String[] urls) {
        // Adds one hidden tab per URL. All are added in one synchronous transaction so each can be
        // found by tag, and a second transaction hides them. Example: lastTabId at 4 and two URLs
        // give tags "5" and "6". The current tab is unchanged, and an empty array commits two
        // empty transactions.
        String[] tags = new String[urls.length];
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < urls.length; i++) {
            String url = urls[i];
            Fragment frag = FragmentBrowserTab.newInstance(url);
            frag.getArguments().putBoolean("openDirectly", false);
            tags[i] = lastTabId.incrementAndGet() + "";
            ft.add(R.id.container, frag, tags[i]);
        }
        ft.commitNow();

        ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
        for (String tag : tags)
            ft.hide(fm.findFragmentByTag(tag));

        ft.commit();
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        // Positions 0, 1 and 2 are Home, Bookmark and History, as added in onViewCreated, and
        // any other position gives the homepage. Reselecting an item does nothing.
        if (!wasSelected) {
            Fragment frag;
            switch (position) {
                case 1:
                    frag = FragmentBookmark.newInstance();
                    break;
                case 2:
                    frag = FragmentHistory.newInstance();
                    break;
                default:
                    frag = FragmentHomepage.newInstance();
            }

            // The home slot always carries the tag "tag_home": its old occupant is removed, the
            // other children hidden, and the new list added under the same tag. checkedTabId is
            // not changed.
            FragmentManager fm = getChildFragmentManager();
            Fragment hp = fm.findFragmentByTag("tag_home");
            FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (hp != null)
                ft.remove(hp);
            setFragmentsVisible(ft, "tag_home");
            ft.add(R.id.container, frag, "tag_home")
                    .commit();
        }
        // Returning true accepts the selection.
        return true;
    }

    /**
     * Both places that add this listener, observeMedia and TabViewHolder.onClick, register it on
     * HistoryEntry results, so the cast holds.
     */
    @Override
    public void onChange(Object results) {
        onMediaChanged((RealmResults<HistoryEntry>) results);
    }

    /**
     * Untagged buttons are ignored; apply writes the value in the background.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button.getTag() != null)
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                    putBoolean(button.getTag().toString(), isChecked).apply();
    }

    /**
     * Handle item selection
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handles items from both drawers. A switch item only records its switch and the flipped
        // value here; the switch is set at the end.
        SwitchCompat actionView = null;
        boolean toggleValue = false;
        switch (item.getItemId()) {
            case R.id.nav_new_tab:
                item.setChecked(true);
                openNewTab(null, true);
                drawer.closeDrawer(navigationView);
                break;
            case R.id.nav_exit:
                drawer.closeDrawer(navigationViewRight);
                returnToMain();
                break;
            case R.id.nav_close_all_tabs:
                closeAllTabs();
                break;
            case R.id.nav_clear_media:
                clearMediaForTab();
                break;
            case R.id.nav_incognito:
                actionView = incognitoSwitch;
                toggleValue = !incognitoSwitch.isChecked();
                break;
            case R.id.nav_block_popup:
                actionView = blockPopupSwitch;
                toggleValue = !blockPopupSwitch.isChecked();
                break;
            case R.id.nav_block_ads:
                actionView = blockAdsSwitch;
                toggleValue = !blockAdsSwitch.isChecked();
                break;
            case R.id.nav_enable_media_catcher:
                actionView = mediaCatcherSwitch;
                toggleValue = !mediaCatcherSwitch.isChecked();
                break;
            case R.id.nav_settings:
                startActivity(new Intent(getContext(), SettingsActivity.class).putExtra("screen_key", "screen_web_browser"));
                break;

        }
        // setChecked fires onCheckedChanged, which stores the new value.
        if (actionView != null)
            actionView.setChecked(toggleValue);

        // Returning true shows the item as selected.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        query = query.trim();
        if (checkedTabId == R.id.nav_new_tab && bottomNavigation.getCurrentItem() != 0) {
            QueryView view = (QueryView) getChildFragmentManager().findFragmentByTag("tag_home");
            view.submitQuery(query);
        } else {
            String lowerQuery = query.toLowerCase();
            if (!lowerQuery.startsWith("http://") &&
                    !lowerQuery.startsWith("https://")) {
                if (!lowerQuery.startsWith(".") &&
                        !lowerQuery.endsWith(".") && lowerQuery.contains(".") &&
                        !lowerQuery.contains(" ")) {
                    query = "http://" + query;
                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String engine = sp.getString("search_engine", "https://www.duckduckgo.com/");
                    // DuckDuckGo takes the query on its root path, other engines on "search"
                    switch (engine) {
                        case "https://www.duckduckgo.com/":
                            query = engine + "?q=" + Uri.encode(query);
                            break;
                        default:
                            query = engine + "search?q=" + Uri.encode(query);
                    }
                }
            }

            // On the home slot (bottom item 0 included) the URL opens in a new foreground tab;
            // otherwise the current tab's QueryView loads it.
            if (checkedTabId == R.id.nav_new_tab)
                checkedTabId = addFragment(FragmentBrowserTab.newInstance(query), null);
            else {
                QueryView view = (QueryView) getCurrentFragment();
                view.submitQuery(query);
            }
            // Re-queries media, since checkedTabId may have changed.
            observeMedia();

            // The bar hides and empties once the URL is sent.
            hideSearchBar();
            searchView.setQuery("", false);
        }

        // Returning false lets SearchView run its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the text while Bookmark or History is shown submits an empty query, which onQueryTextSubmit
        // passes to that fragment.
        if (newText.isEmpty() && bottomNavigation.getCurrentItem() != 0 && checkedTabId == R.id.nav_new_tab)
            onQueryTextSubmit("");
        // Returning false leaves the text change to SearchView's default handling.
        return false;
    }

    /**
     * Undoes onCreateActionMode: the bar shows, both drawers unlock, every bottom item is enabled
     * again and the edit toolbar hides. mode is unused, so callers pass null.
     */
    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
        searchView.setVisibility(View.VISIBLE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        for (int i = 0; i < bottomNavigation.getItemsCount(); i++)
            bottomNavigation.enableItemAtPosition(i);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Returns true when this fragment used the press.
     */
    public boolean onBackPressed() {
        // Order matters: open drawers close first, then edit mode ends, then a BackHandlingView handles it.
        if (drawer.isDrawerOpen(navigationView)) {
            drawer.closeDrawer(navigationView);
            return true;
        } else if (drawer.isDrawerOpen(navigationViewRight)) {
            drawer.closeDrawer(navigationViewRight);
            return true;
        } else if (toolbar.getVisibility() == View.VISIBLE) {
            onDestroyActionMode(null);
            FragmentHomepage hp = (FragmentHomepage) getChildFragmentManager().findFragmentByTag("tag_home");
            hp.exitEditMode();
            return true;
        } else {
            Fragment tab = getCurrentFragment();
            if (tab instanceof BackHandlingView) {
                ((BackHandlingView) tab).onBackPressed();
                return true;
            }
        }

        // Nothing else used the press, so leave the browser when isVisible() holds. Returning false lets
        // the caller handle it.
        if (isVisible()) {
            returnToMain();
            return true;
        }

        return false;
    }

    /**
     * Called from the homepage to enter edit mode; it also shows the Done toolbar set up in
     * onViewCreated.
     */
    @Override
    public void onEditModeRequested() {
        onCreateActionMode(null, null);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Closes one tab and picks which fragment shows next. tabId must be a registered key, since
     * its futures are read first.
     */
    @Override
    public void removeTab(final int tabId) {
        for (Future future : tabs.get(tabId).futures)
            future.cancel(true);

        int index = tabs.indexOfKey(tabId);
        tabs.remove(tabId);
        // Picks a neighbour: the row that slid into the removed index, or the one before it when
        // the last row went. Keys 1, 2, 3: removing 3 (index 2) leaves size 2, so newIndex 1 (key
        // 2); removing 2 (index 1) gives newIndex 1 (key 3). Removing the only tab gives -1.
        int newIndex = index < tabs.size() ? index : index - 1;
        // When the closed tab was not current, the current tab stays current.
        if (tabs.get(checkedTabId) != null)
            newIndex = tabs.indexOfKey(checkedTabId);
        tabAdapter.notifyItemRemoved(index);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .remove(fm.findFragmentByTag(String.valueOf(tabId)));

        // On the home area it stays "tag_home", so the home area is not hidden behind a tab.
        String newTag = newIndex >= 0 && checkedTabId != R.id.nav_new_tab ? tabs.keyAt(newIndex) + "" : "tag_home";
        // The closing tab is listed so it is not hidden on its way out, since the remove above
        // takes it away; every other child except newTag is hidden.
        setFragmentsVisible(ft, newTag, String.valueOf(tabId));

        // On the home slot only the tab list changes. In a browser tab the neighbour becomes
        // current and stays full screen, or the home slot shows when none is left.
        if (checkedTabId != R.id.nav_new_tab) {
            Fragment newFrag = fm.findFragmentByTag(newTag);
            if (newFrag.isHidden())
                ft.show(newFrag);
            if (newIndex >= 0) {
                navigationView.getMenu().getItem(0).setChecked(false);
                checkedTabId = tabs.keyAt(newIndex);
                tabAdapter.notifyItemChanged(newIndex);
            }
            hideSearchBar();
        }
        ft.commit();

        // The last tab is gone: newIndex was -1, so "tag_home" was already shown above, and the
        // state returns to the home slot with the search bar.
        if (tabs.size() == 0) {
            spacer.setVisibility(View.GONE);
            checkedTabId = R.id.nav_new_tab;
            navigationView.getMenu().getItem(0).setChecked(true);
            searchView.setQuery("", false);
            showSearchBar();
        }

        // Media rows caught for the closed tab are matched by tabId, and their row ids leave
        // DownloadManager.idGenerator.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<HistoryEntry> history = realm.where(HistoryEntry.class)
                        .equalTo("tabId", tabId)
                        .findAll();
                for (HistoryEntry entry : history)
                    DownloadManager.idGenerator.releaseWebMediaId(Integer.valueOf(entry.getRowId()));
                history.deleteAllFromRealm();
            }
        });

    }

    /**
     * With no tabs, only futures, the executor and the stored media are cleared.
     */
    private void closeAllTabs() {
        if (tabs.size() == 0) {
            clearTabs();
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Removes every tab fragment by its numeric tag and shows the home slot in the same
        // transaction.
        for (int i = 0; i < tabs.size(); i++) {
            int key = tabs.keyAt(i);
            Fragment tab = fm.findFragmentByTag(String.valueOf(key));
            ft.remove(tab);
        }

        ft.show(fm.findFragmentByTag("tag_home"));
        ft.commit();

        // The count is read before clearTabs empties the map.
        Toast.makeText(getContext(), getResources().getQuantityString(R.plurals.tabs_closed, tabs.size(), tabs.size()), Toast.LENGTH_SHORT).show();
        // Cancels futures, empties the map and deletes every media row.
        clearTabs();
        tabAdapter.notifyDataSetChanged();
        spacer.setVisibility(View.GONE);
        checkedTabId = R.id.nav_new_tab;
        navigationView.getMenu().getItem(0).setChecked(true);
        showSearchBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onViewCreated. current_tag is the tag of the fragment
        // chosen by checkedTabId.
        outState.putInt("atomic_last_id", lastTabId.get());
        outState.putInt("checkedTabId", checkedTabId);
        Fragment tab = getCurrentFragment();
        outState.putString("current_tag", tab.getTag());
    }

    /**
     * Stops media updates and closes this view's Realm. Tab state is kept while tabs remain so
     * they survive recreation; with none left, clearTabs also drops stored media.
     */
    @Override
    public void onDestroyView() {
        if (mediaResults != null)
            mediaResults.removeChangeListener(this);
        if (tabs.size() == 0)
            clearTabs();
        realm.close();
        super.onDestroyView();
    }

    /**
     * Drawer row data for one tab, held in the static tabs map under its tag number.
     */
    public static class TabState {

        /**
         * Loads started for the tab; removeTab and clearTabs cancel them, and registerTab carries
         * them over when an entry is replaced.
         */
        final List<Future> futures = Collections.synchronizedList(new ArrayList<Future>());
        CharSequence title;
        Drawable favicon;

        TabState(CharSequence title, Drawable favicon) {
            this.title = title;
            this.favicon = favicon;
        }

        @Override
        public String toString() {
            // Concatenation turns a null title into the text "null".
            return title + "";
        }
    }

    /**
     * Rows of the right drawer, read straight from mediaResults; onMediaChanged rebinds them all.
     */
    class MediaAdapter extends RecyclerView.Adapter {

        public MediaAdapter() {
        }

        @Override
        public int getItemCount() {
            return mediaResults == null ? 0 : mediaResults.size();
        }

        @Override
        public long getItemId(int position) {
            // The row id doubles as the stable id.
            return mediaResults.get(position).getRowId();
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_item_web_media, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MediaViewHolder h = (MediaViewHolder) holder;
            HistoryEntry entry = mediaResults.get(position);

            h.titleView.setText(entry.getFileName());
            // A size above 0 is shown as a file size, anything else as unknown.
            h.sizeView.setText(entry.getSize() > 0 ? Formatter.formatFileSize(BrowserFragment.this.getContext(), entry.getSize()) : BrowserFragment.this.getString(R.string.unknown));

            // A type of exactly 3 picks the movie icon, any other value the audio icon.
            // mutate keeps the tint off other users of the drawable.
            Drawable media = BrowserFragment.this.getResources().getDrawable(entry.getType() == 3 ? R.drawable.ic_movie_white_24dp : R.drawable.ic_audiotrack_white_24dp);
            media.mutate().setColorFilter(h.sizeView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);

            // The extension shows upper-case, e.g. "clip.mp4" gives "MP4"; with no file name the
            // label is empty.
            h.extensionView.setText(entry.getFileName() != null ? org.apache.commons.io.FilenameUtils.getExtension(entry.getFileName()).toUpperCase() : "");
            h.iconView.setImageDrawable(media);
        }

        class MediaViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView iconView;
            TextView sizeView;
            TextView extensionView;

            public MediaViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(android.R.id.title);
                iconView = itemView.findViewById(android.R.id.icon);
                sizeView = itemView.findViewById(R.id.tv_file_size);
                extensionView = itemView.findViewById(R.id.tv_extension);

                itemView.findViewById(R.id.action_download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entry is looked up at click time, so the click uses whatever row the
                        // holder shows now.
                        HistoryEntry entry = mediaResults.get(getAdapterPosition());
                        // The entry's referer and user agent are passed on, and its file name
                        // as cookies.
                        DialogNewTask.show(v.getContext(), new DialogNewTask.NewTaskArgs()
                                .withUrl(entry.getUrl())
                                .withReferer(entry.getReferer())
                                .withUserAgent(entry.getUserAgent())
                                .withCookies(entry.getFileName())
                                .enableStartToast()
                                .enableAutoConnect());
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        HistoryEntry entry = mediaResults.get(getAdapterPosition());
                        Toast.makeText(v.getContext(), entry.getFileName(), Toast.LENGTH_LONG).show();
                        return true;
                    }
                });


                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HistoryEntry entry = mediaResults.get(getAdapterPosition());
                        Toast.makeText(v.getContext(), entry.getFileName(), Toast.LENGTH_SHORT).show();
                    }
                });

                // A highlight background is added only when the layout gave none.
                if (itemView.getBackground() == null)
                    ViewCompat.setBackground(itemView, ViewUtils.createDefaultHighlightDrawable(itemView.getContext()));
            }
        }

    }

    /**
     * Rows of the left drawer, one per key in tabs in key order; the key serves as stable id and
     * as the row's view tag.
     */
    class TabAdapter extends RecyclerView.Adapter {

        public TabAdapter() {
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        @Override
        public long getItemId(int position) {
            return tabs.keyAt(position);
        }

        @Override
        public TabViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new TabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_item_tab_browser, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TabViewHolder h = (TabViewHolder) holder;
            TabState tab = tabs.valueAt(position);
            int keyTag = tabs.keyAt(position);
            // The key stored on the row lets the row click and the close button find their tab.
            h.itemView.setTag(keyTag);
            // Only the row whose key equals checkedTabId is checked, and the title color follows
            // through the state list set in TabViewHolder.
            h.titleView.setChecked(keyTag == checkedTabId);
            ((Checkable) h.itemView).setChecked(h.titleView.isChecked());
            h.titleView.setText(tab.title);

            // Without a favicon, as right after registerTab, the spinner shows in place of the
            // icon.
            if (tab.favicon != null) {
                h.progressView.hide();
                h.iconView.setImageDrawable(tab.favicon);
                h.iconView.setVisibility(View.VISIBLE);
            } else {
                h.iconView.setVisibility(View.INVISIBLE);
                h.progressView.show();
            }
        }

        /**
         * -1 matches no key, since lastTabId hands out numbers from 1, so every row shows
         * unchecked until a caller sets checkedTabId.
         */
        void resetActiveTab() {
            checkedTabId = -1;
            notifyDataSetChanged();
        }

        class TabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final CheckedTextView titleView;
            final ImageView iconView;
            final ContentLoadingProgressBar progressView;
            final ImageView closeButton;

            public TabViewHolder(final View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                titleView = itemView.findViewById(android.R.id.title);
                iconView = itemView.findViewById(android.R.id.icon);
                progressView = itemView.findViewById(android.R.id.progress);
                closeButton = itemView.findViewById(android.R.id.closeButton);

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the tab whose key was stored when the row was bound.
                        removeTab((int) itemView.getTag());
                    }
                });

                if (itemView.getBackground() == null)
                    ViewCompat.setBackground(itemView, ViewUtils.createDefaultHighlightDrawable(itemView.getContext()));

                // Accent color for a checked title, primary text color otherwise; the checked
                // state is listed first so it matches before the default.
                int[] colors = {android.support.v4.content.ContextCompat.getColor(itemView.getContext(), R.color.colorAccent),
                        com.afollestad.materialdialogs.util.DialogUtils.resolveColor(itemView.getContext(), android.R.attr.textColorPrimary)};
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{} // default
                };

                titleView.setTextColor(new ColorStateList(states, colors));
            }

            @Override
            public void onClick(View v) {
                // Switches to the tapped tab: hides the search bar, checks only this row, closes
                // the drawer, shows its fragment and re-queries its media.
                hideSearchBar();
                resetActiveTab();
                navigationView.getMenu().getItem(0).setChecked(false);
                ((Checkable) v).setChecked(true);
                drawer.closeDrawer(navigationView);

                checkedTabId = (int) v.getTag();
                if (mediaResults != null)
                    mediaResults.removeChangeListener(BrowserFragment.this);
                Fragment frag = BrowserFragment.this.getChildFragmentManager().findFragmentByTag(v.getTag().toString());
                // For an already added fragment addFragment returns its parsed tag, which equals
                // the row key, so the query below matches checkedTabId as observeMedia would.
                int tabId = addFragment(frag, frag.getTag());
                mediaResults = realm.where(HistoryEntry.class)
                        .equalTo("tabId", tabId)
                        .sort("caughtDate", Sort.DESCENDING)
                        .findAllAsync();
                mediaResults.addChangeListener(BrowserFragment.this);
            }
        }

    }
}
