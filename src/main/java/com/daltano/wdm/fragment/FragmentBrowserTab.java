/*
 * Hosts one browser tab: a web view with its toolbar, URL and title bar, progress bar, swipe
 * refresh and an in-page find bar, and keeps the tab strip, history, bookmarks and homepage in
 * step with it. Web view events arrive through the listener callbacks. onPageStarted stores the
 * URL, and recordHistory writes a history row that onReceivedError can later flag. onTitleReceived
 * and onReceivedIcon fill titles and icon paths into rows still in state 0. Each tab is identified
 * to the tab controller found in onAttach by the integer in its fragment tag, and media links
 * reported by the page are probed on a shared single-thread executor and stored as HistoryEntry
 * rows for that tab.
 */
package com.daltano.wdm.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.afollestad.materialdialogs.DialogAction;
import com.daltano.wdm.R;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.Bookmark;
import com.daltano.wdm.core.model.CachedThumbnail;
import com.daltano.wdm.core.model.HistoryEntry;
import com.daltano.wdm.core.model.SiteIcon;
import com.daltano.wdm.dialog.DialogNewTask;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;
import com.daltano.wdm.util.ViewUtils;
import com.daltano.wdm.widget.AdvancedWebView;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Serves as the web view's event listener, the toolbar menu and navigation handler, the
 * find-in-page result listener, the back key handler and the Realm listener for the bookmark
 * lookup, and applies preference changes to the live web view.
 */
