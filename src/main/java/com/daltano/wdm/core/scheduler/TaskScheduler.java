/*
 * Runs the parts of one download task with at most getFrequency workers per start, retrying rounds
 * and closing the task when no part is left to run. The constructor collects ids of parts whose
 * state is in TaskStatus.finishedStatusCodes; startTasks takes ids from the head, sends parts
 * already fully on disk to the move or rebuild paths and starts a DownloadThread for the rest.
 * Worker callbacks drop the thread from runningTasks and park the id in completedIds until
 * onItemFinished, which retries, starts the next queued part or marks the task done. stopQueue
 * interrupts every worker, and an optional timer calls it after the queue's pause time.
 */
package com.daltano.wdm.core.scheduler;

import android.util.Log;

import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.config.FileCategory;
import com.daltano.wdm.config.TaskStatus;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.core.report.listener.ResultListener;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.StringUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Download supervisor
 */

public class TaskScheduler implements DownloadThread.Callback, ResultListener {

    private int taskId;
    private final DownloadManager manager;
    /**
     * Its paused flag is set to true by stopAll.
     */
    private final DownloadScheduler dispatcher;
    /**
     * Created at most once, by startTasks for a scheduled queue with a nonzero pause; it fires
     * once and is cancelled on completion or when a permission error stops the queue.
     */
    private Timer timer;
    /**
     * queuedIds holds part ids not yet started, taken from the head. completedIds holds parts
     * reported done or failed whose follow-up in onItemFinished has not run yet.
     */
    private List<Integer> queuedIds, completedIds = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Worker threads keyed by part id; stopAll interrupts and clears them all.
     */
    private final Map<Integer, DownloadThread> runningTasks = new ConcurrentHashMap<>();
    /**
     * Remaining retry rounds, starting at the task's trial count; each round requeues every
     * queueable part.
     */
    private int retriesLeft;

    /**
     * Only parts whose status is in TaskStatus.finishedStatusCodes are queued. retriesLeft limits
     * how many times onItemFinished may queue them again. The Realm is closed before returning, so no
     * managed object outlives the constructor.
     */
    public TaskScheduler(final DownloadManager manager, int taskId) {
        this.manager = manager;
        this.taskId = taskId;
        this.dispatcher = new DownloadScheduler(manager, this);
        final Realm realm = Realm.getDefaultInstance();
        DownloadTask task = realm.where(DownloadTask.class).equalTo("id", taskId).findFirst();
        retriesLeft = task.getTrial();
        queuedIds = new ArrayList<>();
        for (DownloadItem item : task.getItems()) {
            if (StringUtils.arrayContains(TaskStatus.finishedStatusCodes, item.getState()))
                queuedIds.add(item.getId());
        }
        realm.close();
    }

    /**
     * After clear, later removals from onStopped, onCompleted or onFailed find nothing.
     */
    private void stopAll() {
        for (Map.Entry<Integer, DownloadThread> entry : runningTasks.entrySet()) {
            entry.getValue().interrupt();
        }
        runningTasks.clear();
        dispatcher.paused = true;
    }

