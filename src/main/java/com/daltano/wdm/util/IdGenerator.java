/*
 * Issues positive integer ids for several kinds of stored records and reuses free ids below the
 * highest one issued. All state is static: counters holds the last id issued per kind key, and
 * each kind has a queue of ids known to be unused. The constructor reads each Realm model's
 * largest id, stores it as that kind's counter and queues every missing id below it. It therefore
 * has to run before ids are handed out when records already exist. The next and obtain methods
 * take queued ids first and otherwise raise the counter, while the release methods put ids back on
 * a queue.
 */
package com.daltano.wdm.util;

import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.CachedThumbnail;
import com.daltano.wdm.core.model.Chunk;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.model.DownloadQueue;
import com.daltano.wdm.core.model.DownloadTask;
import com.daltano.wdm.core.model.SiteIcon;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * id bernilai positif dan dimulai dari 1
 */
public final class IdGenerator {

    /**
     * Last id handed out per kind key, where 0 means none yet. The constructor maps keys to
     * models, for example "queue" to DownloadTask and "schedule" to DownloadQueue.
     */
    private static final ConcurrentHashMap<String, Integer> counters = new ConcurrentHashMap<>(5);
    /**
     * History ids are longs, so they get their own map with the single key "history".
     */
    private static final ConcurrentHashMap<String, Long> historyCounters = new ConcurrentHashMap<>(1);

    /**
     * Free ids per kind. Each next or obtain method synchronizes on its own kind's queue, so that
     * queue object is also the lock around that kind's counter.
     */
    private static final ConcurrentLinkedQueue<Integer> chunkFreeIds = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Integer> taskFreeIds = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Integer> queueFreeIds = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Integer> scheduleFreeIds = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Integer> homepageFreeIds = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Integer> bookmarkFreeIds = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Integer> webMediaFreeIds = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Long> historyFreeIds = new ConcurrentLinkedQueue<>();

    static {
        // Seeding every key with 0 keeps counters.get from returning null, which the int unboxing
        // in the next methods would turn into a NullPointerException.
        counters.put("chunk", 0);
        counters.put("task", 0);
        counters.put("queue", 0);
        counters.put("schedule", 0);
        counters.put("homepage", 0);
        counters.put("bookmark", 0);
        counters.put("web_media", 0);
        historyCounters.put("history", 0L);
    }

