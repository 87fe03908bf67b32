/*
 * Sits between an incoming download request and the download service, showing whichever dialog the
 * service's reply calls for. onCreate either shows a new-task dialog passed in the intent or, for
 * an http(s) data URI, checks the battery limit and the blocked-site list on a fresh start. If
 * those pass, it shows a "connecting" progress dialog and sends the URL to DownloadService, by
 * local broadcast if the service is running or by starting it otherwise. The service replies on
 * the local action "DialogActivity.ACTION", and the receiver dismisses the progress dialog, stores
 * the tasks it carries and branches on an action code. The Realm instance and receiver are set up
 * only after the early-exit checks and are released in onDestroy.
 */
package com.daltano.wdm.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.service.DownloadService;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DialogActivity extends BaseActivity implements com.afollestad.materialdialogs.folderselector.FolderChooserDialog.FolderCallback {

    public static final Uri HTTP_URL = Uri.parse("http://example.com/wdm.zip"),
            HTTPS_URL = Uri.parse("https://example.com/wdm.zip"),
            FTP_URL = Uri.parse("ftp://example.com/wdm.zip");

    /**
     * Filled only by the receiver from broadcast extras; a field keeps its previous value when a
     * later broadcast lacks that extra.
     */
    private DownloadItem task, newlyTask, oldTask;
    private Realm realm;
    private MaterialDialog progressDialog;

    /**
     * Delivered by LocalBroadcastManager on the main thread, so it can build dialogs and read the
     * UI-thread realm directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (intent.hasExtra("Task")) {
                task = intent.getParcelableExtra("Task");
            }
            if (intent.hasExtra("newly_task"))
                newlyTask = intent.getParcelableExtra("newly_task");
            if (intent.hasExtra("old_task_id"))
                oldTask = realm.where(DownloadItem.class).equalTo("id", intent.getIntExtra("old_task_id", 0)).findFirst();

            // Code 1 shows the error, 3 offers to resume an identical older task and 2 opens the
            // new-task flow; any other value, including the default 0, only dismisses the progress
            // dialog and leaves the activity open.
            switch (intent.getIntExtra("action", 0)) {
                case 1:
                    showErrorDialog();
                    break;

                case 3:
                    showResumeDialog();
                    break;

                case 2:
                    // With browser auto-download on, the task is treated as already started, so
                    // the activity just closes after a toast instead of asking for details.
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download_browser", false)) {
                        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
                        finish();
                    } else
                        new DialogNewTask.NewTaskArgs().fromTask(task, context).showIn(DialogActivity.this);
                    break;
            }
        }
    };

    @Override
    public void onFolderChooserDismissed(com.afollestad.materialdialogs.folderselector.FolderChooserDialog dialog) {
    }

    /**
     * Relies on the new-task dialog having been added under the tag "DialogNewTask"; the chosen
     * folder's absolute path becomes its download directory.
     */
    @Override
    public void onFolderSelection(com.afollestad.materialdialogs.folderselector.FolderChooserDialog dialog, File file) {
        ((DialogNewTask) getSupportFragmentManager().findFragmentByTag("DialogNewTask")).setDirectory(file.getAbsolutePath());
    }

    /**
     * Reads the task stored by the last broadcast; with autoDismiss off, only the OK button closes
     * the dialog, and it also finishes the activity.
     */
    private void showErrorDialog() {
        new MaterialDialog.Builder(this)
                .content("Error: " + task.getErrorMessage() + "\nURL: " + task.getUrl())
                .positiveText(android.R.string.ok).canceledOnTouchOutside(false).autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                }).show();
    }

    private void showResumeDialog() {
        // The id is copied into a final int because the async transaction runs on another thread
        // with its own Realm, where the UI-thread managed object cannot be used.
        final int taskId = oldTask.getId();
        new MaterialDialog.Builder(this).autoDismiss(false).canceledOnTouchOutside(false)
                .positiveText(R.string.resume).negativeText(android.R.string.no)
                .content(getString(R.string.content_identical_task,
                        newlyTask.getFullFileName(),
                        oldTask.getFullFileName()))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Re-reads the old row through the transaction's Realm so it can
                                // be modified there.
                                DownloadItem task = realm.where(DownloadItem.class).equalTo("id", taskId).findFirst();
                                // Keeps the old row but moves it to state 4 and points it at the
                                // new request's URL, so the earlier download continues from the
                                // new link.
                                task.setState(4);
                                task.setUrl(newlyTask.getUrl());
                                // The new task is discarded in this branch, so its id is handed
                                // back to the generator.
                                DownloadManager.idGenerator.releaseTaskIds(new Integer[]{newlyTask.getId()});
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // Runs only after the transaction commits, so the service sees the
                                // updated row when asked to download that id.
                                LocalBroadcastManager.getInstance(DialogActivity.this)
                                        .sendBroadcast(new Intent("receive_task_from_activity_to_service")
                                                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.DOWNLOAD)
                                                .putIntegerArrayListExtra("task_id", new ArrayList<>(Collections.singletonList(taskId))));
                                finish();
                            }
                        });
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Dismissed by hand because autoDismiss is off; the new request then goes through
                // the normal new-task dialog as a separate download.
                dialog.dismiss();
                new DialogNewTask.NewTaskArgs().fromTask(newlyTask, DialogActivity.this).showIn(DialogActivity.this);
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);

        // An intent that already carries new-task arguments skips every check and never opens
        // Realm or registers the receiver.
        DialogNewTask.NewTaskArgs newTaskArgs = getIntent().getParcelableExtra("DialogNewTask");
        if (newTaskArgs != null) {
            newTaskArgs.showIn(this);
            return;
        }

        Uri data = getIntent().getData();
        // Only data strings starting with "http" (which includes "https") count; any other scheme
        // gives a null url and nothing is sent to the service.
        String url = (data != null && data.toString().startsWith("http")) ? data.toString() : null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The checks run only on a fresh start, not when the activity is recreated after a
        // configuration change.
        if (savedInstanceState == null) {

            // check battery level limit
            if (pref.getBoolean("enable_battery_limit", false)
                    && !DownloadManager.isCharging(this)
                    && DownloadManager.getBatteryLevel(this) <= pref.getInt("level_battery_limit", 15)) {
                // For example, with the limit enabled, the device not charging and the level at 15
                // against the default limit of 15, the app shuts down here.
                Toast.makeText(this, R.string.app_has_terminated, Toast.LENGTH_SHORT).show();
                sendShutdownBroadcast();
                return;
            }

            // check blocked urls
            if (url != null) {
                try {
                    // The stored set holds exact URLs and prefix patterns ending in '*'.
                    Set<String> blockedSites = pref.getStringSet("blocked_sites", new HashSet<String>());
                    if (blockedSites.contains(url)) {
                        Toast.makeText(this, R.string.detected_blocked_url, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    for (String site : blockedSites) {
                        if (site.endsWith("*"))
                            if (url.startsWith(site.substring(0, site.lastIndexOf('*')))) {
                                Toast.makeText(this, R.string.detected_blocked_url, Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                    }
                } catch (ClassCastException cce) {
                    // A non-set value under this key raises ClassCastException; it is replaced
                    // with an empty set, and this launch continues unblocked.
                    pref.edit().remove("blocked_sites").putStringSet("blocked_sites", new HashSet<String>()).apply();
                }
            }
        }

        // realm stays null on every early return above, which is why onDestroy checks it.
        realm = Realm.getDefaultInstance();
        // Registered before the request is sent so the service's reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("DialogActivity.ACTION"));
        // On recreation the request is not resent and the progress dialog is not shown again.
        if (savedInstanceState == null && url != null) {
            // Not cancelable by back or touch; the Cancel button closes the whole activity.
            progressDialog = new MaterialDialog.Builder(this).content(R.string.connecting_to_server)
                    .progress(true, 0).cancelable(false).canceledOnTouchOutside(false)
                    .positiveText(android.R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    }).show();
            // The static running flag chooses between talking to a live service and starting it
            // with the same extras.
            if (DownloadService.running)
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("receive_task_from_activity_to_service")
                        .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.CONNECT_FROM_BROWSER)
                        .putExtra("url", url));
            else startService(new Intent(this, DownloadService.class)
                    .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.CONNECT_FROM_BROWSER)
                    .putExtra("url", url));
        }
    }

    @Override
    protected void onDestroy() {
        // Called even after an early return from onCreate, when the receiver was never registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (realm != null) realm.close();
        super.onDestroy();
    }
}
