/*
 * Checks, under Robolectric, that starting App writes default preferences, bookmarks and three
 * notification channels, and that it migrates an older preferences version. It then checks two
 * static DownloadManager helpers. createSegments splits a DownloadItem built by item() into
 * chunks. idGenerator hands back released task ids. The generator is shared static state, so its
 * test compares ids with the first one it draws rather than with fixed values.
 */
package com.daltano.wdm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.daltano.wdm.App;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.Chunk;
import com.daltano.wdm.core.model.DownloadItem;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import io.realm.Realm;
import io.realm.RealmList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** App start, and the rules the engine's jobs rest on: chunk splitting and id reuse. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    @Test public void appStartWritesDefaultsThenMigratesOlderVersions() {
        // Robolectric creates the App and runs its onCreate before each test, so these asserts see
        // what a first start writes.
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("has_set_def_val", false));
        assertEquals("8", prefs.getString("number_of_thread", null));
        assertTrue(Realm.getDefaultInstance().where(Bookmark.class).count() > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, nm.getNotificationChannels().size());

        // Setting the stored version back to 3, dropping darkMode and calling onCreate again shows
        // the migration runs up to version 7 and restores darkMode as disable.
        prefs.edit().putInt("preferencesVersion", 3).remove("darkMode").commit();
        app.onCreate();
        assertEquals(7, prefs.getInt("preferencesVersion", 0));
        assertEquals("disable", prefs.getString("darkMode", null));
    }

    /**
     * Builds an unmanaged item with an empty chunk list; the asserts read the chunks back from the
     * item after createSegments has filled it.
     */
    private static DownloadItem item(long size, boolean resumable) {
        DownloadItem task = new DownloadItem();
        task.setChunks(new RealmList<Chunk>());
        task.setContentLength(size);
        task.setResumable(resumable);
        return task;
    }

    @Test public void chunksAreContiguousAndCountFollowsSize() {
        DownloadItem task = item(10485760, true);
        DownloadManager.createSegments(task, 8);
        // These are inclusive ranges over 10485760 bytes. Each start is one past the previous end,
        // and the first three chunks span 2621440 each. The last chunk ends at the content length
        // itself. Only four chunks come out although 8 threads are allowed.
        long[][] expected = {{0, 2621440}, {2621441, 5242881}, {5242882, 7864322}, {7864323, 10485760}};
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], task.getChunks().get(i).getStart());
            assertEquals(expected[i][1], task.getChunks().get(i).getEnd());
            ids.add(task.getChunks().get(i).getIndex());
        }
        assertEquals(4, ids.size());

        // A resumable 50 MiB item gets the full 8 chunks and a 1 MiB item gets one. A
        // non-resumable 50 MiB item also gets just one.
        DownloadItem big = item(50L << 20, true), small = item(1 << 20, true), plain = item(50L << 20, false);
        DownloadManager.createSegments(big, 8);
        DownloadManager.createSegments(small, 8);
        DownloadManager.createSegments(plain, 8);
        assertEquals(8, big.getChunks().size());
        assertEquals(1, small.getChunks().size());
        assertEquals(1, plain.getChunks().size());
        // Chunk indexes are unique across items, not per item: the small item's only chunk may not
        // reuse any index from the first item.
        assertFalse(ids.contains(small.getChunks().get(0).getIndex()));
    }

    @Test public void releasedTaskIdIsHandedOutAgain() {
        int first = DownloadManager.idGenerator.nextTaskId();
        int second = DownloadManager.idGenerator.nextTaskId();
        assertTrue(second > first);
        DownloadManager.idGenerator.releaseTaskIds(first);
        assertEquals(first, DownloadManager.idGenerator.nextTaskId());
        // Handing out the released id does not rewind the counter: the next draw continues at
        // second + 1.
        assertEquals(second + 1, DownloadManager.idGenerator.nextTaskId());
    }
}