    /**
     * Every instance writes to the same static maps and queues. The queues are appended to without
     * being cleared, so each construction queues the gaps it finds again.
     */
    public IdGenerator() {
        Set<Object> existingIds = new HashSet<>();
        Realm realm = Realm.getDefaultInstance();

        // Realm's max returns null for an empty table, which leaves the counter as it was.
        // Example: max id 5 with collected values 1, 2, 4 and 5 sets the counter to 5 and queues
        // only 3; the loop stops below maxId because maxId itself is taken.
        Number currentChunkId = realm.where(Chunk.class).max("id");
        if (currentChunkId != null) {
            // The Number is cast to Long and narrowed to int, so the counter keeps only the low 32
            // bits of the stored maximum.
            int maxId = (int) ((Long) currentChunkId).longValue();
            counters.put("chunk", maxId);

            // One set is reused for every kind, so it is cleared before this kind's values are
            // collected.
            existingIds.clear();
            RealmResults<Chunk> chunks = realm.where(Chunk.class).sort("id").findAll();
            for (Chunk chunk : chunks) {
                existingIds.add(chunk.getIndex());
            }
            for (int i = 1; i < maxId; ++i)
                if (!existingIds.contains(i)) {
                    chunkFreeIds.add(i);
                }
        }

        Number currentTaskId = realm.where(DownloadItem.class).max("id");
        if (currentTaskId != null) {
            int maxId = (int) ((Long) currentTaskId).longValue();
            counters.put("task", maxId);

            existingIds.clear();
            RealmResults<DownloadItem> items = realm.where(DownloadItem.class).sort("id").findAll();
            for (DownloadItem i : items) {
                existingIds.add(i.getId());
            }
            for (int i = 1; i < maxId; ++i)
                if (!existingIds.contains(i)) {
                    taskFreeIds.add(i);
                }
        }

        Number currentQueueId = realm.where(DownloadTask.class).max("id");
        if (currentQueueId != null) {
            int maxId = (int) ((Long) currentQueueId).longValue();
            counters.put("queue", maxId);

            existingIds.clear();
            RealmResults<DownloadTask> items = realm.where(DownloadTask.class).sort("id").findAll();
            for (DownloadTask q : items) {
                existingIds.add(q.getId());
            }
            for (int i = 1; i < maxId; ++i)
                if (!existingIds.contains(i)) {
                    queueFreeIds.add(i);
                }
        }

        Number currentScheduleId = realm.where(DownloadQueue.class).max("id");
        if (currentScheduleId != null) {
            int maxId = (int) ((Long) currentScheduleId).longValue();
            counters.put("schedule", maxId);

            existingIds.clear();
            RealmResults<DownloadQueue> items = realm.where(DownloadQueue.class).sort("id").findAll();
            for (DownloadQueue s : items) {
                existingIds.add(s.getId());
            }
            for (int i = 1; i < maxId; ++i)
                if (!existingIds.contains(i)) {
                    scheduleFreeIds.add(i);
                }
        }

        // Seeds the homepage key from Bookmark rows via getRowId, following the chunk scheme. The
        // block after it seeds the bookmark key from CachedThumbnail rows via getLocalId.
        Number currentHomepageId = realm.where(Bookmark.class).max("id");
        if (currentHomepageId != null) {
            int maxId = (int) ((Long) currentHomepageId).longValue();
            counters.put("homepage", maxId);

            existingIds.clear();
            RealmResults<Bookmark> items = realm.where(Bookmark.class).sort("id").findAll();
            for (Bookmark i : items) {
                existingIds.add(i.getRowId());
            }
            for (int i = 1; i < maxId; ++i)
                if (!existingIds.contains(i)) {
                    homepageFreeIds.add(i);
                }
        }

        Number currentBookmarkId = realm.where(CachedThumbnail.class).max("id");
        if (currentBookmarkId != null) {
            int maxId = (int) ((Long) currentBookmarkId).longValue();
            counters.put("bookmark", maxId);

            existingIds.clear();
            RealmResults<CachedThumbnail> items = realm.where(CachedThumbnail.class).sort("id").findAll();
            for (CachedThumbnail i : items) {
                existingIds.add(i.getLocalId());
            }
            for (int i = 1; i < maxId; ++i)
                if (!existingIds.contains(i)) {
                    bookmarkFreeIds.add(i);
                }
        }

        // History uses longs throughout: the maximum stays a long and the gap loop counts with a
        // long, so the queue receives Long values.
        Number currentHistoryId = realm.where(SiteIcon.class).max("id");
        if (currentHistoryId != null) {
            long maxId = (Long) currentHistoryId;
            historyCounters.put("history", maxId);

            RealmResults<SiteIcon> items = realm.where(SiteIcon.class).sort("id").findAll();
            Set<Object> urls = new HashSet<>(items.size());
            for (SiteIcon i : items)
                urls.add(i.getId());

            for (long i = 1; i < maxId; ++i)
                if (!urls.contains(i)) {
                    historyFreeIds.add(i);
                }
        }

        // Closes the Realm instance opened at the start, after all counters are seeded.
        realm.close();
    }

    /**
     * Returns the live static map, not a copy. Writes through it change what the next and obtain
     * methods return, and those writes are not made under the queue locks.
     */
    public static ConcurrentHashMap<String, Integer> getCounters() {
        return counters;
    }

    /**
     * A counter of 0 means nothing was issued yet, so the queue is ignored and 1 is returned.
     * Otherwise a queued id wins and the counter stays put: with counter 7 and 3 queued this
     * returns 3, and a later call with an empty queue returns 8 and stores 8.
     */
    public int nextTaskId() {
        synchronized (taskFreeIds) {
            int id = counters.get("task");
            Integer released;
            if (id != 0 && (released = taskFreeIds.poll()) != null) {
                return released;
            } else {
                id++;
            }
            counters.put("task", id);
            return id;
        }
    }

    /**
     * Returns num ids, or an empty list for num <= 0. From a zero counter it returns 1..num and
     * stores num + 1: num 3 gives [1, 2, 3] and counter 4, so the next fresh id is 5. From a
     * nonzero counter each slot takes a queued id while any remain, else the next counter value.
     */
    public List<Integer> obtainChunkIds(int num) {
        synchronized (chunkFreeIds) {
            List<Integer> ids = new ArrayList<>(num);
            if (num <= 0) return ids;

            int id = counters.get("chunk");
            if (id == 0) {
                for (int i = 1; i <= num; i++) {
                    ids.add(i);
                }
                id = num + 1;
            } else {
                for (int i = 1; i <= num; i++) {
                    Integer released = chunkFreeIds.poll();
                    if (released == null) {
                        ids.add(++id);
                    } else {
                        ids.add(released);
                    }
                }
            }
            counters.put("chunk", id);
            return ids;
        }
    }

