/*
 * Drives the main screen's navigation: it tracks which list is shown in selectedDrawer (1 tasks, 2
 * queues, 3 schedules, 4 categories, 5 labels, 0 none) and each list's filter, and rebuilds the
 * list, spinner, navigation checks and menu when they change. On tablets, lists go into a master
 * fragment tagged "tag_master" and details replace a details pane on the back stack; on phones, a
 * tab pager shows lists and details open in activities. Every show method for a list returns early
 * when that list is already selected, so callers clear selectedDrawer to force a rebuild.
 * saveState and restoreState carry this state across recreation.
 */
package com.daltano.wdm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.FileCategory;
import com.daltano.wdm.config.NavIdMapper;
import com.daltano.wdm.dialog.DialogInputPassword;
import com.daltano.wdm.fragment.BrowserFragment;
import com.daltano.wdm.fragment.FragmentLabel;
import com.daltano.wdm.fragment.FragmentLabelDetails;
import com.daltano.wdm.fragment.FragmentQueue;
import com.daltano.wdm.fragment.FragmentQueueDetails;
import com.daltano.wdm.fragment.FragmentSchedule;
import com.daltano.wdm.fragment.FragmentTask;
import com.daltano.wdm.fragment.FragmentTaskDetails;
import com.daltano.wdm.fragment.MasterFragment;
import com.daltano.wdm.util.ViewUtils;

import net.xpece.android.support.widget.XpAppCompatSpinner;

/**
 * Serves as both the filter spinner's selection listener and its touch listener: onTouch sets the
 * flag that onItemSelected checks before it changes any filter.
 */
