package com.daltano.wdm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.core.model.DownloadItem;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Import, join, quota, progress reports and the service's own start path. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    private Engine engine;
    private final File dir = new File(DefaultPaths.DEFAULT_PATH, "Download");

    @Before public void setUp() throws Exception {
        engine = new Engine();
    }

    @After public void tearDown() {
        engine.close();
    }

    private static Intent command(ActionType action) {
        return new Intent("receive_task_from_activity_to_service").putExtra("receive_task_from_activity_to_service", (Parcelable) action);
    }

    @Test public void downloadSentAsServiceStartIsCarriedOut() throws Exception {
        final int id = engine.addTask(engine.url("/file"));
        engine.service.withIntent(command(ActionType.DOWNLOAD)
                .putIntegerArrayListExtra("task_id", new ArrayList<>(Arrays.asList(id)))).startCommand(0, 1);
        Engine.await(() -> Engine.task(id).getState() == 8);
    }

    @Test public void textFileImportAddsItsUrlsWithPartRanges() throws Exception {
        File txt = new File(dir, "list.txt");
        Files.write(txt.toPath(), (engine.url("/file") + "\nnot a link\n" + engine.url("/plain.bin") + " 3[10-50]\n").getBytes());
        LocalBroadcastManager.getInstance(engine.context).sendBroadcast(command(ActionType.ADD_TASKS_FROM_TXT)
                .putExtra("downloadNow", false).putExtra("privateBox", false).putExtra("txt", txt.getAbsolutePath()));
        Engine.await(() -> Realm.getDefaultInstance().where(DownloadItem.class).count() == 2);

        RealmResults<DownloadItem> tasks = Realm.getDefaultInstance().where(DownloadItem.class).sort("id").findAll();
        assertEquals(engine.url("/file"), tasks.get(0).getUrl());
        assertNull(tasks.get(0).getSegment());
        assertEquals(engine.url("/plain.bin"), tasks.get(1).getUrl());
        assertEquals(3, tasks.get(1).getSegment().getNumber());
        assertEquals(10, tasks.get(1).getSegment().getStartPercent());
        assertEquals(50, tasks.get(1).getSegment().getEndPercent());
    }

    @Test public void joinFileJoinsNumberedParts() throws Exception {
        File parts = new File(dir, "parts");
        parts.mkdirs();
        int third = engine.data.length / 3;
        for (int i = 0; i < 3; i++)
            Files.write(new File(parts, "movie.mkv.00" + (i + 1)).toPath(), Arrays.copyOfRange(engine.data, i * third, i == 2 ? engine.data.length : (i + 1) * third));
        final File out = new File(dir, "joined");
        LocalBroadcastManager.getInstance(engine.context).sendBroadcast(command(ActionType.JOIN_FILE)
                .putExtra("file_001", new File(parts, "movie.mkv.001").getAbsolutePath()).putExtra("save_to", out.getAbsolutePath()));
        final File joined = new File(out, "movie.mkv");
        Engine.await(() -> joined.length() == engine.data.length);
        assertArrayEquals(engine.data, Files.readAllBytes(joined.toPath()));
    }

    @Test public void usedUpQuotaStopsTheDownload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(engine.context).edit().putBoolean("enable_quota", true)
                .putLong("quota", 1000).commit();
        final int id = engine.addTask(engine.url("/file"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> Engine.task(id).getState() == 4);
        assertEquals(0, engine.ranged);
    }

    @Test public void progressReachesListenersAndNotificationPausesAll() throws Exception {
        final List<String> received = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction() + (intent.hasExtra("report") ? ":report" : "") + (intent.hasExtra("speed_per_5min") ? ":speed" : ""));
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(engine.context);
        lbm.registerReceiver(listener, new IntentFilter("reportKey"));
        lbm.registerReceiver(listener, new IntentFilter("g_speed"));
        engine.slow = 500;
        final int id = engine.addTask(engine.url("/file"));
        engine.send(ActionType.DOWNLOAD, "task_id", id);
        Engine.await(() -> received.contains("reportKey:report"));
        lbm.sendBroadcast(command(ActionType.KEY_UPDATE_VIEW));
        Engine.await(() -> received.contains("g_speed:speed"));

        engine.context.sendBroadcast(new Intent("notif_pause"));
        Engine.await(() -> Engine.task(id).getState() == 4);
        assertFalse(new File(Engine.task(id).getSaveDir(), Engine.task(id).getDestinationName()).exists());
    }
}
