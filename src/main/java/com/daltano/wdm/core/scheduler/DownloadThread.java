/*
 * Checks a download's URL on its own thread before any data is transferred, and records what it
 * finds on a stored DownloadItem in Realm. It loads or registers the item, follows Location
 * redirects, and then reads the final response headers to set content type, length, resumability,
 * file name, category and state. One Realm transaction stays open across the network work, so all
 * of these changes are committed together just before a Callback method runs. A failure sets state
 * 9 and calls onFailed with a result code, and a success calls onCompleted. A cancelled run that
 * holds an id goes through finish, which releases the id and calls onStopped.
 */
package com.daltano.wdm.core.scheduler;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.daltano.wdm.config.FileCategory;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.NetworkUtils;
import com.daltano.wdm.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A wrapper for {@link HttpURLConnection}, which will run in a single thread.
 */
public class DownloadThread extends Thread {

    /**
     * Matched as substrings of the Content-Type, so "text/html; charset=utf-8" counts as a web
     * page, while "text/plain" is not listed and passes.
     */
    public static final String[] TEXT_TYPES = {"text/html", "text/sgml", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
            "text/yaml", "text/vnd.in3d.3dml", "text/vnd.in3d.spot", "text/turtle"};

    /**
     * Set by cancel(); it is read when the item is registered, when the transaction is opened and
     * in finish.
     */
    private boolean cancelled;
    private Callback callback;
    private DownloadItem download;
    private Realm realm;
    private final Context context;
    /**
     * When true, the duplicate-name search is skipped and the name is kept as it is; it is read
     * only during the naming step.
     */
    public boolean ignoreDuplicates;
    /**
     * Becomes the file name when the URL has a query and there is no Content-Disposition filename,
     * or when decoding the header name throws.
     */
    private String customFileName;

