/*
 * Test fixture shared by the browser tests. The constructor starts a loopback HTTP server on a
 * free port, which serves a fixed byte file for .bin and .mp4 paths and a small HTML page for
 * anything else. It also grants storage permissions and points the save and temp folder
 * preferences at the default storage root. open() must be called before any helper that reads
 * browser; visit, load and the list helpers then stand in for WebView and touch input. runServices
 * feeds the service starts the app requests into one DownloadService, which close destroys as well
 * as stopping the server.
 */
package com.daltano.wdm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.preference.PreferenceManager;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.daltano.wdm.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltano.wdm.activity.MainActivity;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.dialog.DialogActivity;
import com.daltano.wdm.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Shared set-up for the browser tests: a page server, the main screen and its browser. */
class Browser {

    /**
     * 65536 bytes, served for every file request and compared byte for byte with what a download
     * task writes to disk.
     */
    static final byte[] FILE = new byte[64 * 1024];

    static {
        // Filled from the index so the content varies along the file, which the byte comparison in
        // the download tests checks.
        for (int i = 0; i < FILE.length; i++) FILE[i] = (byte) (i * 31);
    }

    final HttpServer server;
    final String base;
    MainActivity activity;
    BrowserFragment browser;
    /**
     * Built from the first service start that runServices sees and reused for every later one;
     * null until then.
     */
    DownloadService service;
    /**
     * Counts the starts passed to onStartCommand, so each start gets a distinct id beginning at 1.
     */
    int startId;

