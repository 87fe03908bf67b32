/*
 * Shows the full details of one download item on three swipeable pages (general, chunks, part) and
 * keeps them current while the item changes. onCreateView builds the pager first, because the
 * adapter's constructor looks up every detail view, and only then starts async Realm queries for
 * the item and for the DownloadTask that links to it. When the item first loads, a one-shot
 * listener binds it, registers the fragment as its lasting change listener and starts the
 * "reportKey" receiver for live progress. On tablets a toolbar menu sends actions to the download
 * service by local broadcast; on phones a summary card stands in for the toolbar. onDestroyView
 * undoes the listeners and the receiver and then closes the Realm.
 */
package com.daltano.wdm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.FileCategory;
import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.dialog.DialogEditTask;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.CheckableLinearLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rd.PageIndicatorView;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as the tablet toolbar's menu handler and as the lasting Realm listener for the shown
 * item, so onChange and onMenuItemClick are entry points called from outside.
 */
public class FragmentTaskDetails extends Fragment implements Toolbar.OnMenuItemClickListener, RealmChangeListener<DownloadItem> {

    @BindView(R.id.viewpager)
    ViewPager pager;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * These views are not bound by annotation: TaskDetailsAdapter's constructor assigns them from
     * the inflated pages. The summary-card views (title, priority, status, speed, eta, open-file
     * hint, chunk progress and the progress bar) are assigned only on phones and stay null on
     * tablets, which is why updateViews returns early there.
     */
    TextView taskTitleView, priorityView, statusView, chunkProgressView, speedView, etaView, openFileView,
            fromPageView, pseudonymView, pseudonymTitleView, titleLabelView, labelView, originalNameView, resumableView,
            downloadedView, fileTypeView, urlView, saveDirView, tempDirView, expDateView,
            dateAddedView, lastTriedView, dateCompletedView, errorTitleView, errorView, partNumberView, partDownloadedView,
            percentRangeView, sizeRangeView, emptyView;
    ProgressBar downloadProgress;
    TableLayout chunkTable;
    TableRow chunkTableHeader;
    LinearLayout partContentLayout;
    /**
     * Assigned only in the phone layout, so every lifecycle call on it first checks for null.
     */
    AdView adView;

    /**
     * Opened in onCreateView and closed in onDestroyView; the async transactions in moveTask and
     * the delete action are started through it.
     */
    private Realm realm;
    /**
     * Result of findFirstAsync: it is not loaded until its first change callback fires, so code
     * reached earlier must not rely on its fields.
     */
    private DownloadItem task;
    /**
     * The DownloadTask whose "tasks" list holds this item's id; its type decides in updateMenu
     * whether the control actions are offered.
     */
    private DownloadTask chunkTask;
    /**
     * Kept so onDestroyView can detach it; it stays null when no owning task is found.
     */
    private RealmChangeListener<DownloadTask> chunkListener;

    /**
     * Last known progress percentage, seeded from the item on first load, replaced by each report
     * and forced to 100 by updateViews for states 5, 6, 7 and 8.
     */
    private float progress;

