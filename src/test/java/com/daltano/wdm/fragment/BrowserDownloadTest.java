/*
 * Checks that a file reaches the new-task dialog from the browser by two routes: the WebView's
 * download listener, and the media drawer fed by resources the page loads. Confirming the dialog
 * must write the full served file, with the page as referrer and the WebView's user agent. The
 * shared download helper presses Download, hands the resulting service start to the fixture's
 * DownloadService and waits until the file on disk matches Browser.FILE. A third test gives a
 * media file a Content-Disposition name containing a percent sign and checks that the drawer shows
 * it unchanged.
 */
package com.daltano.wdm.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.R;
import com.daltano.wdm.core.model.DownloadItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import io.realm.Realm;

/** A download link or a caught media file opens the new-task dialog, and the task downloads. */
@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadTest {

    private Browser b;

    @Before
    public void setUp() throws Exception {
        b = new Browser();
    }

    @After
    public void tearDown() {
        b.close();
    }

    @Test
    public void downloadLinkOpensNewTaskAndDownloads() throws Exception {
        b.open();
        FragmentBrowserTab tab = b.visit("/page", "Page");
        String url = b.base + "/file.bin";
        String userAgent = tab.webView.getSettings().getUserAgentString();
        // Calls the download listener the tab registered, passing the fixture file's type and
        // exact length.
        shadowOf(tab.webView).getDownloadListener().onDownloadStart(url, userAgent, null, "application/octet-stream", Browser.FILE.length);

        // The listener starts DialogActivity, and newTask builds that activity from the captured
        // intent.
        MaterialDialog dialog = Browser.newTask(shadowOf(b.activity).getNextStartedActivity());
        assertEquals(url, ((TextView) dialog.findViewById(R.id.editor_url)).getText().toString());
        DownloadItem task = download(dialog, url);
        // The referrer is the page the tab was on when the download began.
        assertEquals(b.base + "/page", task.getReferrer());
        assertEquals(userAgent, task.getUserAgent());
    }

    @Test
    public void caughtMediaInDrawerOpensNewTaskAndDownloads() throws Exception {
        BrowserFragment browser = b.open();
        FragmentBrowserTab tab = b.visit("/watch", "My Clip");
        String url = b.base + "/clip.mp4";
        WebViewClient client = shadowOf(tab.webView).getWebViewClient();
        // Drives both the request-interception callback and the resource-load callback for the
        // video URL.
        client.shouldInterceptRequest(tab.webView, url);
        client.onLoadResource(tab.webView, url);

        // The right drawer's header holds the list of caught media.
        RecyclerView media = (RecyclerView) browser.navigationViewRight.getHeaderView(0).findViewById(R.id.recycler_view);
        // The media entry is not there at once, so the list count is polled.
        Browser.waitFor(() -> media.getAdapter().getItemCount() == 1);
        View row = media.findViewHolderForAdapterPosition(0).itemView;
        // The row names the media by the last segment of its URL.
        assertEquals("clip.mp4", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        // The row's download button opens the same new-task dialog as the download listener does.
        row.findViewById(R.id.action_download).performClick();

        MaterialDialog dialog = Browser.newTask(shadowOf(b.activity).getNextStartedActivity());
        assertEquals(url, ((TextView) dialog.findViewById(R.id.editor_url)).getText().toString());
        DownloadItem task = download(dialog, url);
        // The referrer is again the page, here /watch, not the media URL.
        assertEquals(b.base + "/watch", task.getReferrer());
        assertEquals(tab.webView.getSettings().getUserAgentString(), task.getUserAgent());
    }

    @Test
    public void caughtMediaNamedWithAStrayPercentKeepsItsName() throws Exception {
        // A context for this exact path wins over the fixture's root handler, because the server
        // picks the context with the longest matching prefix.
        b.server.createContext("/sale.mp4", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"50% off.mp4\"");
            // A length of -1 sends headers only, with no body; the file name comes from
            // Content-Disposition.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        BrowserFragment browser = b.open();
        FragmentBrowserTab tab = b.visit("/sale", "Sale");
        // Only onLoadResource is driven here.
        shadowOf(tab.webView).getWebViewClient().onLoadResource(tab.webView, b.base + "/sale.mp4");

        RecyclerView media = (RecyclerView) browser.navigationViewRight.getHeaderView(0).findViewById(R.id.recycler_view);
        Browser.waitFor(() -> media.getAdapter().getItemCount() == 1);
        // The percent sign and the space are shown as given, not treated as URL escapes.
        assertEquals("50% off.mp4", ((TextView) media.findViewHolderForAdapterPosition(0).itemView
                .findViewById(android.R.id.title)).getText().toString());
    }

    /** Presses Download in the dialog, runs the service it starts and waits for the file. */
    private DownloadItem download(MaterialDialog dialog, String url) throws Exception {
        // The Download button may be disabled when the dialog first shows, so the test waits until
        // it is enabled.
        Browser.waitFor(() -> dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.idle();
        // The click only requests a service start; runServices delivers it so that the download
        // actually runs.
        b.runServices();
        Realm realm = Realm.getDefaultInstance();
        // The task record is looked up by its URL, and its file path tells where the service
        // writes.
        DownloadItem task = realm.where(DownloadItem.class).equalTo("url", url).findFirst();
        File file = new File(task.getFilePath());
        // The file is written while the test polls, so its length is checked until all 65536 bytes
        // exist before the contents are compared.
        Browser.waitFor(() -> file.length() == Browser.FILE.length);
        assertArrayEquals(Browser.FILE, Files.readAllBytes(file.toPath()));
        realm.close();
        return task;
    }
}
