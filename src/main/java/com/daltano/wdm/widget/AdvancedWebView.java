/*
 * Wraps a WebView for one browser tab. init copies the default SharedPreferences into WebSettings
 * and into flags that the inner Client and ChromeClient read on every callback. It then forwards
 * page, history, download, long-press, media and popup events to the WebViewListener. Client
 * answers ad-host requests with an empty body, reports non-asset resources as media, and hands
 * non-web schemes to other apps. ChromeClient moves fullscreen video into a host view and starts
 * the file chooser, whose result returns through handleActivityResult. init must run first,
 * because until then listener and activity are null and no clients are set.
 */
package com.daltano.wdm.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The browser tab's WebView. It reads the browser preferences when initialised and reports page,
 * download, media and long-press events to its WebViewListener.
 */
public class AdvancedWebView extends WebView {

    /**
     * Tags the file picker launch so that handleActivityResult can ignore results of other
     * requests.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;
    /**
     * Sent instead of the default agent while desktop mode is on.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    /**
     * isAdHost matches a request host against these entries. A host that equals an entry, or ends
     * with a dot plus the entry, is treated as an ad host, so subdomains of a listed host are
     * caught too.
     */
    private static final Set<String> AD_HOSTS = new HashSet<>(Arrays.asList(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com",
            "googletagservices.com", "adnxs.com", "advertising.com", "adsrvr.org", "taboola.com",
            "outbrain.com", "popads.net", "popcash.net", "propellerads.com", "criteo.com", "moatads.com"));
    /**
     * Extensions of the last path segment that mark a request as part of the page itself.
     * onLoadResource never reports such requests as media.
     */
    private static final Set<String> PAGE_ASSET_EXTENSIONS = new HashSet<>(Arrays.asList(
            "html", "htm", "php", "js", "css", "json", "xml", "png", "jpg", "jpeg", "gif", "webp", "svg",
            "ico", "bmp", "woff", "woff2", "ttf", "otf", "eot"));

    /**
     * Public so that the host can set the video, loading and non-video views and the fullscreen
     * listener before playback starts.
     */
    public final ChromeClient chromeClient = new ChromeClient();

    private Activity activity;
    private WebViewListener listener;
    /**
     * The page's pending callback for the file chooser. onShowFileChooser sets it, and it is
     * cleared once it has been answered.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * The clients read these flags on each callback, so a setter takes effect on the next request
     * or event without calling init again.
     */
    private boolean desktopMode;
    private boolean geolocationEnabled;
    private boolean blockPopups;
    private boolean incognito;
    private boolean blockAds;

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Deletes the files of the WebView's disk cache.
     */
    public static void clearCacheFiles(Context context) {
        // Each directory is deleted if it exists. A missing one lists as null, and its delete just
        // returns false.
        deleteRecursively(new File(context.getCacheDir(), "WebView"));
        deleteRecursively(new File(context.getCacheDir(), "org.chromium.android_webview"));
    }

