/*
 * Imports tasks from a text file through the main screen's task-from-file dialog and lets the real
 * download service fetch them from a local server. The file mixes a line that is not a link, a
 * plain URL and the same URL followed by a part spec. The test checks that exactly two tasks are
 * stored, that the part spec lands in the task's segment, and that both downloads finish with the
 * private-box group level.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Tasks imported from a picked text file, one with a part range, are stored in the private box and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class TaskFromTxtTest {

    private HttpServer server;
    private ServiceController<DownloadService> service;

    @After
    public void tearDown() {
        server.stop(0);
        service.destroy();
        deleteAllTasks();
    }

    @Test
    public void pickedTextFileAddsAndDownloadsItsTasks() throws Exception {
        grantStorage();
        byte[] body = content(20_000);
        server = server("clip.bin", body, 0);
        File txt = new File(DefaultPaths.DEFAULT_PATH, "list.txt");
        // The third line ends in 2[50-100], which the assertions below expect to become part 2
        // covering 50 to 100 percent.
        Files.write(txt.toPath(), ("not a link\n" + url(server, "/file/clip.bin") + "\n"
                + url(server, "/file/clip.bin") + " 2[50-100]\n").getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built from the start intent MainActivity posted, since Robolectric only records it.
        service = Robolectric.buildService(DownloadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        shadowOf(main).clickMenuItem(R.id.action_task_from_file);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogTaskFromTxt");
        MaterialDialog dialog = (MaterialDialog) fragment.getDialog();
        // With no file chosen yet, the positive button stays disabled.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        // The picker result is fed straight into the fragment; the dialog must resolve this
        // document URI to the list.txt written above, as the next assertion checks.
        fragment.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3Alist.txt")));
        assertEquals(txt.getPath(), ((TextView) dialog.findViewById(R.id.tv_dir_path)).getText().toString());
        dialog.findViewById(R.id.download_now).performClick();
        // download_now and private_box are both clicked before confirming, so the import is
        // expected to store the tasks there and start them at once.
        dialog.findViewById(R.id.private_box).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Realm realm = Realm.getDefaultInstance();
        // The non-link line is skipped, so the toast counts two tasks.
        waitFor("imported", 10_000, () -> "2 tasks added".equals(ShadowToast.getTextOfLatestToast()));
        // The import commits off this thread, so refresh is needed before counting.
        realm.refresh();
        assertEquals(2, realm.where(DownloadItem.class).count());
        DownloadItem part = realm.where(DownloadItem.class).isNotNull("part").findFirst();
        assertEquals(url(server, "/file/clip.bin"), part.getUrl());
        assertEquals(2, part.getSegment().getPartNumber());
        assertEquals(50, part.getSegment().getStartPercent());
        assertEquals(100, part.getSegment().getEndPercent());
        // Both tasks, the part and the whole file, must reach state 8 from the same 20,000-byte
        // server file.
        waitFor("downloaded", 20_000, () -> realm.where(DownloadItem.class).equalTo("state", 8).count() == 2);
        assertEquals(2, realm.where(DownloadItem.class).equalTo("group_level", 4).count());
        DownloadItem whole = realm.where(DownloadItem.class).isNull("part").findFirst();
        // Only the whole task's file is compared byte for byte with the served body.
        assertArrayEquals(body, Files.readAllBytes(new File(whole.getFilePath()).toPath()));
        realm.close();
    }
}
