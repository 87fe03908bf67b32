/*
 * Runs downloads for a host Service. It starts, queues, stops and cleans up download items, queues
 * and scheduled alarms stored in Realm, and tracks running work in two concurrent maps keyed by
 * id. The constructor starts a thread that builds the DiskSpaceAllocator, recovers tasks and
 * resets stale ones, then sets the ready flag that startTasks and loadQueues wait on. A started
 * item first runs a DownloadThread probe; its onCompleted splits the item into chunks with
 * createSegments and hands it to the DownloadScheduler. Static helpers work inside a caller's
 * Realm write transaction to delete items, queues and schedules, then hand their ids back to the
 * shared IdGenerator.
 */
package com.daltano.wdm.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.config.FileCategory;
import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.core.model.Chunk;
import com.daltano.wdm.core.model.DatabaseMigration;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.core.report.listener.DownloadEventListener;
import com.daltano.wdm.core.report.listener.ItemStateListener;
import com.daltano.wdm.core.report.listener.ProgressListener;
import com.daltano.wdm.core.scheduler.DownloadScheduler;
import com.daltano.wdm.core.scheduler.DownloadThread;
import com.daltano.wdm.core.scheduler.PartJoiner;
import com.daltano.wdm.core.scheduler.Rebuilder;
import com.daltano.wdm.core.scheduler.TaskScheduler;
import com.daltano.wdm.core.scheduler.TxtReader;
import com.daltano.wdm.receiver.AppReceiver;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.IdGenerator;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements Closeable so that close() can stop the allocator, interrupt every thread, stop every
 * queue and refresh the default Realm in one call.
 */
public class DownloadManager implements Closeable {

    /**
     * The service passed to the constructor; it supplies system services, strings and file access,
     * and it owns every receiver registered here.
     */
    public final Context context;
    public final DownloadEventListener notifier;
    /**
     * The handler passed in as mainHandler; StringUtils.postToast uses it so that callbacks
     * running on worker threads can still show toasts.
     */
    public final Handler handler;
    /**
     * The same service object, seen through its ItemStateListener side; startNewDownload reports
     * probed items through it rather than through notifier.
     */
    private final ItemStateListener reportListener;
    /**
     * Holds the PartJoiner from the latest startJoiner call; the stop receiver interrupts whatever
     * is stored here when the broadcast arrives.
     */
    public PartJoiner joiner;

    public final SharedPreferences prefs;
    /**
     * Created in the constructor with this manager. It takes items once their probe completes
     * (startDownload), stops chunked items (stopTask) and recovers tasks at startup and before
     * every stop pass.
     */
    private final DownloadScheduler scheduler;
    /**
     * Assigned on the startup thread, so it stays null until that thread runs; close() checks for
     * null, while the other users rely on ready having been set first.
     */
    public DiskSpaceAllocator allocator;
    @SuppressLint("UseSparseArrays")
    public final ConcurrentHashMap<Integer, DownloadThread> activeDownloads = new ConcurrentHashMap<>();
    /**
     * One TaskScheduler per queue (DownloadTask) id. redownloadQueue and loadQueues fill it;
     * stopQueues clears it after its async transaction commits; resetStaleTasks skips the queues
     * listed here.
     */
    public final ConcurrentHashMap<Integer, TaskScheduler> activeQueues = new ConcurrentHashMap<>();
    /**
     * Set to a new receiver on each startJoiner call. It is registered in onStarted and
     * unregistered and nulled by each ending callback.
     */
    private BroadcastReceiver joinerReceiver;
    /**
     * Static configuration for a Realm file named temp.realm at schema version 1; the methods in
     * this class open Realm.getDefaultInstance() instead.
     */
    public static final RealmConfiguration realmConfig = new RealmConfiguration.Builder().name("temp.realm").schemaVersion(1L).deleteRealmIfMigrationNeeded().migration(new DatabaseMigration()).build();
    /**
     * Shared by all instances. Every delete path here hands the removed task, chunk-free queue and
     * schedule ids back to it, and createSegments takes chunk ids from it.
     */
    public final static IdGenerator idGenerator = new IdGenerator();
    /**
     * Volatile, so the spin loops in startTasks and loadQueues see the startup thread's write as
     * soon as recovery and the stale reset have finished.
     */
    private volatile boolean ready;
    /**
     * Static. It is computed once in the constructor: true when a network is available and either
     * the wifi_only preference is off or Wi-Fi is connected.
     */
    public static boolean canDownload;

    /**
     * Scales the sticky battery level to a percentage with integer division. Multiplying before
     * dividing keeps precision: level 45 of scale 50 gives 4500 / 50 = 90, where 45 / 50 alone
     * would give 0.
     */
    public static int getBatteryPercent(Intent batteryChanged) {
        int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (level * 100) / scale;
    }