    public void startTasks() {
        DownloadThread worker;
        final Realm realm = Realm.getDefaultInstance();
        final DownloadTask task = realm.where(DownloadTask.class).equalTo("id", taskId).findFirst();
        // The selection loop runs inside one write transaction; each early return calls stopQueue
        // and commits it before closing the Realm.
        realm.beginTransaction();

        final List<Integer> startedIds = new ArrayList<>();
        // runningCount counts parts in queueable states; the loop runs the smaller of that count
        // and the frequency, taking queuedIds from the head. Example: 5 such parts and frequency 3
        // give three passes.
        final int runningCount = (int) task.getItems().where().in(
                "state", TaskStatus.finishedStatusCodes).count();
        for (int i = 0; i < runningCount && i < task.getFrequency(); i++) {
            DownloadItem item = task.getItems().where().equalTo("id", queuedIds.get(0)).findFirst();
            try {
                long destLength = item.getDownloadedSize(dispatcher.manager.context);
                // A part whose downloaded size already equals its nonzero size leaves the queue
                // without a worker: one chunk goes to moveToDestination, several to startRebuild.
                // It still uses up a pass, so with frequency 2 and such a part first, only one
                // worker starts.
                if (item.getSize() == destLength && destLength > 0) {
                    queuedIds.remove(0);
                    if (item.getChunks().size() == 1) {
                        try {
                            DownloadScheduler.moveToDestination(dispatcher, item, null);
                        } catch (PermissionDeniedException e) {
                            // On a permission failure no worker is started, including ids already
                            // collected.
                            if (timer != null) timer.cancel();
                            FileUtils.showPermissionError(manager.context, manager.handler);
                            stopQueue(realm);
                            realm.commitTransaction();
                            realm.close();
                            return;
                        }
                    } else {
                        DownloadScheduler.startRebuild(dispatcher, item, null);
                    }
                } else {
                    startedIds.add(queuedIds.remove(0));
                }
            } catch (PermissionDeniedException e) {
                if (timer != null) timer.cancel();
                FileUtils.showPermissionError(manager.context, manager.handler);
                stopQueue(realm);
                realm.commitTransaction();
                realm.close();
                return;
            }
        }

        realm.commitTransaction();
        // A fresh transaction sets bit 0x10 on each started part's state and builds its worker
        // from item.copy() rather than the managed object.
        realm.beginTransaction();
        for (DownloadItem item : task.getItems().where().in("id", FormatUtils.toIntegerArray(startedIds)).findAll()) {
            item.setState(item.getState() | 0x10);
            worker = new DownloadThread(manager.context, item.copy(), this);
            runningTasks.put(item.getId(), worker);
        }

        if (!startedIds.isEmpty()) {
            // Status 1 is set only when at least one worker was started.
            task.setStatus(1);

            Log.d("--------", "tryLeft = " + retriesLeft);
            // The timer runs on its own thread, so it opens its own Realm and transaction around
            // stopQueue. Example: a pause of 3600 seconds schedules it after 3600000 ms.
            if (task.isScheduled() && timer == null) {
                DownloadQueue queue = realm.where(DownloadQueue.class).equalTo("queue.id", taskId).findFirst();
                if (queue.getPauseSeconds() != 0) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            final Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            stopQueue(realm);
                            realm.commitTransaction();
                            manager.activeQueues.remove(taskId);
                            realm.close();
                        }
                    }, queue.getPauseSeconds() * 1000);
                }
            }
        }
        realm.commitTransaction();
        realm.close();

        // Threads start only after the commit, so the 0x10 state bit is already saved when they
        // run.
        for (int id : startedIds)
            runningTasks.get(id).start();
    }

    /**
     * Only forgets the worker; the queue is not advanced.
     */
    @Override
    public void onStopped(int itemId) {
        runningTasks.remove(itemId);

    }

    /**
     * Writes the task status, so the caller must pass a Realm already inside a transaction, as
     * both callers here do. Parts in state 3 are stopped through the dispatcher.
     */
    public void stopQueue(Realm realm) {
        stopAll();

        DownloadTask task = realm.where(DownloadTask.class).equalTo("id", taskId).findFirst();
        for (DownloadItem item : task.getItems().where().equalTo("state", 3).findAll()) {
            dispatcher.stopTask(item);
        }

        // Status 0 is written only when some part has left queuedIds; with 4 parts all still
        // queued, the status stays as it is.
        if (queuedIds.size() < task.getItems().size())
            task.setStatus(0);

        manager.activeQueues.remove(Integer.valueOf(taskId));
    }

    /**
     * Unlike onFailed, this does not advance the queue itself; the id waits in completedIds until
     * onItemFinished removes it, holding back the retry and completion branches meanwhile.
     */
    @Override
    public void onCompleted(Realm realm, DownloadItem taskPart) {
        runningTasks.remove(taskPart.getId());

        // A part not reported complete is reset; on a permission failure the transaction is
        // cancelled and the method returns before its id is recorded.
        if (!taskPart.isCompleted()) {
            realm.beginTransaction();
            try {
                taskPart.reset(dispatcher.manager.context);
            } catch (PermissionDeniedException e) {
                realm.cancelTransaction();
                FileUtils.showPermissionError(manager.context, manager.handler);
                return;
            }
            realm.commitTransaction();
        }

        if (taskPart.getChunks().isEmpty()) {
            realm.beginTransaction();
            // Parts without chunks get segments from the number_of_thread preference, default "8";
            // a non-numeric value throws NumberFormatException.
            DownloadManager.createSegments(taskPart, Integer.parseInt(manager.prefs.getString("number_of_thread", "8")));

            taskPart.setTempDir(manager.prefs.getString("temp_dir", DefaultPaths.getTempDir(manager.context)));
            // The category folder is appended only when categorizing is on and the part is not
            // already in its category folder.
            if (manager.prefs.getBoolean("categorize_save_dir", false) && !taskPart.isInCategoryDir(manager.context)) {
                taskPart.setSaveDir(taskPart.getSaveDir() + "/" + FileCategory.getCategoryName(manager.context, taskPart.getCategory()));
            }
            realm.commitTransaction();
        }

        completedIds.add(taskPart.getId());
        dispatcher.startDownload(taskPart.getId());
    }

    /**
     * A failure advances the queue at once through onItemFinished.
     */
    @Override
    public void onFailed(Realm realm, DownloadItem taskPart, int resultCode, String errorMessage) {
        runningTasks.remove(taskPart.getId());
        completedIds.add(taskPart.getId());
        onItemFinished(taskPart.getId());
    }

    public void refreshReports() {
        dispatcher.refreshReports();
    }

    @Override
    public void onItemFinished(int itemId) {
        // Synchronized so concurrent finish callbacks choose retry, completion or the next start
        // one at a time.
        synchronized (this) {
            completedIds.remove((Integer) itemId);

            final Realm realm = Realm.getDefaultInstance();
            final DownloadTask task = realm.where(DownloadTask.class).equalTo("id", taskId).findFirst();
            // ignoreQueue is true when no part is in a queueable state.
            final boolean ignoreQueue = task.getItems().where().in(
                    "state", TaskStatus.finishedStatusCodes).count() == 0;

            // Retry round: parts are still queueable but none is queued or pending. Every such
            // part is requeued and retriesLeft drops, so a trial count of 2 allows two extra
            // rounds.
            if (!ignoreQueue && queuedIds.isEmpty() && completedIds.isEmpty() && retriesLeft > 0) {
                for (DownloadItem item : task.getItems()) {
                    if (StringUtils.arrayContains(TaskStatus.finishedStatusCodes, item.getState()))
                        queuedIds.add(item.getId());
                }
                retriesLeft--;
                startTasks();
            } else if (ignoreQueue && queuedIds.isEmpty() && completedIds.isEmpty()) {
                // Completion: nothing is queueable, queued or pending, so the task gets status 2
                // and an expiry date.
                if (timer != null) timer.cancel();
                realm.beginTransaction();
                task.setStatus(2);
                task.setDateExpired(new Date());
                // A scheduled queue's alarm is cancelled and the queue deactivated only when every
                // part is in state 8.
                if (task.isScheduled() && task.getItems().where().equalTo("state", 8).count() == task.getItems().size()) {
                    DownloadQueue queue = realm.where(DownloadQueue.class).equalTo("queue.id", task.getId()).findFirst();
                    if (queue.isActive()) {
                        DownloadManager.cancelAlarm(manager.context, queue.getId());
                        queue.setActive(false);
                    }
                }
                realm.commitTransaction();

                manager.notifier.onQueueCompleted(task);
                manager.activeQueues.remove(Integer.valueOf(task.getId()));
            } else if (!queuedIds.isEmpty()) {

                // Start queued task part
                final DownloadItem item = task.getItems().where().equalTo("id", queuedIds.remove(0)).findFirst();

                // One queued part is started per finished part; if no branch applies, for example
                // queueable parts remain with no retries left, nothing is started.
                realm.beginTransaction();
                item.setState(item.getState() | 0x10);
                realm.commitTransaction();

                DownloadThread worker = new DownloadThread(manager.context, item.copy(), this);
                worker.start();
                runningTasks.put(item.getId(), worker);
            }
            realm.close();
        }
    }
}
