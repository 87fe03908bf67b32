/*
 * Tracks the bytes reserved on each storage partition so downloads, rebuilds and part joins are
 * refused before the disk fills, and meters transfer speed and a byte quota once a second. Callers
 * reserve space with allocate, allocateRebuild or reserveJoin, shrink it with releaseDownloaded as
 * segments finish, and drop it with release, removeTask or clearAll. Each PartitionAllocation
 * keeps its allocatedBytes and each task's temp files, while reservations remembers what every
 * task still holds so a release subtracts exactly that. Download code feeds addPendingBytes, and
 * the ticker on the manager's handler drains it into per-minute averages, the listener and the
 * quota. Calls that reserve or release space synchronize on this instance.
 */
package com.daltano.wdm.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseLongArray;

import com.daltano.wdm.R;
import com.daltano.wdm.core.model.Chunk;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.report.exceptions.DownloadAllocationException;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.core.scheduler.Rebuilder;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.PartitionList;

import io.realm.Realm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Monitors downloading speed and partition status. Also manages available space to avoid
 * {@link IOException} "No space left on device"</p>
 *
 */
public class DiskSpaceAllocator implements SharedPreferences.OnSharedPreferenceChangeListener,
        PartitionList.PartitionListener {

    /**
     * Resolves any directory path to its mount point through findPartition, and reports moved
     * partitions back through onPartitionChanged.
     */
    private final PartitionList mountPoints;
    /**
     * Keyed by mount point; filled for every known mount point at construction, and by
     * getAllocation for partitions found later.
     */
    private final HashMap<String, PartitionAllocation> partitions = new HashMap<>();
    /**
     * Index 0 holds the newest minute; each full minute shifts the older values one slot right and
     * drops the oldest.
     */
    final int[] speedHistory = new int[5]; // average bytes per second of each of the last 5 minutes

    private DownloadManager manager;
    private final SpeedListener listener;
    /**
     * pendingBytes collects bytes reported since the last tick and is zeroed each tick;
     * minuteBytes sums those per-second amounts until tickCount reaches 60.
     */
    private int pendingBytes, minuteBytes, tickCount;
    /**
     * Keeps startTicker from posting the ticker twice and makes stop act only once.
     */
    private boolean running;

    final SharedPreferences prefs;
    /**
     * Remaining quota in bytes: loaded from the quota preference at start, lowered each tick while
     * quotaActive is set, and saved back by stop.
     */
    public long quotaLeft;

    /**
     * Size and mount point of a pending join; hasSpaceFor adds joinOffset only on the partition
     * whose mount point equals joinMountPoint, and resetJoin clears both.
     */
    private long joinOffset;
    private String joinMountPoint;

    //for partial/unfinished file
    final HashMap<Integer, Rebuilder> threads = new HashMap<>();

    /**
     * Set by allocate when the enable_quota preference is on and cleared by stop; while set, each
     * tick charges the transferred bytes to quotaLeft.
     */
    private boolean quotaActive;
    /**
     * Bytes each task has claimed against the quota, keyed by task id; allocate subtracts their
     * sum from the stored quota, and stop empties it.
     */
    private final SparseLongArray quotaUsage = new SparseLongArray();
    // bytes each task still holds in its partition's allocatedBytes, keyed by task id
    private final SparseLongArray reservations = new SparseLongArray();


    /**
     * Reposts itself 1000 ms after each tick, so tick runs about once a second until stop removes
     * the callback.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
            manager.handler.postDelayed(this, 1000);
        }
    };

    /**
     * Gets every tick's byte count, a zero reading when release or clearAll leave nothing
     * recorded, and supplies the context used for quota broadcasts.
     */
    public interface SpeedListener {

        // speedHistory is null except once a minute
        void recordSpeed(int pendingBytes, int[] speedHistory);

        Context getContext();
    }

    /**
     * Creates an entry for every mount point known at start, and listens for preference changes so
     * onSharedPreferenceChanged can update quotaLeft.
     */
    DiskSpaceAllocator(DownloadManager manager, SpeedListener listener) {
        this.manager = manager;
        this.listener = listener;
        mountPoints = new PartitionList(manager.prefs, this);
        prefs = PreferenceManager.getDefaultSharedPreferences(manager.context);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // quotaLeft starts at the saved quota, or at 0 when none is stored.
        quotaLeft = prefs.getLong("quota", 0);
        for (String mountPoint : mountPoints)
            this.partitions.put(mountPoint, new PartitionAllocation(mountPoint));

        Log.i("Global", "Global: " + mountPoints.toString());
    }

    /**
     * Runs once per ticker post: adds pendingBytes to the minute total, reports it, charges it to
     * the quota when one is active, then zeroes it.
     */
    private void tick() {
        minuteBytes += pendingBytes;
        int[] speedHistory = null;
        // Every 60th tick closes a minute. Example: 6,000,000 bytes over that minute store 100,000
        // bytes per second in speedHistory[0] after the older values shift right.
        if (++tickCount == 60) {
            tickCount = 0;
            System.arraycopy(this.speedHistory, 0, this.speedHistory, 1, 4);
            this.speedHistory[0] = minuteBytes / 60;
            minuteBytes = 0;
            // Only this tick hands the listener the array; on the other 59 it gets null.
            speedHistory = this.speedHistory;
        }

        listener.recordSpeed(pendingBytes, speedHistory);

        if (quotaActive) {
            quotaLeft -= pendingBytes;
            // The updated quotaLeft is broadcast locally under the action quota with the extra
            // quotaLeft; when leftNow drops to zero or below, every download is stopped through
            // stopAll.
            LocalBroadcastManager.getInstance(listener.getContext()).sendBroadcast(new Intent("quota").
                    putExtra("quotaLeft", quotaLeft));
            long leftNow = quotaLeft - pendingBytes;
            if (leftNow <= 0) {
                pendingBytes = 0;
                manager.stopAll();
            }
        }

        // Zeroing here makes each second's bytes count toward speed and quota only once.
        pendingBytes = 0;
    }

    public void startTicker() {
        // Any pending post is removed before posting, so only one ticker chain runs.
        if (!running) {
            running = true;
            manager.handler.removeCallbacks(ticker);
            manager.handler.post(ticker);
        }
    }

    /**
     * Bytes added here are counted by the next tick and then cleared.
     */
    public void addPendingBytes(int bytes) {
        pendingBytes += bytes;
    }

    /**
     * Records the join size and its partition so hasSpaceFor adds joinOffset there. If space is
     * short, the record is reset before throwing. If the folder cannot be written, the method
     * throws without recording anything.
     */
    public void reserveJoin(long joinOffset, String anyPartDirPath) throws DownloadAllocationException {
        synchronized (this) {
            // A path on no known partition skips the record and goes straight to the throw.
            String mountPoint = mountPoints.findPartition(anyPartDirPath);
            if (mountPoint != null) {
                joinMountPoint = mountPoint;
                this.joinOffset = joinOffset;
                if (getAllocation(mountPoint).hasSpaceFor(joinOffset))
                    return;
                resetJoin();
            }
            throw new DownloadAllocationException("No space left to join the parts");
        }
    }

    /**
     * Reserves only the bytes still to download. Example: a 100 MB task with 40 MB already in
     * partial files needs 60 MB. A folder that cannot be written throws.
     */
    public synchronized void allocate(DownloadItem task) throws DownloadAllocationException {
        //to which partition does the task's filename belongs to?
        String mount_point = mountPoints.findPartition(task.getSaveDir());
        Log.d("--------", "mount_point = " + mount_point);
        // getAllocation returns null only when findPartition finds no mount point; the check below
        // reports that as lack of space.
        PartitionAllocation allocation = getAllocation(mount_point);
        long size = task.getSize();
        // A PermissionDeniedException from reading the partial files is rethrown with its message,
        // so callers only handle DownloadAllocationException.
        if (task.hasPartialFiles()) {
            try {
                size -= task.getDownloadedSize(manager.context);
            } catch (PermissionDeniedException e) {
                throw new DownloadAllocationException(e.getMessage());
            }
        }
        if (allocation == null || !allocation.hasSpaceFor(size)) {
            throw new DownloadAllocationException(
                    manager.context.getString(R.string.no_space_to_task, task.getFullFileName()));
        }
        // The available quota is the stored quota minus every amount already in quotaUsage.
        // Example: 500 MB stored with 300 MB reserved leaves 200 MB, so a 250 MB task is refused
        // and a 150 MB task is reserved.
        if (manager.prefs.getBoolean("enable_quota", false)) {
            long quotaLimit = manager.prefs.getLong("quota", 0);
            for (int i = 0; i < quotaUsage.size(); i++) {
                quotaLimit -= quotaUsage.get(quotaUsage.keyAt(i));
            }
            if (quotaLimit < size) {
                throw new DownloadAllocationException(
                        manager.context.getString(R.string.no_quota_left, Formatter
                                .formatFileSize(manager.context, size), Formatter
                                .formatFileSize(manager.context, quotaLimit)));
            }
            //reserve this task's size against the quota
            quotaActive = true;
            quotaUsage.put(task.getId(), size);
            // quotaLeft is seeded from that limit only when it is zero or below; otherwise the
            // running countdown is kept.
            if (quotaLeft <= 0)
                quotaLeft = quotaLimit;
        }

        try {
            // Recording the temp files lets hasSpaceFor credit bytes already written to them
            // against the space still needed.
            allocation.chunks.put(task.getId(), task.getTempFiles(manager.context));
        } catch (PermissionDeniedException e) {
            throw new DownloadAllocationException(e.getMessage());
        }
        allocation.allocatedBytes += size;
        // The same size is kept per task so release can later subtract exactly what this call
        // added.
        reservations.put(task.getId(), size);
    }

    /**
     * @param task    The associated task
     * @param segment The segment to be reduced
     */
    public void releaseDownloaded(final DownloadItem task, final Chunk segment) {
        synchronized (this) {
            String mount_point = mountPoints.findPartition(task.getSaveDir());
            // partitions.get is used instead of getAllocation, so a task on an unknown partition
            // is ignored rather than given a new entry.
            PartitionAllocation allocation = partitions.get(mount_point);
            if (allocation != null) {
                // Each finished segment frees end minus start bytes from both the partition total
                // and the task's reservation; a segment from 1,000 to 5,000 frees 4,000.
                allocation.allocatedBytes -= segment.getEnd() - segment.getStart();
                reservations.put(task.getId(), reservations.get(task.getId()) - (segment.getEnd() - segment.getStart()));
            }
        }
    }

    /**
     * Threads are keyed by download id, so registering another thread for the same id replaces the
     * old entry; with startThread false the thread waits for startThreads.
     */
    public void registerThread(Rebuilder th, boolean startThread) {
        synchronized (this) {
            // isAlive keeps a running thread from being started again, which Thread.start would
            // reject with IllegalThreadStateException.
            if (startThread && !th.isAlive())
                th.start();
            threads.put(th.downloadId, th);
        }
    }

    /**
     * The old mount point's bytes and chunks move to the new one. When newPartition is null, the
     * old entry is simply dropped. A partition found after start gets its entry here.
     */
    @Override
    public void onPartitionChanged(String oldPartition, String newPartition) {
        if (newPartition != null) {
            // getAllocation creates either entry when it is missing, so the move also works for
            // mount points never seen before.
            PartitionAllocation oldAllocation = getAllocation(oldPartition);
            PartitionAllocation newAllocation = getAllocation(newPartition);
            newAllocation.allocatedBytes += oldAllocation.allocatedBytes;
            newAllocation.chunks.putAll(oldAllocation.chunks);
        }
        partitions.remove(oldPartition);
    }

    /**
     * The mount point's entry, made for a partition found after start; null for no mount point.
     */
    private PartitionAllocation getAllocation(String mountPoint) {
        if (mountPoint != null && !partitions.containsKey(mountPoint))
            partitions.put(mountPoint, new PartitionAllocation(mountPoint));
        return partitions.get(mountPoint);
    }

    /**
     * Starts the registered threads for the given ids, skipping ids with no thread and threads
     * already alive.
     */
    void startThreads(Collection<Integer> ids) {
        synchronized (this) {
            for (int i : ids) {
                Thread th = threads.get(i);
                if (th != null && !th.isAlive())
                    th.start();
            }
        }
    }

    /**
     * Ends the ticker and, when a quota was in use, saves what is left, never below 0, under the
     * quota preference that the constructor reads back.
     */
    public void stop() {
        if (running) {
            running = false;
            if (quotaActive) {
                quotaActive = false;
                quotaLeft -= pendingBytes;
                this.manager.prefs.edit().putLong("quota", quotaLeft <= 0 ? 0 : quotaLeft)
                        .apply();
            }
            manager.handler.removeCallbacks(ticker);
            // Clearing the quota state means the next allocate rebuilds its limit from the saved
            // preference.
            quotaUsage.clear();
            quotaLeft = 0;
            pendingBytes = 0;
        }
    }

    /**
     * The task's reservation is released before its thread entry is dropped, whether or not the
     * thread ever started.
     */
    public void stopThread(int task_id) {
        synchronized (this) {
            Rebuilder th = threads.get(task_id);
            if (th != null) {
                release(th.task);
                threads.remove(task_id);
            }
        }
    }

    /**
     * @param task The files associated with this task will be removed
     */
    public void release(DownloadItem task) {
        synchronized (this) {
            String mount_point = mountPoints.findPartition(task.getSaveDir());
            PartitionAllocation allocation = partitions.get(mount_point);
            if (allocation != null) {
                // Only a task that still has recorded chunks is released, so releasing the same
                // task a second time changes nothing.
                if (allocation.chunks.get(task.getId()) != null) {
                    // SparseLongArray.get returns 0 for a missing id, so a task without a
                    // reservation subtracts nothing.
                    allocation.allocatedBytes -= reservations.get(task.getId());
                    reservations.delete(task.getId());
                    allocation.chunks.remove(task.getId());

                    // The task ids still recorded on every partition are counted in the database;
                    // when none are found, the listener gets a zero speed reading.
                    Realm realm = Realm.getDefaultInstance();
                    int count = 0;
                    for (Map.Entry<String, PartitionAllocation> entry : partitions.entrySet()) {
                        allocation = entry.getValue();
                        if (!allocation.chunks.isEmpty()) {
                            count += realm.where(DownloadItem.class).in("id", allocation.getTaskIds()).count();
                        }
                    }
                    realm.close();
                    if (count == 0)
                        listener.recordSpeed(0, null);
                }
            }
        }
    }

    /**
     * Clears the join record so hasSpaceFor stops adding joinOffset on any partition.
     */
    public void resetJoin() {
        synchronized (this) {
            joinOffset = 0;
            joinMountPoint = null;
        }
    }

    /**
     * Reserves the whole task size for rebuilding its files. With more than one chunk the temp
     * directory's partition is used; otherwise the temp partition is used only when both mount
     * points are known and differ, ignoring case. Any other case, or too little space, throws.
     */
    public void allocateRebuild(DownloadItem task) throws DownloadAllocationException {
        synchronized (this) {
            long size = task.getSize();
            if (task.getChunks().size() > 1) {
                //rebuild to temporary directory
                String mountPoint = mountPoints.findPartition(task.getTempDir());
                PartitionAllocation allocation = getAllocation(mountPoint);
                if (allocation != null && allocation.hasSpaceFor(size)) {
                    try {
                        allocation.chunks.put(task.getId(), task.getTempFiles(manager.context));
                    } catch (PermissionDeniedException e) {
                        throw new DownloadAllocationException(e.getMessage());
                    }
                    allocation.allocatedBytes += size;
                    reservations.put(task.getId(), size);
                    return;
                }
            } else {
                String mountPointOut = mountPoints.findPartition(task.getSaveDir());
                String mountPointTemp = mountPoints.findPartition(task.getTempDir());
                if (mountPointTemp != null && mountPointOut != null && !mountPointOut.equalsIgnoreCase(mountPointTemp)) {
                    // use temporary directory (if it exists and use different partition from saved dir)
                    PartitionAllocation allocation = getAllocation(mountPointTemp);
                    if (allocation != null && allocation.hasSpaceFor(size)) {
                        try {
                            allocation.chunks.put(task.getId(), task.getTempFiles(manager.context));
                        } catch (PermissionDeniedException e) {
                            throw new DownloadAllocationException(e.getMessage());
                        }
                        allocation.allocatedBytes += size;
                        reservations.put(task.getId(), size);
                        return;
                    }
                }
            }
            throw new DownloadAllocationException("No space left to rebuild the chunk files");
        }
    }

    /**
     * Zeroes every partition's reservations and reports a zero speed; registered threads, quota
     * state and the join record stay as they are.
     */
    public void clearAll() {
        // reset every partition's allocated size and chunks
        for (Map.Entry<String, PartitionAllocation> entry : partitions.entrySet()) {
            PartitionAllocation part = entry.getValue();
            part.allocatedBytes = 0;
            part.chunks.clear();
        }
        reservations.clear();
        listener.recordSpeed(0, null);
    }

    /**
     * Looks up the partition from the temp directory, where allocateRebuild reserves, and
     * subtracts the task's reservation without checking for recorded chunks; the thread entry is
     * dropped without being stopped.
     */
    public void removeTask(DownloadItem task) {
        synchronized (this) {
            String mount_point = mountPoints.findPartition(task.getTempDir());
            threads.remove(task.getId());
            PartitionAllocation allocation = partitions.get(mount_point);
            if (allocation != null) {
                allocation.allocatedBytes -= reservations.get(task.getId());
                reservations.delete(task.getId());
                allocation.chunks.remove(task.getId());
            }
        }
    }

    /**
     * Only the quota_limit key updates quotaLeft; every other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "quota_limit":
                quotaLeft = prefs.getLong(key, 0);
                break;
        }
    }

    /**
     * Ledger for one mount point: allocatedBytes holds bytes reserved but not yet released, and
     * chunks maps each task id to its temp files so their current lengths can be credited.
     */
    private class PartitionAllocation {
        final String mountPoint;
        HashMap<Integer, android.support.v4.provider.DocumentFile[]> chunks = new HashMap<>();
        long allocatedBytes;

        PartitionAllocation(String mountPoint) {
            this.mountPoint = mountPoint;
        }

        /**
         * Required space is size plus allocatedBytes, plus joinOffset on the join partition, minus
         * the sum of length() over the recorded chunks. Null chunks count as 0. Example: 50 + 200 + 100
         * - 80 checks for 270 free.
         */
        boolean hasSpaceFor(long size) {
            long allocatedSize = 0;
            for (Map.Entry<Integer, android.support.v4.provider.DocumentFile[]> entry : chunks.entrySet()) {
                for (android.support.v4.provider.DocumentFile part : entry.getValue()) {
                    // length() is read on every check, so the credit follows the files as they
                    // grow.
                    allocatedSize += part != null ? part.length() : 0;
                }
            }
            //If we are joining part files on this partition, add the joined size
            if (mountPoint.equals(joinMountPoint)) {
                size += joinOffset + allocatedBytes;
            } else {
                size += allocatedBytes;
            }
            return FileUtils.hasEnoughSpace(manager.context, mountPoint, size - allocatedSize);
        }

        /**
         * Returns the ids in map iteration order as boxed Integers, the form release passes to
         * Realm's in() query.
         */
        Integer[] getTaskIds() {
            Integer[] ids = new Integer[chunks.size()];
            int i = 0;
            for (Map.Entry<Integer, android.support.v4.provider.DocumentFile[]> entry : chunks.entrySet())
                ids[i++] = entry.getKey();
            return ids;
        }

        @Override
        public String toString() {
            return "PartitionAllocation: " + mountPoint + "   Allocated space: " + allocatedBytes;
        }
    }
}