    public DownloadThread(Context context, DownloadItem download, Callback callback) {
        this.download = download;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Rolls back any open transaction, so changes that were not committed are discarded, and then
     * closes the Realm and the connection; the id is released and onStopped is called only when
     * the run was cancelled and an id had been assigned.
     */
    private void finish(int id, HttpURLConnection connection) {
        if (realm.isInTransaction()) realm.cancelTransaction();
        realm.close();
        NetworkUtils.disconnect(connection);

        if (cancelled && id > 0) {
            DownloadManager.idGenerator.releaseTaskIds(id);
            callback.onStopped(id);
        }
    }

    /**
     * Returns the trimmed text after the last '/' or '\', so a header name cannot carry directory
     * parts; for example "../x/a.zip" gives "a.zip", and a name without a separator is returned
     * untrimmed.
     */
    private static String lastPathSegment(String name) {
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return separator >= 0 ? name.substring(separator + 1).trim() : name;
    }

    private void createFtpClient() {
        new org.apache.commons.net.ftp.FTPClient().setConnectTimeout(3500);
    }

    public void cancel() {
        cancelled = true;
    }

    public void setCustomFileName(String customFileName) {
        this.customFileName = customFileName;
    }

    /**
     * The Realm passed to onCompleted and onFailed is closed by this thread right after the call
     * returns.
     */
    public interface Callback {

        void onStopped(int id);

        void onCompleted(Realm realm, DownloadItem download);

        void onFailed(Realm realm, DownloadItem download, int resultCode, String errorMessage);
    }

    @Override
    public void run() {
        // This Realm instance belongs to this thread, and every exit path closes it.
        realm = Realm.getDefaultInstance();

        // load the stored download, or register a new one
        if (download.getId() > 0) {
            // The managed record replaces the object passed in, so later setters write to the
            // database copy.
            download = realm.where(DownloadItem.class).equalTo("id", download.getId()).findFirst();
        } else {
            // A new item takes an id first; it is stored in Realm only if the thread has not been
            // cancelled yet.
            download.setId(DownloadManager.idGenerator.nextTaskId());
            if (!cancelled) {
                realm.beginTransaction();
                download = realm.copyToRealm(download);
                realm.commitTransaction();
            }
        }

        // When cancelled, no transaction is opened, and each later isInTransaction check then
        // skips its commit.
        if (!cancelled) realm.beginTransaction();
        int statusCode = 0;
        String errorMessage, mimeType;
        boolean ftp;
        HttpURLConnection connection = null;
        int responseCode = 0, downloadId = 0;

        try {
            downloadId = download.getId();
            statusCode = download.getState();
            // Bit 16 marks that checking has started. If it is already set, the state without the
            // flag is used, so 18 gives 2. Otherwise the flag is committed at once and a fresh
            // transaction is opened. The final setState writes statusCode, which does not have bit
            // 16, and so clears the flag.
            if ((download.getState() & 16) != 0) {
                statusCode = download.getState() ^ 16;
            } else if (realm.isInTransaction()) {
                download.setState(download.getState() | 16);
                realm.commitTransaction();
                realm.beginTransaction();
            }

            String downloadUrl = download.getUrl();

            // Turns off HTTP keep-alive for the whole process, so each hop opens a new connection.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(downloadUrl);
            // An ftp URL ends the run here through finish after createFtpClient, without any callback.
            ftp = url.getProtocol().equalsIgnoreCase("ftp");
            if (ftp) {
                createFtpClient();
                finish(downloadId, connection);
                return;
            }

            URL currentURL = null;
            // Each pass connects to downloadUrl; a Location header becomes the next URL and is
            // saved on the item, and the loop ends at a response that has no Location or when the
            // thread is interrupted.
            while (true) {
                // Closes the previous hop's connection before the next one opens.
                if (connection != null) connection.disconnect();

                currentURL = new URL(downloadUrl);
                connection = (HttpURLConnection) currentURL.openConnection();
                connection.setConnectTimeout(3500);
                connection.setReadTimeout(2000);
                if (download.getUserAgent() != null) connection.setRequestProperty("User-Agent", download.getUserAgent());
                connection.connect();

                responseCode = connection.getResponseCode();

                // get redirected URL
                downloadUrl = connection.getHeaderField("Location");
                if (downloadUrl != null) {
                    if (downloadUrl.startsWith("/")) downloadUrl = new URL(currentURL, downloadUrl).toString();
                    download.setUrl(downloadUrl);
                } else break;

                if (isInterrupted()) break;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();

            // An interrupted thread records and reports nothing; it only closes its resources.
            if (!isInterrupted()) {
                download.setState(9);
                download.setErrorMessage("Invalid URL format");
                if (realm.isInTransaction()) realm.commitTransaction();
                callback.onFailed(realm, download, 5, download.getErrorMessage());
            }
            realm.close();
            NetworkUtils.disconnect(connection);
            return;
        } catch (UnknownHostException e) {
            e.printStackTrace();

            if (!isInterrupted()) {
                // A prior state of 1 is kept, so a network failure does not turn it into state 9;
                // the error message is recorded either way.
                download.setState(statusCode == 1 ? 1 : 9);
                download.setErrorMessage("Couldn't reach the URL");
                if (realm.isInTransaction()) realm.commitTransaction();
                callback.onFailed(realm, download, 3, download.getErrorMessage());
            }
            realm.close();
            NetworkUtils.disconnect(connection);
            return;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            if (!isInterrupted()) {
                download.setState(statusCode == 1 ? 1 : 9);
                download.setErrorMessage("Connection timed out");
                if (realm.isInTransaction()) realm.commitTransaction();
                callback.onFailed(realm, download, 3, download.getErrorMessage());
            }
            realm.close();
            NetworkUtils.disconnect(connection);
            return;
        } catch (IOException e) {
            e.printStackTrace();

            if (!isInterrupted()) {
                download.setState(statusCode == 1 ? 1 : 9);
                download.setErrorMessage("Failed to connect");
                if (realm.isInTransaction()) realm.commitTransaction();
                // The stored message is "Failed to connect", but the callback receives a fixed
                // text.
                callback.onFailed(realm, download, 0, "No error message");
            }
            realm.close();
            NetworkUtils.disconnect(connection);
            return;
        } catch (IllegalStateException e) {
            // continue with whatever response has been received so far
        }

        // Stops through finish when the thread is interrupted, or when the item is neither
        // cancelled nor still valid in Realm.
        if (isInterrupted() || !(cancelled || download.isValid())) {
            finish(downloadId, connection);
            return;
        }

        // Only 200 and 206 are accepted; a redirect without Location or an error code goes to the
        // else branch.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
            download.setContentType(connection.getContentType());
            download.setResumable("bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges")));
            // A missing, unparsable or negative Content-Length becomes 0, which means the length
            // is unknown; for example "-1" gives 0.
            long contentLength = FormatUtils.parseLongOrDefault(connection.getHeaderField("Content-Length"), 0L);
            if (contentLength < 1) contentLength = 0;

            // A blank content type fails with result code 1.
            if (StringUtils.isBlank(download.getContentType())) {
                download.setState(9);
                download.setErrorMessage("The requested URL returned unknown file type.");
                if (realm.isInTransaction()) realm.commitTransaction();
                callback.onFailed(realm, download, 1, download.getErrorMessage());
            } else if (StringUtils.containsAny(download.getContentType(), TEXT_TYPES)) {
                // Any match in TEXT_TYPES fails with result code 1, because the URL serves a page
                // and not a file.
                download.setState(9);
                download.setErrorMessage("The requested URL returned a web page. Open it in web browser.");
                if (realm.isInTransaction()) realm.commitTransaction();
                callback.onFailed(realm, download, 1, download.getErrorMessage());
            } else {
                download.setErrorMessage(null);

                // A failed item is restarted as state 1 if it never got a name, or as state 4 if
                // it did.
                if (statusCode == 9) {
                    if (download.getOriginalName() == null) statusCode = 1;
                    else statusCode = 4;
                }

                // Fails as a source mismatch only when both lengths are known (> 0), the download
                // is resumable, there are chunks, and the first chunk is not empty.
                if (contentLength != download.getContentLength() && contentLength > 0 && download.getContentLength() > 0
                        && download.isResumable() && !download.getChunks().isEmpty()
                        && download.getChunks().first().getLength() != 0 /* 0 byte file */) {
                    // State 9 set here reaches onFailed with result code 4 below.
                    download.setErrorMessage("File source does not match");
                    statusCode = 9;
                } else if (statusCode != 4 && statusCode != 2) {
                    // Runs only when the state is neither 4 nor 2, so those items keep their
                    // existing name and length. This step sets the length, names the file,
                    // searches for duplicates and ends with state 2.
                    download.setContentLength(contentLength);

                    // retrieving file name from url
                    Uri uri = Uri.parse(download.getUrl());
                    mimeType = download.getMimeType();
                    String headerContentDisposition = connection.getHeaderField("Content-Disposition");
                    // The name comes from the Content-Disposition filename if there is one,
                    // otherwise from the URL when it has no query, otherwise from customFileName
                    // or a generic name built from the MIME type.
                    if (headerContentDisposition != null && headerContentDisposition.contains("filename=")) {
                        // Takes the value after "filename=", without quotes; an unquoted value ends
                        // at ';'. For example, attachment; filename="a b.zip" gives a b.zip.
                        download.setOriginalName(headerContentDisposition.replaceFirst("(?i)^.*filename=(?:\"([^\"]+)\"|([^;]+)).*$", "$1$2").trim());
                        try {
                            // Percent-decodes using ISO-8859-1, so "a%20b.zip" gives "a b.zip"; if
                            // decoding throws, the raw header value stays unless a custom name is
                            // set.
                            download.setOriginalName(URLDecoder.decode(download.getOriginalName(), "ISO-8859-1"));
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            if (!TextUtils.isEmpty(customFileName)) download.setOriginalName(customFileName);
                        }
                        download.setOriginalName(lastPathSegment(download.getOriginalName()));
                        // An empty name, "." or ".." falls back to the name taken from the URL.
                        if (download.getOriginalName().isEmpty() || download.getOriginalName().equals(".")
                                || download.getOriginalName().equals(".."))
                            download.setOriginalName(FileUtils.getFileNameFromUrl(download.getUrl()));
                    } else if (uri.getQuery() == null) download.setOriginalName(FileUtils.getFileNameFromUrl(download.getUrl()));
                    else {
                        if (StringUtils.isBlank(customFileName)) {
                            String[] splitMimeType = mimeType.split("/");

                            switch (splitMimeType[0]) {
                                case "audio":
                                    download.setOriginalName("audioplayback");
                                    break;
                                case "image":
                                    download.setOriginalName("picture");
                                    break;
                                case "text":
                                    download.setOriginalName("textfile");
                                    break;
                                case "video":
                                    download.setOriginalName("videoplayback");
                                    break;
                                default:
                                    download.setOriginalName("file");
                            }

                            if (!mimeType.endsWith("/*")) download.setOriginalName(download.getOriginalName() + '.' + splitMimeType[1]);
                        } else download.setOriginalName(customFileName);
                    }

                    download.setOriginalName(FileUtils.buildFileName(download.getOriginalName(), mimeType));

                    // For a segmented item, its segment's total size follows the content length.
                    if (download.isSegmented()) download.getSegment().setTotalSize(download.getContentLength());

                    // Check if there is any duplicate
                    if (!ignoreDuplicates) {
                        // Collects the other items that are named exactly baseName, or named
                        // baseName plus '_' and a suffix where the part before the last '_' equals
                        // baseName, all compared case-insensitively.
                        String baseName = FileUtils.getBaseName(download.getOriginalName());
                        RealmResults<DownloadItem> results = realm.where(DownloadItem.class).notEqualTo("id", download.getId()).contains("name", baseName).findAll();

                        SortedSet<String> set = new TreeSet<>();
                        for (DownloadItem item : results) {
                            if (item.getName().toLowerCase().startsWith(baseName.toLowerCase() + '_') &&
                                    item.getName().substring(0, item.getName().lastIndexOf('_')).equalsIgnoreCase(baseName)) {
                                set.add(item.getName());
                            } else if (item.getName().equalsIgnoreCase(baseName)) {
                                set.add(item.getName());
                            }
                        }

                        // replace the placeholder download name
                        if (download.getName().startsWith("server-name")) download.setName(baseName);

                        if (!set.isEmpty()) {
                            // The TreeSet sorts the names, so last() is the highest in string
                            // order. With "song", "song_2" and "song_3" this gives 3+1, so the
                            // name becomes "song_4". With only "song", there is no '_', the number
                            // defaults to 1, and the name becomes "song_2".
                            String dupBaseName = set.last();
                            // if there is a duplicate, append the next number to the name
                            String downloadNameNumber = dupBaseName.contains("_") ? dupBaseName.substring(dupBaseName.lastIndexOf('_') + 1) : null;
                            int duplicateNumber = FormatUtils.parseIntOrDefault(downloadNameNumber, 1) + 1;
                            download.setName(download.getName() + '_' + duplicateNumber);
                        }
                    }
                    statusCode = 2;
                }

                download.setCategory(FileCategory.getCategoryId(download.getExtensionFromUrl(), download.getMimeType()));
                // Writing statusCode also clears the in-progress bit 16.
                download.setState(statusCode);

                // Commits before the callbacks run, so they see the stored result.
                if (realm.isInTransaction()) realm.commitTransaction();

                // Access check only; the result and a permission failure are ignored
                try {
                    // Only checks that the directory can be created; the result and a permission
                    // failure are both ignored.
                    FileUtils.createDirectory(context, download.getTempDir());
                } catch (PermissionDeniedException e) {
                }

                // State 9 can only come from the source mismatch here, and it is reported with
                // result code 4.
                if (statusCode != 9)
                    callback.onCompleted(realm, download);
                else callback.onFailed(realm, download, 4, download.getErrorMessage());
            }
            realm.close();
            NetworkUtils.disconnect(connection);
        } else {
            try {
                // If reading the message fails, it is left empty, giving an error such as "404: ".
                errorMessage = connection.getResponseMessage();
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = "";
            }
            download.setState(9);
            download.setErrorMessage(responseCode + ": " + errorMessage);
            if (realm.isInTransaction()) realm.commitTransaction();

            // Non-2xx responses are reported with result code 2.
            callback.onFailed(realm, download, 2, download.getErrorMessage());
            NetworkUtils.disconnect(connection);
            realm.close();
        }
    }
}
