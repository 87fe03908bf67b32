/*
 * Runs as a foreground service that owns a DownloadManager and keeps one ongoing notification, id
 * -1, showing global speed and counts of queued and active work. It turns DownloadManager events
 * into toasts, local broadcasts and completion notifications. Commands arrive either through
 * onStartCommand or as local broadcasts on "receive_task_from_activity_to_service", and both paths
 * are dispatched by taskReceiver to DownloadManager methods. Two async Realm queries feed
 * activeTaskCount and queuedCount, which updateNotification writes into the notification and into
 * idleState. After each completion, failure or error, shutdownIfIdle combines idleState with fresh
 * Realm counts to decide whether the service stops itself.
 */
package com.daltano.wdm.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.daltano.wdm.R;
import com.daltano.wdm.activity.BaseActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.PreferenceDefaults;
import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.activity.PrivateBoxActivity;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.DiskSpaceAllocator;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.core.report.listener.DownloadEventListener;
import com.daltano.wdm.core.report.listener.ItemStateListener;
import com.daltano.wdm.core.scheduler.TxtReader;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.TwoValueTracker;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DownloadService extends Service implements DiskSpaceAllocator.SpeedListener, ItemStateListener {
  /**
   * Set true in onCreate and false in onDestroy; volatile so threads other than the main one see
   * the change.
   */
  public static volatile boolean running;
  public static int labelSortChoice;
  /**
   * These maps are static, so they outlive any single service instance. Only the task, queue and
   * schedule maps have getters here.
   */
  private static SparseIntArray taskSortChoices = new SparseIntArray(5);
  private static SparseIntArray queueSortChoices = new SparseIntArray(4);
  private static SparseIntArray scheduleSortChoices = new SparseIntArray(2);
  private static SparseIntArray idlePriorityMap = new SparseIntArray(8);
  private DownloadManager downloadManager;
  private NotificationCompat.Builder notificationBuilder;
  private PowerManager.WakeLock wakeLock;
  private Handler handler;
  /**
   * Written by the Realm change listeners in observeTasks and read by updateNotification; both
   * start at 0 until the async queries first deliver.
   */
  private int activeTaskCount, queuedCount;
  /**
   * Set only when onStartCommand starts a schedule, and cleared by restoreNetworkState.
   */
  private boolean scheduleTriggered;

  /**
   * Handed to the DownloadManager constructor in onCreate, so every method here runs on whatever
   * thread DownloadManager reports from; UI feedback goes through handler-posted toasts or local
   * broadcasts.
   */
  private final DownloadEventListener downloadCallback = new DownloadEventListener() {
    @Override public void onQueueCompleted(DownloadTask queue) {
      // The toast gets the queue name plus two counts of the queue's items, those in state 8 and
      // those in state 9, counted by Realm queries at the moment the queue completes.
      StringUtils.postToast(handler, getContext(), getString(R.string.queue_completed, queue.getName(),
          queue.getItems().where()
              .equalTo("state", 8)
              .count(),
          queue.getItems().where()
              .equalTo("state", 9)
              .count()), Toast.LENGTH_LONG);
    }

    @Override public void onReportReady(DownloadReport connectionReport) {
      // Reuses buildPartsIntent, so the full-report broadcast also carries the formatted part
      // array under "ChunkState"; receivers of "reportKey" tell downloads apart by "task_id".
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
          buildPartsIntent(connectionReport.downloadId, connectionReport.parts)
              .putExtra("report", connectionReport));
    }

    @Override public void onReportUpdated(DownloadReport connectionReport) {
      Intent progressIntent = new Intent("reportKey")
          .putExtra("task_id", connectionReport.downloadId)
          .putExtra("report", connectionReport);
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(progressIntent);
    }

    @Override public void onPartsUpdated(int downloadId, DownloadReport.PartReport[] parts) {
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(buildPartsIntent(downloadId, parts));
    }

    // Mutates each PartReport in place, storing a readable size of its bytes in message before the
    // array is parcelled, so receivers need no formatting of their own.
    Intent buildPartsIntent(int downloadId, DownloadReport.PartReport[] parts) {
      for (DownloadReport.PartReport part : parts)
        part.message = Formatter.formatFileSize(getContext(), part.bytes);
      return new Intent("reportKey").putExtra("task_id", downloadId)
          .putExtra("ChunkState", parts);
    }

    @Override public void onTaskPaused(DownloadItem task) {}

    @Override public void onTaskStarted(DownloadItem task) {
      Log.d("--------", "onDownloadStarted");
    }

    // Feedback is chosen by the notify_completed string set; snackbar, toast, notification and
    // vibration are checked independently, so several can fire for one task.
    @Override public void onTaskCompleted(DownloadItem task) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
      Set<String> completedTypes = prefs
          .getStringSet("notify_completed", PreferenceDefaults.getNotifyCompletedTypes());
      // A snackbar is only requested when one of the two activities is resumed and the file still
      // exists.
      if (completedTypes.contains("snackbar")
          && (MainActivity.resumed || PrivateBoxActivity.isResumed) && !task.isFileMissing()) {
        // let the visible activity show a snackbar; storage type 4 is the private box
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(task.getGroupLevel() == 4 ? "private_box_snackbar"
            : "main_activity").putExtra("uri", task.getSaveDir() + "/" + task.getDestinationName())
            .putExtra("name", task.getFullFileName())
            .putExtra("action", "task_completed")
            .putExtra("mime", task.getMimeType()));
      }
      // Depends only on MainActivity, so with the private box screen resumed both the snackbar
      // broadcast and this toast can appear.
      if (completedTypes.contains("toast") && !MainActivity.resumed) {
        StringUtils
            .postToast(handler, getContext(), getString(R.string.downloaded_successfully,
                task.getFullFileName()), Toast.LENGTH_SHORT);
      }
      // Private box items get neither a notification nor a vibration here.
      if (task.getGroupLevel() != 4) {
        if (completedTypes.contains("notification")) {
          Intent openIntent = FileUtils.getOpenFileIntent(getContext(),
              task.getDocumentFile(getContext()));
          // Falls back to MainActivity's task detail when the file is gone or no installed app
          // resolves the open intent; otherwise, when auto_open_file_on_complete is set, the file
          // is opened at once as well as being reachable from the notification.
          if (task.isFileMissing()
              || openIntent.resolveActivity(getPackageManager())
              == null) {
            // open main activity
            openIntent = new Intent(getContext(), MainActivity.class)
                .setAction("open_detail_task")
                .setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("task_id", task.getId());
          } else if (downloadManager.prefs
              .getBoolean("auto_open_file_on_complete", false)) {
            startActivity(openIntent);
          }
          // PendingIntents with request code 0 and an equal intent are shared by the platform, and
          // FLAG_UPDATE_CURRENT rewrites their extras with this task's.
          PendingIntent pendingIntent = PendingIntent
              .getActivity(getContext(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

          // Posted under the task id, so each task gets its own notification and a repeat
          // completion of the same task replaces it; the sound comes from the sound_uri
          // preference.
          NotificationCompat.Builder notification = new NotificationCompat.Builder(getContext(),
              "com.daltano.wdm.task").setSmallIcon(R.mipmap.ic_launcher)
              .setAutoCancel(true)
              .setOngoing(false)
              .setOnlyAlertOnce(true)
              .setContentIntent(pendingIntent)
              .setWhen(System.currentTimeMillis())
              .setContentTitle(task.getFullFileName())
              .setSound(Uri.parse(prefs.getString("sound_uri",
                  "content://settings/system/notification_sound")), AudioManager.STREAM_NOTIFICATION)
              .setContentText(getString(R.string.completed) + " \u2014 " + Formatter
                  .formatFileSize(getContext(), task.getContentLength()))
              .setTicker(getString(R.string.downloaded_successfully,
                  task.getFullFileName()));
          if (completedTypes.contains("vibration"))
            notification.setVibrate(new long[] { 200 });

          ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
              .notify(task.getId(), notification.build());
        } else if (completedTypes.contains("vibration")) {
          // Without the notification type, vibration alone is done directly for 200 ms, only if
          // the device reports a vibrator.
          Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          if (vb.hasVibrator()) vb.vibrate(200);
        }
      }
      // Every completion, failure or error re-checks whether the service may stop itself.
      shutdownIfIdle();
    }

    @Override public void onTaskRemoved(DownloadItem task) {}

    @Override public void onTaskFailed(DownloadTask queue, DownloadItem task, String message) {
      // Shows the message alone, whereas onTaskError prefixes the file name.
      StringUtils.postToast(handler, getBaseContext(), message, Toast.LENGTH_LONG);
      shutdownIfIdle();
    }

    @Override public void onTaskError(DownloadItem task, String message) {
      StringUtils.postToast(handler, getBaseContext(),
          task.getFullFileName() + " " + message, Toast.LENGTH_LONG);
      shutdownIfIdle();
    }

    @Override public void onRebuildStarted(DownloadItem task) {}

    @Override public void onTaskMessage(DownloadItem task, String message) {}

    @Override public void onTaskStateChanged(DownloadItem task, int chunkCount) {}
  };

  /**
   * Dispatches on the ActionType parcelable stored under the same key as the broadcast action;
   * intents without it are ignored. Also called directly from onStartCommand. Id lists are read
   * from "task_id", "queue_id" or "schedule_id" depending on the action.
   */
  private final BroadcastReceiver taskReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      ActionType actionType = intent.getParcelableExtra("receive_task_from_activity_to_service");
      if (actionType == null) return;
      ArrayList<Integer> ids;
      switch (actionType) {

        case DOWNLOAD:
          ids = intent.getIntegerArrayListExtra("task_id");
          downloadManager.startTasks(ids);
          break;

        case PAUSE:
          ids = intent.getIntegerArrayListExtra("task_id");
          downloadManager.stopTasks(ids);
          break;

        case REDOWNLOAD_TASK:
          ids = intent.getIntegerArrayListExtra("task_id");
          downloadManager.queueTasks(ids);
          break;

        case START_QUEUE:
          ids = intent.getIntegerArrayListExtra("queue_id");
          downloadManager.loadQueues(ids);
          break;

        case PAUSE_QUEUE:
          ids = intent.getIntegerArrayListExtra("queue_id");
          downloadManager.pauseQueues(ids);
          break;

        case PAUSE_ALL_QUEUE:
          downloadManager.stopQueues();
          break;

        case REDOWNLOAD_QUEUE:
          ids = intent.getIntegerArrayListExtra("queue_id");
          downloadManager.redownloadQueue(ids, intent.getBooleanExtra("downloadCompletedItem",
              false));
          break;

        case SCHEDULE_NOW:
          ids = intent.getIntegerArrayListExtra("schedule_id");
          downloadManager.rescheduleTasks(ids);
          break;

        case STOP_SCHEDULE:
          ids = intent.getIntegerArrayListExtra("schedule_id");
          downloadManager.stopSchedulesById(ids);
          break;

        case STOP_ALL_SCHEDULE:
          downloadManager.stopSchedules();
          break;

        case PAUSE_ALL_TASK:
          downloadManager.interruptAll();
          break;

        case ADD_TASKS_FROM_TXT:
          downloadManager.addTasksFromTxt(intent.getStringExtra("txt"),
              intent.getBooleanExtra("downloadNow", false),
              intent.getBooleanExtra("privateBox", false),
              new TxtReader.ReadListener() {

                // Zero received URLs gives the no-tasks message, any other count the added-n
                // message.
                @Override public void onSuccess(int receivedUrls) {
                  StringUtils.postToast(handler, context,
                      receivedUrls == 0 ? context.getString(R.string.no_tasks_added)
                          : context.getString(R.string.added_n_tasks, receivedUrls),
                      Toast.LENGTH_SHORT);
                }

                // Zero processed lines gives the no-tasks message; otherwise the count and the
                // error text are shown together.
                @Override public void onError(int processedLine, String errorMessage) {
                  StringUtils.postToast(handler, context,
                      processedLine == 0 ? context.getString(R.string.no_tasks_added)
                          : context.getString(R.string.added_n_tasks_with_error, processedLine,
                              errorMessage), Toast.LENGTH_SHORT);
                }
              });
          break;

        // Builds an ongoing notification whose stop action broadcasts ACTION_STOP_JOINER and hands
        // it to startJoiner; a PermissionDeniedException is reported as a short toast instead.
        case JOIN_FILE:
          ids = intent.getIntegerArrayListExtra("task_id");
          PendingIntent cancelIntent = PendingIntent
              .getBroadcast(context, 0, new Intent("com.daltano.wdm.core.proc.ACTION_STOP_JOINER"),
                  PendingIntent.FLAG_UPDATE_CURRENT);
          NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
              "com.daltano.wdm.service").setOnlyAlertOnce(true)
              .setAutoCancel(false)
              .setOngoing(true)
              .setWhen(System.currentTimeMillis())
              .setContentTitle(getString(R.string.file_joiner))
              .setSmallIcon(R.mipmap.ic_launcher)
              .addAction(
                  Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? R.drawable.ic_stop_white_24dp
                      : R.drawable.ic_stop_black_24dp,
                  getString(R.string.stop), cancelIntent);
          try {
            downloadManager.startJoiner(intent.getBooleanExtra("deletePartFiles", false),
                intent.getStringExtra("file_001"),
                intent.getStringExtra("save_to"),
                ids, notificationBuilder, R.mipmap.ic_launcher, MainActivity.class);
          } catch (PermissionDeniedException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT)
                .show();
          }
          break;

        case SHUTDOWN:
          stopService();
          break;

        case CONNECT_FROM_BROWSER:
          String url = intent.getStringExtra("url");
          downloadManager.startNewDownload(url);
          break;

        case KEY_UPDATE_VIEW:
          downloadManager.broadcastSpeed();
          break;

        case KEY_UPDATE_QUOTA:
          LocalBroadcastManager.getInstance(context)
              .sendBroadcast(new Intent("quota").putExtra("quotaLeft", downloadManager.allocator.quotaLeft));
          break;

        case START_ALL_PRIVATE:
          downloadManager.startPendingTasks();
          break;

        case STOP_ALL_PRIVATE:
          downloadManager.stopRunningTasks();
          break;
      }
    }
  };

  /**
   * Tracks whether no items are active and no tasks are queued; when the new value is true the
   * service notification title is reset to a speed of zero. shutdownIfIdle and recordSpeed read
   * its latest value.
   */
  private final TwoValueTracker<Boolean> idleState =
      new TwoValueTracker<>(new TwoValueTracker.ChangeListener<Boolean>() {
        @Override public void onChanged(Boolean oldValue, Boolean newValue) {
          if (newValue) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(-1,
                notificationBuilder.setContentTitle(FormatUtils.formatSpeed(getContext(), 0))
                    .build());
          }
        }
      });

  /**
   * Registered twice in onCreate, once with a permission for the two notification actions and once
   * without for battery and connectivity, and unregistered once in onDestroy.
   */
  private final BroadcastReceiver systemEventReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "notif_shutdown":
          stopService();
          break;
        case "notif_pause":
          downloadManager.stopAll();
          break;
        case Intent.ACTION_BATTERY_CHANGED:
          // Stops only when not charging, the battery limit is enabled and the level is at or
          // under level_battery_limit; with the default 15, a discharging battery at 15 percent
          // stops the service and at 16 percent does not.
          if (!DownloadManager.isCharging(context)
              && downloadManager.prefs.getBoolean("enable_battery_limit", false)
              && DownloadManager.getBatteryPercent(intent)
              <= downloadManager.prefs.getInt("level_battery_limit", 15)) {
            Toast.makeText(context, R.string.app_has_terminated,
                Toast.LENGTH_SHORT).show();
            stopService();
          }
          break;
        case ConnectivityManager.CONNECTIVITY_ACTION:
          // Static flag recomputed on each connectivity change: true needs a network and, when
          // wifi_only is on, a Wi-Fi connection.
          DownloadManager.canDownload = NetworkUtils.isNetworkAvailable(context)
              && (!downloadManager.prefs.getBoolean("wifi_only", false) || NetworkUtils
              .isWifiConnected(context));
          break;
      }
    }
  };

  /**
   * A schedule points either at one item or at a queue; the item wins when present. The id is
   * copied out before realm.close because managed objects cannot be read after closing, and an
   * unknown schedule id returns silently.
   */
  private void executeSchedule(int scheduleId) {
    Log.d("DownloadService", "executeSchedule: scheduleId " + scheduleId);
    Realm realm = Realm.getDefaultInstance();
    DownloadQueue schedule =
        realm.where(DownloadQueue.class).equalTo("id", scheduleId).findFirst();
    if (schedule == null) {
      realm.close();
      return;
    }
    boolean isSingleTask = schedule.getItem() != null;
    List<Integer> ids = new ArrayList<>(1);
    ids.add(isSingleTask ? schedule.getItem().getId() : schedule.getQueue().getId());
    realm.close();

    if (isSingleTask) downloadManager.startTasks(ids);
    else downloadManager.loadQueues(ids);
  }

  /**
   * These getters hand out the live static maps, so a caller's edits change the shared choices.
   */
  public static SparseIntArray getTaskSortChoices() {
    return taskSortChoices;
  }

  public static SparseIntArray getQueueSortChoices() {
    return queueSortChoices;
  }

  public static SparseIntArray getScheduleSortChoices() {
    return scheduleSortChoices;
  }

  @Override public IBinder onBind(Intent intent) {
    // Returning null makes this a started-only service that cannot be bound.
    return null;
  }

  RealmResults<DownloadItem> activeTaskResults;
  RealmResults<DownloadTask> queuedTaskResults;
  private Realm realm;

  /**
   * Active items are those in state 16 or state 3, and queued tasks are those in state 1. The
   * results are kept in fields so they and their listeners stay reachable until onDestroy.
   */
  private void observeTasks() {
    realm = Realm.getDefaultInstance();
    // Matches state 16 or higher, not just 16, plus state 3; findAllAsync delivers results later,
    // and the listener fires on each delivery.
    activeTaskResults = realm.where(DownloadItem.class)
        .greaterThanOrEqualTo("state", 16)
        .or()
        .equalTo("state", 3)
        .findAllAsync();
    activeTaskResults.addChangeListener(new RealmChangeListener<RealmResults<DownloadItem>>() {
      @Override public void onChange(RealmResults<DownloadItem> downloadItems) {
        activeTaskCount = downloadItems.size();
        // Each change refreshes the notification text and feeds idleState through
        // updateNotification.
        updateNotification();
        Log.i("DownloadService", "onChange: " + activeTaskCount);
      }
    });

    queuedTaskResults = realm.where(DownloadTask.class)
        .equalTo("state", 1)
        .findAllAsync();
    queuedTaskResults.addChangeListener(new RealmChangeListener<RealmResults<DownloadTask>>() {
      @Override public void onChange(RealmResults<DownloadTask> downloadQueues) {
        queuedCount = downloadQueues.size();
        updateNotification();
      }
    });
  }

  /**
   * Proceeds only when no activity is in the foreground, idleState is true and
   * shutdown_when_all_completed is on (default true). It then re-queries Realm synchronously
   * instead of trusting the async counts, and stops only if no task is in state 1 and no item is
   * in an active status code or state 16 and above.
   */
  private void shutdownIfIdle() {
    if (!BaseActivity.foreground && idleState.getLatest()
        && downloadManager.prefs.getBoolean("shutdown_when_all_completed", true)) {
      Realm realm = Realm.getDefaultInstance();

      boolean hasPendingTasks = realm.where(DownloadTask.class)
          .equalTo("state", 1)
          .count() != 0;
      if (hasPendingTasks) {
        // do not shutdown
        realm.close();
        return;
      }

      boolean hasRemainingTasks = realm.where(DownloadItem.class)
          .in("state", TaskStatus.activeStatusCodes)
          .or()
          .greaterThanOrEqualTo("state", 16)
          .count() != 0;
      if (!hasRemainingTasks) {
        StringUtils.postToast(handler, getContext(), getString(R.string.notif_auto_shutdown), Toast.LENGTH_SHORT);
        // Network switches happen only on this automatic shutdown path, never on a manual stop.
        restoreNetworkState();
        stopService();
      }
      realm.close();
    }
  }

  /**
   * Broadcasts notif_shutdown locally so in-app receivers can react, removes the foreground
   * notification, then stopSelf leads to onDestroy.
   */
  private void stopService() {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("notif_shutdown"));
    stopForeground(true);
    stopSelf();
  }

  private void restoreNetworkState() {
    // The flag is cleared first, so network is turned off at most once per schedule start.
    if (scheduleTriggered) {
      // exit Schedule
      scheduleTriggered = false;
      if (downloadManager.prefs.getBoolean("turn_off_network_on_sch_compl", false)) {
        NetworkUtils.setMobileDataEnabled(getContext(), false);
        WifiManager wifiManager =
            (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
      }
    }
  }

  /**
   * Locks on the service so the shared builder's text and the idle value are updated together;
   * with 2 queued tasks and 3 active items the text is queue_downloading filled with 2 and 3.
   */
  private void updateNotification() {
    synchronized (this) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(-1,
          this.notificationBuilder.setContentText(getString(R.string.queue_downloading, queuedCount,
              activeTaskCount)).build());
      // Idle only when both counts are zero; 0 active with 1 queued gives false.
      idleState.addValue(activeTaskCount == 0 && queuedCount == 0);
    }
  }

  /**
   * Satisfies the listener interfaces' context requirement with the service itself.
   */
  @Override public Context getContext() {
    return this;
  }

  @Override public void onCreate() {
    super.onCreate();
    DownloadService.running = true;

    this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, "DownloadService");
    // Acquired without a timeout and held until onDestroy releases it, keeping the CPU running
    // between downloads.
    this.wakeLock.acquire();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Seeds canDownload with the same rule the connectivity receiver applies later.
    DownloadManager.canDownload = NetworkUtils.isNetworkAvailable(this) && (!prefs.getBoolean("wifi_only", false)
        || NetworkUtils.isWifiConnected(this));

    IntentFilter filter = new IntentFilter();
    filter.addAction("notif_pause");
    filter.addAction("notif_shutdown");
    // Only senders holding the app's own signature permission may pause or shut down.
    registerReceiver(systemEventReceiver, filter, "com.daltano.wdm.permission.SERVICE_ACTION", null);
    filter = new IntentFilter();
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered soon
    // after registering and the low-battery rule can stop the service immediately.
    registerReceiver(systemEventReceiver, filter);
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(taskReceiver, new IntentFilter("receive_task_from_activity_to_service"));

    // Launching main activity.
    Intent appIntent = new Intent(this, MainActivity.class);
    appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent appActivityIntent = PendingIntent
        .getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Pause-all action.
    PendingIntent pauseDownloads = PendingIntent
        .getBroadcast(this, 0, new Intent("notif_pause"), PendingIntent.FLAG_UPDATE_CURRENT);

    // Shutdown action.
    PendingIntent shutdownService = PendingIntent
        .getBroadcast(this, 0, new Intent("notif_shutdown"), PendingIntent.FLAG_UPDATE_CURRENT);

    // Shared builder later mutated by updateNotification, recordSpeed and idleState and always
    // reposted under id -1.
    notificationBuilder = new NotificationCompat.Builder(this, "com.daltano.wdm.service")
        .setContentIntent(appActivityIntent)
        .setOnlyAlertOnce(true)
        .setAutoCancel(false)
        .setOngoing(true)
        .setWhen(System.currentTimeMillis())
        .setContentTitle(FormatUtils.formatSpeed(this, 0))
        .setContentText(getString(R.string.queue_downloading, 0, 0))
        .setSmallIcon(R.mipmap.ic_launcher);
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
      notificationBuilder.addAction(R.drawable.ic_pause_white_24dp, getString(R.string.pause_all),
          pauseDownloads)
          .addAction(R.drawable.ic_power_settings_new_white_24dp, getString(R.string.shutdown),
              shutdownService);
    else
      notificationBuilder.addAction(R.drawable.ic_pause_black_24dp, getString(R.string.pause_all),
          pauseDownloads)
          .addAction(R.drawable.ic_power_settings_new_black_24dp, getString(R.string.shutdown),
              shutdownService);

    // The handler's background thread serves DownloadManager and the posted toasts; it must exist
    // before DownloadManager is built.
    HandlerThread handlerThread = new HandlerThread("LuckNut",
        Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    this.handler = new Handler(handlerThread.getLooper());

    this.downloadManager = new DownloadManager(this, handler, downloadCallback);

    // Foreground starts before observeTasks so the listeners repost a notification that is already
    // shown.
    startForeground(-1, notificationBuilder.build());
    observeTasks();
  }

  /**
   * Shows the global speed as the title and broadcasts speed5m when present. While idle, if the
   * values in speed5m sum to zero the allocator is stopped; for example {0, 0, 0} stops it and {0,
   * 12, 0} does not.
   */
  @Override public void recordSpeed(int globalSpeed, int[] speed5m) {
    Log.d("DownloadService", "onGlobalSpeedChanged: " + FormatUtils.formatSpeed(this, globalSpeed));
    this.notificationBuilder.setContentTitle(FormatUtils.formatSpeed(this, globalSpeed));
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(-1,
        this.notificationBuilder.build());
    if (speed5m != null)
      LocalBroadcastManager.getInstance(this)
          .sendBroadcast(new Intent("g_speed").putExtra("speed_per_5min", speed5m));

    if (idleState.getLatest() && speed5m != null) {
      int total = 0;
      for (int s : speed5m) total += s;
      if (total == 0) downloadManager.allocator.stop();
    }
  }

  /**
   * Sends action 1 when the item is in state 9 and action 2 otherwise.
   */
  @Override public void onTaskUpdated(DownloadItem task) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("DialogActivity.ACTION")
        .putExtra("Task", task)
        .putExtra("action", (task.getState() == 9) ? 1 : 2));
  }

  /**
   * Action 3 carries the new item and only the id of the item it replaces.
   */
  @Override public void onTaskMoved(DownloadItem newlyTask, DownloadItem currentTask) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("DialogActivity.ACTION")
        .putExtra("action", 3)
        .putExtra("newly_task", newlyTask)
        .putExtra("old_task_id", currentTask.getId()));
  }

  /**
   * DownloadManager is closed first, and change listeners are removed before realm.close, since
   * results depend on their Realm. The notification is reposted as not ongoing, then foreground is
   * dropped and id -1 cancelled so nothing remains in the shade.
   */
  @Override public void onDestroy() {
    downloadManager.close();
    unregisterReceiver(systemEventReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(taskReceiver);
    activeTaskResults.removeAllChangeListeners();
    queuedTaskResults.removeAllChangeListeners();
    realm.close();
    wakeLock.release();
    running = false;


    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nm.notify(-1, notificationBuilder.setOngoing(false).build());
    stopForeground(true);
    nm.cancel(-1);
    super.onDestroy();
  }

  /**
   * Browser URLs and schedule starts are handled here; all other commands, such as DOWNLOAD from
   * DialogNewTask while the service is not running, are handed to taskReceiver.
   * START_NOT_STICKY means the system does not recreate the service after killing
   * it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Schedule starts are remembered through scheduleTriggered; START_NOT_STICKY means the system
    // does not redeliver this intent.
    ActionType mode = intent.getParcelableExtra("receive_task_from_activity_to_service");

    if (mode == ActionType.CONNECT_FROM_BROWSER) {
      downloadManager.startNewDownload(intent.getStringExtra("url"));
    } else if (intent.hasExtra("scheduleId") && mode == ActionType.SCHEDULE_NOW) {
      // remembered so the network can be turned off once everything is done
      this.scheduleTriggered = true;
      // The default 0 is never used because hasExtra was checked first.
      executeSchedule(intent.getIntExtra("scheduleId", 0));
    } else if (mode != null) taskReceiver.onReceive(this, intent);
    return START_NOT_STICKY;
  }
}