    /**
     * Removes all cookies and all web storage of every site.
     */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Passing null means no callback is wanted for the result. flush then writes the emptied
        // cookie store to disk.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Works depth first, because File.delete fails on a non-empty directory. For a plain file,
     * listFiles returns null and only the file itself is deleted. Failed deletes are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        file.delete();
    }

    /**
     * Sets up the clients and the settings stored in the browser preferences.
     */
    public void init(Activity activity, WebViewListener listener) {
        this.activity = activity;
        this.listener = listener;

        // When a key is absent, JavaScript and cache default to on, popups to blocked, and
        // geolocation, incognito and ad blocking to off.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(sp.getBoolean("enable_javascript", true));
        settings.setAppCacheEnabled(sp.getBoolean("enable_cache", true));
        // DOM storage, multiple windows and zoom are fixed rather than preferences.
        // Multiple-window support is what makes the WebView call onCreateWindow for popups.
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        // The setters are used instead of writing WebSettings directly, so that the flags the
        // clients read are set as well.
        setGeolocationEnabled(sp.getBoolean("enable_geolocation", false));
        setBlockPopups(sp.getBoolean("block_popup", true));
        setIncognito(sp.getBoolean("incognito_mode", false));
        setBlockAds(sp.getBoolean("enable_ad_blocker", false));

        setWebChromeClient(chromeClient);
        setWebViewClient(new Client());
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The current page url is passed as the referer of the download.
                if (AdvancedWebView.this.listener != null)
                    AdvancedWebView.this.listener.showDownloadDialog(url, getUrl(), userAgent);
            }
        });
        // Returning false lets the WebView go on to show the context menu the listener registered.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // getHitTestResult tells the listener what was under the finger, such as a link or
                // an image.
                if (AdvancedWebView.this.listener != null)
                    AdvancedWebView.this.listener.onLongPress(getHitTestResult());
                return false;
            }
        });
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    public void setDesktopMode(boolean enabled) {
        // Setting the user agent to null restores the WebView default. Wide viewport together with
        // overview mode lays pages out at desktop width and zooms out to fit. The reload applies
        // the new agent to the page already shown.
        desktopMode = enabled;
        WebSettings settings = getSettings();
        settings.setUserAgentString(enabled ? DESKTOP_USER_AGENT : null);
        settings.setUseWideViewPort(enabled);
        settings.setLoadWithOverviewMode(enabled);
        reload();
    }

    public void setGeolocationEnabled(boolean enabled) {
        geolocationEnabled = enabled;
        getSettings().setGeolocationEnabled(enabled);
    }

    public void setBlockPopups(boolean block) {
        blockPopups = block;
        // Script may open windows on its own only while blocking is off. onCreateWindow applies
        // the same rule to popups that still arrive.
        getSettings().setJavaScriptCanOpenWindowsAutomatically(!block);
    }

    /**
     * In incognito mode nothing is cached, form data and cookies are not kept, and recordHistory
     * is told not to write history.
     */
    public void setIncognito(boolean enabled) {
        incognito = enabled;
        WebSettings settings = getSettings();
        settings.setCacheMode(enabled ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        settings.setSaveFormData(!enabled);
        // CookieManager is shared by the whole process, so this changes cookie acceptance for
        // every WebView in the app, not only for this tab.
        CookieManager.getInstance().setAcceptCookie(!enabled);
    }

    public void setBlockAds(boolean block) {
        // Only the flag changes. Client checks it on each request, so ads in content that has
        // already loaded stay until the next load.
        blockAds = block;
    }

    /**
     * Leaves a fullscreen video when the tab stops being visible.
     */
    public void onStop() {
        if (chromeClient.isVideoFullscreen())
            chromeClient.onHideCustomView();
    }

    /**
     * Handles a back press: leaves fullscreen video or goes back in history. Returns true only
     * when there is nothing left to go back to.
     */
    public boolean onBackPressed() {
        // Fullscreen video comes before history, so a single press only leaves fullscreen.
        if (chromeClient.isVideoFullscreen()) {
            chromeClient.onHideCustomView();
            return false;
        }
        if (canGoBack()) {
            goBack();
            return false;
        }
        // True tells the caller that the WebView did nothing and the caller should handle the
        // press itself.
        return true;
    }

    /**
     * Hands the result of the file chooser started by the page back to it.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with another request code, or results that arrive when no page is waiting, are
        // ignored.
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) return;
        // parseResult gives null when the chooser was cancelled, which tells the page that no file
        // was picked. Each callback is answered once, so it is cleared right after.
        fileUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        fileUploadCallback = null;
    }

    /**
     * For example, ads.example.net matches an entry example.net through the dot suffix, while
     * badexample.net does not match because the dot is part of the check. Hosts are lowercased
     * first, and a url without a host never matches.
     */
    private static boolean isAdHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String adHost : AD_HOSTS)
            if (host.equals(adHost) || host.endsWith("." + adHost))
                return true;
        return false;
    }

    /**
     * For example, a path ending in main.CSS yields css and counts as an asset, one ending in
     * clip.mp4 yields mp4 and does not, and a segment without a dot does not. A url with no path
     * segment at all counts as an asset, so bare page urls are never reported.
     */
    private static boolean isPageAsset(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        if (path == null) return true;
        int dot = path.lastIndexOf('.');
        return dot >= 0 && PAGE_ASSET_EXTENSIONS.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Receives the tab's events. Every call from the clients is skipped while no listener has been
     * set through init.
     */
    public interface WebViewListener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onReceivedError(int errorCode, String description, String failingUrl);

        void onReceivedIcon(Bitmap bitmap);

        void onTitleReceived(String title);

        void onProgressChanged(int progress);

        void onLongPress(WebView.HitTestResult result);

        void showDownloadDialog(String url, String referer, String userAgent);

        void recordHistory(String url, boolean isReload, boolean isIncognito);

        void openInNewTab(String url);

        void catchMedia(String url);
    }

    /**
     * Told when ChromeClient enters or leaves fullscreen video, after the views have already been
     * swapped.
     */
    public interface FullscreenListener {
        void onToggledFullscreen(boolean fullscreen);
    }

    private class Client extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (listener != null) listener.onPageStarted(url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (listener != null) listener.onPageFinished(url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (listener != null) listener.onReceivedError(errorCode, description, failingUrl);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // The incognito flag is passed along with every entry, reloads included, instead of
            // being filtered here, so the listener decides what to store.
            if (listener != null) listener.recordHistory(url, isReload, incognito);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (listener != null && url.startsWith("http") && !isPageAsset(url) && !(blockAds && isAdHost(url)))
                listener.catchMedia(url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Answering with an empty body means the ad is never fetched. Returning super lets the
            // WebView load every other request normally.
            if (blockAds && isAdHost(url))
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the url itself, and that includes a url with
            // no scheme.
            String scheme = Uri.parse(url).getScheme();
            if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("about")
                    || scheme.equals("data") || scheme.equals("javascript") || scheme.equals("file"))
                return false;
            // Other schemes (mailto:, tel:, intent:, market: ...) go to the app that handles them.
            try {
                // An intent: url is parsed into the intent it describes. Any other scheme becomes
                // a VIEW intent on the url.
                Intent intent = scheme.equals("intent") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The BROWSABLE category and the cleared component limit the target to activities
                // that accept links from a browser, rather than a component named inside the url.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (activity != null) activity.startActivity(intent);
            } catch (URISyntaxException | ActivityNotFoundException ignored) {
            }
            // True is returned even when no app could take the url, so the WebView never tries to
            // load the unknown scheme itself.
            return true;
        }
    }

    /**
     * Shows fullscreen video in activityVideoView while hiding activityNonVideoView, and reports
     * page progress, title and icon.
     */
    public class ChromeClient extends WebChromeClient {

        /**
         * The host sets these before any video plays. loadingView shows while video loads,
         * activityVideoView receives the video, and the views in activityNonVideoView are hidden
         * for as long as fullscreen lasts.
         */
        public View loadingView;
        public ViewGroup activityVideoView;
        public View[] activityNonVideoView;

        private FullscreenListener fullscreenListener;
        /**
         * Non-null exactly while fullscreen video is shown. isVideoFullscreen and onHideCustomView
         * both depend on this.
         */
        private View videoView;
        private CustomViewCallback videoViewCallback;
        /**
         * Each non-video view's visibility as saved on entry, indexed like activityNonVideoView.
         * On exit the views go back to these values rather than being forced to VISIBLE.
         */
        private int[] nonVideoVisibility;

        public void setOnToggledFullscreen(FullscreenListener listener) {
            fullscreenListener = listener;
        }

        public boolean isVideoFullscreen() {
            return videoView != null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while already fullscreen, or one that arrives with no container to
            // show it in, is refused at once through the callback, so the page leaves its
            // fullscreen state.
            if (videoView != null || activityVideoView == null) {
                callback.onCustomViewHidden();
                return;
            }
            videoView = view;
            videoViewCallback = callback;
            if (activityNonVideoView != null) {
                nonVideoVisibility = new int[activityNonVideoView.length];
                for (int i = 0; i < activityNonVideoView.length; i++) {
                    // Null entries are skipped here, and they are skipped again on restore, so
                    // their slot in nonVideoVisibility is never read.
                    if (activityNonVideoView[i] == null) continue;
                    nonVideoVisibility[i] = activityNonVideoView[i].getVisibility();
                    activityNonVideoView[i].setVisibility(View.GONE);
                }
            }
            activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activityVideoView.setVisibility(View.VISIBLE);
            if (fullscreenListener != null) fullscreenListener.onToggledFullscreen(true);
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no video is fullscreen, so a repeated call has no effect.
            if (videoView == null) return;
            activityVideoView.setVisibility(View.GONE);
            activityVideoView.removeView(videoView);
            if (activityNonVideoView != null && nonVideoVisibility != null) {
                for (int i = 0; i < activityNonVideoView.length; i++)
                    if (activityNonVideoView[i] != null)
                        activityNonVideoView[i].setVisibility(nonVideoVisibility[i]);
            }
            if (loadingView != null) loadingView.setVisibility(View.GONE);
            // The fields are cleared before the callback runs. If the callback re-enters
            // onHideCustomView, the early return then prevents a second teardown.
            CustomViewCallback callback = videoViewCallback;
            videoView = null;
            videoViewCallback = null;
            if (callback != null) callback.onCustomViewHidden();
            if (fullscreenListener != null) fullscreenListener.onToggledFullscreen(false);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // The host's loading view is made visible here and hidden again when fullscreen ends.
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
                return loadingView;
            }
            return super.getVideoLoadingProgressView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (listener != null) listener.onProgressChanged(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (listener != null) listener.onTitleReceived(title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (listener != null) listener.onReceivedIcon(icon);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Answers without showing a prompt. Every origin gets access exactly when geolocation
            // is enabled, and the false argument means the answer is not remembered.
            callback.invoke(origin, geolocationEnabled, false);
        }

        /**
         * Popups not started by a user gesture are dropped while blocking is on. Others open in a
         * new tab with the url they first load.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Returning false tells the WebView that no window was created.
            if (blockPopups && !isUserGesture) return false;
            // A throwaway WebView receives the popup's first load. Its url is handed to the
            // listener as a new tab, then loading stops and the view is destroyed.
            final WebView target = new WebView(view.getContext());
            target.setWebViewClient(new WebViewClient() {
                // Makes sure openInNewTab runs only once, even if the popup starts further loads
                // before it is destroyed.
                private boolean opened;

                @Override
                public void onPageStarted(WebView popup, String url, Bitmap favicon) {
                    if (!opened && listener != null) {
                        opened = true;
                        listener.openInNewTab(url);
                    }
                    popup.stopLoading();
                    // The destroy is posted rather than called directly, because the WebView is
                    // still inside this callback.
                    popup.post(new Runnable() {
                        @Override
                        public void run() {
                            target.destroy();
                        }
                    });
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(target);
            // The transport gives target to the page's window request, and sending the message
            // completes the window's creation.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A callback still waiting from an earlier chooser is answered with null first,
            // because each callback must be answered once.
            if (fileUploadCallback != null) fileUploadCallback.onReceiveValue(null);
            fileUploadCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                // The result comes back through the tab's onActivityResult when the listener is a
                // fragment, otherwise through the activity.
                if (listener instanceof android.support.v4.app.Fragment)
                    ((android.support.v4.app.Fragment) listener).startActivityForResult(intent, REQUEST_CODE_FILE_PICKER);
                else if (activity != null)
                    activity.startActivityForResult(intent, REQUEST_CODE_FILE_PICKER);
                else
                    throw new ActivityNotFoundException();
            } catch (ActivityNotFoundException e) {
                // When no app can pick files, the callback is dropped, and false tells the WebView
                // that no chooser was shown.
                fileUploadCallback = null;
                return false;
            }
            return true;
        }
    }
}