    /**
     * Adds without taking the homepage lock and queues the id exactly as given, duplicates
     * included.
     */
    public void releaseHomepageId(Integer id) {
        homepageFreeIds.add(id);
    }

    /**
     * ConcurrentLinkedQueue.addAll throws NullPointerException for a null element, here and in the
     * other release methods.
     */
    public void releaseHistoryIds(Collection<Long> ids) {
        historyFreeIds.addAll(ids);
    }

    /**
     * This release method holds the kind's lock, so it cannot interleave with obtainChunkIds
     * polling the same queue.
     */
    public void releaseChunkIds(int... ids) {
        synchronized (chunkFreeIds) {
            for (int i : ids)
                chunkFreeIds.add(i);
        }
    }

    public void releaseTaskIds(Integer... ids) {
        taskFreeIds.addAll(Arrays.asList(ids));
    }

    /**
     * Same scheme as obtainChunkIds, applied to tasks. It shares the taskFreeIds lock with
     * nextTaskId, so the two never interleave.
     */
    public List<Integer> obtainTaskIds(int num) {
        synchronized (taskFreeIds) {
            List<Integer> ids = new ArrayList<>(num);
            if (num <= 0) return ids;

            int id = counters.get("task");
            if (id == 0) {
                for (int i = 1; i <= num; i++) {
                    ids.add(i);
                }
                id = num + 1;
            } else {
                for (int i = 1; i <= num; i++) {
                    Integer released = taskFreeIds.poll();
                    if (released == null) {
                        ids.add(++id);
                    } else {
                        ids.add(released);
                    }
                }
            }
            counters.put("task", id);
            return ids;
        }
    }

    public void releaseBookmarkId(Integer id) {
        bookmarkFreeIds.add(id);
    }

    public void releaseQueueIds(Integer... ids) {
        queueFreeIds.addAll(Arrays.asList(ids));
    }

    /**
     * Same scheme as nextTaskId, using the queue counter and queueFreeIds.
     */
    public int nextQueueId() {
        synchronized (queueFreeIds) {
            int id = counters.get("queue");
            Integer released;
            if (id != 0 && (released = queueFreeIds.poll()) != null) {
                return released;
            } else {
                id++;
            }
            counters.put("queue", id);
            return id;
        }
    }

    public int nextScheduleId() {
        synchronized (scheduleFreeIds) {
            int id = counters.get("schedule");
            Integer released;
            if (id != 0 && (released = scheduleFreeIds.poll()) != null) {
                return released;
            } else {
                id++;
            }
            counters.put("schedule", id);
            return id;
        }
    }

    public void releaseWebMediaId(Integer id) {
        webMediaFreeIds.add(id);
    }

    public void releaseScheduleIds(Integer... ids) {
        scheduleFreeIds.addAll(Arrays.asList(ids));
    }

    public int nextHomepageId() {
        synchronized (homepageFreeIds) {
            int id = counters.get("homepage");
            Integer released;
            if (id != 0 && (released = homepageFreeIds.poll()) != null) {
                return released;
            } else {
                id++;
            }
            counters.put("homepage", id);
            return id;
        }
    }

    /**
     * Same scheme as nextTaskId for the bookmark key, which the constructor seeds from
     * CachedThumbnail rows.
     */
    public int nextBookmarkId() {
        synchronized (bookmarkFreeIds) {
            int id = counters.get("bookmark");
            Integer released;
            if (id != 0 && (released = bookmarkFreeIds.poll()) != null) {
                return released;
            } else {
                id++;
            }
            counters.put("bookmark", id);
            return id;
        }
    }

    /**
     * The constructor never seeds the web_media counter, so after class loading it starts at 0 and
     * the first call returns 1.
     */
    public int nextWebMediaId() {
        synchronized (webMediaFreeIds) {
            int id = counters.get("web_media");
            Integer released;
            if (id != 0 && (released = webMediaFreeIds.poll()) != null) {
                return released;
            } else {
                id++;
            }
            counters.put("web_media", id);
            return id;
        }
    }

    /**
     * Long version of nextTaskId for history; a queued Long is unboxed on return.
     */
    public long nextHistoryId() {
        synchronized (historyFreeIds) {
            long id = historyCounters.get("history");
            Long released;
            if (id != 0L && (released = historyFreeIds.poll()) != null) {
                return released;
            } else {
                id++;
            }
            historyCounters.put("history", id);
            return id;
        }
    }

}
