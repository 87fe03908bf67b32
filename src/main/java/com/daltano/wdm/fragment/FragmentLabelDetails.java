/*
 * Shows the downloads that carry one label as three tabbed pages (tasks, queues, schedules), each
 * built from the label kept in the fragment's arguments. The toolbar has two sets of menu items:
 * the label actions (rename, delete) are shown normally, and the selection actions are shown only
 * in action mode. The "isActionMode" flag sits in the arguments bundle, so it outlives view
 * recreation. Selection actions go to the page fragment of the selected tab, found by its int
 * "position" argument. Rename and delete each rewrite the label field of DownloadItem,
 * DownloadTask and DownloadQueue records in one async Realm transaction, started from the instance
 * opened in onCreateView.
 */
package com.daltano.wdm.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.adapter.FragmentTabAdapter;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.LockableViewPager;

import io.realm.Realm;

import java.util.List;

public class FragmentLabelDetails extends Fragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Used only to start the async rename and delete transactions; their execute callbacks receive
     * their own Realm parameter, which shadows this field.
     */
    private Realm realm;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(android.R.id.tabs)
    TabLayout tabs;

    /**
     * Swiping is turned off while in action mode, so the selected page, and with it the target of
     * the selection actions, cannot change.
     */
    @BindView(R.id.viewpager)
    LockableViewPager pager;

    // Returns the page fragment whose "position" argument matches, skipping the master fragment.
    public static Fragment findFragmentAtPosition(FragmentManager fm, int position) {
        // A null list is treated the same as no match.
        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList == null) return null;

        for (Fragment f : fragmentList) {
            // A fragment without arguments or without a "position" key gets -1, so it never
            // matches a tab index. The "tag_master" fragment is skipped even when its position
            // matches. For example, position 1 returns the queue page.
            if (f != null && !"tag_master".equals(f.getTag()) && (f.getArguments() == null ? -1 : f.getArguments().getInt("position", -1)) == position)
                return f;
        }
        return null;
    }

    /**
     * Opens an input dialog prefilled with the current label. On OK it relabels every matching
     * record, then stores the new name in the arguments and rebuilds the pages.
     */
    private void renameLabel() {
        final String label = getArguments().getString("label");
        // A one-element array lets the anonymous input callback write the name. Because
        // alwaysCallInputCallback is set, it holds the latest text when OK is pressed.
        final String[] newName = new String[1];
        new MaterialDialog.Builder(getContext()).title(R.string.rename_label)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .alwaysCallInputCallback()
                .inputRange(1, 25)
                .input(getString(R.string.label), label, false, new MaterialDialog.InputCallback() {
                    // Trims the text, so a name typed with surrounding spaces is stored without
                    // them.
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        newName[0] = input.toString().trim();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only records whose label equals the old name exactly are changed. If the
                        // new name is already used by other records, both sets end up under the
                        // same label.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                for (DownloadItem file : realm.where(DownloadItem.class).equalTo("label", label).findAll()) {
                                    file.setLabel(newName[0]);
                                }
                                for (DownloadTask task : realm.where(DownloadTask.class).equalTo("label", label).findAll()) {
                                    task.setLabel(newName[0]);
                                }
                                for (DownloadQueue queue : realm.where(DownloadQueue.class).equalTo("label", label).findAll()) {
                                    queue.setLabel(newName[0]);
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // The arguments change only after the commit succeeds. setupPager
                                // then builds fresh pages and sets the title from the new name,
                                // and later renames or deletes query by it.
                                getArguments().putString("label", newName[0]);
                                setupPager();
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * After confirmation, sets the label to null on every matching record, which keeps the records
     * but detaches them. Once that commits, it pops the back stack to leave this screen.
     */
    private void deleteLabel() {
        final String label = getArguments().getString("label");
        new MaterialDialog.Builder(getContext()).content(R.string.content_delete_label)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                for (DownloadItem file : realm.where(DownloadItem.class).equalTo("label", label).findAll()) {
                                    file.setLabel(null);
                                }
                                for (DownloadTask task : realm.where(DownloadTask.class).equalTo("label", label).findAll()) {
                                    task.setLabel(null);
                                }
                                for (DownloadQueue queue : realm.where(DownloadQueue.class).equalTo("label", label).findAll()) {
                                    queue.setLabel(null);
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        });
                    }
                }).show();
    }

    /**
     * The label is kept in the arguments rather than in a field, so it survives recreation and
     * renameLabel can update it in place.
     */
    public static FragmentLabelDetails newInstance(String label) {
        Bundle bundle = new Bundle();
        bundle.putString("label", label);
        FragmentLabelDetails f = new FragmentLabelDetails();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Tab order is task 0, queue 1, schedule 2; enterActionMode and the menu dispatch rely on
     * these positions. Called on view creation and after a rename; each call replaces the adapter.
     */
    private void setupPager() {
        String label = getArguments().getString("label");
        toolbar.setTitle(label);
        FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager(), null);
        adapter.addFragment(FragmentTask.newInstanceForLabel(label), getString(R.string.task));
        adapter.addFragment(FragmentQueue.newLabelInstance(label), getString(R.string.queue));
        adapter.addFragment(FragmentSchedule.newInstanceByLabel(label), getString(R.string.schedule));
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_label_details, container, false);
        ButterKnife.bind(this, view);

        ViewUtils.setElevationDp(tabs, 1);

        setupPager();

        // Both menus share one toolbar. The two removed items are never offered on this screen.
        toolbar.inflateMenu(R.menu.edit_label);
        toolbar.inflateMenu(R.menu.list_long_tap);
        toolbar.getMenu().removeItem(R.id.action_open_file);
        toolbar.getMenu().removeItem(R.id.action_move_out_private_box);
        toolbar.setOnMenuItemClickListener(this);

        // This is the normal state: every item is hidden except the two label actions.
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            toolbar.getMenu().getItem(i).setVisible(false);
        }
        toolbar.getMenu().findItem(R.id.action_edit_label).setVisible(true);
        toolbar.getMenu().findItem(R.id.action_delete_label).setVisible(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back first leaves action mode if it is active, and only otherwise leaves the
                // screen.
                if (getArguments().getBoolean("isActionMode"))
                    exitActionMode();
                else
                    getActivity().onBackPressed();
            }
        });
        if (!App.isTablet)
            toolbar.setNavigationIcon(R.drawable.md_nav_back);

        // Runs the child fragment transactions now, so the page fragments are attached before the
        // saved state below is applied.
        getChildFragmentManager().executePendingTransactions();

        // The saved title replaces the one setupPager set. Action mode is entered again because
        // its flag persists in the arguments.
        if (savedInstanceState != null) {
            toolbar.setTitle(savedInstanceState.getCharSequence("title"));
            tabs.getTabAt(savedInstanceState.getInt("tabPos")).select();
            if (getArguments().getBoolean("isActionMode"))
                enterActionMode();
        }

        // Opened before any menu click can start a transaction. It is closed in onDestroyView.
        realm = Realm.getDefaultInstance();
        return view;
    }

    /**
     * Label actions are handled here. Every other item goes to the page of the selected tab and is
     * cast to that page's interface. In action mode, restart is hidden on the schedule tab and
     * edit is hidden on the other tabs.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_label:
                deleteLabel();
                return true;

            case R.id.action_edit_label:
                renameLabel();
                return true;

            default:
                Fragment fragment = findFragmentAtPosition(getChildFragmentManager(), tabs.getSelectedTabPosition());
                // With no page found, the click is consumed and does nothing.
                if (fragment == null) return true;
                switch (item.getItemId()) {
                    case R.id.action_restart:
                        ((DownloadListView) fragment).restartSelected();
                        break;
                    case R.id.action_resume:
                        // On the schedule page, resume means schedule and pause means stop; other
                        // pages resume or pause their downloads.
                        if (fragment instanceof FragmentSchedule) ((FragmentSchedule) fragment).scheduleSelected();
                        else ((DownloadListView) fragment).resumeSelected();
                        break;
                    case R.id.action_edit:
                        ((FragmentSchedule) fragment).editSelected();
                        break;
                    case R.id.action_join_tasks:
                        FragmentTask.joinTasks(getActivity(), ((FragmentTask) fragment).adapter);
                        break;
                    case R.id.action_pause:
                        if (fragment instanceof FragmentSchedule) ((FragmentSchedule) fragment).stopSelected();
                        else ((DownloadListView) fragment).pauseSelected();
                        break;
                    case R.id.action_select_all:
                        ((ItemView) fragment).selectAll();
                        break;
                    case R.id.action_delete:
                        ((ItemView) fragment).deleteSelected();
                        break;
                }
                return true;
        }
    }

    /**
     * Sets the flag, locks the tabs and swiping, then shows every item except the label actions.
     * Move-to-private-box appears only on tab 0. On tab 2 restart is hidden and edit stays; on
     * tabs 0 and 1 edit is hidden.
     */
    public void enterActionMode() {
        Bundle args = getArguments();
        args.putBoolean("isActionMode", true);
        ViewUtils.setTabsTouchEnabled(tabs, false);
        pager.setAllowSwipe(false);
        toolbar.setNavigationIcon(R.drawable.md_nav_back);
        toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.details_toolbar_action_mode));
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(true);
        }
        menu.findItem(R.id.action_edit_label).setVisible(false);
        menu.findItem(R.id.action_delete_label).setVisible(false);
        menu.findItem(R.id.action_move_to_private_box).setVisible(tabs.getSelectedTabPosition() == 0);
        menu.findItem(tabs.getSelectedTabPosition() == 2 ? R.id.action_restart : R.id.action_edit).setVisible(false);
    }

    /**
     * The selected page's ActionMode.Callback is told to end its mode, with a null ActionMode,
     * before tabs, swiping, title, color and menu go back to the normal state. The page at the
     * current tab must implement that callback.
     */
    public void exitActionMode() {
        getArguments().putBoolean("isActionMode", false);
        ActionMode.Callback callback = (ActionMode.Callback) findFragmentAtPosition(getChildFragmentManager(), tabs.getSelectedTabPosition());
        callback.onDestroyActionMode(null);
        ViewUtils.setTabsTouchEnabled(tabs, true);
        pager.setAllowSwipe(true);
        toolbar.setTitle(getArguments().getString("label"));
        toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.details_toolbar));
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        menu.findItem(R.id.action_join_tasks).setVisible(false);
        menu.findItem(R.id.action_edit_label).setVisible(true);
        menu.findItem(R.id.action_delete_label).setVisible(true);
        if (!App.isTablet)
            toolbar.setNavigationIcon(R.drawable.md_nav_back);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Only the title and tab are saved; the action-mode flag already lives in the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence("title", toolbar.getTitle());
        outState.putInt("tabPos", tabs.getSelectedTabPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Closes the instance opened in onCreateView.
        realm.close();
        super.onDestroyView();
    }
}
