/*
 * Drives the whole new-task flow from the main screen against a local HTTP server. The FAB starts
 * DialogActivity, which the test builds itself. The test then fills the new-task dialog, may
 * connect, confirms, and polls Realm until the task reaches state 8. In setUp, MainActivity asks
 * for DownloadService and the test creates it, so every test runs with a live service that picks
 * up confirmed tasks. The tests also vary the save folder, the private box, the quota preferences,
 * the download-now switch and the file-part dialog. tearDown deletes each stored task's file along
 * with its record, so later tests start from an empty folder and database.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.materialrangebar.RangeBar;
import com.daltano.wdm.R;
import com.daltano.wdm.activity.ActivityTaskDetail;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.ActionType;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.dialog.DialogActivity;
import com.daltano.wdm.dialog.DialogNewTask;
import com.daltano.wdm.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.Sort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FAB on the main screen → new-task dialog → connect → download, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class NewTaskTest {

    /**
     * 200_000 bytes, the size the quota test's numbers are built on.
     */
    private final byte[] body = content(200_000);
    private HttpServer server;
    private MainActivity main;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        grantStorage();
        server = server("movie.bin", body, 0);
        // MainActivity must be built first, because its service start request is what the next
        // line reads.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts the service; the host creates it.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        server.stop(0);
        service.destroy();
        Realm realm = Realm.getDefaultInstance();
        // Files are deleted first, while the records that hold their paths still exist.
        for (DownloadItem task : realm.where(DownloadItem.class).findAll()) new File(task.getFilePath()).delete();
        realm.executeTransaction(r -> r.where(DownloadItem.class).findAll().deleteAllFromRealm());
        realm.close();
    }

    /** Clicks the FAB and opens the DialogActivity it starts; returns the shown dialog. */
    private MaterialDialog openNewTaskDialog() {
        main.findViewById(R.id.fab).performClick();
        // Robolectric records the started activity instead of launching it, so the intent is read
        // back and built by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        DialogActivity host = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        // The new-task fragment is already attached when setup returns, so no idle is needed
        // before looking it up.
        DialogNewTask fragment = (DialogNewTask) host.getSupportFragmentManager().findFragmentByTag("DialogNewTask");
        return (MaterialDialog) fragment.getDialog();
    }

    /** FAB, the served file's URL and connect; returns the dialog once it shows the server's answer. */
    private MaterialDialog connect() throws Exception {
        return connect("movie.bin");
    }

    private MaterialDialog connect(String name) throws Exception {
        MaterialDialog dialog = openNewTaskDialog();
        ((TextView) dialog.findViewById(R.id.editor_url)).setText(url(server, "/file/" + name));
        dialog.findViewById(R.id.btn_connect).performClick();
        // tv_resumable turning to Yes marks that the server's answer has reached the dialog; up to
        // 10 seconds are allowed.
        waitFor("connect", 10_000, () -> text(dialog, R.id.tv_resumable).equals("Yes"));
        return dialog;
    }

    /** The task added last, once its download has completed. */
    private static DownloadItem completed(Realm realm) throws Exception {
        waitFor("download", 20_000, () -> {
            // Takes the newest task by id, so with several tasks this follows the one added last.
            DownloadItem task = realm.where(DownloadItem.class).sort("id", Sort.DESCENDING).findFirst();
            return task != null && task.getState() == 8;
        });
        // Queried again after the wait, because the poll's result is only a boolean.
        return realm.where(DownloadItem.class).sort("id", Sort.DESCENDING).findFirst();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void connectThenDownloadStoresAndCompletesTask() throws Exception {
        MaterialDialog dialog = connect();
        assertEquals("movie", text(dialog, R.id.editor_name));
        assertEquals(".bin", text(dialog, R.id.tv_extension));
        // The size is formatted with the same Formatter as the dialog, so units and locale agree.
        assertEquals(android.text.format.Formatter.formatFileSize(main, body.length), text(dialog, R.id.tv_file_size));

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Realm realm = Realm.getDefaultInstance();
        DownloadItem task = completed(realm);
        assertEquals("movie.bin", task.getFullFileName());
        // With no save_dir preference set, the file goes to DEFAULT_SAVE_DIR under its full name.
        assertEquals(new File(DefaultPaths.DEFAULT_SAVE_DIR, "movie.bin").getPath(), task.getFilePath());
        // A byte-for-byte comparison shows the whole body was written, not only the right length.
        assertTrue(Arrays.equals(body, Files.readAllBytes(new File(task.getFilePath()).toPath())));
        realm.close();
    }

    @Test
    public void privateBoxTaskDownloadsIntoItsFolder() throws Exception {
        MaterialDialog dialog = connect();
        // Clicking private_box before confirming makes the file land in the private-box folder
        // instead of the default one.
        dialog.findViewById(R.id.private_box).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Realm realm = Realm.getDefaultInstance();
        DownloadItem task = completed(realm);
        assertEquals(DefaultPaths.getPrivateBoxDir(main), new File(task.getFilePath()).getParent());
        assertTrue(Arrays.equals(body, Files.readAllBytes(new File(task.getFilePath()).toPath())));
        realm.close();
    }

    @Test
    public void taskSavedOutsideTheKnownPartitionsDownloads() throws Exception {
        File dir = Files.createTempDirectory("saved").toFile();
        // The preference is committed before connecting, so the new-task dialog picks up this
        // temporary folder.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("save_dir", dir.getPath()).commit();
        connect().getActionButton(DialogAction.POSITIVE).performClick();
        Realm realm = Realm.getDefaultInstance();
        completed(realm);
        // The file is looked up under the temporary folder directly, without relying on the stored
        // path.
        assertTrue(Arrays.equals(body, Files.readAllBytes(new File(dir, "movie.bin").toPath())));
        realm.close();
    }

    @Test
    public void downloadsUseUpTheQuotaAndATaskBeyondItIsRefused() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A quota of 350_000 leaves room for one 200_000-byte download but not two.
        prefs.edit().putBoolean("enable_quota", true).putLong("quota_limit", 350_000).putLong("quota", 350_000).commit();
        connect().getActionButton(DialogAction.POSITIVE).performClick();
        Realm realm = Realm.getDefaultInstance();
        completed(realm);
        // Waits until the new quota is written, which can happen after the task already counts as
        // done.
        waitFor("quota saved", 5_000, () -> prefs.getLong("quota", 0) != 350_000);
        // 350_000 - 200_000 = 150_000 remain.
        assertEquals(150_000, prefs.getLong("quota", 0));

        // A second connect to the same file. Renaming it avoids a name clash, so only the quota
        // can refuse it.
        MaterialDialog dialog = connect();
        ((TextView) dialog.findViewById(R.id.editor_name)).setText("second");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        String refused = main.getString(R.string.no_quota_left, android.text.format.Formatter.formatFileSize(main, body.length),
                android.text.format.Formatter.formatFileSize(main, 150_000));
        waitFor("refusal", 10_000, () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The refused task leaves the remaining quota untouched and adds no second task in state
        // 8.
        assertEquals(150_000, prefs.getLong("quota", 0));
        assertEquals(1, realm.where(DownloadItem.class).equalTo("state", 8).count());
        realm.close();
    }

    @Test
    public void withoutDownloadNowOnlyAddsToPrivateBox() throws Exception {
        List<ActionType> commands = new ArrayList<>();
        // Records every ActionType the dialog sends to the service over the local broadcast
        // channel, so the test can show that no DOWNLOAD command goes out.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent.getParcelableExtra("receive_task_from_activity_to_service"));
            }
        }, new IntentFilter("receive_task_from_activity_to_service"));
        MaterialDialog dialog = openNewTaskDialog();
        ((TextView) dialog.findViewById(R.id.editor_url)).setText(url(server, "/file/movie.bin"));
        ((TextView) dialog.findViewById(R.id.editor_name)).setText("film");
        // With no connect, the name is typed by hand; download_now is toggled and private_box is
        // set before confirming.
        dialog.findViewById(R.id.download_now).performClick();
        dialog.findViewById(R.id.private_box).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Realm realm = Realm.getDefaultInstance();
        waitFor("stored task", 5_000, () -> realm.where(DownloadItem.class).count() == 1);
        DownloadItem task = realm.where(DownloadItem.class).findFirst();
        assertEquals("film", task.getName());
        assertEquals(4, task.getGroupLevel());
        // The task is stored in the private-box folder, but the service never receives a DOWNLOAD
        // command for it.
        assertEquals(DefaultPaths.getPrivateBoxDir(main), task.getSaveDir());
        assertEquals(1, task.getState());
        assertFalse(commands.contains(ActionType.DOWNLOAD));
        realm.close();
    }

    @Test
    public void emptyOrInvalidUrlIsRefused() {
        MaterialDialog dialog = openNewTaskDialog();
        // Connecting with an empty URL field refuses with a toast only.
        dialog.findViewById(R.id.btn_connect).performClick();
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());

        ((TextView) dialog.findViewById(R.id.editor_url)).setText("not a link");
        // Typing a bad URL sets the field's inline error and disables the positive button as soon
        // as the text changes.
        assertEquals("Invalid URL", ((TextInputLayout) dialog.findViewById(R.id.til_url)).getError().toString());
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        Realm realm = Realm.getDefaultInstance();
        // Neither refusal stores a task.
        assertEquals(0, realm.where(DownloadItem.class).count());
        realm.close();
    }

    @Test
    public void downloadedTaskShowsItsCategoryOnItsDetailsPage() throws Exception {
        // The shared server is replaced with one that serves an .mp3 file.
        server.stop(0);
        server = server("song.mp3", body, 0);
        MaterialDialog dialog = openNewTaskDialog();
        ((TextView) dialog.findViewById(R.id.editor_url)).setText(url(server, "/file/song.mp3"));
        // Confirming without connecting first still leads to a finished download, stored from the
        // URL alone.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Realm realm = Realm.getDefaultInstance();
        waitFor("download", 20_000, () -> realm.where(DownloadItem.class).equalTo("state", 8).count() == 1);
        // as a tap on the task's row opens it
        Intent open = new Intent(main, ActivityTaskDetail.class).putExtra("id", realm.where(DownloadItem.class).findFirst().getId());
        // The id is read before this Realm instance is closed.
        realm.close();
        ActivityTaskDetail details = Robolectric.buildActivity(ActivityTaskDetail.class, open).setup().get();
        // The type label is polled for up to 5000 ms instead of read right after setup.
        waitFor("general page", 5_000, () -> "Audio".equals(((TextView) details.findViewById(R.id.tv_file_type)).getText().toString()));
    }

    @Test
    public void connectedTaskStoredWithoutDownloadHasItsCategory() throws Exception {
        server.stop(0);
        server = server("song.mp3", body, 0);
        MaterialDialog dialog = connect("song.mp3");
        ((CompoundButton) dialog.findViewById(R.id.download_now)).setChecked(false);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Realm realm = Realm.getDefaultInstance();
        waitFor("stored", 5_000, () -> realm.where(DownloadItem.class).count() == 1);
        // The category is stored with the task even though nothing was downloaded.
        assertEquals(2, realm.where(DownloadItem.class).findFirst().getCategory());
        realm.close();
    }

    @Test
    public void partTasksFetchTheirRangesWhichJoinToTheFile() throws Exception {
        // over 1 MiB a half, so each part is fetched in several chunks
        byte[] file = content(2_500_000);
        // Restarts the server with a 2_500_000-byte file, so each half is 1_250_000 bytes.
        server.stop(0);
        server = server("movie.bin", file, 0);
        // Number 1 uses pins 0 to 50 and number 2 uses pins 50 to 100, each with its matching part
        // number.
        for (int number = 1; number <= 2; number++) {
            MaterialDialog dialog = connect();
            // part 1 of 0-50%, then part 2 of 50-100%
            ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_file_part, 0);
            // Runs the menu action's posted work so that the part dialog is shown and can be read
            // as the latest dialog.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            MaterialDialog part = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((SwitchCompat) part.findViewById(R.id.enable_part)).setChecked(true);
            ((RangeBar) part.findViewById(R.id.range_picker)).setRangePinsByIndices(50 * number - 50, 50 * number);
            ((SeekBar) part.findViewById(R.id.part_seek_bar)).setProgress(number);
            // The part dialog is confirmed before the new-task dialog, so the task is stored with
            // its part.
            part.getActionButton(DialogAction.POSITIVE).performClick();
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
        Realm realm = Realm.getDefaultInstance();
        waitFor("parts downloaded", 20_000, () -> realm.where(DownloadItem.class).equalTo("state", 8).count() == 2);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Sorting by part.number puts part 1 before part 2. Equality with the whole file shows
        // that the two ranges neither overlap nor leave a gap at 50%.
        for (DownloadItem task : realm.where(DownloadItem.class).sort("part.number").findAll())
            joined.write(Files.readAllBytes(new File(task.getFilePath()).toPath()));
        assertArrayEquals(file, joined.toByteArray());
        realm.close();
    }
}