public class MainNavigator implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    /**
     * The activity whose views, fragment manager, adapters and menu this class drives; every UI
     * change here goes through it.
     */
    private final MainActivity mainActivity;
    /** Set by a user touch, so that selections made from code are ignored **/
    private boolean spinnerTouched;
    /**
     * Task filter as a spinner index, passed to FragmentTask.newInstanceForTabs and compared with
     * the master fragment's "tabs_filter" argument; 0 is the first entry.
     */
    private int taskFilter = 0;
    /**
     * Queue filter as a spinner index, passed to FragmentQueue.newTabInstance and compared with
     * its "tabs_filter" argument.
     */
    private int queueFilter = 0;
    /**
     * Schedule filter stored as 6 or 7 rather than as a spinner index: spinner position 0 maps to
     * 6 and position 1 to 7. openSchedule uses 6 for a task schedule and 7 for a queue schedule.
     */
    private int scheduleFilter = 6;
    /**
     * Index into FileCategory.categoryIds and equal to the spinner position; the id at that index,
     * not the index itself, goes to FragmentTask.newInstanceForCategory.
     */
    private int categoryFilter = 2;
    /**
     * Which list is shown, using the values listed above; 0 also serves as the value callers set
     * so that a show method for a list does not return early.
     */
    private int selectedDrawer;
    /** True if we are in browser view **/
    public boolean isBrowsing;

    /**
     * Only stores the activity; no list is shown until a show method or restoreState runs, so
     * selectedDrawer starts at 0.
     */
    MainNavigator(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Selects one item of the master fragment.
     *
     * @param id ID of task/queue/schedule
     */
    private void updateMasterFragment(final int id) {
        // Only two-column layouts have a visible master list to highlight, and a missing master
        // fragment is skipped. The selection is posted through the FAB, so it runs in a later
        // main-thread message after the caller's own steps have finished.
        if (App.isTwoColumn) {
            final MasterFragment masterFragment = (MasterFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
            if (masterFragment != null) {
                mainActivity.fab.post(new Runnable() {
                    @Override
                    public void run() {
                        masterFragment.selectItem(id);
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the screen from the bundle written by saveState. Spinner entries are loaded here
     * first, which is why the list methods below are called with applyFilterArray false.
     */
    void restoreState(Bundle state) {
        taskFilter = state.getInt("taskFilter");
        queueFilter = state.getInt("queueFilter");
        scheduleFilter = state.getInt("scheduleFilter");
        categoryFilter = state.getInt("categoryFilter");
        selectedDrawer = state.getInt("selectedDrawer");
        isBrowsing = state.getBoolean("isBrowsing");

        // The navigation items are checked here because the tablet branch below does not call a
        // show method that would check them.
        int navigationItemId = NavIdMapper.getNavItemId(selectedDrawer);
        mainActivity.navigationView.setCheckedItem(navigationItemId);
        if (mainActivity.navigationSideView != null)
            mainActivity.navigationSideView.setCheckedItem(navigationItemId);

        // The spinner may be absent from the layout. For schedules, the stored 6 or 7 is turned
        // back into position 0 or 1. For labels or 0, the spinner is hidden but keeps its space.
        XpAppCompatSpinner spinner = mainActivity.spinner;
        if (spinner != null) {
            boolean showSpinner = true;
            switch (selectedDrawer) {
                case 1:
                    loadFilterArray(R.array.task_filters);
                    spinner.setSelection(taskFilter);
                    break;
                case 2:
                    loadFilterArray(R.array.queue_filters);
                    spinner.setSelection(queueFilter);
                    break;
                case 3:
                    loadFilterArray(R.array.schedule_filters);
                    spinner.setSelection(scheduleFilter == 6 ? 0 : 1);
                    break;
                case 4:
                    loadFilterArray(R.array.file_categories);
                    spinner.setSelection(categoryFilter);
                    break;
                default:
                    showSpinner = false;
            }
            spinner.setVisibility(showSpinner ? View.VISIBLE : View.INVISIBLE);
        }

        // With details still on the back stack, the restored fragment manager already holds the
        // details fragment, so only the title, layout state and master list are rebuilt. The show
        // methods are avoided here because on tablets they pop the back stack.
        if (App.isTablet && mainActivity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
            mainActivity.getSupportActionBar().setTitle(state.getCharSequence("title"));
            if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() != 0 || App.isTwoColumn) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
            }

            // Reuses the master fragment the fragment manager restored, or creates one for the
            // saved list and filter. For example, selectedDrawer 4 with categoryFilter 2 creates a
            // category list for FileCategory.categoryIds[2]; the default case covers 5 and 0 with
            // the labels list.
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
            if (fragment == null) {
                switch (selectedDrawer) {
                    case 1:
                        fragment = FragmentTask.newInstanceForTabs(taskFilter);
                        break;
                    case 2:
                        fragment = FragmentQueue.newTabInstance(queueFilter);
                        break;
                    case 3:
                        fragment = FragmentSchedule.newInstanceByTabsFilter(scheduleFilter);
                        break;
                    case 4:
                        fragment = FragmentTask.newInstanceForCategory(FileCategory.categoryIds[categoryFilter]);
                        break;
                    default:
                        fragment = FragmentLabel.newInstance();
                        break;
                }
            }
            // commitAllowingStateLoss lets the replace go through even if the activity's state has
            // already been saved when this runs.
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_master, fragment, "tag_master")
                    .commitAllowingStateLoss();
        } else {
            // The field is cleared so the show method for the saved list does not return early on
            // its selectedDrawer check; the saved value is read back from the bundle instead.
            selectedDrawer = 0;
            switch (state.getInt("selectedDrawer")) {
                case 1:
                    showTaskList(false);
                    break;
                case 2:
                    showQueueList(false);
                    break;
                case 3:
                    showScheduleList(false);
                    break;
                case 4:
                    showCategoryList(false);
                    break;
                default:
                    showLabels();
            }

            // The tab is selected after the list method has attached the pager, so the tab at the
            // saved position exists. The labels list (5) has no tabs.
            if (mainActivity.tabs != null && selectedDrawer != 5)
                mainActivity.tabs.getTabAt(state.getInt("tabPosition")).select();
        }

        // The browser is shown again without animation and without a URL, so an existing browser
        // fragment just becomes visible and no new tab opens.
        if (isBrowsing) {
            showBrowser(null, false);
        }
    }

    /**
     * Writes every field restoreState reads, plus the action bar title and, when tabs exist, the
     * selected tab position. restoreState reads "title" only on the tablet back-stack path and
     * "tabPosition" only on the other path.
     */
    void saveState(Bundle state) {
        state.putCharSequence("title", mainActivity.getSupportActionBar().getTitle());
        state.putInt("taskFilter", taskFilter);
        state.putInt("queueFilter", queueFilter);
        state.putInt("scheduleFilter", scheduleFilter);
        state.putInt("categoryFilter", categoryFilter);
        state.putInt("selectedDrawer", selectedDrawer);
        state.putBoolean("isBrowsing", isBrowsing);
        if (mainActivity.tabs != null)
            state.putInt("tabPosition", mainActivity.tabs.getSelectedTabPosition());
    }

    /**
     * taskFilter is reset before showTasks(). If the task list is already shown with that filter,
     * showTasks() returns without rebuilding it; with another filter selectedDrawer is cleared so
     * it rebuilds.
     */
    void openTask(final int taskId) {
        if (taskFilter != 0) selectedDrawer = 0;
        taskFilter = 0;
        showTasks();
        // Clears any details left on the back stack before the new details are added, since
        // showTasks may have returned early without popping.
        popBackStack();
        showTaskDetails(taskId);
        // Highlights the task in the master list on two-column layouts, in addition to the
        // highlight showTaskDetails posts when the task or category list is the master.
        updateMasterFragment(taskId);
        // Checks the task item even when showTasks returned early, so both navigation views match
        // the list that is shown.
        mainActivity.navigationView.setCheckedItem(R.id.task);
        if (mainActivity.navigationSideView != null)
            mainActivity.navigationSideView.setCheckedItem(R.id.task);
    }

    /**
     * Shows the queue list with the first filter, clears the back stack, opens the queue's details
     * and highlights it, in the same order as openTask.
     */
    public void openQueue(final int queueId) {
        queueFilter = 0;
        showQueues();
        popBackStack();
        showQueueDetails(queueId);
        updateMasterFragment(queueId);
        mainActivity.navigationView.setCheckedItem(R.id.queue);
        if (mainActivity.navigationSideView != null)
            mainActivity.navigationSideView.setCheckedItem(R.id.queue);
    }

    /**
     * When a browser password is stored and no browser fragment exists yet, only the password
     * dialog opens and url is not passed on. Once the fragment exists, the browser shows without
     * asking. A null or empty preference skips the prompt, since TextUtils.isEmpty is true for
     * both.
     */
    public void openBrowser(String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("BrowserActivity_");
        String password = prefs.getString("webBrowserPassword", null);
        if (!TextUtils.isEmpty(password) && fragment == null) {
            DialogInputPassword.show(mainActivity, "webBrowserPassword",
                    mainActivity.getString(R.string.web_browser), mainActivity.getString(R.string.content_register_password_web_browser));
        } else {
            showBrowser(url, true);
        }
    }

    /**
     * selectedDrawer is cleared only when the filter changes. For example, with queue schedules
     * (7) shown, opening a task schedule sets 0 and then 6, so showSchedules rebuilds the list;
     * with the same filter, it returns early and the list stays.
     */
    public void openSchedule(final int scheduleId, final int detailsId, final boolean isTask) {
        if (isTask) {
            if (scheduleFilter == 7) selectedDrawer = 0;
        } else {
            if (scheduleFilter == 6) selectedDrawer = 0;
        }
        scheduleFilter = isTask ? 6 : 7;
        showSchedules();
        popBackStack();
        // scheduleId highlights the schedule in the list, while detailsId picks the task or queue
        // whose details open.
        showScheduleDetails(scheduleId, detailsId, isTask);
        updateMasterFragment(scheduleId);
        mainActivity.navigationView.setCheckedItem(R.id.schedule);
        if (mainActivity.navigationSideView != null)
            mainActivity.navigationSideView.setCheckedItem(R.id.schedule);
    }

    /**
     * On tablets, this replaces the details pane and pushes the replace on the back stack, so
     * popBackStack removes it. On phones, it starts ActivityTaskDetail with the id in the "id"
     * extra.
     */
    public void showTaskDetails(final int taskId) {
        if (App.isTablet) {
            // The layout state is set only when it differs, so an already open details pane keeps
            // its state.
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_WITH_DETAILS) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
            }
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_details, FragmentTaskDetails.newInstance(taskId), "details_task")
                    .addToBackStack(null)
                    .commit();

            // The task is highlighted only when the master holds tasks, that is the task list (1)
            // or the category list (4). The lookup is posted, so it runs after this method and its
            // commit call have returned.
            if (selectedDrawer == 1 || selectedDrawer == 4) {
                mainActivity.fab.post(new Runnable() {
                    @Override
                    public void run() {
                        MasterFragment fragment = (MasterFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
                        fragment.selectItem(taskId);
                    }
                });
            }
        } else {
            mainActivity.startActivity(new Intent(mainActivity, ActivityTaskDetail.class).putExtra("id", taskId));
        }
    }

    /**
     * Swaps the spinner's entries for the given string-array resource; the RestrictedApi lint
     * warning for XpAppCompatSpinner.setEntries is suppressed.
     */
    @SuppressLint("RestrictedApi")
    private void loadFilterArray(int arrayResId) {
        // Clears the touch flag first, so selection events raised by replacing the entries do not
        // count as a user's choice.
        spinnerTouched = false;
        XpAppCompatSpinner.setEntries(mainActivity.spinner, arrayResId);
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE removes every entry on the back stack. The pop is
     * queued like a commit rather than done at once.
     */
    public void popBackStack() {
        mainActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Follows the same flow as showTaskDetails for a queue: details tagged "details_queue" on
     * tablets, highlighted only when the queue list (2) is the master, and ActivityQueueDetail on
     * phones.
     */
    public void showQueueDetails(final int id) {
        if (App.isTablet) {
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_WITH_DETAILS) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
            }
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_details, FragmentQueueDetails.newInstance(id), "details_queue")
                    .addToBackStack(null)
                    .commit();

            if (selectedDrawer == 2) {
                mainActivity.fab.post(new Runnable() {
                    @Override
                    public void run() {
                        MasterFragment fragment = (MasterFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
                        fragment.selectItem(id);
                    }
                });
            }
        } else {
            mainActivity.startActivity(new Intent(mainActivity, ActivityQueueDetail.class).putExtra("id", id));
        }
    }

    /**
     * detailsId is a task id when isTask is true and a queue id otherwise. It picks both the
     * details fragment on tablets and the detail activity on phones.
     */
    public void showScheduleDetails(final int scheduleId, int detailsId, final boolean isTask) {
        if (App.isTablet) {
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_WITH_DETAILS) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
            }
            Fragment frameDetails = isTask ? FragmentTaskDetails.newInstance(detailsId) :
                    FragmentQueueDetails.newInstance(detailsId);
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_details, frameDetails, "details_schedule")
                    .addToBackStack(null)
                    .commit();

            // Highlights by scheduleId, and only while the schedule list (3) is the master.
            if (selectedDrawer == 3) {
                mainActivity.fab.post(new Runnable() {
                    @Override
                    public void run() {
                        MasterFragment fragment = (MasterFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
                        fragment.selectItem(scheduleId);
                    }
                });
            }
        } else {
            mainActivity.startActivity((isTask ? new Intent(mainActivity, ActivityTaskDetail.class) :
                    new Intent(mainActivity, ActivityQueueDetail.class)).putExtra("id", detailsId));
        }
    }

    /**
     * Labels are keyed by name rather than id; on phones the name goes in the "label" extra.
     */
    public void showLabelDetails(String label) {
        if (App.isTablet) {
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_WITH_DETAILS) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_WITH_DETAILS);
            }
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_details, FragmentLabelDetails.newInstance(label), "details_label")
                    .addToBackStack(null)
                    .commit();

            // Unlike the other detail methods, the label is selected right away rather than
            // posted, and only when the labels list (5) is the master.
            if (selectedDrawer == 5)
                ((MasterFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master")).selectLabel(label);
        } else {
            mainActivity.startActivity(new Intent(mainActivity, ActivityLabelDetail.class).putExtra("label", label));
        }
    }

    /**
     * These four wrappers load the list's spinner entries before showing it; restoreState and
     * filter changes call the list methods with false instead, because the entries are already in
     * place.
     */
    void showTasks() {
        showTaskList(true);
    }

    void showQueues() {
        showQueueList(true);
    }

    public void showSchedules() {
        showScheduleList(true);
    }

    void showCategories() {
        showCategoryList(true);
    }

    /**
     * Shows the task list with the current taskFilter and returns at once when it is already
     * selected, so a filter change must clear selectedDrawer first. Title, navigation check,
     * drawer lock and menu update run on every device; the rest depends on App.isTablet.
     */
    void showTaskList(boolean applyFilterArray) {
        if (selectedDrawer == 1) return;
        selectedDrawer = 1;
        mainActivity.navigationView.setCheckedItem(R.id.task);
        mainActivity.getSupportActionBar().setTitle(R.string.task);
        // The end drawer is unlocked for the filtered lists; showLabels and showBrowser lock it
        // closed.
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        mainActivity.onTaskListShown();
        updateMenuVisibility();

        if (App.isTablet) {
            mainActivity.navigationSideView.setCheckedItem(R.id.task);
            // Clears any open details before the master list changes, so details from another list
            // do not stay on screen.
            popBackStack();
            mainActivity.spinner.setVisibility(View.VISIBLE);
            if (applyFilterArray) loadFilterArray(R.array.task_filters);

            // onItemSelected ignores this selection made from code as long as no touch has set
            // spinnerTouched.
            mainActivity.spinner.setSelection(taskFilter);
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_EMPTY) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_EMPTY);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_EMPTY);
            }
            // An existing master is reused only when it is a tab task list (its "category"
            // argument is absent, so -1) with the same "tabs_filter"; otherwise a new one is made.
            // Either way it receives the activity's checked task label as "label_filter". For
            // example, a category list in the master fails the check and is replaced.
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
            boolean fragmentIsValid = fragment instanceof FragmentTask && fragment.getArguments().getInt("category", -1) == -1;
            if (fragmentIsValid && fragment.getArguments().getInt("tabs_filter") == taskFilter)
                fragment.getArguments().putString("label_filter", mainActivity.checkedTaskLabel);
            else {
                fragment = FragmentTask.newInstanceForTabs(taskFilter);
                fragment.getArguments().putString("label_filter", mainActivity.checkedTaskLabel);
            }
            // commitAllowingStateLoss lets the replace proceed even after the activity's state was
            // saved.
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_master, fragment, "tag_master")
                    .commitAllowingStateLoss();
        } else {
            // On phones, the pager gets the task adapter and the tabs are set up from it. Pending
            // fragment transactions are executed at once, so the pager's pages are in place before
            // the tab typeface is applied.
            mainActivity.tabs.setVisibility(View.VISIBLE);
            mainActivity.pager.setAdapter(mainActivity.taskAdapter);
            mainActivity.tabs.setupWithViewPager(mainActivity.pager);
            mainActivity.getSupportFragmentManager().executePendingTransactions();
            ViewUtils.applyTabTypeface(mainActivity.tabs);
        }
    }

    /**
     * Follows the same flow as showTaskList for queues, using queueFilter and the checked queue
     * label; any FragmentQueue with the same "tabs_filter" is reused.
     */
    void showQueueList(boolean applyFilterArray) {
        if (selectedDrawer == 2) return;
        selectedDrawer = 2;
        mainActivity.navigationView.setCheckedItem(R.id.queue);
        mainActivity.getSupportActionBar().setTitle(R.string.queue);
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        mainActivity.onQueueListShown();
        updateMenuVisibility();

        if (App.isTablet) {
            mainActivity.navigationSideView.setCheckedItem(R.id.queue);
            popBackStack();
            mainActivity.spinner.setVisibility(View.VISIBLE);
            if (applyFilterArray) loadFilterArray(R.array.queue_filters);

            mainActivity.spinner.setSelection(queueFilter);
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_EMPTY) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_EMPTY);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_EMPTY);
            }
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
            boolean fragmentIsValid = fragment instanceof FragmentQueue;
            if (fragmentIsValid && fragment.getArguments().getInt("tabs_filter") == queueFilter)
                fragment.getArguments().putString("label_filter", mainActivity.checkedQueueLabel);
            else {
                fragment = FragmentQueue.newTabInstance(queueFilter);
                fragment.getArguments().putString("label_filter", mainActivity.checkedQueueLabel);
            }
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_master, fragment, "tag_master")
                    .commitAllowingStateLoss();
        } else {
            mainActivity.tabs.setVisibility(View.VISIBLE);
            mainActivity.pager.setAdapter(mainActivity.queueAdapter);
            mainActivity.tabs.setupWithViewPager(mainActivity.pager);
            mainActivity.getSupportFragmentManager().executePendingTransactions();
            ViewUtils.applyTabTypeface(mainActivity.tabs);
        }
    }

    /**
     * Follows the same flow for schedules. The spinner position comes from scheduleFilter (6 to 0,
     * 7 to 1), while the fragment's "tabs_filter" holds 6 or 7 itself.
     */
    void showScheduleList(boolean applyFilterArray) {
        if (selectedDrawer == 3) return;
        selectedDrawer = 3;
        mainActivity.navigationView.setCheckedItem(R.id.schedule);
        mainActivity.getSupportActionBar().setTitle(R.string.schedule);
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        mainActivity.onScheduleListShown();
        updateMenuVisibility();

        if (App.isTablet) {
            mainActivity.navigationSideView.setCheckedItem(R.id.schedule);
            popBackStack();
            mainActivity.spinner.setVisibility(View.VISIBLE);
            if (applyFilterArray) loadFilterArray(R.array.schedule_filters);

            mainActivity.spinner.setSelection(scheduleFilter == 6 ? 0 : 1);
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_EMPTY) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_EMPTY);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_EMPTY);
            }
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
            boolean fragmentIsValid = fragment instanceof FragmentSchedule;
            if (fragmentIsValid && fragment.getArguments().getInt("tabs_filter") == scheduleFilter)
                fragment.getArguments().putString("label_filter", mainActivity.checkedScheduleLabel);
            else {
                fragment = FragmentSchedule.newInstanceByTabsFilter(scheduleFilter);
                fragment.getArguments().putString("label_filter", mainActivity.checkedScheduleLabel);
            }
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_master, fragment, "tag_master")
                    .commitAllowingStateLoss();
        } else {
            mainActivity.tabs.setVisibility(View.VISIBLE);
            mainActivity.pager.setAdapter(mainActivity.scheduleAdapter);
            mainActivity.tabs.setupWithViewPager(mainActivity.pager);
            mainActivity.getSupportFragmentManager().executePendingTransactions();
            ViewUtils.applyTabTypeface(mainActivity.tabs);
        }
    }

    /**
     * Follows the same flow for file categories, which reuse the task label and call
     * onTaskListShown. A master FragmentTask is reused only when its "category" argument equals
     * FileCategory.categoryIds[categoryFilter]; a tab task list has none (-1) and is replaced.
     */
    void showCategoryList(boolean applyFilterArray) {
        if (selectedDrawer == 4) return;
        selectedDrawer = 4;
        mainActivity.navigationView.setCheckedItem(R.id.category);
        mainActivity.getSupportActionBar().setTitle(R.string.category);
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        mainActivity.onTaskListShown();
        updateMenuVisibility();

        if (App.isTablet) {
            mainActivity.navigationSideView.setCheckedItem(R.id.category);
            popBackStack();
            mainActivity.spinner.setVisibility(View.VISIBLE);
            if (applyFilterArray) loadFilterArray(R.array.file_categories);

            mainActivity.spinner.setSelection(categoryFilter);
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_EMPTY) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_EMPTY);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_EMPTY);
            }
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
            boolean fragmentIsValid = fragment instanceof FragmentTask && fragment.getArguments().getInt("category", -1) != -1;
            if (fragmentIsValid &&
                    fragment.getArguments().getInt("category") == FileCategory.categoryIds[categoryFilter])
                fragment.getArguments().putString("label_filter", mainActivity.checkedTaskLabel);
            else {
                fragment = FragmentTask.newInstanceForCategory(FileCategory.categoryIds[categoryFilter]);
                fragment.getArguments().putString("label_filter", mainActivity.checkedTaskLabel);
            }
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_master, fragment, "tag_master")
                    .commitAllowingStateLoss();
        } else {
            mainActivity.tabs.setVisibility(View.VISIBLE);
            mainActivity.pager.setAdapter(mainActivity.categoryAdapter);
            mainActivity.tabs.setupWithViewPager(mainActivity.pager);
            mainActivity.getSupportFragmentManager().executePendingTransactions();
            ViewUtils.applyTabTypeface(mainActivity.tabs);
        }
    }

    /**
     * Labels have no filter: the end drawer is locked closed, the spinner is hidden on tablets and
     * the tabs are removed from layout on phones. An existing FragmentLabel in the master is
     * reused.
     */
    void showLabels() {
        if (selectedDrawer == 5) return;
        selectedDrawer = 5;
        mainActivity.navigationView.setCheckedItem(R.id.labels);
        mainActivity.getSupportActionBar().setTitle(R.string.label);
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        updateMenuVisibility();

        if (App.isTablet) {
            mainActivity.navigationSideView.setCheckedItem(R.id.labels);
            popBackStack();
            mainActivity.spinner.setVisibility(View.INVISIBLE);
            if (mainActivity.containersLayout.getState() != LayoutState.TWO_COLUMNS_EMPTY) {
                mainActivity.customAppBar.setState(LayoutState.TWO_COLUMNS_EMPTY);
                mainActivity.containersLayout.setState(LayoutState.TWO_COLUMNS_EMPTY);
            }
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("tag_master");
            if (!(fragment instanceof FragmentLabel)) fragment = FragmentLabel.newInstance();
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.activity_main__frame_master, fragment, "tag_master")
                    .commitAllowingStateLoss();
        } else {
            mainActivity.pager.setAdapter(mainActivity.labelAdapter);
            mainActivity.tabs.setVisibility(View.GONE);
            mainActivity.getSupportFragmentManager().executePendingTransactions();
            ViewUtils.applyTabTypeface(mainActivity.tabs);
        }
    }

    /**
     * Sets the browsing flag, locks the drawers closed and shows the browser frame, fading it in
     * only when animate is true. The first call creates a BrowserFragment with url, which may be
     * null; later calls show the existing one and open url in a new tab when it is not null.
     */
    void showBrowser(String url, boolean animate) {
        isBrowsing = true;
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainActivity.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        mainActivity.browserFrame.setVisibility(View.VISIBLE);
        if (animate)
            ViewUtils.fadeIn(mainActivity.browserFrame);
        android.support.v4.app.FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        BrowserFragment fragment = (BrowserFragment) fragmentManager.findFragmentByTag("BrowserActivity_");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (fragment == null)
            fragmentTransaction
                    .replace(R.id.browser_frame, BrowserFragment.newInstance(url), "BrowserActivity_")
                    .commit();
        else {
            fragmentTransaction
                    .show(fragment)
                    .commit();
            if (url != null)
                fragment.openNewTab(url, true);
        }
    }

    /**
     * Sends PAUSE_ALL_TASK through LocalBroadcastManager, so only receivers in this process see
     * it. The action and the extra share one key, and the cast selects the Parcelable overload of
     * putExtra.
     */
    void pauseAllTasks() {
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE_ALL_TASK));
    }

    /**
     * Sends the same local broadcast with PAUSE_ALL_QUEUE as its extra.
     */
    void pauseAllQueues() {
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE_ALL_QUEUE));
    }

    /**
     * Sends the same local broadcast with STOP_ALL_SCHEDULE as its extra.
     */
    void stopAllSchedules() {
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.STOP_ALL_SCHEDULE));
    }

    /**
     * Does nothing while the activity has no menu yet. Otherwise it hides search for schedules (3)
     * and the pause action for labels (5). Every list method calls this after changing
     * selectedDrawer.
     */
    void updateMenuVisibility() {
        Menu menu = mainActivity.getActiveMenu();
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(selectedDrawer != 3);
            menu.findItem(R.id.action_pause).setVisible(selectedDrawer != 5);
        }
    }

    /**
     * Opens the search screen for the current list, using selectedDrawer as the request code so
     * the result can be matched to its list. Categories share the task search, while schedules and
     * 0 open nothing.
     */
    void openSearchResult() {
        Intent intent;
        switch (selectedDrawer) {
            case 1:
            case 4:
                intent = new Intent(mainActivity, SearchResultTask.class);
                break;
            case 2:
                intent = new Intent(mainActivity, SearchResultQueue.class);
                break;
            case 5:
                intent = new Intent(mainActivity, SearchResultLabel.class);
                break;
            default:
                return;
        }
        mainActivity.startActivityForResult(intent, selectedDrawer);
    }

    /**
     * Maps selectedDrawer to its navigation menu item id through NavIdMapper, the same mapping
     * restoreState uses to check items.
     */
    int getCheckedItemId() {
        return NavIdMapper.getNavItemId(selectedDrawer);
    }

    public int getSelectedDrawer() {
        return selectedDrawer;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Acts only on a selection that followed a touch, and clears the flag so one touch allows
        // one change. A position equal to the current filter is ignored. For example, on the task
        // list with filter 0, picking position 2 sets taskFilter to 2, and on tablets a new
        // FragmentTask.newInstanceForTabs(2) replaces the master.
        if (!spinnerTouched) return;
        spinnerTouched = false;
        // Labels (5) and 0 match no case, so a selection there changes nothing.
        switch (getSelectedDrawer()) {
            case 4:
                if (position == categoryFilter) return;
                selectedDrawer = 0; // Reset so that showCategoryList() does not return early
                categoryFilter = position;
                showCategoryList(false);
                break;
            case 1:
                if (position == taskFilter) return;
                selectedDrawer = 0;
                taskFilter = position;
                showTaskList(false);
                break;
            case 2:
                if (position == queueFilter) return;
                selectedDrawer = 0;
                queueFilter = position;
                showQueueList(false);
                break;
            case 3:
                // Position 0 means filter 6 and any other position means 7, the same mapping
                // restoreState and showScheduleList reverse.
                int state = position == 0 ? 6 : 7;
                if (state == scheduleFilter) return;
                selectedDrawer = 0;
                scheduleFilter = state;
                showScheduleList(false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Returns false so the spinner still handles the touch and opens its list; the flag stays set
     * until the next handled selection or loadFilterArray clears it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        spinnerTouched = true;
        return false;
    }

    /**
     * Layout modes applied to both the custom app bar and the containers layout. This class sets
     * only the two-column modes: empty when a list is shown, and with details when a details pane
     * opens.
     */
    public enum LayoutState {
        SINGLE_COLUMN_MASTER, SINGLE_COLUMN_DETAILS, TWO_COLUMNS_EMPTY, TWO_COLUMNS_WITH_DETAILS
    }
}