    public static String getClipboardUrl(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        String clipboardUrl;
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            // items holding only a URI or an intent have no text
            CharSequence text = clip.getItemAt(i).getText();
            if (text == null) continue;
            clipboardUrl = text.toString().trim();
            if (clipboardUrl.startsWith("http://") || clipboardUrl.startsWith("https://"))
                return clipboardUrl;
        }
        return null;
    }

    /**
     * Pins the activity to the sensor-driven form of its current orientation, so it can still flip
     * 180 degrees but cannot switch between portrait and landscape. checkStoragePermission calls
     * this before showing its dialog, and unlockOrientation undoes it only on tablets.
     */
    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(
                activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * For cancel to find the alarm, the PendingIntent must match the one from scheduleAlarm: same
     * receiver class and request code (the schedule id).
     */
    public static void cancelAlarm(Context context, int scheduleId) {
        // Flag 0 returns the matching PendingIntent or builds one; the scheduleId extra plays no
        // part in the match, because Intent matching ignores extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, scheduleId, new Intent(context, AppReceiver.class).putExtra("scheduleId", scheduleId), 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Arms a wall-clock RTC_WAKEUP alarm at queue.getWhen(). Because the request code is the queue
     * id and FLAG_UPDATE_CURRENT is used, scheduling the same id again replaces the earlier alarm
     * and its extras rather than adding a second one.
     */
    public static void scheduleAlarm(Context context, DownloadQueue queue) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, queue.getId(), new Intent(context, AppReceiver.class).putExtra("scheduleId", queue.getId()), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, queue.getWhen(), pendingIntent);
    }

    /**
     * The caller supplies the Realm and must be in a write transaction, since items are changed
     * and deleted. Ids are read inside the loop before tasks.deleteAllFromRealm() runs, and are released to the
     * generator only after every cleanUp.
     */
    public static void cancelTasks(Context context, Realm realm, Collection<Integer> ids, boolean deleteExisting) throws PermissionDeniedException {
        if (ids.isEmpty()) return;
        // Selects the requested items whose state is neither in activeStatusCodes nor 16 or
        // higher. Items that are running or carry the 16 flag are left in place and keep their
        // ids.
        RealmResults<DownloadItem> tasks = realm.where(DownloadItem.class).in("id", FormatUtils.toIntegerArray(ids)).not()
                .beginGroup()
                .in("state", TaskStatus.activeStatusCodes).or()
                .greaterThanOrEqualTo("state", 16).endGroup()
                .findAll();
        // Sized from the result count, so every removed item has a slot. The array is the only
        // record of the ids once the rows are deleted.
        Integer[] taskIds = new Integer[tasks.size()];
        int position = 0;
        for (DownloadItem task : tasks) {
            task.remove(realm, deleteExisting, context);
            taskIds[position] = task.getId();
            ++position;
        }
        // The queues are found before the delete, while the items are still in their lists.
        List<DownloadTask> queues = taskIds.length > 0 ? new ArrayList<>(realm.where(DownloadTask.class).in("tasks.id", taskIds).findAll()) : null;
        tasks.deleteAllFromRealm();
        // Releases the ids only after the rows are gone, so the generator cannot hand out an id
        // that still belongs to a live item.
        idGenerator.releaseTaskIds(taskIds);
        // When the query matched nothing, queues is null and this skip avoids iterating it.
        if (taskIds.length > 0) {
            for (DownloadTask task : queues) {
                // Recomputes each affected queue's status from the items left in it: 2 when the
                // queue is non-empty and all of them are in state 8, otherwise 0. For example,
                // items in states 8 and 8 give 2, states 8 and 4 give 0, and an emptied queue
                // gives 0.
                task.setStatus(!task.getItems().isEmpty() && task.getItems().where().equalTo("state", 8).count() == task.getItems().size() ? 2 : 0);
            }
        }
    }

    /**
     * Collects the group_level 4 items whose state is 3, 6 or 16 or higher. It copies their ids
     * into a plain list before closing the Realm, because managed results cannot be read after
     * close. It then toasts the count and passes the ids to stopTasks.
     */
    public void stopRunningTasks() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<DownloadItem> items = realm.where(DownloadItem.class).equalTo("group_level", 4).beginGroup().in("state", new Integer[] {3, 6}).or()
                .greaterThanOrEqualTo("state", 16).endGroup()
                .findAll();
        Collection<Integer> downloadIds = new ArrayList<>(items.size());
        for (DownloadItem item : items) downloadIds.add(item.getId());
        realm.close();
        if (downloadIds.isEmpty())
            StringUtils.postToast(handler, context, context.getString(R.string.no_private_running), Toast.LENGTH_SHORT);
        else {
            StringUtils.postToast(handler, context, context.getString(R.string.stopped_d_task, downloadIds.size()), Toast.LENGTH_SHORT);
            stopTasks(downloadIds);
        }
    }

    public void stopSchedulesById(final Collection<Integer> queueIds) {
        if (queueIds.isEmpty()) return;
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Only schedules whose running field is true are disarmed; the rest are left as
                // they are. Each matching alarm is cancelled before its flag is cleared.
                for (DownloadQueue queue : realm.where(DownloadQueue.class).in("id", FormatUtils.toIntegerArray(queueIds)).equalTo("running", true).findAll()) {
                    cancelAlarm(context, queue.getId());
                    queue.setActive(false);
                }
            }
        });
    }

    /**
     * The caller's Realm must be in a write transaction. Every listed schedule loses its alarm,
     * has its id released and has its row deleted. Its item is changed only when it is idle,
     * meaning not in activeStatusCodes and without the 16 bit.
     */
    public static void removeTaskSchedules(Context context, Realm realm, Collection<Integer> scheduleIds, boolean delete, boolean reset) throws PermissionDeniedException {
        if (scheduleIds.isEmpty()) return;
        RealmResults<DownloadQueue> list = realm.where(DownloadQueue.class).in("id", FormatUtils.toIntegerArray(scheduleIds)).findAll();
        for (DownloadQueue queue : list) {
            if (queue.isActive()) cancelAlarm(context, queue.getId());
            if (!StringUtils.arrayContains(TaskStatus.activeStatusCodes, queue.getItem().getState()) &&
                    (queue.getItem().getState() & 16) == 0) {
                if (delete) queue.getItem().deleteFile(context);
                // A reset removes the item completely: its files, its id, its segment row and then
                // the item row. The segment row goes first, because the item can no longer be read
                // once it is deleted.
                if (reset) {
                    queue.getItem().deleteFiles(context, true);
                    idGenerator.releaseTaskIds(new Integer[] {queue.getItem().getId()});
                    if (queue.getItem().getSegment() != null)
                        queue.getItem().getSegment().deleteFromRealm();
                    queue.getItem().deleteFromRealm();
                } else
                    queue.getItem().setGroupLevel(queue.getItem().getGroupLevel() == 3 ? 2 : 0);
            }
            idGenerator.releaseScheduleIds(new Integer[] {queue.getId()});
        }
        list.deleteAllFromRealm();
    }

    public void rescheduleTasks(final Collection<Integer> queueIds) {
        if (queueIds.isEmpty()) return;
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Re-arms only the schedules that are not running and whose time is more than 59
                // seconds ahead. With now = 1,000,000 ms, when must exceed 1,059,000; nearer or
                // past schedules are skipped without notice.
                for (DownloadQueue queue : realm.where(DownloadQueue.class).in("id", FormatUtils.toIntegerArray(queueIds)).greaterThan("when", System.currentTimeMillis() + 59000L).equalTo("running", false).findAll()) {
                    scheduleAlarm(context, queue);
                    queue.setActive(true);
                }
            }
        });
    }

    /**
     * The caller's Realm must be in a write transaction. Each schedule is disarmed, its id
     * released and its row deleted. What happens to its linked queue depends on the queue type, on
     * whether all of its items are finished, and on the two flags.
     */
    public static void removeSchedules(Context context, Realm realm, Collection<Integer> queueIds, boolean deleteExisting, boolean stopSchedule, boolean removeTasks) throws PermissionDeniedException {
        if (queueIds.isEmpty()) return;
        RealmResults<DownloadQueue> queues = realm.where(DownloadQueue.class).in("id", FormatUtils.toIntegerArray(queueIds)).findAll();
        for (DownloadQueue queue : queues) {
            if (queue.isActive()) cancelAlarm(context, queue.getId());
            // A queue of type 1 fails this test. Otherwise the test needs every item in
            // finishedStatusCodes, which an empty queue also meets (0 == 0).
            if (queue.getQueue().getType() != 1 && queue.getQueue().getItems().where().in("state", TaskStatus.finishedStatusCodes).count() == queue.getQueue().getItems().size()) {
                if (removeTasks) {
                    for (DownloadItem task : queue.getQueue().getItems()) {
                        if (deleteExisting) task.deleteFile(context);
                        task.deleteFiles(context, true);
                        idGenerator.releaseTaskIds(new Integer[] {task.getId()});
                        if (task.getSegment() != null)
                            task.getSegment().deleteFromRealm();
                    }
                    // Deletes the item rows themselves, not just their links, after their files,
                    // segments and ids have been released in the loop above.
                    queue.getQueue().getItems().deleteAllFromRealm();
                    queue.getQueue().setStatus(0);
                }
                // When both flags are set, this loop finds the list already emptied by
                // removeTasks, so only the queue row and its id are removed.
                if (stopSchedule) {
                    for (DownloadItem task : queue.getQueue().getItems()) {
                        if (deleteExisting) task.deleteFile(context);
                        task.setGroupLevel(task.getGroupLevel() == 3 ? 2 : 0);
                    }
                    idGenerator.releaseQueueIds(new Integer[] {queue.getQueue().getId()});
                    queue.getQueue().deleteFromRealm();
                } else queue.getQueue().setScheduled(false);
            } else queue.getQueue().setScheduled(false);
            idGenerator.releaseScheduleIds(new Integer[] {queue.getId()});
        }
        queues.deleteAllFromRealm();
    }

    /**
     * Runs in one transaction over all running schedules. With the restart_schedule_on_boot
     * preference off (the default), each one is marked inactive. With it on, schedules due within
     * 59 seconds are marked inactive and the rest are re-armed using the given receiver class.
     */
    public static void restoreSchedulesOnBoot(final Context context, final Class<? extends BroadcastReceiver> receiver) {
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                RealmResults<DownloadQueue> queues = realm.where(DownloadQueue.class).equalTo("running", true).findAll();
                if (prefs.getBoolean("restart_schedule_on_boot", false)) {
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    for (DownloadQueue queue : queues) {
                        if (queue.getWhen() <= (System.currentTimeMillis() + 59000L)) {
                            queue.setActive(false);
                        } else {
                            Intent intent = new Intent(context, receiver).putExtra("scheduleId", queue.getId());
                            // Uses the queue id as the request code, as scheduleAlarm does, so a
                            // later cancelAlarm can match this alarm only when receiver is
                            // AppReceiver.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, queue.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, queue.getWhen(), pendingIntent);
                            queue.setActive(true);
                        }
                    }
                } else for (DownloadQueue queue : queues)
                    queue.setActive(false);
            }
        });
    }

    public static void createSegments(DownloadItem task, int chunkCount) {
        long length = task.getSize();
        // Picks the chunk count: 1 when the item is not resumable, is at most 1 MiB or 1 chunk was
        // requested; 3 up to 2 MiB; 4 up to 20 MiB; larger items keep the requested count. For
        // example, a request for 8 chunks on a 1.5 MiB resumable item gives 3.
        if (!task.isResumable() || length <= (1024 * 1024) || chunkCount == 1)
            chunkCount = 1;
        else if (length <= (1024 * 1024 * 2))
            chunkCount = 3;
        else if (length <= (1024 * 1024 * 20))
            chunkCount = 4;

        // Takes exactly chunkCount ids from the shared generator; the size of the returned list
        // then sets how many chunks the loop builds.
        List<Integer> chunkIds = idGenerator.obtainChunkIds(chunkCount);
        if (chunkCount == 1) {
            Chunk chunk = new Chunk(chunkIds.get(0));
            long to;
            // A segmented item downloads only its segment's byte range; any other item's single
            // chunk ends at the item size.
            if (task.isSegmented()) {
                chunk.setStart(task.getSegment().getStartByte());
                to = task.getSegment().getEndByte();
            } else to = task.getSize();
            chunk.setEnd(to);
            task.getChunks().add(chunk);
        } else {
            // partLength comes from the full item size even for a segmented item. Each later chunk
            // starts one byte after the previous end and ends partLength further on. With size
            // 3,000,000 and 4 chunks starting at 0, the ends are 750,000, 1,500,001 and 2,250,002,
            // and the last chunk runs to the segment end or the size.
            long partLength = length / chunkCount;
            Chunk chunk = new Chunk(chunkIds.get(0)), lastChunk;
            if (task.isSegmented()) chunk.setStart(task.getSegment().getStartByte());
            chunk.setEnd(chunk.getStart() + partLength);
            task.getChunks().add(chunk);
            for (int i = 2; i <= chunkIds.size(); ++i) {
                lastChunk = chunk;
                chunk = new Chunk(chunkIds.get(i - 1));
                long from = lastChunk.getEnd() + 1;
                chunk.setStart(from);
                chunk.setEnd(i == chunkIds.size() ? (task.isSegmented() ? task.getSegment().getEndByte() : task.getSize()) : (from + partLength));
                task.getChunks().add(chunk);
            }
        }
    }

    public static void broadcastUpdateView(Context context) {
        // Sent through LocalBroadcastManager, so only receivers inside this process see it. The
        // action and the extra key are the same string, and the payload is
        // ActionType.KEY_UPDATE_VIEW as a Parcelable.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("receive_task_from_activity_to_service").putExtra("receive_task_from_activity_to_service", (Parcelable) ActionType.KEY_UPDATE_VIEW));
    }

    public static void deleteQueues(Context context, Realm realm, Collection<Integer> queueIds,
                                    boolean isRemoveLinkCollector, boolean isDeleteTempFiles) throws PermissionDeniedException {
        if (queueIds.isEmpty()) return;
        // Selects the requested queues that are not in state 1 and that are either empty or pass
        // the item-state filters (below 16 and outside activeStatusCodes). The caller must hold a
        // write transaction.
        RealmResults<DownloadTask> tasks = realm.where(DownloadTask.class)
                .in("id", FormatUtils.toIntegerArray(queueIds)).notEqualTo("state", 1)
                .beginGroup().isEmpty("tasks").or()
                .lessThan("tasks.state", 16)
                .not().in("tasks.state", TaskStatus.activeStatusCodes)
                .endGroup()
                .findAll();
        for (DownloadTask task : tasks) {
            // cancel alarm
            if (task.isScheduled()) {
                // The schedule is found through its link to this queue. The id is read first,
                // because the row cannot be read once deleted; the alarm is cancelled and the id
                // released after that.
                DownloadQueue queue = realm.where(DownloadQueue.class).equalTo("queue.id", task.getId()).findFirst();
                if (queue != null) {
                    int queueId = queue.getId();
                    cancelAlarm(context, queueId);
                    queue.deleteFromRealm();
                    idGenerator.releaseScheduleIds(new Integer[]{queueId});
                }
            }

            // With isRemoveLinkCollector set, the items are removed, their rows deleted and their
            // ids released together. Otherwise the items are kept, their files are optionally
            // deleted, and their group level drops from 3 to 2 or otherwise to 0.
            if (isRemoveLinkCollector) {
                Integer[] taskIds = new Integer[task.getItems().size()];
                int i = 0;
                for (DownloadItem item : task.getItems()) {
                    item.remove(realm, isDeleteTempFiles, context);
                    taskIds[i] = item.getId();
                    ++i;
                }
                task.getItems().deleteAllFromRealm();
                idGenerator.releaseTaskIds(taskIds);
            } else {
                for (DownloadItem item : task.getItems()) {
                    if (isDeleteTempFiles)
                        item.deleteFile(context);
                    item.setGroupLevel(item.getGroupLevel() == 3 ? 2 : 0);
                }
            }

            // Read before deleteFromRealm, because a deleted managed object can no longer be read.
            int taskId = task.getId();
            task.deleteFromRealm();
            idGenerator.releaseQueueIds(new Integer[]{taskId});
        }
    }

    @SuppressWarnings("WrongConstant")
    public static boolean isCharging(Context context) {
        // are we charging / charged?
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
        // battery intent without keeping any registration.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        // Only the AC and USB plug values count. Any other value, including wireless charging, and
        // a missing sticky intent (-1) all return false.
        int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;

        // How are we charging?
        return status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
    }

    // 0 - 100 %
    public static int getBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Reads the same sticky battery intent as isCharging and converts it with
        // getBatteryPercent.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        return getBatteryPercent(batteryStatus);
    }

    public static boolean checkStoragePermission(final AppCompatActivity activity) {
        // Returns true at once only when both storage permissions are granted. Otherwise it shows
        // a dialog and returns false straight away, without waiting for the user.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
        lockOrientation(activity);
        // The dialog cannot be dismissed by touching outside it. OK requests both permissions with
        // request code 1, and the result arrives in the activity's onRequestPermissionsResult.
        // Cancel ends the task through App.finishTask.
        new MaterialDialog.Builder(activity)
                .canceledOnTouchOutside(false)
                .positiveText(android.R.string.ok).negativeText(android.R.string.cancel)
                .content(R.string.content_permission_desc)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        unlockOrientation(activity);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        App.finishTask(activity);
                    }
                })
                .show();
        return false;
    }

    /**
     * The type bound requires one object that is a Service, a SpeedListener and an
     * ItemStateListener. The fields are set on the calling thread. The allocator, temp directory,
     * task recovery and stale reset run on a new thread, which sets ready only at the end.
     */
    public <S extends Service & DiskSpaceAllocator.SpeedListener & ItemStateListener> DownloadManager(final S service, Handler mainHandler, DownloadEventListener notifier) {
        this.handler = mainHandler;
        this.context = service;
        reportListener = service;
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
        this.notifier = notifier;
        // Uses the same test as isNetworkBlocked but without toasts: a network must be available,
        // and when wifi_only is on, Wi-Fi must be connected.
        canDownload = NetworkUtils.isNetworkAvailable(service) && (!prefs.getBoolean("wifi_only", false) || NetworkUtils.isWifiConnected(service));
        this.scheduler = new DownloadScheduler(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                allocator = new DiskSpaceAllocator(DownloadManager.this, service);
                try {
                    // A PermissionDeniedException here is ignored, so recovery and the stale reset
                    // still run and ready is still set.
                    FileUtils.createDirectory(service, prefs.getString("temp_dir", DefaultPaths.getTempDir(service)));
                } catch (PermissionDeniedException ignored) {}
                scheduler.recoverTasks();
                resetStaleTasks();
                ready = true;
            }
        }).start();
    }

    /**
     * Finds queues marked state 1 that have no live TaskScheduler and sets them to 0. Their busy
     * items (in activeStatusCodes or 16 or higher) that have no DownloadThread are reset and
     * dropped from the allocator.
     */
    private void resetStaleTasks() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<DownloadTask> query = realm.where(DownloadTask.class);
        if (!activeQueues.isEmpty()) {
            Integer[] taskIds = new Integer[activeQueues.size()];
            int i = 0;
            for (Map.Entry<Integer, TaskScheduler> entry : activeQueues.entrySet()) {
                taskIds[i] = entry.getKey();
                ++i;
            }
            // The exclusion of live queue ids goes first, and the state 1 filter below is appended
            // to the same query.
            query.not().in("id", taskIds);
        }
        // Opens a write only when this thread's instance is not already in one, which is the case
        // when pauseQueues calls this from inside its transaction.
        if (!realm.isInTransaction()) realm.beginTransaction();
        for (DownloadTask queue : query.equalTo("state", 1).findAll()) {
            queue.setStatus(0);
            RealmResults<DownloadItem> list = queue.getItems().where().in("state", TaskStatus.activeStatusCodes).or()
                    .greaterThanOrEqualTo("state", 16).findAll();
            for (DownloadItem item : list) {
                if (activeDownloads.get(item.getId()) == null) {
                    int itemState = item.getState();
                    // Clears the 16 bit; states other than 1 and 9 then become 4. For example, 19
                    // becomes 3 and then 4, 17 becomes 1 and stays, and 25 becomes 9 and stays.
                    if ((itemState & 16) != 0) itemState ^= 16;
                    if (itemState != 1 && itemState != 9) itemState = 4;
                    item.setState(itemState);
                    allocator.removeTask(item);
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns false only when a network is available and either wifi_only is off or Wi-Fi is
     * connected. Otherwise it posts a toast naming the reason and returns true.
     */
    private boolean isNetworkBlocked() {
        if (!NetworkUtils.isNetworkAvailable(context))
            StringUtils.postToast(handler, context, context.getString(R.string.no_network), Toast.LENGTH_SHORT);
        else if (!prefs.getBoolean("wifi_only", false) || NetworkUtils.isWifiConnected(context))
            return false;
        else
            StringUtils.postToast(handler, context, context.getString(R.string.curr_net_not_wifi), Toast.LENGTH_SHORT);
        return true;
    }

    public void startTasks(final Collection<Integer> taskIds) {
        // Synchronized on this manager, so startTasks and loadQueues run their checks and set up
        // their work one caller at a time.
        synchronized (this) {
            if (taskIds.isEmpty() || isNetworkBlocked()) return;
            // Waits here, not inside the transaction: the startup thread needs the write lock to
            // reset stale tasks before it sets ready.
            while (!ready) {}
            final Set<Integer> lowPriority = new HashSet<>();
            final Set<Integer> started = new HashSet<>();
            Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
                @Override
                @SuppressLint("SwitchIntDef")
                public void execute(Realm realm) {
                    // First pass: selects the requested items that are in finishedStatusCodes or
                    // carry the 16 bit.
                    RealmResults<DownloadItem> tasks = realm.where(DownloadItem.class)
                            .in("id", FormatUtils.toIntegerArray(taskIds))
                            .beginGroup()
                            .in("state", TaskStatus.finishedStatusCodes).or()
                            .greaterThanOrEqualTo("state", 16).endGroup()
                            .findAll();
                    // The caller's collection is reused. It is cleared and refilled here and again
                    // below, so it must be mutable, and in the end it holds only the ids whose
                    // threads start in onSuccess.
                    taskIds.clear();
                    for (DownloadItem task : tasks) {
                        try {
                            long newSize = task.getDownloadedSize(context);
                            // An item is already fully on disk when its downloaded size equals its
                            // size and is above zero; for example, 1000 of 1000 bytes. Such an
                            // item is moved (single chunk) or rebuilt, recorded in started and
                            // skips the probe.
                            if (task.getSize() == newSize && newSize > 0) {
                                if (task.getChunks().size() == 1)
                                    DownloadScheduler.moveToDestination(scheduler, task, null);
                                else DownloadScheduler.startRebuild(scheduler, task, null);
                                started.add(task.getId());
                                continue;
                            }
                        } catch (PermissionDeniedException e) {
                            FileUtils.showPermissionError(context, handler);
                            // Returning from execute ends the pass early and leaves the remaining
                            // items unprocessed.
                            return;
                        }
                        // Resumable items get the 16 bit before the commit below, so it is stored
                        // before any thread exists.
                        if (task.isResumable() && (task.getState() & 16) == 0)
                            task.setState(task.getState() | 16);
                        taskIds.add(task.getId());
                    }
                    // Commits the first pass's writes and opens a fresh write;
                    // executeTransactionAsync commits that one after execute returns.
                    realm.commitTransaction();
                    realm.beginTransaction();
                    tasks = realm.where(DownloadItem.class)
                            .in("id", FormatUtils.toIntegerArray(taskIds))
                            .findAll();
                    taskIds.clear();
                    // The thread count is stored as a string with default "8" and parsed once
                    // here; the callbacks below capture it for createSegments.
                    final int number_of_thread = Integer.parseInt(prefs.getString("number_of_thread", "8"));
                    final boolean categorize_save_dir = prefs.getBoolean("categorize_save_dir", false);
                    for (DownloadItem task : tasks) {
                        int state;
                        // The switch looks at the state without the 16 bit: 17 becomes 1 and 20
                        // becomes 4.
                        if ((task.getState() & 16) != 0) state = task.getState() ^ 16;
                        else state = task.getState();

                        DownloadThread thread = null;
                        switch (state) {
                            case 1:
                                notifier.onTaskStarted(task);
                                // The thread gets task.copy() rather than the managed row, which
                                // belongs to this async transaction's Realm.
                                thread = new DownloadThread(context, task.copy(), new DownloadThread.Callback() {
                                    @Override
                                    public void onStopped(int itemId) {
                                        activeDownloads.remove(itemId);
                                    }

                                    @Override
                                    public void onCompleted(Realm realm, DownloadItem task) {
                                        activeDownloads.remove(task.getId());
                                        notifier.onTaskMessage(task, null);
                                        // Chunks are created only when the item has none, so a
                                        // resumed item keeps its existing ranges. The category
                                        // folder is added at most once, guarded by
                                        // isInCategoryDir.
                                        if (task.getChunks().isEmpty()) {
                                            realm.beginTransaction();
                                            createSegments(task, number_of_thread);
                                            if (categorize_save_dir && !task.isInCategoryDir(context))
                                                task.setSaveDir(task.getSaveDir() + '/' + FileCategory.getCategoryName(context, task.getCategory()));
                                            realm.commitTransaction();
                                        }
                                        scheduler.startDownload(task.getId());
                                    }

                                    @Override
                                    public void onFailed(Realm realm, DownloadItem task, int resultCode, String errorMessage) {
                                        activeDownloads.remove(task.getId());
                                        if (task.getUrl() == null)
                                            task.setUrl("");
                                        String message;
                                        if (errorMessage != null)
                                            message = "Failed to connect " + task.getUrl() + " to server:\n" + errorMessage;
                                        else message = "Failed to connect " + task.getUrl() + " to server.";
                                        StringUtils.postToast(handler, context, message, Toast.LENGTH_LONG);
                                        notifier.onTaskMessage(task, message);
                                    }
                                });
                                break;
                            case 2:
                            case 4:
                            case 9:
                                // Non-resumable items in state 4 or 9 are not probed here; they go
                                // to lowPriority and are restarted from scratch by queueTasks.
                                // State 2 is probed either way.
                                if (!task.isResumable() && state != 2) {
                                    lowPriority.add(task.getId());
                                    continue;
                                }
                                thread = new DownloadThread(context, task.copy(), new DownloadThread.Callback() {
                                    @Override
                                    public void onStopped(int itemId) {
                                        activeDownloads.remove(itemId);
                                    }

                                    @Override
                                    public void onCompleted(Realm realm, DownloadItem task) {
                                        activeDownloads.remove(task.getId());
                                        notifier.onTaskMessage(task, null);
                                        if (task.getChunks().isEmpty()) {
                                            realm.beginTransaction();
                                            createSegments(task, number_of_thread);
                                            if (categorize_save_dir && !task.isInCategoryDir(context))
                                                task.setSaveDir(task.getSaveDir() + '/' + FileCategory.getCategoryName(context, task.getCategory()));
                                            realm.commitTransaction();
                                        }
                                        scheduler.startDownload(task.getId());
                                    }

                                    @Override
                                    public void onFailed(Realm realm, DownloadItem task, int resultCode, String errorMessage) {
                                        activeDownloads.remove(task.getId());
                                        notifier.onTaskMessage(task, errorMessage);
                                        StringUtils.postToast(handler, context, "Failed to connect " + task.getUrl() + " to server:\n" + errorMessage, Toast.LENGTH_LONG);
                                    }
                                });
                                break;
                            default: continue;
                        }
                        // The thread is registered under its id but not started; onSuccess starts
                        // it only after this transaction has committed.
                        activeDownloads.put(task.getId(), thread);
                        taskIds.add(task.getId());
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Runs after the commit, on the thread that called startTasks. It starts the
                    // probes, passes the deferred items to queueTasks and passes the completed
                    // items to the allocator.
                    for (int id : taskIds)
                        activeDownloads.get(id).start();
                    queueTasks(lowPriority);
                    allocator.startThreads(started);
                }
            });
        }
    }

    /**
     * Restarts idle items from scratch. It selects items in states 8, 9 or 4 without the 16 bit,
     * resets each one, sets state 17 (16 plus 1), builds a probe thread and starts all of them
     * after the commit. As in startTasks, the caller's collection is cleared and refilled.
     */
    public void queueTasks(final Collection<Integer> taskIds) {
        if (taskIds.isEmpty()) return;
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<DownloadItem> tasks = realm.where(DownloadItem.class)
                        .in("id", FormatUtils.toIntegerArray(taskIds))
                        .lessThan("state", 16)
                        .in("state", new Integer[] {8, 9, 4}).findAll();
                taskIds.clear();
                final int number_of_thread = Integer.parseInt(prefs.getString("number_of_thread", "8"));
                for (DownloadItem task : tasks) {
                    try {
                        // A permission error ends the pass here; items reset before it are still
                        // committed with their threads registered.
                        task.reset(context);
                    } catch (PermissionDeniedException e) {
                        FileUtils.showPermissionError(context, handler);
                        return;
                    }
                    task.setState(17);
                    notifier.onTaskStarted(task);
                    taskIds.add(task.getId());
                    DownloadThread thread = new DownloadThread(context, task.copy(), new DownloadThread.Callback() {
                        @Override
                        public void onStopped(int itemId) {
                            activeDownloads.remove(itemId);
                        }

                        @Override
                        public void onCompleted(Realm realm, DownloadItem task) {
                            activeDownloads.remove(task.getId());
                            notifier.onTaskMessage(task, null);
                            realm.beginTransaction();
                            // Chunks are always rebuilt here, because reset has prepared the item
                            // to start over.
                            createSegments(task, number_of_thread);
                            realm.commitTransaction();
                            scheduler.startDownload(task.getId());
                        }

                        @Override
                        public void onFailed(Realm realm, DownloadItem task, int resultCode, String errorMessage) {
                            activeDownloads.remove(task.getId());
                            if (task.getUrl() == null)
                                task.setUrl("");
                            String message;
                            if (errorMessage != null)
                                message = "Failed to connect " + task.getUrl() + " to server:\n" + errorMessage;
                            else message = "Failed to connect " + task.getUrl() + " to server.";
                            StringUtils.postToast(handler, context, message, Toast.LENGTH_LONG);
                            notifier.onTaskMessage(task, message);
                        }
                    });
                    // Set before the thread is registered and started, to change how the probe
                    // treats duplicates.
                    thread.ignoreDuplicates = true;
                    activeDownloads.put(task.getId(), thread);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                for (int id : taskIds)
                    activeDownloads.get(id).start();
            }
        });
    }

    /**
     * Probes a new URL without saving it first. The item is built from the preferences, then a
     * probe thread is started and registered under the item's id.
     */
    public void startNewDownload(String downloadUrl) {
        DownloadItem task = new DownloadItem(context, prefs, null, downloadUrl);
        DownloadThread thread = new DownloadThread(context, task, new DownloadThread.Callback() {
            @Override
            public void onStopped(int itemId) {
                activeDownloads.remove(itemId);
            }

            @Override
            public void onCompleted(Realm realm, DownloadItem task) {
                // if original name exists, don't start the task
                activeDownloads.remove(task.getId());
                // A resumable result is treated as a duplicate when another row has the same size,
                // is resumable, has the same ori_name and is not in state 8. In that case
                // onTaskMoved is reported instead of an update.
                if (task.isResumable()) {
                    DownloadItem item = realm.where(DownloadItem.class).equalTo("size", task.getSize())
                            .equalTo("resumable", true)
                            .equalTo("ori_name", task.getOriginalName())
                            .notEqualTo("state", 8).findFirst();
                    if (item != null) {
                        /** exists download */
                        reportListener.onTaskMoved(task, item);
                        return;
                    }
                }
                reportListener.onTaskUpdated(task);
                // Only with auto_download_browser on is the item saved and started. It is passed
                // in a mutable ArrayList because startTasks clears and refills its argument.
                if (prefs.getBoolean("auto_download_browser", false)) {
                    realm.beginTransaction();
                    realm.insertOrUpdate(task);
                    realm.commitTransaction();
                    startTasks(new ArrayList<Integer>(Collections.singletonList(task.getId())));
                }
            }

            @Override
            public void onFailed(Realm realm, DownloadItem task, int resultCode, String errorMessage) {
                activeDownloads.remove(task.getId());
                if (task.getUrl() == null)
                    task.setUrl("");
                String message;
                if (errorMessage != null)
                    message = "Failed to connect " + task.getUrl() + " to server:\n" + errorMessage;
                else message = "Failed to connect " + task.getUrl() + " to server.";
                StringUtils.postToast(handler, context, message, Toast.LENGTH_LONG);
                reportListener.onTaskUpdated(task);
            }
        });
        thread.cancel();
        thread.start();
        activeDownloads.put(task.getId(), thread);
    }

    public void addTasksFromTxt(String txtPath, boolean downloadNow, boolean privateBox, TxtReader.ReadListener readListener) {
        // Delegates to a TxtReader thread, which receives this manager, the file path, both flags
        // and the caller's listener.
        new TxtReader(this, txtPath, downloadNow, privateBox, readListener).start();
    }

    public void stopAll() {
        // Interrupts the item threads first, then stops the queue schedulers asynchronously.
        interruptAll();
        stopQueues();
    }

    public void interruptAll() {
        // Interrupts every probe thread and empties the map, then calls stopTasks(null) so the
        // stored item states are stopped too.
        for (Map.Entry<Integer, DownloadThread> entry : activeDownloads.entrySet())
            entry.getValue().interrupt();
        activeDownloads.clear();
        stopTasks(null);
    }

    public void stopTasks(final Collection<Integer> taskIds) {
        // A null argument means every item, while an empty collection means none.
        if (taskIds != null && taskIds.isEmpty()) return;
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Recovers the scheduler's tasks first, inside the same transaction, before the
                // busy items are read.
                scheduler.recoverTasks();
                RealmQuery<DownloadItem> query = realm.where(DownloadItem.class);
                if (taskIds != null) query.in("id", FormatUtils.toIntegerArray(taskIds));
                // Selects the items in state 3 or 6 or carrying the 16 bit, limited to taskIds
                // when given.
                RealmResults<DownloadItem> list = query.beginGroup()
                        .in("state", new Integer[] {3, 6}).or()
                        .greaterThanOrEqualTo("state", 16).endGroup()
                        .findAll();
                // Guard against a write that is no longer open on this instance.
                if (!realm.isInTransaction()) realm.beginTransaction();
                for (DownloadItem task : list) {
                    // Flagged items are still being probed, so their DownloadThread is interrupted
                    // and dropped. Items in state 6 are stopped in the allocator and set to 5.
                    // Every other match goes to scheduler.stopTask.
                    if ((task.getState() & 16) != 0) {
                        if (activeDownloads.get(task.getId()) != null) {
                            activeDownloads.get(task.getId()).interrupt();
                            activeDownloads.remove(task.getId());
                        }
                    } else if (task.getState() == 6) {
                        allocator.stopThread(task.getId());
                        task.setState(5);
                    } else scheduler.stopTask(task);
                }
            }
        });
    }

    public void stopQueues() {
        if (activeQueues.isEmpty()) return;
        // Each scheduler stops inside one async transaction. The map is cleared only on success,
        // so after a failure the schedulers stay listed.
        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (Map.Entry<Integer, TaskScheduler> entry : activeQueues.entrySet()) {
                    entry.getValue().stopQueue(realm);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                activeQueues.clear();
            }
        });
    }

    @Override
    public void close() {
        // allocator is null when the startup thread has not assigned it yet; otherwise it stops
        // listening to preference changes and is stopped before the threads are interrupted.
        if (allocator != null) {
            allocator.prefs.unregisterOnSharedPreferenceChangeListener(allocator);
            allocator.stop();
        }
        stopAll();
        Realm realm = Realm.getDefaultInstance();
        // Refreshes and closes the default instance so it reflects the writes made by the stop
        // calls just above.
        realm.refresh();
        realm.close();
    }

    public static void unlockOrientation(Activity activity) {
        // Only tablets get the orientation back; on other devices the lock set by lockOrientation
        // stays.
        if (App.isTablet) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void startPendingTasks() {
        Realm realm = Realm.getDefaultInstance();
        // Mirrors stopRunningTasks: it collects the group_level 4 items that are in
        // finishedStatusCodes or carry the 16 bit, toasts the count and starts them.
        RealmResults<DownloadItem> items = realm.where(DownloadItem.class).equalTo("group_level", 4).beginGroup().in("state", TaskStatus.finishedStatusCodes).or()
                .greaterThanOrEqualTo("state", 16).endGroup()
                .findAll();
        Collection<Integer> downloadIds = new ArrayList<>(items.size());
        for (DownloadItem item : items) downloadIds.add(item.getId());
        realm.close();
        if (downloadIds.isEmpty())
            StringUtils.postToast(handler, context, context.getString(R.string.no_private_todo), Toast.LENGTH_SHORT);
        else {
            StringUtils.postToast(handler, context, context.getString(R.string.started_d_task, downloadIds.size()), Toast.LENGTH_SHORT);
            startTasks(downloadIds);
        }
    }

    public void broadcastSpeed() {
        // Refreshes the main scheduler's reports and each queue's reports, then sends the speed
        // history as a local g_speed broadcast.
        scheduler.refreshReports();
        for (Map.Entry<Integer, TaskScheduler> entry : activeQueues.entrySet())
            entry.getValue().refreshReports();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("g_speed").putExtra("speed_per_5min", allocator.speedHistory));
        for (Map.Entry<Integer, Rebuilder> entry : allocator.threads.entrySet()) {
            // Pushes chunk statuses only for Rebuilder entries whose ready flag is set, keyed by
            // the same id as in the allocator's map.
            if (entry.getValue().ready) notifier.onPartsUpdated(entry.getKey(), entry.getValue().chunkStatuses);
        }
    }

    /**
     * All joiner notifications share id -4. The stop receiver is registered only in
     * onStarted. Each ending callback unregisters it and sets it to null, so onStarted
     * must come first: unregisterReceiver throws IllegalArgumentException for an unregistered
     * receiver.
     */
    public void startJoiner(final boolean deleteParts, String firstPartPath, final String destinationPath, final Collection<Integer> partsId, final NotificationCompat.Builder builder, final int smallIcon, final Class<? extends AppCompatActivity> activityClass) throws PermissionDeniedException {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Stops the current joiner on request. The ongoing notification is removed here, and the
        // joiner's own cancel callback then cleans up the receiver.
        joinerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                joiner.interrupt();
                notificationManager.cancel(-4);
                Toast.makeText(context, "Joiner was cancelled", Toast.LENGTH_SHORT).show();
            }
        };
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onStarted(int partCount) {
                // Registered with a broadcast permission, so only senders holding that permission
                // can deliver the stop action.
                context.registerReceiver(joinerReceiver, new IntentFilter("com.daltano.wdm.core.proc.ACTION_STOP_JOINER"), "com.daltano.wdm.permission.SERVICE_ACTION", null);
                builder.setContentText(context.getString(R.string.joining_files, "0/" + partCount)).setProgress(100, 0, false);
                notificationManager.notify(-4, builder.build());
            }

            @Override
            public void onJoined(int joinedCount, android.support.v4.provider.DocumentFile joinedFile) {
                notificationManager.cancel(-4);
                context.unregisterReceiver(joinerReceiver);
                joinerReceiver = null;
                // A fresh builder on the task channel replaces the progress notification with a
                // tappable result under the same id -4.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.daltano.wdm.task");
                builder.setSmallIcon(smallIcon).setAutoCancel(true).setOngoing(false).setOnlyAlertOnce(true).setWhen(System.currentTimeMillis()).setContentTitle(joinedFile.getName())
                        .setSound(Uri.parse(prefs.getString("sound_uri", Settings.System.DEFAULT_NOTIFICATION_URI.toString())), AudioManager.STREAM_NOTIFICATION)
                        .setContentText(context.getString(R.string.success_joined, joinedCount));
                Intent intent = FileUtils.getOpenFileIntent(context, joinedFile);
                // Tapping opens the joined file when some activity handles it; otherwise
                // activityClass is opened.
                if (intent.resolveActivity(context.getPackageManager()) != null)
                    builder.setContentText(context.getString(R.string.tap_open_file));
                else intent = new Intent(context, activityClass);
                // Request code 0 with FLAG_UPDATE_CURRENT means each join reuses one
                // PendingIntent, and its target is replaced by the latest one.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                notificationManager.notify(-4, builder.build());
            }

            @Override
            public void onCancelled() {
                notificationManager.cancel(-4);
                context.unregisterReceiver(joinerReceiver);
                joinerReceiver = null;
                StringUtils.postToast(handler, context, "Join was cancelled", Toast.LENGTH_SHORT);
            }

            @Override
            public void onProgressUpdate(float progress, int index, int total) {
                // The progress is truncated to an int; for example, 42.9 shows as 42 out of 100.
                builder.setContentText(context.getString(R.string.joining_files, index + "/" + total)).setProgress(100, (int)progress, false);
                notificationManager.notify(-4, builder.build());
            }

            @Override
            public void onFailed(String message) {
                notificationManager.cancel(-4);
                context.unregisterReceiver(joinerReceiver);
                joinerReceiver = null;
                StringUtils.postToast(handler, context, message, Toast.LENGTH_LONG);
            }
        };
        // A first part path, when given, takes precedence over partsId.
        if (firstPartPath != null)
            joiner = new PartJoiner(deleteParts, this, FileUtils.listPartFiles(context, firstPartPath), destinationPath, progressListener);
        else joiner = new PartJoiner(deleteParts, this, partsId, destinationPath, progressListener);
        joiner.start();
    }

    /**
     * Restarts finished queues on a worker thread. It resets the chosen items to state 1, commits,
     * then creates, starts and registers a TaskScheduler for each queue. The caller's collection
     * is cleared and refilled with the queues actually reset, so it must be mutable.
     */
    public void redownloadQueue(final Collection<Integer> queueIds, final boolean redownloadAllFiles) {
        Log.i("DownloadManagerPro", "redownloadQueue: data received " + queueIds.toString());
        if (queueIds.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                RealmQuery<DownloadTask> query = realm.where(DownloadTask.class)
                        .in("id", FormatUtils.toIntegerArray(queueIds))
                        .notEqualTo("state", 1)
                        .lessThan("tasks.state", 16);
                // With redownloadAllFiles set, items in state 8 also qualify; otherwise only items
                // in finishedStatusCodes do.
                if (redownloadAllFiles)
                    query.beginGroup().in("tasks.state", TaskStatus.finishedStatusCodes).or()
                            .equalTo("tasks.state", 8).endGroup();
                else query.in("tasks.state", TaskStatus.finishedStatusCodes);
                RealmResults<DownloadTask> queues = query.findAll();
                queueIds.clear();
                realm.beginTransaction();
                for (DownloadTask queue : queues) {
                    // Without redownloadAllFiles, items already in state 8 are left as they are.
                    List<DownloadItem> tasks = redownloadAllFiles ? queue.getItems() : queue.getItems().where().notEqualTo("state", 8).findAll();
                    try {
                        for (DownloadItem task : tasks) {
                            task.deleteFile(context);
                            task.deleteFiles(context, false);
                            task.setCompletedAt((Date)null);
                            task.setState(1);
                        }
                    } catch (PermissionDeniedException e) {
                        FileUtils.showPermissionError(context, handler);
                        realm.cancelTransaction();
                        return;
                    }

                    queueIds.add(queue.getId());
                }
                realm.commitTransaction();
                realm.close();

                // Schedulers are created only after the commit and close, so they read the reset
                // states.
                for (int id : queueIds) {
                    TaskScheduler scheduler = new TaskScheduler(DownloadManager.this, id);
                    scheduler.startTasks();
                    activeQueues.put(id, scheduler);
                }
            }
        }).start();
    }

    /**
     * Like redownloadQueue but without resetting anything: on a worker thread, once ready is set,
     * it starts a TaskScheduler for each requested queue in state 0 whose items pass the state
     * filters.
     */
    public void loadQueues(final Collection<Integer> queueIds) {
        synchronized (this) {
            if (queueIds.isEmpty() || isNetworkBlocked()) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!ready) {}
                    Realm realm = Realm.getDefaultInstance();
                    for (DownloadTask queue : realm.where(DownloadTask.class)
                            .in("id", FormatUtils.toIntegerArray(queueIds))
                            .equalTo("state", 0)
                            .lessThan("tasks.state", 16)
                            .in("tasks.state", TaskStatus.finishedStatusCodes)
                            .findAll()) {
                        TaskScheduler scheduler = new TaskScheduler(DownloadManager.this, queue.getId());
                        scheduler.startTasks();
                        activeQueues.put(queue.getId(), scheduler);
                    }
                    realm.close();
                }
            }).start();
        }
    }

    public void stopSchedules() {
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Disarms every running schedule and marks it inactive, whatever its time.
                for (DownloadQueue queue : realm.where(DownloadQueue.class).equalTo("running", true).findAll()) {
                    cancelAlarm(context, queue.getId());
                    queue.setActive(false);
                }
            }
        });
    }

    public void pauseQueues(final Collection<Integer> queueIds) {
        if (queueIds.isEmpty()) return;
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // resetStaleTasks uses this thread's shared instance and commits its write, so the
                // transaction is reopened below before any queue is stopped.
                resetStaleTasks();
                if (!realm.isInTransaction()) realm.beginTransaction();
                for (int id : queueIds) {
                    // Ids without a live scheduler are ignored; the schedulers that are stopped
                    // remain in activeQueues.
                    TaskScheduler scheduler = activeQueues.get(id);
                    if (scheduler != null) scheduler.stopQueue(realm);
                }
            }
        });
    }

}
