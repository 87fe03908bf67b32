/*
 * Shows the tasks, queues and schedules that share one label in three swipeable tabs and lets the
 * user rename or delete that label. The label name comes from the "label" intent extra or from
 * saved state, titles the action bar and is passed to each tab fragment. Rename and delete rewrite
 * the label field of every matching DownloadItem, DownloadTask and DownloadQueue in one
 * asynchronous Realm transaction, using the Realm opened in onCreate and closed in onDestroy.
 * While a fragment's action mode is active, tab taps and swiping are disabled, and when it ends
 * the screen closes if every tab is empty.
 */
package com.daltano.wdm.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.daltano.wdm.R;
import com.daltano.wdm.adapter.FragmentTabAdapter;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.fragment.ActionModeCallback;
import com.daltano.wdm.fragment.FragmentQueue;
import com.daltano.wdm.fragment.FragmentSchedule;
import com.daltano.wdm.fragment.FragmentTask;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.LockableViewPager;

import io.realm.Realm;

import java.util.List;

/**
 * Special class to manage items under a label
 *
 */
public class ActivityLabelDetail extends ServiceStarterActivity implements ActionModeCallback {

    /**
     * Swiping on this pager is turned off during action mode and turned back on afterwards;
     * ButterKnife binds it in onCreate.
     */
    @BindView(R.id.viewpager)
    LockableViewPager pager;

    @BindView(android.R.id.tabs)
    TabLayout tabs;

    /**
     * The label currently shown; it changes after a successful rename and is saved in
     * onSaveInstanceState so the new name survives recreation.
     */
    private String labelName;

    /**
     * Default Realm instance opened at the end of onCreate and closed in onDestroy; rename and
     * delete start their transactions through it.
     */
    private Realm realm;

    /**
     * Implemented by tab fragments that can report whether they list any items; fragments that
     * don't implement it are ignored by areAllFragmentsEmpty.
     */
    public interface EmptyCheckable {
        boolean isEmpty();
    }

    /**
     * Creates a fresh adapter with one fragment per tab, each filtered by the current labelName,
     * so calling it again after a rename rebuilds all three tabs for the new name.
     */
    private void setupTabs() {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager(), null);

        adapter.addFragment(FragmentTask.newInstanceForLabel(labelName), getString(R.string.task));
        adapter.addFragment(FragmentQueue.newLabelInstance(labelName), getString(R.string.queue));
        adapter.addFragment(FragmentSchedule.newInstanceByLabel(labelName), getString(R.string.schedule));

        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
    }

    /**
     * Returns true only when every attached fragment that implements EmptyCheckable is empty; with
     * a null list or no such fragments it also returns true. Example: an empty task tab and a
     * queue tab holding one item give true & false = false.
     */
    private boolean areAllFragmentsEmpty() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean allEmpty = true;
        if (fragments != null) {
            for (Fragment fragment : fragments)
                if (fragment != null && fragment instanceof EmptyCheckable)
                    allEmpty &= ((EmptyCheckable) fragment).isEmpty();
        }
        return allEmpty;
    }

    private void renameLabel() {
        // If no tab holds anything under this label there is nothing to rename, so only a toast is
        // shown.
        if (areAllFragmentsEmpty()) {
            Toast.makeText(this, R.string.list_empty_already, Toast.LENGTH_SHORT).show();
            return;
        }

        // A one-element array lets the input callback store the typed name where the
        // positive-button callback can read it later.
        final String[] newName = new String[1];
        // alwaysCallInputCallback runs the input callback on each edit, so newName holds the
        // latest trimmed text when OK is pressed; inputRange limits the input to 1 to 25
        // characters.
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .title(R.string.rename_label)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .alwaysCallInputCallback()
                .inputRange(1, 25)
                .input(getString(R.string.label), labelName, false,
                        new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                newName[0] = input.toString().trim();
                            }
                        })
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction which) {
                        // The transaction runs off the UI thread with its own Realm (the parameter
                        // shadows the field) and relabels all three model types together in one
                        // commit.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                for (DownloadItem item : realm.where(DownloadItem.class).equalTo("label", labelName).findAll())
                                    item.setLabel(newName[0]);
                                for (DownloadTask task : realm.where(DownloadTask.class).equalTo("label", labelName).findAll())
                                    task.setLabel(newName[0]);
                                for (DownloadQueue queue : realm.where(DownloadQueue.class).equalTo("label", labelName).findAll())
                                    queue.setLabel(newName[0]);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // The field changes only after the write has committed; the title
                                // and tabs are refreshed only when isVisible() reports true.
                                labelName = newName[0];
                                if (isVisible()) {
                                    getSupportActionBar().setTitle(labelName);
                                    // Rebuilding the tabs makes each fragment query by the new
                                    // label instead of the old one.
                                    setupTabs();
                                }
                            }
                        });
                    }
                })
                .show();
    }

    private void deleteLabel() {
        // Same emptiness guard as renameLabel: a label with nothing under it needs no deletion.
        if (areAllFragmentsEmpty()) {
            Toast.makeText(this, R.string.list_empty_already, Toast.LENGTH_SHORT).show();
            return;
        }

        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .content(R.string.content_delete_label)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction which) {
                        // The deleting dialog is shown before the asynchronous write starts and
                        // dismissed in onSuccess.
                        showDeletingDialog();
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Matching records are kept but lose their label (set to null);
                                // only the label itself disappears.
                                for (DownloadItem item : realm.where(DownloadItem.class).equalTo("label", labelName).findAll())
                                    item.setLabel(null);
                                for (DownloadTask task : realm.where(DownloadTask.class).equalTo("label", labelName).findAll())
                                    task.setLabel(null);
                                for (DownloadQueue queue : realm.where(DownloadQueue.class).equalTo("label", labelName).findAll())
                                    queue.setLabel(null);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                dismissDeletingDialog();
                                // Once the label is gone the screen has nothing left to show, so
                                // it closes.
                                finish();
                            }
                        });
                    }
                })
                .show();
    }

    @Override
    public void onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The move-out-of-private-box action is removed from the contextual menu on this screen.
        menu.removeItem(R.id.action_move_out_private_box);
        // Tabs and swiping are locked so the selection stays within one fragment while action mode
        // is active; onDestroyActionMode unlocks both.
        ViewUtils.setTabsTouchEnabled(tabs, false);
        pager.setAllowSwipe(false);
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        ViewUtils.setTabsTouchEnabled(tabs, true);
        pager.setAllowSwipe(true);
        // If the finished action left every tab empty, nothing remains under this label and the
        // screen closes.
        if (areAllFragmentsEmpty())
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incl_coordinator_main_content);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Saved state takes priority over the intent extra so that a rename made before recreation
        // is kept.
        labelName = savedInstanceState == null ?
                getIntent().getStringExtra("label") :
                savedInstanceState.getString("label");
        actionBar.setTitle(labelName);

        setupTabs();

        // The Realm is opened after the tabs are built and is used only by the rename and delete
        // actions.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_label, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Closes the instance opened in onCreate; the asynchronous transactions work on their own
        // instances.
        realm.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case, and any other item, still reaches the superclass call below.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete_label:
                deleteLabel();
                break;
            case R.id.action_edit_label:
                renameLabel();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reselects the tab saved in onSaveInstanceState; onCreate has already rebuilt the tabs by
        // the time this runs.
        tabs.getTabAt(savedInstanceState.getInt("tabPosition")).select();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current label, including any rename, together with the selected tab position.
        outState.putString("label", labelName);
        outState.putInt("tabPosition", tabs.getSelectedTabPosition());
        super.onSaveInstanceState(outState);
    }

}
