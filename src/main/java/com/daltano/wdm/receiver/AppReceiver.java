/*
 * Handles broadcasts that start scheduled downloads, and on boot hands schedule restoring to
 * DownloadManager. For a schedule, an async Realm transaction marks its DownloadQueue inactive and
 * records whether it wraps a single item or a queue. The success callback then runs doSchedule.
 * doSchedule checks the battery and network preferences, may switch on Wi-Fi or mobile data and
 * check again after a delay, and then starts DownloadService or reports a failure. A failure shows
 * a toast while an app activity is in the foreground, otherwise a notification that opens the
 * schedule detail.
 */
package com.daltano.wdm.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.daltano.wdm.R;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.service.DownloadService;
import com.daltano.wdm.util.NetworkUtils;

import io.realm.Realm;

public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing extra gives 0, which means "no schedule", so other broadcasts fall through to
        // the boot-action check.
        final int scheduleId = intent.getIntExtra("scheduleId", 0);

        if (scheduleId != 0) {
            // One-element arrays let the anonymous transaction store results that the success
            // callback reads later, since captured locals must be final.
            final boolean[] hasTask = { true };
            final int[] resultId = {0 };

            final Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    DownloadQueue downloadQueue = realm.where(DownloadQueue.class).equalTo("id", scheduleId).findFirst();
                    downloadQueue.setActive(false);
                    hasTask[0] = downloadQueue.getItem() != null;
                    // Example: a schedule wrapping item 42 gives hasTask true and resultId 42,
                    // while a schedule on a queue gives hasTask false and that queue's id.
                    resultId[0] = hasTask[0] ? downloadQueue.getItem().getId() : downloadQueue.getQueue().getId();
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    realm.close();
                    // Runs only after the transaction has committed, so the schedule is already
                    // marked inactive when the checks start.
                    doSchedule(context, hasTask[0], scheduleId, resultId[0]);
                }
            });
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            DownloadManager.restoreSchedulesOnBoot(context, getClass());
        }
    }

    /**
     * asTask says whether id is an item id or a queue id; both are only passed on to failure
     * notifications. The battery check comes before the network checks, and each failure returns
     * early.
     */
    private void doSchedule(final Context context, final boolean asTask, final int scheduleId, final int id) {
        Log.d("AppReceiver", "doSchedule: checking requirements " + scheduleId);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // needRecheck is set whenever the code has just asked for a connection it must wait for.
        boolean isWifi, needRecheck = false;

        // Example: with the limit enabled, the device not charging and the default limit of 15, a
        // level of exactly 15 fails because the comparison is inclusive. Charging always passes
        // this check.
        if (prefs.getBoolean("enable_battery_limit", false)
                && !DownloadManager.isCharging(context)
                && DownloadManager.getBatteryLevel(context) <= prefs.getInt("level_battery_limit", 15)) {
            showFailureNotification(context, asTask, scheduleId, id,
                    context.getString(R.string.low_batt) + ".");
            return;
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi is required when wifi_only is set or sch_network_type is "wifi"; "wifi" is also
        // the default when the preference is unset.
        if (!prefs.getBoolean("use_any_avail_network", false)) {
            isWifi = prefs.getBoolean("wifi_only", false)
                    || prefs.getString("sch_network_type", "wifi").equals("wifi");

            if (isWifi && !NetworkUtils.isWifiConnected(context)) {
                // Without a Wi-Fi connection the start waits for a delayed recheck, also while
                // Wi-Fi is on with no saved network (-1 means none) to join.
                needRecheck = true;
                if (!wifiManager.isWifiEnabled()) {
                    needRecheck = true;
                    wifiManager.setWifiEnabled(true);
                }

                int netId = prefs.getInt("sch_wifi_ssid_net_id", -1);
                if (netId != -1) {
                    needRecheck = true;
                    wifiManager.enableNetwork(netId, true);
                }
            } else if (!isWifi && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // If mobile data cannot be switched on, the schedule fails at once instead of
                // waiting.
                if (!NetworkUtils.setMobileDataEnabled(context, true)) {
                    showFailureNotification(context, asTask, scheduleId, id,
                            context.getString(R.string.no_network) + ".");
                    return;
                }
                needRecheck = true;
            }
        } else {
            // In this branch needRecheck stays false, so the isWifi value never reaches the
            // delayed check.
            isWifi = false;
            if (!NetworkUtils.isNetworkAvailable(context)) {
                showFailureNotification(context, asTask, scheduleId, id,
                        context.getString(R.string.no_network) + ".");
                return;
            }
        }

        if (!needRecheck) {
            Log.d("AppReceiver", "doSchedule: starting scheduleId " + scheduleId);
            startScheduleNow(context, scheduleId);
        } else {
            // give the network time to come up before checking again
            final boolean isWifiTemp = isWifi;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // && binds tighter than ||, so Wi-Fi schedules need a Wi-Fi connection and all
                    // other schedules need a mobile connection.
                    if (isWifiTemp && NetworkUtils.isWifiConnected(context)
                            || !isWifiTemp && NetworkUtils.isMobileConnected(context)) {
                        Log.d("AppReceiver", "doSchedule: starting scheduleId " + scheduleId);
                        startScheduleNow(context, scheduleId);
                    } else {
                        showFailureNotification(context, asTask, scheduleId, id,
                                context.getString(R.string.no_network) + ".");
                    }
                }
            };
            // The Handler is bound to the current thread's looper and checks only once, after
            // 25000 ms (25 s); there are no later retries.
            new Handler().postDelayed(run, 25000);
        }
    }

    private void startScheduleNow(Context context, int scheduleId) {
        // The cast picks the Parcelable overload of putExtra for the SCHEDULE_NOW action.
        context.startService(new Intent(context, DownloadService.class)
                .putExtra("scheduleId", scheduleId)
                .putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.SCHEDULE_NOW));
    }

    private void showFailureNotification(Context context, boolean isTask, int scheduleId, int id, String message) {
        // Every failure uses notification id -3, so a new failure replaces the previous one
        // instead of adding another.
        showScheduleNotification(context, isTask, scheduleId, id,
                context.getString(R.string.failed_run_sch) + " " + message, -3);
    }

    private void showScheduleNotification(Context context, boolean isTask, int scheduleId, int id, String message, int notificationId) {
        // foreground is a shared static flag; while it is true the toast shows only the generic
        // failed_run_sch text.
        if (BaseActivity.foreground) {
            Toast.makeText(context, R.string.failed_run_sch, Toast.LENGTH_SHORT).show();
        } else {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time. CLEAR_TOP | SINGLE_TOP brings an existing MainActivity forward
            // instead of stacking a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class)
                            .setAction("open_detail_schedule")
                            .putExtra("asTask", isTask)
                            .putExtra("schedule_id", scheduleId)
                            .putExtra("id", id)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // "com.daltano.wdm.task" is the channel id; auto-cancel removes the notification when
            // it is tapped.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "com.daltano.wdm.task")
                    .setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.schedule)).setContentText(message)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOnlyAlertOnce(true);
            NotificationManagerCompat.from(context).notify(notificationId, notification.build());
        }
    }
}