    /**
     * The id stored here is read back by every query, by moveTask's transaction and by the report
     * receiver to filter broadcasts.
     */
    public static FragmentTaskDetails newInstance(int taskId) {
        Bundle args = new Bundle();
        args.putInt("id", taskId);
        FragmentTaskDetails fragment = new FragmentTaskDetails();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The arguments bundle outlives the view hierarchy, and bindTask adds chunk rows only
        // while "chunks" is below 1, so resetting it lets the recreated table get its rows again.
        getArguments().putInt("chunks", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_task_details, container, false);
        ButterKnife.bind(this, root);

        // Must run before any bind, because its constructor inflates the pages and assigns the
        // detail view fields.
        final TaskDetailsAdapter adapter = new TaskDetailsAdapter(root);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Shows the selected page's title, on the fragment's own toolbar on tablets and on the
            // activity's action bar on phones.
            @Override
            public void onPageSelected(int position) {
                if (App.isTablet)
                    toolbar.setTitle(adapter.titles[position]);
                else
                    ((BaseActivity) getActivity()).getSupportActionBar().setTitle(adapter.titles[position]);
            }
        });
        pager.setAdapter(adapter);
        ((PageIndicatorView) root.findViewById(android.R.id.tabs)).setViewPager(pager);

        // Tablet mode uses the fragment's toolbar with the long-tap list menu minus select-all; a
        // back arrow appears unless the fragment sits alone in a two-column layout with a back
        // stack of at most one entry.
        if (App.isTablet) {
            toolbar.setTitle(R.string.general);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setOnMenuItemClickListener(this);
            toolbar.inflateMenu(R.menu.list_long_tap);
            toolbar.getMenu().removeItem(R.id.action_select_all);
            if (!App.isTwoColumn || getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                toolbar.setNavigationIcon(R.drawable.md_nav_back);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });
            }
        } else {
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.general);
            // Speed and ETA start hidden on phones; updateViews shows them again when the state
            // calls for it. The priority badge appears only for a positive "priority" argument.
            speedView.setVisibility(View.GONE);
            etaView.setVisibility(View.GONE);
            if (getArguments().getInt("priority") > 0) {
                priorityView.setVisibility(View.VISIBLE);
                priorityView.setText(getArguments().getInt("priority") + "");
            }
        }

        realm = Realm.getDefaultInstance();
        // findFirstAsync returns at once with an unloaded object; the listener below fires once
        // the query has finished.
        task = realm.where(DownloadItem.class).equalTo("id", getArguments().getInt("id")).findFirstAsync();
        task.addChangeListener(new RealmChangeListener<DownloadItem>() {
            @Override
            public void onChange(DownloadItem item) {
                // Removes itself so this one-time setup runs once; if no row has this id, the
                // loaded result is invalid and the fragment removes itself instead of binding.
                item.removeChangeListener(this);
                if (!item.isValid()) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentTaskDetails.this).commit();
                    return;
                }

                progress = item.getProgress();
                bindTask(item);
                // From here on the fragment's own onChange rebinds on every later change; the
                // receiver is registered only now, so reports arriving before the first load are
                // not handled.
                task.addChangeListener(FragmentTaskDetails.this);

                LocalBroadcastManager.getInstance(getContext()).registerReceiver(reportReceiver, new IntentFilter("reportKey"));
            }
        });

        // Queries across the link field: it finds the first DownloadTask whose "tasks" list
        // contains an item with this id.
        chunkTask = realm.where(DownloadTask.class).equalTo("tasks.id", getArguments().getInt("id")).findFirstAsync();
        chunkTask.addChangeListener(new RealmChangeListener<DownloadTask>() {
            @Override
            public void onChange(DownloadTask item) {
                // One-shot as well; the lasting chunkListener is attached only when an owning task
                // exists, and both of them just refresh the menu.
                item.removeChangeListener(this);
                if (item.isLoaded() && item.isValid()) {
                    updateMenu();
                    chunkListener = new RealmChangeListener<DownloadTask>() {
                        @Override
                        public void onChange(DownloadTask item) {
                            updateMenu();
                        }
                    };
                    chunkTask.addChangeListener(chunkListener);
                }
            }
        });

        return root;
    }

    @SuppressLint("SetTextI18n")
    public void bindTask(DownloadItem item) {
        if (!item.isValid())
            return;

        // Each of these returns early in the other layout: updateViews works only on phones and
        // updateMenu only on tablets.
        updateViews();
        updateMenu();
        if (toolbar != null)
            toolbar.setSubtitle(item.getName());

        pseudonymView.setText(item.getPseudonym());

        boolean hasNoLabel = StringUtils.isBlank(item.getLabel());
        // The label title and the label value share one visibility, hidden when the label is
        // blank.
        titleLabelView.setVisibility(hasNoLabel ? View.GONE : View.VISIBLE);
        labelView.setVisibility(titleLabelView.getVisibility());
        labelView.setText(item.getLabel());

        originalNameView.setText(item.getOriginalName());

        int state = item.getState();
        // State 1 shows "unknown" for resumability instead of the item's flag.
        resumableView.setText(state == 1 ?
                getString(R.string.unknown) : FormatUtils.formatYesNo(getContext(), item.isResumable()));
        // In state 3 the downloaded size is left to reportReceiver, which writes the live byte
        // count. States 5, 6, 7 and 8 show the content length; the others measure the size on
        // disk, which can throw when storage permission is missing.
        if (state != 3) {
            try {
                downloadedView.setText(Formatter.formatFileSize(getContext(),
                        state == 8 || state == 5 || state == 7 || state == 6 ?
                                item.getContentLength() : item.getDownloadedSize(getContext())));
            } catch (PermissionDeniedException e) {
                downloadedView.setText("Missing storage permission");
            }
        }
        fileTypeView.setText(FileCategory.getCategoryName(getContext(), item.getCategory()));

        urlView.setText(item.getUrl());
        saveDirView.setText(item.getSaveDir());
        tempDirView.setText(item.getTempDir());

        // The date uses the default locale's medium date format; the time follows the device's
        // 12/24-hour setting. formatted_date_time takes the time first and the date second.
        DateFormat dateFormat = DateFormat.getDateInstance();
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

        dateAddedView.setText(getString(R.string.formatted_date_time,
                timeFormat.format(item.getCreatedAt()), dateFormat.format(item.getCreatedAt())));

        expDateView.setText(item.parseExpiry() == null ? getString(R.string.unknown) :
                getString(R.string.formatted_date_time,
                        timeFormat.format(item.parseExpiry()), dateFormat.format(item.parseExpiry())));

        lastTriedView.setText(item.getStartedAt() == null ? "—" : getString(R.string.formatted_date_time,
                timeFormat.format(item.getStartedAt()), dateFormat.format(item.getStartedAt())));

        dateCompletedView.setText(item.getCompletedAt() == null ? "—" : getString(R.string.formatted_date_time,
                timeFormat.format(item.getCompletedAt()), dateFormat.format(item.getCompletedAt())));

        // A referrer gets the link colour, and with no referrer the text copies resumableView's
        // current colour so it looks like plain text.
        fromPageView.setTextColor(item.getReferrer() != null ? getResources().getColor(R.color.url_text_color) : resumableView.getCurrentTextColor());
        fromPageView.setText(item.getReferrer() != null ? item.getReferrer() : getString(R.string.unknown));
        // The error title and the message share one visibility, hidden when the message is blank.
        errorTitleView.setVisibility(StringUtils.isBlank(item.getErrorMessage()) ? View.GONE : View.VISIBLE);
        errorView.setVisibility(errorTitleView.getVisibility());
        errorView.setText(item.getErrorMessage());

        // Adds chunk rows once per view hierarchy; the count saved in the arguments keeps later
        // rebinds from adding them again.
        if (getArguments().getInt("chunks") < 1 && !item.getChunks().isEmpty()) {
            getArguments().putInt("chunks", item.getChunks().size());
            for (int i = 0; i < item.getChunks().size(); i++)
                addChunkRow(i);
        }

        // When bit 0x10 is clear and the state is not 3, each chunk state cell (id i + 20) shows
        // "Deleted" for state 8 or a dash otherwise. For example state 19 (0x13) has the bit set,
        // so its cells keep whatever the reports last wrote.
        if ((state & 0x10) == 0 && state != 3) {
            String message = state == 8 ? "Deleted" : "—";
            for (int i = 0; i < item.getChunks().size(); i++) {
                TextView sizeAmount = chunkTable.findViewById(i + 20);
                if (sizeAmount != null)
                    sizeAmount.setText(message);
            }
        }

        boolean isSegmented = item.isSegmented();
        // Segmented items show the part details and other items show the empty message; INVISIBLE
        // rather than GONE keeps the page's layout space.
        partContentLayout.setVisibility(isSegmented ? View.VISIBLE : View.INVISIBLE);
        emptyView.setVisibility(isSegmented ? View.INVISIBLE : View.VISIBLE);

        if (isSegmented) {
            // Scales the segment size by the progress taken as a fraction of 100, and the cast to
            // long drops any fractional byte.
            long downloaded = (long) (item.getSegment().getSize() * (item.getProgress() / 100));
            partDownloadedView.setText(FormatUtils.formatPercent(item.getProgress()) + " → " +
                    Formatter.formatFileSize(getContext(), downloaded));
            partNumberView.setText(String.format(Locale.US, "%d", item.getSegment().getPartNumber()));
            percentRangeView.setText(item.getSegment().getStartPercent() + "% — " + item.getSegment().getEndPercent() + "%");
            sizeRangeView.setText(String.format(Locale.US, "%s — %s",
                    Formatter.formatFileSize(getContext(), item.getSegment().getStartByte()),
                    Formatter.formatFileSize(getContext(), item.getSegment().getEndByte())));
        }
    }

    /**
     * Refreshes the phone summary card from the stored task and the progress field; tablets have
     * no card views, so it returns at once.
     */
    private void updateViews() {
        if (App.isTablet)
            return;

        int state = task.getState();

        taskTitleView.setText(task.getName());

        if (state == 8 || state == 5 || state == 6 || state == 7) {
            progress = 100f;
        }
        // The bar turns indeterminate in states 6 and 7, whenever bit 0x10 is set, and in state 3
        // while the content length is still 0.
        downloadProgress.setIndeterminate(state == 7 ||
                state == 6 || (state & 0x10) != 0 ||
                (task.getContentLength() == 0 && state == 3));
        downloadProgress.setProgress((int) progress);

        String statusText;

        // States 3, 4, 5 and 9 show status, percent and total size; states 2 and 8 show status and
        // size; with no content length both groups fall back to task_state_1. Any other state
        // shows only the status text.
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 9:
                statusText = task.getContentLength() > 0 ?
                        getString(R.string.task_state_3, TaskStatus.getStatusText(getContext(), state),
                                FormatUtils.formatPercent(progress), Formatter.formatFileSize(getContext(), task.getContentLength())) :
                        getString(R.string.task_state_1, TaskStatus.getStatusText(getContext(), state));
                break;
            case 2:
            case 8:
                statusText = task.getContentLength() > 0 ?
                        getString(R.string.task_state_2, TaskStatus.getStatusText(getContext(), state),
                                Formatter.formatFileSize(getContext(), task.getContentLength())) :
                        getString(R.string.task_state_1, TaskStatus.getStatusText(getContext(), state));
                break;
            default:
                statusText = TaskStatus.getStatusText(getContext(), state);
        }

        statusView.setText(statusText);
        // The open-file hint appears only in state 8; segmented items ask for the parts to be
        // joined first.
        openFileView.setVisibility(state == 8 ? View.VISIBLE : View.GONE);
        openFileView.setText(task.isSegmented() ? R.string.join_part_first : R.string.tap_open_file);

        // Only hides the pseudonym rows; nothing here shows them again once hidden.
        if (task.getPseudonym() == null) {
            pseudonymView.setVisibility(View.GONE);
            pseudonymTitleView.setVisibility(View.GONE);
        }

        // The chunk-progress line appears only in state 7 with a content length above 12582912.
        // Speed shows in state 3 or while that line shows, and ETA needs a known length in state 3
        // or the same condition.
        boolean isJoining = state == 7 && task.getContentLength() > 12582912;
        chunkProgressView.setVisibility(isJoining ? View.VISIBLE : View.GONE);
        speedView.setVisibility(state != 3 && !isJoining ? View.GONE : View.VISIBLE);
        etaView.setVisibility((task.getContentLength() > 0 && state == 3) || isJoining ? View.VISIBLE : View.GONE);
    }

    /**
     * Moving out of the private box asks for confirmation first, while moving in runs at once.
     */
    private void togglePrivateBox(boolean putting) {
        if (!putting) {
            new MaterialDialog.Builder(getContext())
                    .content(getResources().getQuantityString(R.plurals.move_out_private_task_warnings, 1))
                    .positiveText(R.string.move)
                    .negativeText(android.R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            moveTask(false);
                        }
                    })
                    .show();
        } else {
            moveTask(true);
        }
    }

    /**
     * Runs the move in an async Realm transaction. Realm objects are confined to their thread, so
     * the item is fetched again by id inside the transaction's own Realm rather than using the
     * UI-thread task. The Handler is created on the calling thread so a permission error can be
     * shown from the background block, and the one-element array carries the outcome to onSuccess.
     */
    private void moveTask(final boolean toPrivateBox) {
        final Context context = getContext();
        final Handler handler = new Handler();
        final boolean[] success = {true};
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                DownloadItem task = realm.where(DownloadItem.class)
                        .equalTo("id", getArguments().getInt("id"))
                        .findFirst();
                try {
                    if (toPrivateBox)
                        task.moveToPrivateBox(context);
                    else
                        task.moveOutOfPrivateBox(context);
                } catch (PermissionDeniedException e) {
                    FileUtils.showPermissionError(context, handler);
                    success[0] = false;
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Leaves the screen only if the move did not fail with a permission error and the
                // fragment is still attached to an activity.
                if (success[0]) {
                    Activity activity = getActivity();
                    if (activity != null)
                        activity.onBackPressed();
                }
            }
        });
    }

    /**
     * Tablet-only toolbar refresh, called from bindTask and from the owning task's listeners.
     */
    private void updateMenu() {
        if (!App.isTablet)
            return;

        boolean showActions = true;

        // An owning task of type 1 hides pause, resume, restart and edit and skips the state rules
        // below.
        if (chunkTask != null && chunkTask.isValid()) {
            showActions = chunkTask.getType() != 1;
            toolbar.getMenu().findItem(R.id.action_pause).setVisible(showActions);
            toolbar.getMenu().findItem(R.id.action_resume).setVisible(showActions);
            toolbar.getMenu().findItem(R.id.action_restart).setVisible(showActions);
            toolbar.getMenu().findItem(R.id.action_edit).setVisible(showActions);
        }

        // With state 3 the item counts as running: pause shows, while resume, restart and delete
        // hide. With state 8 restart, delete and open-file show, and pause and resume are forced
        // hidden further down.
        if (showActions && task.isValid()) {
            int state = task.getState();
            boolean isRunning = state == 3 ||
                    state == 6 || state == 7
                    || (state & 0x10) != 0;
            toolbar.getMenu().findItem(R.id.action_pause).setVisible(isRunning);
            toolbar.getMenu().findItem(R.id.action_resume).setVisible(!isRunning);
            boolean isComplete = state == 4 ||
                    state == 9 || state == 8;
            toolbar.getMenu().findItem(R.id.action_restart).setVisible(isComplete);
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(isComplete || !isRunning);
            toolbar.getMenu().findItem(R.id.action_edit).setVisible(StringUtils.arrayContains(TaskStatus.allStatusCodes, state));
            toolbar.getMenu().findItem(R.id.action_open_file).setVisible(state == 8);

            // A non-resumable item offers resume only in states 1, 2 and 5.
            if (!task.isResumable()) {
                toolbar.getMenu().findItem(R.id.action_resume).setVisible(state == 1
                        || state == 2 || state == 5);
            }

            if (state == 8) {
                toolbar.getMenu().findItem(R.id.action_pause).setVisible(false);
                toolbar.getMenu().findItem(R.id.action_resume).setVisible(false);
            }

            // Group levels 0 and 4 choose between the two private-box actions; any other level
            // removes both items from the menu rather than hiding them.
            if (task.getGroupLevel() == 0 || task.getGroupLevel() == 4) {
                toolbar.getMenu().findItem(R.id.action_move_to_private_box).setVisible(task.getGroupLevel() == 0);
                toolbar.getMenu().findItem(R.id.action_move_out_private_box).setVisible(task.getGroupLevel() == 4);
            } else {
                toolbar.getMenu().removeItem(R.id.action_move_to_private_box);
                toolbar.getMenu().removeItem(R.id.action_move_out_private_box);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pause:

                // Resumable items pause at once. A non-resumable item asks first and only in state
                // 3; in any other state pause does nothing.
                if (task.isResumable()) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                            .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE)
                            .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(task.getId()))));
                } else {
                    if (task.getState() == 3) {
                        new MaterialDialog.Builder(getContext())
                                .content(R.string.unresumable_task_warning)
                                .negativeText(android.R.string.cancel)
                                .positiveText(R.string.stop)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        LocalBroadcastManager.getInstance(dialog.getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                                                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.PAUSE)
                                                .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(task.getId()))));
                                    }
                                })
                                .show();
                    }
                }
                break;
            case R.id.action_resume:
                // Resume and restart do nothing at all without a network connection.
                if (!NetworkUtils.isNetworkAvailable(getContext()))
                    break;
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.DOWNLOAD)
                        .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(task.getId()))));
                break;
            case R.id.action_restart:
                if (!NetworkUtils.isNetworkAvailable(getContext()))
                    break;
                new MaterialDialog.Builder(getContext())
                        .content(R.string.content_redownload)
                        .positiveText(R.string.redownload)
                        .negativeText(android.R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Shows zero bytes right away, before the service's first report
                                // after the restart arrives.
                                downloadedView.setText(Formatter.formatFileSize(getContext(), 0));
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.REDOWNLOAD_TASK)
                                        .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(task.getId()))));
                            }
                        })
                        .show();
                break;
            case R.id.action_share:
                FileUtils.shareFile(getContext(), task.getDocumentFile(getContext()), task.getMimeType());
                break;
            case R.id.action_open_file:
                FileUtils.openFile(getContext(), task);
                break;
            case R.id.action_edit:
                // Editing is refused with a toast while FileUtils reports a file move in progress.
                if (FileUtils.isMoving) {
                    Toast.makeText(getContext(), R.string.a_file_moving, Toast.LENGTH_SHORT).show();
                    break;
                }
                new DialogEditTask.EditTaskState(task).show((BaseActivity) getActivity());
                break;
            case R.id.action_move_to_private_box:
                togglePrivateBox(true);
                break;
            case R.id.action_move_out_private_box:
                togglePrivateBox(false);
                break;
            case R.id.action_delete:
                // The one-element array lets the dialog callbacks share the checkbox choice, and
                // the id is taken as a plain int so the background transaction never reads the
                // managed object.
                final boolean[] deleteFileChecked = {false};
                final int taskId = task.getId();
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext())
                        .content(R.string.content_delete_task)
                        .negativeText(android.R.string.cancel)
                        .positiveText(R.string.delete)
                        .items(new CharSequence[]{getString(R.string.delete_downloaded_file)})
                        .alwaysCallMultiChoiceCallback()
                        .itemsCallbackMultiChoice(deleteFileChecked[0] ? new Integer[]{0} : null, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                deleteFileChecked[0] = which.length != 0;
                                return true;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                final BaseActivity activity = (BaseActivity) getActivity();
                                final Handler handler = new Handler();
                                final boolean[] success = {true};
                                // Cancels the task, and deletes the file when the option was
                                // checked, in an async transaction. A permission error is shown
                                // through the Handler and keeps the screen open.
                                realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        try {
                                            DownloadManager.cancelTasks(getContext(), realm, Collections.singletonList(taskId),
                                                    deleteFileChecked[0]);
                                        } catch (PermissionDeniedException e) {
                                            FileUtils.showPermissionError(activity, handler);
                                            success[0] = false;
                                        }
                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        // Pops back only while the activity is visible and the
                                        // cancel succeeded.
                                        if (activity.isVisible() && success[0])
                                            getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                });
                            }
                        });
                dialog.show();
                break;
        }

        return true;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onChange(DownloadItem item) {
        bindTask(item);
    }

    /**
     * Ad pause and resume follow the fragment; the ad exists only on phones.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    /**
     * Receives "reportKey" broadcasts, registered once the item has loaded. Reports for other ids,
     * or arriving after the item was deleted, are ignored. A report refreshes the downloaded size
     * and the part share, and on phones the card's progress, ETA, speed and chunk count; the
     * per-chunk states are applied even when no report is attached.
     */
    private final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("task_id", 0) == getArguments().getInt("id") && task.isValid()) {
                DownloadReport report = intent.getParcelableExtra("report");
                if (report != null) {
                    downloadedView.setText(Formatter.formatFileSize(getContext(), report.downloadedBytes));

                    if (task.isSegmented()) {
                        // The part share is passed as a percentage of the part size. For example,
                        // 5,000,000 of 20,000,000 bytes gives 25.
                        String info = FormatUtils.formatPercent((float) report.downloadedBytes * 100 / task.getSegment().getSize()) +
                                " → " + Formatter.formatFileSize(getContext(), report.downloadedBytes);
                        partDownloadedView.setText(info);
                    }

                    if (!App.isTablet) {
                        progress = report.progress;
                        updateViews();

                        // An empty ETA text shows "unknown", an empty speed text falls back to
                        // formatting the raw speed, and a missing part progress shows "0/" plus
                        // the chunk count.
                        etaView.setText(report.etaText.length() == 0 ?
                                context.getString(R.string.unknown) : report.etaText);

                        speedView.setText(TextUtils.isEmpty(report.speedText) ?
                                FormatUtils.formatSpeed(context, report.speed) : report.speedText);

                        chunkProgressView.setText(TextUtils.isEmpty(report.partProgress) ?
                                "0/" + task.getChunks().size() : report.partProgress);
                    }
                }

                // Chunk table cells are looked up by id: i + 1 holds the size, i + 20 the state
                DownloadReport.PartReport[] parts = (DownloadReport.PartReport[])
                        intent.getParcelableArrayExtra("ChunkState");
                if (parts != null) {
                    // findViewById returns null for indexes that have no row, and the caught
                    // NullPointerException skips those cells.
                    for (int i = 0; i < parts.length; i++) {
                        try {
                            TextView sizeAmount = chunkTable.findViewById(i + 1);
                            sizeAmount.setText(parts[i].message);

                            TextView sizeOffset = chunkTable.findViewById(i + 20);
                            sizeOffset.setText(parts[i].status);
                        } catch (NullPointerException ignored) {
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reportReceiver);
        if (task.isValid())
            task.removeChangeListener(this);
        if (chunkTask != null && chunkListener != null)
            chunkTask.removeChangeListener(chunkListener);
        realm.close();
        if (adView != null)
            adView.destroy();
        super.onDestroyView();
    }

    @SuppressLint("SetTextI18n")
    private void addChunkRow(int chunkNumber) {
        int padding = (int) ViewUtils.dpToPx(5, getContext());
        TableRow row = new TableRow(getContext());
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setPadding(padding, padding, padding, padding);
        row.setId(chunkNumber + 51);
        int cellPadding = getResources().getDimensionPixelOffset(R.dimen.cell_padding);
        Typeface font = ResourcesCompat.getFont(getContext(), R.font.hind_vadodara);

        TextView chunkIndex = new TextView(getContext());
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        chunkIndex.setLayoutParams(params1);
        chunkIndex.setTextColor(DialogUtils.resolveColor(getContext(), android.R.attr.textColorPrimary));
        chunkIndex.setPadding(cellPadding, 0, cellPadding, 0);
        chunkIndex.setTypeface(font);
        chunkIndex.setText(String.format(Locale.US, "%d", chunkNumber + 1));

        row.addView(chunkIndex);

        TextView sizeAmount = new TextView(getContext());
        sizeAmount.setId(chunkNumber + 1);
        TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        sizeAmount.setLayoutParams(params2);
        sizeAmount.setPadding(cellPadding, 0, cellPadding, 0);
        sizeAmount.setTypeface(font);

        try {
            long chunkSize = FileUtils.getFileSize(getContext(), task.getTempDir(), task.getChunks().get(chunkNumber).getIndexText());
            sizeAmount.setText(task.getState() == 8 ? "—" : Formatter.formatFileSize(getContext(), chunkSize));
        } catch (PermissionDeniedException e) {
            sizeAmount.setText("Missing storage permission");
        }

        row.addView(sizeAmount);

        TextView sizeOffset = new TextView(getContext());
        sizeOffset.setId(chunkNumber + 20);
        TableRow.LayoutParams params3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        sizeOffset.setLayoutParams(params3);
        sizeOffset.setPadding(cellPadding, 0, cellPadding, 0);
        sizeOffset.setTypeface(font);
        sizeOffset.setText("—");

        row.addView(sizeOffset);

        chunkTable.addView(row);
    }

    /**
     * Pager adapter over three pages built once in the constructor: instantiateItem attaches the
     * stored page and destroyItem detaches it, so each page is reused rather than rebuilt, and a
     * page is its own key object.
     */
    private class TaskDetailsAdapter extends PagerAdapter {
        final String[] titles;
        final List<ViewGroup> pages;

        TaskDetailsAdapter(ViewGroup root) {
            titles = new String[]{getString(R.string.general), getString(R.string.chunks), getString(R.string.part)};
            pages = new ArrayList<>(3);

            ViewGroup layoutGeneral = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_task_detail_general, root, false);
            pages.add(layoutGeneral);

            ViewGroup layoutChunk = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_task_detail_chunks, root, false);
            pages.add(layoutChunk);

            ViewGroup layoutPart = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_task_detail_parts, root, false);
            pages.add(layoutPart);

            CheckableLinearLayout taskContentLayout = layoutGeneral.findViewById(R.id.layout_task_content);
            // Tablets drop the summary card and the ad area. Phones drop the fragment's toolbar,
            // the drag handle and the tablet list pointer, show the card as checked and raised,
            // and load the ad.
            if (App.isTablet) {
                taskContentLayout.setVisibility(View.GONE);
                layoutGeneral.removeView(taskContentLayout);

                View admobArea = layoutChunk.findViewById(R.id.ad_area);
                admobArea.setVisibility(View.GONE);
                layoutChunk.removeView(admobArea);
            } else {
                root.removeView(root.findViewById(R.id.toolbar));

                layoutGeneral.removeView(layoutGeneral.findViewById(R.id.handle_order));

                taskContentLayout.removeView(taskContentLayout.findViewById(R.id.tablet_list_pointer));
                taskContentLayout.setChecked(true);
                ViewUtils.setElevationDp(taskContentLayout, 2);
                taskContentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the card opens the file only in state 8, and a pseudonymous item
                        // asks to be moved out of the private box first.
                        if (task.getState() == 8) {
                            if (task.getPseudonym() == null) {
                                FileUtils.openFile(getContext(), task);
                            } else {
                                Toast.makeText(view.getContext(), R.string.please_move_out_private, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                taskTitleView = taskContentLayout.findViewById(android.R.id.title);
                priorityView = taskContentLayout.findViewById(R.id.priority);
                statusView = taskContentLayout.findViewById(R.id.status_download);
                speedView = taskContentLayout.findViewById(R.id.speed);
                etaView = taskContentLayout.findViewById(R.id.eta);
                openFileView = taskContentLayout.findViewById(R.id.tv_open_file);
                downloadProgress = taskContentLayout.findViewById(R.id.progress_download);
                chunkProgressView = taskContentLayout.findViewById(R.id.chunk_progress);

                adView = layoutChunk.findViewById(R.id.adView);
                adView.loadAd(new AdRequest.Builder().build());
            }

            // TYPE GENERAL

            fromPageView = layoutGeneral.findViewById(R.id.tv_from_page);
            pseudonymView = layoutGeneral.findViewById(R.id.tv_pseudonym);
            pseudonymTitleView = layoutGeneral.findViewById(R.id.tv_pseudonym_title);
            titleLabelView = layoutGeneral.findViewById(R.id.title_label);
            labelView = layoutGeneral.findViewById(R.id.tv_label);
            originalNameView = layoutGeneral.findViewById(R.id.tv_ori_name);
            resumableView = layoutGeneral.findViewById(R.id.tv_resumable);
            downloadedView = layoutGeneral.findViewById(R.id.tv_downloaded);
            fileTypeView = layoutGeneral.findViewById(R.id.tv_file_type);
            urlView = layoutGeneral.findViewById(R.id.tv_url);
            saveDirView = layoutGeneral.findViewById(R.id.tv_save_dir);
            tempDirView = layoutGeneral.findViewById(R.id.tv_temp_dir);
            expDateView = layoutGeneral.findViewById(R.id.tv_exp_date);
            dateAddedView = layoutGeneral.findViewById(R.id.tv_date_added);
            lastTriedView = layoutGeneral.findViewById(R.id.tv_last_tried);
            dateCompletedView = layoutGeneral.findViewById(R.id.tv_date_completed);
            errorTitleView = layoutGeneral.findViewById(R.id.title_error);
            errorView = layoutGeneral.findViewById(R.id.tv_error);

            // TYPE CHUNKS
            chunkTable = layoutChunk.findViewById(R.id.table_layout);
            chunkTableHeader = layoutChunk.findViewById(R.id.table_header);

            // TYPE PART
            partNumberView = layoutPart.findViewById(R.id.tv_part_number);
            partDownloadedView = layoutPart.findViewById(R.id.tv_part_downloaded);
            percentRangeView = layoutPart.findViewById(R.id.tv_percent_range);
            sizeRangeView = layoutPart.findViewById(R.id.tv_size_range);
            emptyView = layoutPart.findViewById(R.id.tv_empty);
            partContentLayout = layoutPart.findViewById(R.id.layout_part_content);

            // A tap opens the referrer in the browser when the context is MainActivity and copies
            // it elsewhere; a long press always copies. Returning true consumes the long press so
            // the tap handler does not run as well.
            fromPageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (task.getReferrer() != null) {
                        if (v.getContext() instanceof MainActivity) {
                            ((MainActivity) v.getContext()).navigator.openBrowser(task.getReferrer());
                        } else {
                            StringUtils.copyToClipboard(v.getContext(), task.getReferrer(), task.getPseudonym());
                            Toast.makeText(v.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            fromPageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (task.getReferrer() != null) {
                        StringUtils.copyToClipboard(v.getContext(), task.getReferrer(), task.getPseudonym());
                        Toast.makeText(v.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

            // Inter-word justification needs API 26 or newer; older versions keep the default
            // layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                urlView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup view = pages.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
