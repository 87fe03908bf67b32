/*
 * Shows the private-box download tasks, filtered by status and by label, in one of two layouts
 * picked by App.isTablet. On phones a tab pager holds five FragmentTask instances for status codes
 * 0 to 4. On tablets a spinner picks the status and a single master fragment tagged "tag_master"
 * is swapped in, with task details in a second frame. Distinct labels are watched through an async
 * Realm query and rebuilt into the drawer menu, and picking one sets checkedLabel and pushes it to
 * the fragments. Selection mode locks navigation, and a local "private_box_snackbar" broadcast
 * shows a snackbar that can open the finished file.
 */
package com.daltano.wdm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.adapter.FragmentTabAdapter;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.fragment.ActionModeCallback;
import com.daltano.wdm.fragment.FragmentTask;
import com.daltano.wdm.fragment.FragmentTaskDetails;
import com.daltano.wdm.fragment.ItemView;
import com.daltano.wdm.settings.SettingsActivity;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.ContainersLayout;
import com.daltano.wdm.widget.CustomAppBar;
import com.daltano.wdm.widget.LockableViewPager;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import net.xpece.android.support.widget.XpAppCompatSpinner;

public class PrivateBoxActivity extends ServiceStarterActivity
    implements NavigationView.OnNavigationItemSelectedListener, Toolbar.OnMenuItemClickListener,
    View.OnTouchListener, AdapterView.OnItemSelectedListener, ActionModeCallback, RealmChangeListener {

  /**
   * Set true in onResume and false in onPause, so other code can check whether this screen is in
   * the foreground.
   */
  public static boolean isResumed;

  /**
   * Filled by ButterKnife.bind in onCreate. tabs and pager are optional bindings present only in
   * the phone layout, and spinner, customAppBar and containersLayout only in the tablet one, so
   * the unused ones stay null.
   */
  @BindView(R.id.drawer_layout)
  DrawerLayout drawer;
  @BindView(R.id.nav_view_label)
  NavigationView navigationView;
  @BindView(android.R.id.tabs)
  TabLayout tabs;
  @BindView(R.id.viewpager)
  LockableViewPager pager;
  @BindView(R.id.spinner_filter)
  XpAppCompatSpinner spinner;
  @BindView(R.id.activity_main__custom_appbar)
  CustomAppBar customAppBar;
  @BindView(R.id.activity_main__containers_layout)
  ContainersLayout containersLayout;

  private FragmentTabAdapter pagerAdapter;
  /**
   * The label the lists are filtered by; null means the "all" entry. Saved and restored across
   * recreation.
   */
  private String checkedLabel;
  /**
   * spinnerTouched lets onItemSelected tell user picks from programmatic selection.
   * backPressPending marks the 1.5 second window in which a second Back press exits.
   */
  private boolean spinnerTouched, backPressPending;
  private Realm realm;
  /**
   * Held as a field so the change listener added in observeLabels can be removed in onDestroy.
   */
  private RealmResults<DownloadItem> labelResults;

  private BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The display name, uri and mime type all come from this broadcast, and the Open action
      // passes the last two to FileUtils.openFile.
      if ("private_box_snackbar".equals(intent.getAction())) {
        Snackbar
            .make(
                drawer,
                getString(
                    R.string.downloaded_successfully, intent.getStringExtra("name")
                ).trim(),
                Snackbar.LENGTH_LONG
            )
            .setAction(R.string.open, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                FileUtils.openFile(
                    PrivateBoxActivity.this, intent.getStringExtra("uri"),
                    intent.getStringExtra("mime")
                );
              }
            })
            .show();
      }
    }
  };

  /**
   * Maps a spinner position to a status code through statusCode; a position outside 0 to 4 throws.
   * With lookUpExistingFragment true, an existing "tag_master" fragment is reused, as on restore;
   * otherwise one is always created, e.g. position 2 builds newPrivateBoxInstance(2).
   */
  private void showMasterFragment(int position, boolean lookUpExistingFragment) {
    int[] statusCode = {0, 1, 2, 3, 4};
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_master");
    if (!lookUpExistingFragment || fragment == null) {
      fragment = FragmentTask.newPrivateBoxInstance(statusCode[position]);
    }
    // Writes the current label into the fragment's arguments before it is attached, so it starts
    // already filtered.
    fragment.getArguments().putString("label_filter", checkedLabel);
    getSupportFragmentManager()
        .beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .replace(R.id.activity_main__frame_master, fragment, "tag_master")
        .commit();
  }

  /**
   * Phone layout only. The tab order must match status codes 0 to 4, because restorePosition and
   * onSaveInstanceState store and select tabs by index.
   */
  private void setupTabs() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The adapter receives the label so fragments it creates start filtered; refreshLabelFilter
    // updates it later.
    pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), checkedLabel);
    pagerAdapter.addFragment(FragmentTask.newPrivateBoxInstance(0), getString(R.string.all));
    pagerAdapter.addFragment(FragmentTask.newPrivateBoxInstance(1), getString(R.string.downloading));
    pagerAdapter.addFragment(FragmentTask.newPrivateBoxInstance(2), getString(R.string.paused));
    pagerAdapter.addFragment(FragmentTask.newPrivateBoxInstance(3), getString(R.string.completed));
    pagerAdapter.addFragment(FragmentTask.newPrivateBoxInstance(4), getString(R.string.error));
    pager.setAdapter(pagerAdapter);
    tabs.setupWithViewPager(pager);
  }

  /**
   * Tablet layout only. The spinner entries use the same order as the phone tabs, so a spinner
   * position means the same status code in showMasterFragment.
   */
  private void setupAppBar() {
    setSupportActionBar(customAppBar.toolbarGeneral);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.md_nav_back);
    ViewUtils.setElevationDp(customAppBar.toolbarSpecific, 4);
    customAppBar.toolbarSpecific.setOnMenuItemClickListener(this);
    customAppBar.toolbarSpecific.getMenu().removeItem(R.id.action_search);
    CharSequence[] statuses = {
        getString(R.string.all),
        getString(R.string.downloading),
        getString(R.string.paused),
        getString(R.string.completed),
        getString(R.string.error)
    };
    XpAppCompatSpinner.setEntries(spinner, statuses);
    spinner.setOnTouchListener(this);
    spinner.setOnItemSelectedListener(this);
  }

  /**
   * The first press only sets backPressPending and shows a toast, and a delayed runnable clears
   * the flag after 1500 ms. Only a second press inside that window reaches super.onBackPressed and
   * leaves the screen.
   */
  private void exitOnDoubleBack() {
    if (backPressPending) {
      super.onBackPressed();
    } else {
      backPressPending = true;
      Toast.makeText(this, R.string.please_tap_back_twice, Toast.LENGTH_SHORT).show();
      drawer.postDelayed(new Runnable() {
        @Override
        public void run() {
          backPressPending = false;
        }
      }, 1500);
    }
  }

  /**
   * pagerAdapter is non-null only after setupTabs, so it tells the phone path from the tablet one.
   * Phones update the adapter and every live tab fragment, while tablets only update the master
   * fragment, if one exists.
   */
  private void refreshLabelFilter() {
    if (pagerAdapter != null) {
      pagerAdapter.setLabelFilter(checkedLabel);
      for (ItemView fragment : MainActivity.getFragmentList(getSupportFragmentManager())) {
        fragment.filterByLabel(checkedLabel);
      }
    } else {
      ItemView fragment = (ItemView) getSupportFragmentManager().findFragmentByTag("tag_master");
      if (fragment != null) {
        fragment.filterByLabel(checkedLabel);
      }
    }
  }

  /**
   * Selects one DownloadItem per distinct, non-null, non-empty label among those with group_level
   * 4, sorted by label. Each delivered or changed result reaches onChange, which rebuilds the
   * drawer menu.
   */
  private void observeLabels() {
    labelResults =
        realm.where(DownloadItem.class)
            .equalTo("group_level", 4)
            .distinct("label")
            .isNotNull("label")
            .isNotEmpty("label")
            .sort("label")
            .findAllAsync();
    labelResults.addChangeListener(this);
  }

  /**
   * Runs posted from onCreate. Phones reselect the saved tab. Tablets set the spinner, which
   * onItemSelected ignores because spinnerTouched is false, and reuse the existing master
   * fragment.
   */
  void restorePosition(Bundle savedInstanceState) {
    int currentTab = savedInstanceState.getInt("position");
    if (tabs != null) {
      tabs.getTabAt(currentTab).select();
    } else {
      spinner.setSelection(currentTab);
      showMasterFragment(currentTab, true);
    }
  }

  @Override
  public void onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
    menu.removeItem(R.id.action_move_to_private_box); // Never display move-to-private-box option in private box
    // While items are selected, the drawer stays closed and the status cannot be changed, so the
    // selection stays on the list that made it.
    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    if (customAppBar != null) {
      spinner.setEnabled(false);
      if (customAppBar.isTwoColumns()) {
        // In two-column mode an open details pane is popped off the back stack and the layout
        // returns to its empty two-column state.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        customAppBar.setState(MainNavigator.LayoutState.TWO_COLUMNS_EMPTY);
        containersLayout.setState(MainNavigator.LayoutState.TWO_COLUMNS_EMPTY);
        for (int i = 0; i < customAppBar.toolbarSpecific.getMenu().size(); i++) {
          customAppBar.toolbarSpecific.getMenu().getItem(i).setEnabled(false);
        }
      }
    } else {
      pager.setAllowSwipe(false);
      ViewUtils.setTabsTouchEnabled(tabs, false);
    }
  }

  /**
   * Called from onChange. Item 0 is the "all" entry and label items get ids 1 to n in result
   * order. For results ["a","b"] with checkedLabel "b", ids 1 and 2 are added and item 2 ends up
   * checked. If checkedLabel is no longer among the results, the filter falls back to "all".
   */
  public void updateLabelMenu(RealmResults<DownloadItem> results) {
    Menu menu = navigationView.getMenu();
    // Label items were added with ids 1..n after the first "all" item
    for (int i = 1, count = menu.size(); i < count; i++) {
      // menu.size() counts item 0 as well, so count minus one label items with ids 1 up to count
      // minus one are removed.
      menu.removeItem(i);
    }
    String selectedLabel = null;
    for (int i = 1; i <= results.size(); i++) {
      String label = results.get(i - 1).getLabel();
      menu.add(R.id.group_labels, i, menu.getItem(0).getOrder(), label).setCheckable(true);
      // label is never null here because the query filters out null labels.
      if (label.equals(checkedLabel)) {
        selectedLabel = checkedLabel;
      }
    }
    if (selectedLabel == null) {
      checkedLabel = null;
      menu.getItem(0).setChecked(true);
    }
    // This pass runs only when "all" is not checked, and it puts the check mark back on the
    // surviving label.
    if (!menu.getItem(0).isChecked()) {
      for (int i = 1; i < menu.size(); i++) {
        if (menu.getItem(i).getTitle().toString().equals(checkedLabel)) {
          menu.getItem(i).setChecked(true);
          break;
        }
      }
    }
  }

  /**
   * Handles taps on the tablet's toolbarSpecific and, through onOptionsItemSelected, the action
   * bar. Pause asks the service over a local broadcast to stop all private tasks. Sort opens the
   * dialog of the visible list: the master fragment on tablets, or the selected tab's fragment on
   * phones.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      //android.R.id.home is callback from toolbar's navigation
      case android.R.id.home:
        finish();
        break;
      case R.id.action_pause:
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("receive_task_from_activity_to_service")
                .putExtra(
                    "receive_task_from_activity_to_service",
                    (Parcelable) ActionType.STOP_ALL_PRIVATE
                )
        );
        break;
      case R.id.action_sort:
        ((ItemView) (App.isTablet
            ? getSupportFragmentManager().findFragmentByTag("tag_master")
            : MainActivity.findFragmentAtPosition(getSupportFragmentManager(), tabs.getSelectedTabPosition())))
            .showSortDialog();
        break;
    }
    return true;
  }

  @Override
  public void onChange(Object results) {
    // Realm calls this for labelResults both when the async query first finishes and on each later
    // change.
    updateLabelMenu((RealmResults) results);
  }

  /**
   * The label filter is refused, returning false, while the visible list is in selection mode.
   * Otherwise every item is unchecked and checkedLabel is set to null for the "all" item or to the
   * item's title. The filter is then pushed to the lists and the drawer closed.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    ItemView itemView;
    if (App.isTablet) {
      itemView = (ItemView) getSupportFragmentManager().findFragmentByTag("tag_master");
    } else {
      itemView = MainActivity.findFragmentAtPosition(getSupportFragmentManager(), tabs.getSelectedTabPosition());
    }
    if (itemView == null || !itemView.isSelectionMode()) {
      for (int i = 0; i < navigationView.getMenu().size(); i++) {
        navigationView.getMenu().getItem(i).setChecked(false);
      }
      if (item.getItemId() == R.id.nav_all) {
        item.setChecked(true);
        drawer.closeDrawer(Gravity.END);
        checkedLabel = null;
        refreshLabelFilter();
      } else {
        checkedLabel = item.getTitle().toString();
        refreshLabelFilter();
        item.setChecked(true);
        drawer.closeDrawer(Gravity.END);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * On tablets this switches to the two-column details layout if needed and replaces the details
   * frame. The change is added to the back stack so that Back closes it in onBackPressed. On
   * phones it opens ActivityTaskDetail with the id instead.
   */
  public void showTaskDetails(final int taskId) {
    if (App.isTablet) {
      if (containersLayout.getState() != MainNavigator.LayoutState.TWO_COLUMNS_WITH_DETAILS) {
        customAppBar.setState(MainNavigator.LayoutState.TWO_COLUMNS_WITH_DETAILS);
        containersLayout.setState(MainNavigator.LayoutState.TWO_COLUMNS_WITH_DETAILS);
      }
      getSupportFragmentManager()
          .beginTransaction()
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
          .replace(R.id.activity_main__frame_details, FragmentTaskDetails.newInstance(taskId), "details_task")
          .addToBackStack(null)
          .commit();
      // Posted so the master fragment highlights the task only after the current message has been
      // handled.
      drawer.post(new Runnable() {
        @Override
        public void run() {
          ((ItemView) getSupportFragmentManager().findFragmentByTag("tag_master")).highlightTask(taskId);
        }
      });
    } else {
      startActivity(new Intent(this, ActivityTaskDetail.class)
          .putExtra("id", taskId));
    }
  }

  /**
   * Undoes onCreateActionMode: it unlocks the drawer and re-enables the spinner and toolbar items
   * on tablets, or tab touches and swiping on phones.
   */
  @Override
  public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    if (App.isTablet) {
      spinner.setEnabled(true);
      if (customAppBar != null && customAppBar.isTwoColumns()) {
        for (int i = 0; i < customAppBar.toolbarSpecific.getMenu().size(); i++) {
          customAppBar.toolbarSpecific.getMenu().getItem(i).setEnabled(true);
        }
      }
    } else {
      ViewUtils.setTabsTouchEnabled(tabs, true);
      pager.setAllowSwipe(true);
    }
  }

  /**
   * An open end drawer is closed first. On tablets Back pops the details back stack, and when that
   * pop empties the stack, single-column mode returns to the master list and its selection is
   * cleared. With nothing to pop, and always on phones, it falls through to the double-press exit.
   */
  @Override
  public void onBackPressed() {
    if (drawer.isDrawerOpen(Gravity.END)) {
      drawer.closeDrawer(Gravity.END);
    } else {
      if (App.isTablet) {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount == 0) {
          exitOnDoubleBack();
        } else {
          super.onBackPressed();
          // super pops the top entry, so the count is read again to see whether this press brought
          // it from one or more down to zero.
          int currentBackStack = getSupportFragmentManager().getBackStackEntryCount();
          if (backStackCount > currentBackStack && currentBackStack == 0) {
            if (!App.isTwoColumn) {
              customAppBar.setState(MainNavigator.LayoutState.SINGLE_COLUMN_MASTER);
              containersLayout.setState(MainNavigator.LayoutState.SINGLE_COLUMN_MASTER);
            }
            ItemView fragment = (ItemView) getSupportFragmentManager().findFragmentByTag("tag_master");
            if (fragment != null) {
              fragment.clearSelection();
            }
          }
        }
      } else {
        exitOnDoubleBack();
      }
    }
  }

  /**
   * Views are bound before either setup method runs, and checkedLabel is restored before setupTabs
   * so the pager adapter starts with it. Restoring the position is posted to run after creation
   * finishes. On a fresh tablet start the layout state is chosen from App.isTwoColumn and the
   * first master fragment is built. The Realm instance opened here stays open until onDestroy.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_private_box);
    ButterKnife.bind(this);

    if (savedInstanceState != null) {
      checkedLabel = savedInstanceState.getString("checkedLabel");
    }

    if (App.isTablet) {
      setupAppBar();
    } else {
      setupTabs();
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    navigationView.setNavigationItemSelectedListener(this);
    LocalBroadcastManager
        .getInstance(this)
        .registerReceiver(snackbarReceiver, new IntentFilter("private_box_snackbar"));

    if (savedInstanceState != null) {
      drawer.post(new Runnable() {
        @Override
        public void run() {
          restorePosition(savedInstanceState);
        }
      });

    } else if (App.isTablet) {
      //Setup master fragment
      if (App.isTwoColumn) {
        customAppBar.setState(MainNavigator.LayoutState.TWO_COLUMNS_EMPTY);
        containersLayout.setState(MainNavigator.LayoutState.TWO_COLUMNS_EMPTY);
      } else {
        customAppBar.setState(MainNavigator.LayoutState.SINGLE_COLUMN_MASTER);
        containersLayout.setState(MainNavigator.LayoutState.SINGLE_COLUMN_MASTER);
      }
      // Set before setSelection(0) so the resulting onItemSelected call is not ignored and shows
      // the "all" list.
      spinnerTouched = true;
      spinner.setSelection(0);
    }
    realm = Realm.getDefaultInstance();
    observeLabels();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main_actions, menu);
    getMenuInflater().inflate(R.menu.menu_main, menu);
    // Tablets drop sort and pause here because toolbarSpecific offers them through
    // onMenuItemClick.
    if (App.isTablet) {
      menu.removeItem(R.id.action_sort);
      menu.removeItem(R.id.action_pause);
    }
    menu.removeItem(R.id.nav_exit);
    menu.removeItem(R.id.action_search);
    // The settings item carries an intent that opens SettingsActivity on the private-box screen
    // key.
    menu
        .findItem(R.id.nav_settings)
        .setIntent(new Intent(this, SettingsActivity.class).putExtra("screen_key", "screen_private_box"));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Releases the receiver, the label listener and the Realm opened in onCreate; the listener is
    // removed before the Realm closes.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    labelResults.removeChangeListener(this);
    realm.close();
    super.onDestroy();
  }

  /**
   * Acts only on selections preceded by a touch, or by the flag set in onCreate. It consumes the
   * flag and always builds a new master fragment for the chosen status.
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    if (!spinnerTouched) {
      return;
    }
    spinnerTouched = false;
    showMasterFragment(position, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Routes action-bar items, including the up arrow enabled in onCreate, through the same
    // handler as the tablet toolbar.
    onMenuItemClick(item);
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    isResumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    isResumed = true;
    // Asks for a view refresh each time the screen returns to the foreground.
    DownloadManager.broadcastUpdateView(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the tab index on phones or the spinner position on tablets; restorePosition reads it
    // back.
    outState.putInt("position", tabs != null ? tabs.getSelectedTabPosition() : spinner.getSelectedItemPosition());
    outState.putString("checkedLabel", checkedLabel);
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    spinnerTouched = true;
    // Returning false lets the spinner still handle the touch and open its dropdown.
    return false;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }
}