public class FragmentBrowserTab extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Toolbar.OnMenuItemClickListener, View.OnClickListener,
        WebView.FindListener,
        BackHandlingView,
        AdvancedWebView.WebViewListener,
        RealmChangeListener {

    @BindView(android.R.id.widget_frame)
    ViewGroup mFindLayout;
    @BindView(android.R.id.input)
    EditText mInputFind;
    @BindView(android.R.id.text1)
    TextView mFindCounter;
    @BindView(android.R.id.title)
    public TextView textTitle;
    @BindView(android.R.id.summary)
    TextView textUrl;
    @BindView(android.R.id.progress)
    ProgressBar progressBar;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.webview)
    AdvancedWebView webView;
    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Registered in onCreateView and unregistered in onDestroyView; also read for the media
     * catcher and video site notice switches.
     */
    private SharedPreferences preferences;
    /**
     * Non-null only while the notice dialog is showing, which keeps onPageFinished from opening a
     * second copy on top of it.
     */
    private com.afollestad.materialdialogs.MaterialDialog youtubeDialog;
    /**
     * Null from the start of a load until onReceivedIcon supplies the page icon or onPageFinished
     * falls back to the default one; its bitmap is saved with new bookmarks and homepage entries.
     */
    private Drawable favicon;
    /**
     * realm serves the UI thread transactions here; backgroundRealm uses the download manager
     * configuration and is only opened and closed in this class.
     */
    private Realm realm, backgroundRealm;
    private BrowserTabsView tabController;
    /**
     * Async query result for the bookmark row matching the current URL; its validity decides which
     * star icon the toolbar shows.
     */
    private CachedThumbnail bookmark;
    /**
     * URL of the page last started, compared in recordHistory so only the load that began here is
     * recorded, and used with historyId to find the row to flag on error.
     */
    private String currentUrl;
    /**
     * Id of the history row written by the latest recorded visit, read by onReceivedError.
     */
    private long historyId;

    /**
     * Builds the globe icon shown for tabs without a page icon, tinted with the theme's secondary
     * text color. mutate() gives this drawable its own state so the color filter does not spread
     * to other users of the same resource.
     */
    static Drawable getDefaultFavicon(Context context) {
        Drawable d = context.getResources().getDrawable(R.drawable.ic_language_black_24dp);
        int color = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(context, android.R.attr.textColorSecondary);
        d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    /**
     * Probes a media URL caught in a tab and stores a HistoryEntry for that tab when the server
     * answers 200 or 206 with a video or audio content type. It must run inside a write
     * transaction on the given realm, which catchMedia opens on the worker thread. A failed
     * connection, any other status or content type, a missing content type, an interrupt or a
     * closed tab returns without writing.
     */
    private static void downloadMedia(Realm realm, int tabId, String url,
                                      String userAgent, String referer, String title) {

        // A URL already recorded for the same tab is skipped, so repeated catches of one stream
        // produce a single row.
        if (realm.where(HistoryEntry.class)
                .equalTo("tabId", Integer.valueOf(tabId))
                .equalTo("url", url)
                .count() != 0L) return;

        Log.d("FragmentBrowserTab", "URL: " + url);
        HttpURLConnection conn = null;
        int responseCode;

        try {
            // Turns off HTTP keep-alive for the whole process so each probe opens a fresh
            // connection.
            System.setProperty("http.keepAlive", "false");
            URL url_ = new URL(url);
            conn = (HttpURLConnection) url_.openConnection();
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            conn.connect();
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            Log.w("FragmentBrowserTab", url, e);
            NetworkUtils.disconnect(conn);
            return;
        }

        if (responseCode != 200 && responseCode != 206) {
            NetworkUtils.disconnect(conn);
            return;
        }

        // Thread.interrupted() clears the flag it reports, so the later check before the id is
        // taken sees only an interrupt raised after this point. A tab missing from tabs
        // counts as closed.
        if (Thread.interrupted() || BrowserFragment.tabs.get(tabId) == null) {
            NetworkUtils.disconnect(conn);
            return;
        }

        HistoryEntry entry = new HistoryEntry();
        String contentType = conn.getContentType();

        if (contentType == null) {
            NetworkUtils.disconnect(conn);
            return;
        }

        // Type 3 marks video and type 2 audio; "video/" is tested first, so a type string holding
        // both substrings counts as video.
        if (contentType.contains("video/")) entry.setType(3);
        else if (contentType.contains("audio/")) entry.setType(2);
        else {
            NetworkUtils.disconnect(conn);
            return;
        }

        // A missing or unparsable Content-Length gives size 0.
        entry.setSize(FormatUtils.parseLongOrDefault(conn.getHeaderField("Content-Length"), 0L));

        // The header is read before disconnecting; nothing is read from the connection after this
        // point.
        String cd = conn.getHeaderField("Content-Disposition");
        NetworkUtils.disconnect(conn);

        // setting file name
        if (cd != null && cd.contains("filename=")) {
            // The regex keeps the text after "filename=" without surrounding quotes; for example
            // attachment; filename="clip.mp4" yields clip.mp4.
            entry.setFileName(cd.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1").trim());
            try {
                // Percent escapes are decoded as ISO-8859-1, so "my%20clip.mp4" becomes "my
                // clip.mp4"; on the unsupported-encoding path the page title is used instead.
                entry.setFileName(URLDecoder.decode(entry.getFileName(), "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                entry.setFileName(title);
            } catch (IllegalArgumentException e) {
                // A '%' not followed by two hex digits is no escape, so the name is kept as sent.
            }
        } else if (Uri.parse(url).getQuery() == null) {
            // Without Content-Disposition, a URL with no query string takes its file name from the
            // URL path.
            entry.setFileName(title = FileUtils.getFileNameFromUrl(url));
        } else {
            // With a query string the name comes from the page title, or from "videoplayback" or
            // "audioplayback" when the title is blank; "file" is used when the part before the
            // slash is neither word.
            if (StringUtils.isBlank(title)) {
                String typeMedia;
                switch (contentType.split("/")[0]) {
                    case "video":
                        typeMedia = "videoplayback";
                        break;
                    case "audio":
                        typeMedia = "audioplayback";
                        break;
                    default:
                        typeMedia = "file";
                }
                entry.setFileName(typeMedia);
                if (!contentType.contains("/*"))
                    entry.setFileName(entry.getFileName() + '.' + contentType.split("/")[1]);
            } else {
                entry.setFileName(title);
                if (!contentType.contains("/*"))
                    entry.setFileName(entry.getFileName() + '.' + contentType.split("/")[1]);
            }
        }

        entry.setUrl(url);
        entry.setTabId(tabId);
        entry.setReferer(referer);
        entry.setUserAgent(userAgent);
        entry.setDate(new Date());

        // Checked again after the slow network work, so a tab closed or a task interrupted in the
        // meantime writes nothing; the row id is drawn only after this check, so dropped probes
        // consume no id.
        if (Thread.interrupted() || BrowserFragment.tabs.get(tabId) == null) return;

        entry.setRowId(DownloadManager.idGenerator.nextWebMediaId());
        Log.d("FragmentBrowserTab", entry.toString());
        realm.insertOrUpdate(entry);
    }

    /**
     * Creates a tab fragment whose first load is the given URL, read back from the "query_search"
     * argument in onCreateView.
     */
    public static FragmentBrowserTab newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("query_search", url);
        FragmentBrowserTab fragment = new FragmentBrowserTab();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * removeChangeListener(this) on the previous object comes before the field is replaced,
     * paired with addChangeListener(this) on the new one, so only the current object calls back
     * into onChange. onDestroyView makes the same removeChangeListener(this) call during teardown.
     */
    private void loadBookmark() {
        if (bookmark != null) bookmark.removeChangeListener(this);
        // findFirstAsync returns at once; the star is set later in onChange when the query
        // finishes, filled only when a matching row exists and the result is valid.
        bookmark = realm.where(CachedThumbnail.class).equalTo("url", webView.getUrl()).findFirstAsync();
        bookmark.addChangeListener(this);
    }

    /**
     * The menu item offers the opposite mode: in desktop mode it shows the mobile label and phone
     * icon, otherwise the desktop label and icon. Called after the menu is inflated and after each
     * mode switch.
     */
    private void updateDesktopModeItem() {
        if (webView.isDesktopMode()) {
            toolbar.getMenu().findItem(R.id.action_desktop_mobile_mode).setTitle(R.string.mobile_mode).setIcon(R.drawable.ic_phone_android_white_24dp);
        } else {
            toolbar.getMenu().findItem(R.id.action_desktop_mobile_mode).setTitle(R.string.desktop_mode).setIcon(R.drawable.ic_desktop_windows_white_24dp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();

        // Requests transient audio focus with a listener that ignores every change; under
        // Android's audio focus rules, other focus holders receive a transient loss notice when
        // the tab is paused.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onStop();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_browser_tab, container, false);
        // Views must be bound before any of the fields below are used, and the web view is
        // initialized with this fragment as its listener before its callbacks can arrive.
        ButterKnife.bind(FragmentBrowserTab.this, view);

        webView.init(getActivity(), this);
        webView.setFindListener(this);
        // The chrome client is given the loading view, the video container and the views to toggle
        // when a page enters or leaves fullscreen video.
        webView.chromeClient.loadingView = inflater.inflate(R.layout.view_loading_video, container, false);
        webView.chromeClient.activityVideoView = view.findViewById(R.id.videoLayout);
        webView.chromeClient.activityNonVideoView = new View[]{toolbar, refreshLayout, mFindLayout};
        webView.chromeClient.setOnToggledFullscreen(new AdvancedWebView.FullscreenListener() {
            @Override
            public void onToggledFullscreen(boolean fullscreen) {
                // Entering fullscreen sets the fullscreen and keep-screen-on window flags and dims
                // the system bars; leaving clears both flags and restores normal system UI.
                Window window = FragmentBrowserTab.this.getActivity().getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                if (fullscreen) {
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(attrs);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(attrs);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });

        toolbar.inflateMenu(R.menu.menu_browser);
        toolbar.setNavigationOnClickListener(this);
        toolbar.setOnMenuItemClickListener(this);

        refreshLayout.setColorSchemeColors(
                android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorAccent),
                android.support.v4.content.ContextCompat.getColor(getContext(), R.color.url_text_color)
        );
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                // The spinner is forced off after 2500 ms if the page has not finished by then;
                // onPageFinished and onReceivedError also stop it.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }, 2500);
            }
        });

        // Both instances are closed in onDestroyView, so each view creation opens a matching pair.
        realm = Realm.getDefaultInstance();
        backgroundRealm = Realm.getInstance(DownloadManager.realmConfig);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // From here on, preference changes are pushed to this tab's web view by
        // onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // On first creation, the URL comes from the "query_search" argument and the tab is
        // registered. tabController is assigned in onAttach and must already be set here.
        // newInstance does not put "openDirectly", so Bundle.getBoolean yields false unless it is
        // added elsewhere.
        if (savedInstanceState == null) {
            webView.loadUrl(getArguments().getString("query_search"));
            textUrl.setText(webView.getUrl());
            // The tab id is the integer parsed from getTag(). A non-numeric value throws
            // NumberFormatException here and in every other tab update.
            tabController.registerTab(Integer.parseInt(getTag()), textUrl.getText(), getArguments().getBoolean("openDirectly"));
        } else {
            // These keys must match the ones written in onSaveInstanceState.
            textTitle.setText(savedInstanceState.getCharSequence("pageTitle"));
            textUrl.setText(savedInstanceState.getCharSequence("pageUrl"));
            // The web view restores its own state from the same bundle it wrote in
            // onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }

        updateDesktopModeItem();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards every activity result to the web view's own handler after the default handling.
        webView.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Shows the failing URL, stops both progress indicators, then gives the tab the default
        // icon.
        textUrl.setText(failingUrl);
        textTitle.setText(webView.getTitle());
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);

        favicon = getDefaultFavicon(getContext());
        tabController.updateTab(Integer.parseInt(getTag()), textTitle.getText(), favicon);
        toolbar.getMenu().findItem(R.id.action_forward).setVisible(webView.canGoForward());

        // The history row written by recordHistory for this load is matched by id and URL and set
        // to state 1; title and icon updates only touch rows in state 0, so an errored page keeps
        // its stored values. If recordHistory wrote no row, nothing matches and nothing changes.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                SiteIcon history = realm.where(SiteIcon.class)
                        .equalTo("id", Long.valueOf(historyId))
                        .equalTo("url", currentUrl)
                        .findFirst();
                if (history != null) history.setState(1);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The tab controller is the fragment tagged "BrowserActivity_" in the activity's fragment
        // manager; onCreateView and the web view callbacks call it without a null check, so it
        // must exist before they run.
        tabController = (BrowserTabsView) getActivity().getSupportFragmentManager().findFragmentByTag("BrowserActivity_");
    }

    @Override
    public void onReceivedIcon(final Bitmap bitmap) {
        // The tab strip shows the new icon at once; the icon is then written to a file and its
        // path filled into stored rows.
        favicon = new BitmapDrawable(getResources(), bitmap);
        tabController.updateTab(Integer.parseInt(getTag()), textTitle.getText(), favicon);

        final String url = webView.getUrl();
        final Context context = getContext();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // saveIcon runs inside the synchronous transaction on the UI thread; a null result
                // leaves every row untouched.
                SiteIcon.IconFile iconFile = SiteIcon.saveIcon(context, bitmap, url);
                if (iconFile == null) return;

                // Rows whose URL starts with iconFile.url and that have no icon yet receive the
                // path: history rows only while in state 0, plus cached thumbnails and homepage
                // bookmarks. Rows that already have an icon are excluded by the isNull filter.
                for (SiteIcon siteIcon : realm.where(SiteIcon.class)
                        .isNull("icon")
                        .beginsWith("url", iconFile.url)
                        .equalTo("state", Integer.valueOf(0))
                        .findAll()) siteIcon.setIconPath(iconFile.path);

                for (CachedThumbnail thumbnail : realm.where(CachedThumbnail.class)
                        .isNull("icon")
                        .beginsWith("url", iconFile.url)
                        .findAll()) thumbnail.setImagePath(iconFile.path);

                for (Bookmark bookmark : realm.where(Bookmark.class)
                        .isNull("icon")
                        .beginsWith("url", iconFile.url)
                        .findAll()) bookmark.setIconPath(iconFile.path);
            }
        });
    }

    @Override
    public void onLongPress(WebView.HitTestResult result) {
        // Hits with no extra get no menu. The hit is carried in the WebView's tag to
        // onCreateContextMenu and onContextItemSelected, and onContextItemSelected clears it.
        if (result.getExtra() == null) return;
        // No context menu for unknown, geo and edit text hits
        switch (result.getType()) {
            case WebView.HitTestResult.UNKNOWN_TYPE:
            case WebView.HitTestResult.EDIT_TEXT_TYPE:
            case WebView.HitTestResult.GEO_TYPE:
                return;
        }
        // registerForContextMenu is undone in onCreateContextMenu, so each menu needs a fresh
        // qualifying long press.
        webView.setTag(result);
        registerForContextMenu(webView);
    }

    /**
     * Filled star when the passed object is a valid managed row, outline otherwise.
     */
    public void updateBookmarkMenu(CachedThumbnail bookmark) {
        toolbar.getMenu().findItem(R.id.action_add_bookmark).setIcon(bookmark.isValid() ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Stored first so the recordHistory call for this same load can match it.
        currentUrl = url;
        textUrl.setText(url);
        textTitle.setText(webView.getTitle());
        progressBar.setVisibility(View.VISIBLE);

        // Cleared so the tab shows no icon while loading; onReceivedIcon or onPageFinished sets it
        // again.
        this.favicon = null;
        tabController.updateTab(Integer.parseInt(getTag()), textTitle.getText(), this.favicon);

        // Forward is only offered when the web view has forward history.
        toolbar.getMenu().findItem(R.id.action_forward).setVisible(webView.canGoForward());
    }

    /**
     * Suggests a file name from the page title before opening the new task dialog. When the text
     * after the last dot holds a character that is not a letter or digit, the name is cut there:
     * "movie.mp4 - Site" gives extension "mp4 - Site", the loop stops at the space (i = 3) and the
     * name becomes "movie.mp4". A title with no dot, or with an all-alphanumeric tail like
     * "clip.mp4", leaves fileName null.
     */
    @Override
    public void showDownloadDialog(String url, String referer, String userAgent) {
        String title = textTitle.getText().toString().trim();
        String fileName = null;
        if (title.contains(".")) {
            String extension = title.substring(title.lastIndexOf('.') + 1, title.length());
            int i = 0;
            while (i < extension.length()) {
                if (Character.isLetterOrDigit(extension.charAt(i))) {
                    i++;
                } else {
                    fileName = title.substring(0, title.lastIndexOf('.') + 1) + extension.substring(0, i);
                    break;
                }
            }
        }

        DialogNewTask.show(getContext(), new DialogNewTask.NewTaskArgs()
                .withFileName(fileName).withUrl(url).enableAutoConnect().enableStartToast()
                .withUserAgent(userAgent).withReferer(referer));
    }

    @Override
    public void recordHistory(final String url, boolean isReload, final boolean isIncognito) {
        // The tab entry is refreshed with no icon on every call, before the filters below.
        tabController.updateTab(Integer.parseInt(getTag()), textTitle.getText(), null);

        // Only the load whose URL matches the one from onPageStarted is recorded, and reloads are
        // skipped, so one navigation yields at most one history row.
        if (!url.equals(currentUrl) || isReload) return;
        // The bookmark lookup runs even in incognito mode, so the star stays current.
        loadBookmark();
        if (isIncognito) return;

        // The id is kept in historyId so onReceivedError can flag this exact row.
        historyId = DownloadManager.idGenerator.nextHistoryId();
        final String title = textTitle.getText().toString();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                SiteIcon siteIcon = new SiteIcon();
                siteIcon.setId(historyId);
                siteIcon.setUrl(url);
                siteIcon.setTitle(title);
                siteIcon.setDate(new Date());
                realm.insertOrUpdate(siteIcon);
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                webView.reload();
                break;

            case R.id.action_forward:
                if (webView.canGoForward()) webView.goForward();
                break;

            case R.id.action_new_tab:
                tabController.openNewTab(null, true);
                break;

            // Toggles the bookmark for the current URL in a background transaction. An existing
            // thumbnail row is deleted and its local id released. Otherwise, a history row for the
            // URL handles the save through saveRecord, and without one a new thumbnail row is
            // built with a fresh id and the saved icon path.
            case R.id.action_add_bookmark:
                final String url = webView.getUrl();
                final String title = textTitle.getText().toString();
                final Context context = getContext();
                realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                CachedThumbnail thumbnail = realm.where(CachedThumbnail.class).equalTo("url", url).findFirst();
                                if (thumbnail != null) {
                                    DownloadManager.idGenerator.releaseBookmarkId(Integer.valueOf(thumbnail.getLocalId()));
                                    thumbnail.deleteFromRealm();
                                } else {
                                    SiteIcon old = realm.where(SiteIcon.class).equalTo("url", url).findFirst();
                                    if (old != null) {
                                        old.saveRecord(realm);
                                    } else {
                                        thumbnail = new CachedThumbnail();
                                        thumbnail.setLocalId(DownloadManager.idGenerator.nextBookmarkId());
                                        thumbnail.setUrl(url);
                                        thumbnail.setTitle(title);
                                        thumbnail.setCreatedAt(new Date());
                                        Bitmap fav = null;
                                        if (favicon != null && favicon instanceof BitmapDrawable)
                                            fav = ((BitmapDrawable) favicon).getBitmap();
                                        SiteIcon.IconFile iconFile = SiteIcon.saveIcon(context, fav, url);
                                        if (iconFile != null) thumbnail.setImagePath(iconFile.path);
                                        realm.copyToRealmOrUpdate(thumbnail);
                                    }
                                }
                            }
                        },
                        new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // Runs after the write commits and re-queries, so the star
                                // reflects the new state.
                                loadBookmark();
                            }

                        });
                break;
            case R.id.action_find:
                // Shows the find bar, focuses its input and toggles the soft keyboard; closeFind
                // hides it again.
                mFindLayout.setVisibility(View.VISIBLE);
                mInputFind.requestFocusFromTouch();
                ViewUtils.toggleSoftKeyboard(getContext());
                break;
            case R.id.action_desktop_mobile_mode:
                // Flipping the mode and then relabeling keeps the item showing the mode a tap
                // would switch to.
                webView.setDesktopMode(!webView.isDesktopMode());
                updateDesktopModeItem();
                break;
            case R.id.action_add_to_homepage:
                final String url_homepage = webView.getUrl();
                final String title_homepage = textTitle.getText().toString();
                final Context conContext = getContext();
                final int[] counter = new int[]{0};
                final boolean[] full = new boolean[]{false};
                // full[0] is true when the homepage is already full (9 or more entries), and in
                // that case nothing is written. Single-element arrays let the anonymous callbacks
                // write results that the success callback reads.
                Realm.Transaction transaction = new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The homepage holds at most 9 entries
                        full[0] = realm.where(Bookmark.class).count() >= 9;
                        if (full[0]) return;
                        if (realm.where(Bookmark.class).equalTo("url", url_homepage).count() == 0) {
                            Bookmark bookmark = new Bookmark();
                            bookmark.setUrl(url_homepage);
                            bookmark.setTitle(title_homepage);
                            SiteIcon.IconFile iconFile = SiteIcon.saveIcon(conContext,
                                    favicon instanceof BitmapDrawable ? ((BitmapDrawable) favicon).getBitmap() : null, url_homepage);
                            if (iconFile != null) bookmark.setIconPath(iconFile.path);
                            // A new entry goes after the highest order: with orders 1 to 4, max is
                            // 4 and the new entry gets 5, while an empty table gives null and
                            // order 1. max() returns a Number, which is cast to Long here.
                            Number number = realm.where(Bookmark.class).max("order");
                            bookmark.setOrder(number == null ? 1 : (int) ((Long) number + 1));
                            bookmark.setRowId(DownloadManager.idGenerator.nextHomepageId());
                            realm.insertOrUpdate(bookmark);
                            // counter stays 0 when the URL is already on the homepage, so the
                            // plural toast reports zero added.
                            ++counter[0];
                        }
                    }
                };
                realm.executeTransactionAsync(transaction,
                        new Realm.Transaction.OnSuccess() {

                            @Override
                            public void onSuccess() {
                                // The toast shows the added-count plural or the full message,
                                // according to the flags set in the transaction.
                                Bookmark.addDefaultBookmarks(getContext());
                                Toast.makeText(getContext(), !full[0] ?
                                        getResources().getQuantityString(R.plurals.homepage_added,
                                                counter[0], counter[0]) : FragmentBrowserTab.this.getString(R.string.homepage_full), Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case R.id.action_share:
                ViewUtils.shareText(getContext(), webView.getTitle(), webView.getUrl());
                break;
        }
        return true;
    }

    @Override
    public void onChange(Object bookmark) {
        // Only CachedThumbnail results from loadBookmark register this listener, which is why the
        // cast holds.
        updateBookmarkMenu((CachedThumbnail) bookmark);
    }

    @Override
    public void submitQuery(String url) {
        // Storing the URL in the arguments means a view later created without saved state loads
        // this URL rather than the first one.
        getArguments().putString("query_search", url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The tab is closed only when the web view's onBackPressed() returns true.
        if (webView.onBackPressed()) tabController.removeTab(Integer.parseInt(getTag()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the hit stored by onLongPress and clears the tag before acting on it.
        WebView.HitTestResult result = (WebView.HitTestResult) webView.getTag();
        webView.setTag(null);

        switch (item.getItemId()) {
            case R.id.action_new_tab:
                tabController.openNewTab(result.getExtra(), false);
                return true;
            case R.id.action_share:
                ViewUtils.shareText(getContext(), textTitle.getText(), result.getExtra());
                return true;
            case R.id.action_copy:
                ViewUtils.copyToClipboard(getContext(), textTitle.getText(), result.getExtra());
                return true;
            case R.id.action_download:
                // The download gets the web view's user agent and the current page as referer, the
                // same pair catchMedia passes for caught media.
                DialogNewTask.show(getContext(), new DialogNewTask.NewTaskArgs().withUrl(result.getExtra()).withUserAgent(webView.getSettings().getUserAgentString()).withReferer(webView.getUrl()).enableStartToast().enableAutoConnect());
                return true;

            case R.id.send_message:
                // Email hits build a mailto SENDTO intent that also carries the address in
                // EXTRA_EMAIL; phone hits build an sms: URI with ACTION_VIEW. The chooser starts
                // only when some app can handle the intent; otherwise nothing happens.
                Intent intent = result.getType() == WebView.HitTestResult.EMAIL_TYPE ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + result.getExtra())).putExtra(Intent.EXTRA_EMAIL, new String[]{result.getExtra()}) : new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", result.getExtra(), null));
                if (intent.resolveActivity(getContext().getPackageManager()) != null)
                    startActivity(Intent.createChooser(intent, getString(R.string.send_through)));
                return true;
            case R.id.add_to_contact:
                // Opens the contacts insert screen with the hit prefilled as an email or a phone
                // number; finishActivityOnSaveCompleted asks the contacts app to return here after
                // saving.
                intent = new Intent(Intent.ACTION_INSERT)
                        .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                        .putExtra("finishActivityOnSaveCompleted", true)
                        .putExtra(result.getType() == WebView.HitTestResult.EMAIL_TYPE ? ContactsContract.Intents.Insert.EMAIL : ContactsContract.Intents.Insert.PHONE, result.getExtra());
                if (intent.resolveActivity(getContext().getPackageManager()) != null) startActivity(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The close button works in two steps: with text present it only clears the input, and with
     * the input empty it removes the highlights, drops focus, hides the bar and hides the
     * keyboard.
     */
    @OnClick(android.R.id.button3)
    void closeFind() {
        if (mInputFind.getText().length() > 0) mInputFind.setText("");
        else {
            webView.clearMatches();
            mInputFind.clearFocus();
            mFindLayout.setVisibility(View.GONE);
            ViewUtils.hideSoftKeyboard(getContext(), mInputFind);
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        // A value lower than the one shown means a new load began, so the bar jumps down without
        // animation and the tab icon is cleared; rising values animate over 700 ms with
        // deceleration. For example, going from 100 to 10 sets 10 at once, while going from 10 to
        // 60 animates.
        if (progressBar.getProgress() > progress) {
            progressBar.setProgress(progress);
            favicon = null;
            tabController.updateTab(Integer.parseInt(getTag()), textTitle.getText(), favicon);
        } else {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(700);
            animation.start();
        }
    }

    @Override
    public void onTitleReceived(final String title) {
        textTitle.setText(title);
        // Updates the tab strip first, then copies the title into every history row for this URL
        // still in state 0, so rows flagged by onReceivedError keep their title.
        tabController.updateTab(Integer.parseInt(getTag()), title, favicon);
        final String url = webView.getUrl();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (SiteIcon siteIcon : realm.where(SiteIcon.class)
                        .equalTo("url", url)
                        .equalTo("state", Integer.valueOf(0))
                        .findAll()) siteIcon.setTitle(title);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones read back in onCreateView when the view is recreated.
        webView.saveState(outState);
        outState.putCharSequence("pageTitle", textTitle.getText());
        outState.putCharSequence("pageUrl", textUrl.getText());
    }

    @Override
    public void onPageFinished(String url) {
        textUrl.setText(url);
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);

        // A page that delivered no icon gets the default globe, so every finished load shows an
        // icon.
        if (favicon == null) favicon = getDefaultFavicon(getContext());
        tabController.updateTab(Integer.parseInt(getTag()), textTitle.getText(), favicon);

        // The notice is shown for hosts containing "youtube.com" while the preference is on and no
        // notice is already open. Pressing OK turns the preference off; any dismissal clears
        // youtubeDialog, so the notice can appear again on a later page until OK is pressed.
        String host = Uri.parse(url).getHost();
        if (youtubeDialog == null &&
                preferences.getBoolean("notify_youtube_policies", true) &&
                host != null && host.contains("youtube.com"))
            youtubeDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                    .title(R.string.notice)
                    .content(R.string.youtube_policies_warning)
                    .positiveText(android.R.string.ok)
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, DialogAction which) {
                            preferences.edit().putBoolean("notify_youtube_policies", false).apply();
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            youtubeDialog = null;
                        }
                    })
                    .show();
    }

    @Override
    public void openInNewTab(String url) {
        tabController.openNewTab(url, true);
    }

    @Override
    public void catchMedia(final String url) {
        // Media catching is on by default; turning the preference off skips the probe.
        if (!preferences.getBoolean("enable_media_catcher", true)) return;

        // Values are read from the web view here on the UI thread, so the worker task does not
        // touch the view.
        final String userAgent = webView.getSettings().getUserAgentString();
        final String title = webView.getTitle();
        final String referer = webView.getUrl();
        final int tabId = Integer.parseInt(getTag());

        // The executor is shared by all tabs and created on first use, so probes from every tab
        // run one at a time in submission order.
        if (BrowserFragment.executor == null) BrowserFragment.executor = Executors.newSingleThreadExecutor();
        final BrowserFragment.TabState tabState = BrowserFragment.tabs.get(tabId);
        // A tab with no entry in BrowserFragment.tabs gets no probe.
        if (tabState == null) return;

        Future future = BrowserFragment.executor.submit(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted() here reports and clears the flag, so the check below sees
                // only an interrupt raised after this line.
                Log.d("FragmentBrowserTab", "Interrupted Tab #" + tabId + " => " + Thread.interrupted());
                BrowserFragment.TabState tabState_ = BrowserFragment.tabs.get(tabId);
                // Each task drops the first future in its tab's list when it starts, trimming the
                // list from the front in submission order.
                if (tabState_ != null && !tabState_.futures.isEmpty())
                    tabState_.futures.remove(0);
                if (Thread.interrupted() || tabState_ == null) return;
                // A new Realm is opened on the worker thread because Realm instances are confined
                // to the thread that opened them; downloadMedia runs inside this write
                // transaction, which is then committed and closed.
                Realm realm = Realm.getInstance(DownloadManager.realmConfig);
                realm.beginTransaction();
                downloadMedia(realm, tabId, url, userAgent, referer, title);
                realm.commitTransaction();
                realm.close();
            }
        });

        // The future is recorded after submission, so the tab's queued probes are reachable
        // through its TabState.
        tabState.futures.add(future);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the realms close, so no callback arrives for a closed
        // instance.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (bookmark != null) bookmark.removeChangeListener(this);
        realm.close();
        backgroundRealm.close();
        super.onDestroyView();
    }

    @OnClick(android.R.id.button1)
    void nextFind() {
        // WebView.findNext(false) moves to the previous match.
        webView.findNext(false);
    }

    @OnClick(android.R.id.content)
    void onTitleClicked() {
        // Tapping the title area hands the current URL to the tab controller for editing, with
        // this fragment as the target.
        tabController.editUrl(this, webView.getUrl());
    }

    @Override
    public void onClick(View view) {
        // The toolbar navigation icon is the only view given this listener here, and tapping it
        // closes this tab.
        tabController.removeTab(Integer.parseInt(getTag()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The hit comes from the tag set in onLongPress.
        WebView.HitTestResult result = (WebView.HitTestResult) v.getTag();

        // The header shows the full link or address, and the scrolling movement method lets long
        // values be read.
        TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.context_menu_url_header, null);
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setText(result.getExtra());
        menu.setHeaderView(tv);

        // Email and phone hits offer message, contact and copy; images offer open and download;
        // every other type offers open, copy, share and download. The item ids are handled in
        // onContextItemSelected.
        switch (result.getType()) {
            case WebView.HitTestResult.EMAIL_TYPE:
            case WebView.HitTestResult.PHONE_TYPE:
                menu.add(0, R.id.send_message, 0, R.string.send_message);
                menu.add(0, R.id.add_to_contact, 0, R.string.add_to_contact);
                menu.add(0, R.id.action_copy, 0, R.string.copy);
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
                menu.add(0, R.id.action_new_tab, 0, R.string.open_image_in_new_tab);
                menu.add(0, R.id.action_download, 0, R.string.download);
                break;
            default:
                menu.add(0, R.id.action_new_tab, 0, R.string.open_in_new_tab);
                menu.add(0, R.id.action_copy, 0, R.string.copy_url);
                menu.add(0, R.id.action_share, 0, R.string.share_link);
                menu.add(0, R.id.action_download, 0, R.string.download);
        }

        // Unregistering at once keeps ordinary long presses from reopening the menu unless
        // onLongPress stores a new hit.
        unregisterForContextMenu(webView);
    }

    @OnEditorAction(android.R.id.input)
    boolean onEnterFind(int actionId) {
        // Only the search action starts a search; other editor actions return false and keep their
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            webView.findAllAsync(mInputFind.getText().toString());
            return true;
        }
        return false;
    }

    @OnClick(android.R.id.button2)
    void previousFind() {
        // WebView.findNext(true) moves to the following match.
        webView.findNext(true);
    }

    @Override
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        if (isDoneCounting) {
            // activeMatchOrdinal starts at 0, so 1 is added when there are matches: the first of 5
            // shows "1/5", and no matches shows "0/0". Counts are shown only once counting is
            // done.
            mFindCounter.setText(((numberOfMatches > 0 ? 1 : 0) + activeMatchOrdinal) + "/" + numberOfMatches);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Applies changes at once to this tab's web view; the defaults here apply when a key has
        // no stored value, and other keys are ignored.
        switch (key) {
            case "enable_javascript":
                webView.getSettings().setJavaScriptEnabled(sharedPreferences.getBoolean(key, true));
                break;
            case "enable_cache":
                webView.getSettings().setAppCacheEnabled(sharedPreferences.getBoolean(key, true));
                break;
            case "enable_geolocation":
                webView.setGeolocationEnabled(sharedPreferences.getBoolean(key, false));
                break;
            case "block_popup":
                webView.setBlockPopups(sharedPreferences.getBoolean(key, true));
                break;
            case "incognito_mode":
                webView.setIncognito(sharedPreferences.getBoolean(key, false));
                break;
            case "enable_ad_blocker":
                webView.setBlockAds(sharedPreferences.getBoolean(key, false));
                break;
        }
    }
}