    Browser() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path. Tests may add more specific contexts, such as
        // BrowserDownloadTest's /sale.mp4, and the server prefers those over this root one.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // File paths answer range requests, so a client can ask for just the tail of the file.
            if (path.endsWith(".mp4") || path.endsWith(".bin")) {
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
                exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Takes the start offset from a header such as bytes=1000- or bytes=1000-2000 and
                // ignores any end; without the header the whole file is sent.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                // For from = 1000 this sends bytes 1000 to 65535, 64536 in all; an offset beyond
                // the file length makes copyOfRange throw.
                body = java.util.Arrays.copyOfRange(FILE, from, FILE.length);
                // For that example the Content-Range header reads bytes 1000-65535/65536.
                if (range != null)
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
                // 206 marks a partial reply and 200 the full file; the length given here must
                // equal the number of bytes written below.
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length);
            } else {
                // Every other path gets a page titled with its own path and a single link to the
                // file.
                body = ("<html><head><title>" + path + "</title></head><body><a href=\"/file.bin\">file</a></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                // A HEAD request gets the same headers and length but no body.
                if (!"HEAD".equals(exchange.getRequestMethod())) out.write(body);
            }
        });
        server.start();
        // Built after start so that getAddress reports the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Granted before any activity starts, so the app's permission checks pass without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Save and temp folders on the primary storage root the app took at start, as on a device.
        String root = DefaultPaths.DEFAULT_PATH;
        // Created up front so the save folder exists when a task writes into it.
        new File(root, "Download").mkdirs();
        // commit, unlike apply, writes the preferences synchronously, so they are in place before
        // open builds the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_dir", root + "/Download").putString("temp_dir", root + "/temp").commit();
    }

    /** Starts the main screen and presses its open-browser button. */
    BrowserFragment open() {
        // setup drives the activity through create, start and resume, so its views and fragments
        // exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services the activity asked for at start are delivered before the button press.
        runServices();
        activity.findViewById(R.id.btn_open_browser).performClick();
        idle();
        // Null when the browser fragment has not been added, as when a password dialog stands in
        // front of it.
        browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("BrowserActivity_");
        return browser;
    }

    /** Types base + path into the search bar and plays the first tab's WebView loading the page. */
    FragmentBrowserTab visit(String path, String title) {
        // Submitting the query makes tab 1 load the address; the looper runs that before load
        // plays the page events.
        browser.searchView.setQuery(base + path, true);
        idle();
        load(tab(1), base + path, title);
        return tab(1);
    }

    /**
     * Tabs are child fragments tagged with their number; this returns null once that tab is
     * closed.
     */
    FragmentBrowserTab tab(int id) {
        return (FragmentBrowserTab) browser.getChildFragmentManager().findFragmentByTag(String.valueOf(id));
    }

    /**
     * What a WebView does while it loads a page: a new history entry (none when going back or
     * forward), start, visited history, title, finish.
     */
    static void load(FragmentBrowserTab tab, String url, String title) {
        WebView view = tab.webView;
        ShadowWebView web = shadowOf(view);
        // After a back or forward move, the current entry already has this URL, so no entry is
        // pushed and the forward list survives.
        WebHistoryItem current = view.copyBackForwardList().getCurrentItem();
        if (current == null || !url.equals(current.getUrl())) web.pushEntryToHistory(url);
        // The callbacks follow a real load's order (started, visited history, title, finished),
        // and the app's history and title handling runs on them.
        web.getWebViewClient().onPageStarted(view, url, null);
        web.getWebViewClient().doUpdateVisitedHistory(view, url, false);
        web.getWebChromeClient().onReceivedTitle(view, title);
        web.getWebViewClient().onPageFinished(view, url);
        // Runs anything the callbacks posted before the caller asserts.
        idle();
    }

    /** Starts the DialogActivity the intent names and returns the new-task dialog it shows. */
    static MaterialDialog newTask(Intent intent) {
        // Checks that the captured intent targets DialogActivity before building it, so a wrong
        // intent fails here rather than in the cast.
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        idle();
        // The latest dialog is the one DialogActivity showed during setup and the idle after it.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The host's part for services: each start the app asks for reaches one DownloadService. */
    void runServices() {
        // Idles first so that starts requested from posted work are queued before the loop drains
        // them.
        idle();
        Intent start;
        // Pops each start intent the application recorded until none remain; starts queued while
        // one is being handled are picked up in the same loop.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only the first intent builds and creates the service; every later start goes to that
            // same instance.
            if (service == null) service = Robolectric.buildService(DownloadService.class, start).create().get();
            // ++startId gives 1, 2, 3 and so on to successive starts.
            service.onStartCommand(start, 0, ++startId);
            idle();
        }
    }

    /** The list the bottom bar shows on the home area: 0 homepage, 1 bookmarks, 2 history. */
    RecyclerView home(int item) {
        idle();
        // Selecting a bottom bar item swaps the list the home fragment shows; the idles on both
        // sides let the switch and the adapter updates finish.
        browser.bottomNavigation.setCurrentItem(item);
        idle();
        // Looked up afresh on every call, so it always reads the home fragment's current view.
        return browser.getChildFragmentManager().findFragmentByTag("tag_home").getView().findViewById(R.id.recycler_view);
    }

    static View row(RecyclerView list, int position) {
        // Throws when the position has no laid-out holder, because the holder is then null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(android.R.id.title)).getText().toString();
    }

    /** A finger held on a row until the long press fires, then lifted. */
    static void longPress(RecyclerView list, int position) {
        View row = row(list, position);
        // Touches the centre of the row in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of clock time outlasts the long-press timeout, so the idle runs the posted
        // long-press callback before the finger lifts.
        SystemClock.sleep(1000);
        idle();
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Picks an item of the popup menu last shown. */
    static void popupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu's items live in a ListView inside the popup's content view; passing true finds
        // the first ListView anywhere in it.
        ListView items = find(popup.getContentView(), ListView.class, true);
        // Every item whose text matches is clicked, not just the first.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title))
                shadowOf(items).performItemClick(i);
        idle();
    }

    /** The menu of the action mode shown in the activity's action bar. */
    Menu actionMode() {
        // Reads the menu of the first ActionMenuView found in the window's view tree.
        return find(activity.getWindow().getDecorView(), ActionMenuView.class, true).getMenu();
    }

    /**
     * Depth-first search that returns the first view of the given type once inContextBar is true.
     * The flag becomes true for the children of an ActionBarContextView, and a caller passing true
     * matches anywhere.
     */
    private static <T extends View> T find(View view, Class<T> type, boolean inContextBar) {
        if (type.isInstance(view) && inContextBar) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, inContextBar || view instanceof ActionBarContextView);
                if (found != null) return found;
            }
        // Null when nothing matches, so the caller fails when it uses the result.
        return null;
    }

    static void idle() {
        // Runs every task due on the main looper at the current clock time; work scheduled later
        // needs the clock advanced first, as the sleep-based helpers do.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition every 20 ms for up to 30 s of wall time. It idles the main looper
     * between calls so that posted callbacks run, and a timeout fails with the message timed out.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    void close() {
        // The service is destroyed only if runServices created one.
        if (service != null) service.onDestroy();
        // A zero delay stops the server at once.
        server.stop(0);
    }
}
