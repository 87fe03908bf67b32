/*
 * Opens DialogActivity with an ACTION_VIEW intent, the way another app would, and follows it while
 * a local HTTP server serves a 50_000-byte body. The activity asks for DownloadService, which
 * Robolectric only records. startRequestedService creates and starts that service so connecting
 * can go on, and tearDown destroys it if it was started. The tests then wait for the new-task
 * dialog, or answer a resume offer for a stored task with the same content. The last test checks
 * that a low battery or a blocked-site rule refuses the link before any service starts.
 */
package com.daltano.wdm.task;

import static com.daltano.wdm.task.TaskTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.dialog.DialogActivity;
import com.daltano.wdm.dialog.DialogNewTask;
import com.daltano.wdm.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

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

import java.util.Collections;
import java.util.List;

/** A link opened from another app: connecting, then the new-task dialog or a resume offer; refusals. */
@RunWith(RobolectricTestRunner.class)
public class LinkFromAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same bytes are served and used for the stored task's content length, so the resume test
     * can match them exactly.
     */
    private final byte[] body = content(50_000);
    private HttpServer server;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        grantStorage();
        server = server("clip.bin", body, 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Only tests that reached startRequestedService have a service to destroy.
        if (service != null) service.destroy();
        deleteAllTasks();
    }

    private DialogActivity open(String link) {
        return Robolectric.buildActivity(DialogActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** The host starts the service the activity asked for. */
    private void startRequestedService() {
        // Pops the start request the activity recorded. If none was made, the next line fails with
        // NullPointerException.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, as on a first start.
        service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    private static MaterialDialog lastDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Takes the last entry of the shown-dialog list, which is the one shown most recently; an
        // empty list throws.
        return (MaterialDialog) shown.get(shown.size() - 1);
    }

    @Test
    public void linkConnectsThenShowsNewTaskDialog() throws Exception {
        DialogActivity host = open(url(server, "/file/clip.bin"));
        // The connecting dialog is already shown when setup returns, before the service exists.
        assertEquals("Connecting to server", lastDialog().getContentView().getText().toString());
        startRequestedService();
        waitFor("new-task dialog", 10_000, () -> host.getSupportFragmentManager().findFragmentByTag("DialogNewTask") != null);
        Dialog dialog = ((DialogNewTask) host.getSupportFragmentManager().findFragmentByTag("DialogNewTask")).getDialog();
        // The name field holds the file name without its .bin extension.
        assertEquals("clip", ((TextView) dialog.findViewById(R.id.editor_name)).getText().toString());
        assertEquals("Yes", ((TextView) dialog.findViewById(R.id.tv_resumable)).getText().toString());
    }

    @Test
    public void identicalExistingTaskIsOfferedForResume() throws Exception {
        // The stored task differs from the link only in its URL. Its size and original name are
        // set to match the served file so the link is judged identical.
        int id = storeTask("clip", "http://127.0.0.1:1/old/clip.bin", 2, null).getId();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            task(r, id).setContentLength(body.length);
            task(r, id).setOriginalName("clip.bin");
        });
        DialogActivity host = open(url(server, "/file/clip.bin"));
        startRequestedService();
        // The new name gets a _2 suffix because clip.bin is already taken by the stored task.
        waitFor("resume offer", 10_000, () -> lastDialog().getContentView().getText().toString()
                .equals("clip_2.bin looks identical to the existing task clip.bin. Resume that task instead?"));
        lastDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting resumes the stored task: it takes the new URL, reaches state 8 within 20
        // seconds, and the host closes.
        waitFor("resumed from the new link", 20_000, () -> host.isFinishing() && task(realm, id).getState() == 8
                && task(realm, id).getUrl().equals(url(server, "/file/clip.bin")));
        // No new-task dialog was ever added, so the link did not produce a second task.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("DialogNewTask"));
        realm.close();
    }

    @Test
    public void batteryLimitAndBlockedSitesRefuse() {
        // Both refusals are set up together. The blocked pattern's * on the port covers the test
        // server's port as well.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_battery_limit", true)
                .putStringSet("blocked_sites", Collections.singleton("http://127.0.0.1:*")).commit();
        // A sticky broadcast stays available to later registrations, so the activity can read a
        // level of 10 of 100, unplugged, when it starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        open(url(server, "/file/clip.bin"));
        // With both rules active, the toast shown is the battery one.
        assertEquals("Battery is low, downloads have been stopped", ShadowToast.getTextOfLatestToast());

        // Raising the level to 80 of 100 lifts the battery refusal, so the blocked-site rule
        // answers the second link.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        DialogActivity host = open(url(server, "/file/clip.bin"));
        assertEquals("This URL is blocked", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());
        // Nothing was popped from the started-service queue earlier, so null shows that neither
        // open asked for the service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
