/*
 * Resolves, creates, reads, writes, moves and shares files given as stored path strings, using
 * java.io for absolute paths and DocumentFile trees for SD card paths. Most public operations
 * first run checkAccess, then resolveDirectory or findDocumentFile to reach a DocumentFile, then
 * the stream helpers. The path helpers getParentPath, getName and getVolume split on the last '/'
 * and the first ':', so both path kinds share one set of helpers. The static flags isMoving and
 * isMovingFile are shared with callers that watch an ongoing move.
 */
package com.daltano.wdm.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.daltano.wdm.App;
import com.daltano.wdm.R;
import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * File access for the two kinds of path the app stores: absolute file-system paths ("/...") and
 * SD card locations "VOLUME-ID:relative/path", which are reached through the storage access
 * framework with the persisted permission on the volume's root tree.
 */
public final class FileUtils {

    /**
     * Authority of the system's external storage documents provider; only its trees are granted,
     * and card root URIs are built with it.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static boolean enabled = true;

    /**
     * Set while moveFile(..., MoveListener) runs. isMovingFile is cleared by moveFile itself;
     * isMoving is cleared by the listener.
     */
    public static volatile boolean isMoving;
    /**
     * Cleared in moveFile's finally block, so it drops back to false even when the copy throws;
     * isMoving stays set until the listener clears it.
     */
    public static volatile boolean isMovingFile;

    /**
     * Reports the progress of moveFile(..., MoveListener), which copies when a rename is not
     * possible. speed is in bytes per second.
     */
    public interface MoveListener {
        /**
         * Polled before every buffer read during a copy; true stops the copy, deletes the partial
         * target and reports failure.
         */
        boolean isCancelled();

        /**
         * Called at most once a second, on the thread running moveFile.
         */
        void onProgress(int percent, long speed);

        /**
         * Last call of moveFile when no exception escapes; message is the localized moved or
         * failed text.
         */
        void onFinished(String message, boolean success);
    }

    /**
     * Used by moveFile(..., MoveCallback): moveFile() is asked to take over when the file cannot
     * simply be renamed, and returns false when it did not.
     */
    public interface MoveCallback {
        /**
         * Returning true means the callback now reports the outcome itself, so moveFile sends no
         * onMoveFinished.
         */
        boolean moveFile();

        /**
         * path is where the file now is: target after a rename, source when the move was declined.
         */
        void onMoveFinished(String path, boolean success);
    }


    /**
     * "/a/b" and "c" give "/a/b/c"; an SD card root "1A2B-3C4D:" and "c" give "1A2B-3C4D:c".
     */
    public static String joinPath(String dir, String name) {
        // A trailing ':' marks an SD card root, which takes no separator; a trailing '/' already
        // is one.
        if (dir.endsWith("/") || dir.endsWith(":"))
            return dir + name;
        return dir + "/" + name;
    }

    /**
     * "/a/b/c.001" gives "/a/b", "1A2B-3C4D:dir/c.001" gives "1A2B-3C4D:dir" and
     * "1A2B-3C4D:c.001" gives "1A2B-3C4D:".
     */
    public static String getParentPath(String path) {
        // The last '/' separates the name; index 0 means the file sits directly in the file-system
        // root, so "/c.001" gives "/".
        int slash = path.lastIndexOf('/');
        if (slash == 0)
            return "/";
        if (slash > 0)
            return path.substring(0, slash);
        // With no slash the file lies at an SD card root, so the volume and its colon are kept; a
        // bare name with neither separator gives "".
        int colon = path.indexOf(':');
        return colon >= 0 ? path.substring(0, colon + 1) : "";
    }

    private static String getName(String path) {
        // Whichever separator comes last starts the name; with neither, both indexes are -1 and
        // the whole string is returned.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
    }

    /**
     * The text after the last dot of the name, without the dot; "" when there is none. A leading
     * dot (".nomedia") does not start an extension.
     */
    public static String getExtension(String fileName) {
        // start skips any folder part, so a dot in a folder name is not an extension: "/a.b/c"
        // gives start 5 and dot 2, hence "".
        int start = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(':')) + 1;
        int dot = fileName.lastIndexOf('.');
        return dot > start ? fileName.substring(dot + 1) : "";
    }

    /**
     * The name without its extension: "song.mp3" gives "song", "a.tar.gz" gives "a.tar".
     */
    public static String getBaseName(String fileName) {
        // "/a/b/song.mp3" gives "song"; for "/dir/.nomedia" dot equals start, so the whole
        // ".nomedia" is kept.
        int start = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(':')) + 1;
        int dot = fileName.lastIndexOf('.');
        return dot > start ? fileName.substring(start, dot) : fileName.substring(start);
    }

    /**
     * The decoded last path segment of the URL, without query or fragment; "file" when the URL
     * has no path.
     */
    public static String getFileNameFromUrl(String url) {
        // getLastPathSegment decodes percent escapes, so an encoded space comes back as a space; a
        // URL with only a host has no segment and gives "file".
        String name = Uri.parse(url).getLastPathSegment();
        return name == null || name.trim().isEmpty() ? "file" : name.trim();
    }

    /**
     * Adds the extension of mimeType when the name has none; "video" with "video/mp4" gives
     * "video.mp4".
     */
    public static String buildFileName(String fileName, String mimeType) {
        if (getExtension(fileName).isEmpty() && mimeType != null) {
            // MimeTypeMap gives null for types it does not know, and the name is then kept as it
            // is.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (ext != null)
                return fileName + "." + ext;
        }
        return fileName;
    }

    /**
     * Whether both paths lie on the same storage volume, so a file can be renamed from one to the
     * other.
     */
    public static boolean isSameStorage(String path, String otherPath) {
        // Compares the roots from getStorageRoot, so two SD card paths match by volume id and an
        // SD card path never matches an absolute one.
        return getStorageRoot(path).equals(getStorageRoot(otherPath));
    }

    public static boolean isDifferentRoot(String path, String otherPath) {
        return !isSameStorage(path, otherPath);
    }

    private static String getStorageRoot(String path) {
        // For SD card paths the volume id before the colon is the root.
        if (!path.startsWith("/"))
            return getVolume(path);
        // Checked before the mount prefixes, so every path under the default folder shares this
        // one root, whatever its absolute form.
        if (path.equals(DefaultPaths.DEFAULT_PATH) || path.startsWith(DefaultPaths.DEFAULT_PATH + "/"))
            return DefaultPaths.DEFAULT_PATH;
        // "/storage/1A2B-3C4D/Music" gives "/storage/1A2B-3C4D": the root ends at the first '/'
        // after the mount prefix, and with no such '/' the whole path is the root.
        for (String mounts : new String[]{"/storage/", "/mnt/media_rw/"}) {
            if (path.startsWith(mounts)) {
                int end = path.indexOf('/', mounts.length());
                return end < 0 ? path : path.substring(0, end);
            }
        }
        // Every other absolute path shares the root "/", so two such paths count as the same
        // storage.
        return "/";
    }

    private static String getVolume(String path) {
        int colon = path.indexOf(':');
        // With no colon the whole string is taken as the volume.
        return colon >= 0 ? path.substring(0, colon) : path;
    }


    /**
     * Turns a picked document or tree into a stored path: the primary storage gives an absolute
     * path, an SD card gives "VOLUME-ID:relative/path".
     */
    public static String getPath(Intent data) {
        // file: URIs already carry the absolute path; any other URI is read from its document id
        // of the form "volume:relative".
        Uri uri = data.getData();
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String documentId = getDocumentId(uri);
        int colon = documentId.indexOf(':');
        // A document id with no colon, including "", is returned unchanged.
        if (colon < 0)
            return documentId;
        String volume = documentId.substring(0, colon);
        String relative = documentId.substring(colon + 1);
        // "primary" maps onto DefaultPaths.DEFAULT_PATH; its root, "primary:", gives the default
        // path itself.
        if ("primary".equalsIgnoreCase(volume))
            return relative.isEmpty() ? DefaultPaths.DEFAULT_PATH : DefaultPaths.DEFAULT_PATH + "/" + relative;
        // For a "raw" volume the text after the colon is returned as it stands.
        if ("raw".equals(volume))
            return relative;
        // Any other volume keeps the SD card form, e.g. "1A2B-3C4D:Download".
        return volume + ":" + relative;
    }

    private static String getDocumentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // A URI of the form tree/ID/document/DOC names the picked document by DOC; a bare tree or
        // document URI uses its second segment.
        if (segments.size() >= 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2)))
            return segments.get(3);
        if (segments.size() >= 2 && ("tree".equals(segments.get(0)) || "document".equals(segments.get(0))))
            return segments.get(1);
        // Otherwise the last segment is used, or "" when there is none.
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
    }

    /**
     * When the picked tree is the root of an SD card, its read and write permission is persisted
     * and true is returned.
     */
    public static boolean grantSdCardAccess(Context context, Intent data) {
        Uri uri = data.getData();
        // Only the external storage provider's trees can be SD card roots.
        if (uri == null || !EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority()))
            return false;
        String documentId = getDocumentId(uri);
        int colon = documentId.indexOf(':');
        // The first colon must also be the last character, so "1A2B-3C4D:" passes while
        // "1A2B-3C4D:Music" and "primary:" are refused.
        if (colon < 0 || colon != documentId.length() - 1
                || "primary".equalsIgnoreCase(documentId.substring(0, colon)))
            return false;
        try {
            // The persisted grant outlives the app process, and hasStorageAccess later finds it
            // through getPersistedUriPermissions.
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // Thrown when the URI was not handed out with a persistable grant; this is reported as
            // not granted.
            return false;
        }
        return true;
    }

    public static boolean isNotSdcardRoot(Context context, Intent data) {
        return !grantSdCardAccess(context, data);
    }

    /**
     * A picked SD card location is usable when it is the card's root (access is then granted) or
     * when access to that card was granted before.
     */
    public static boolean isSdCardRoot(Context context, Intent data) {
        // A root pick is granted first; otherwise any folder on a card whose root was granted
        // earlier passes, the volume being the picked path's text before the colon.
        return grantSdCardAccess(context, data) || hasStorageAccess(context, getVolume(getPath(data)));
    }

    /**
     * Whether write access to the root of the SD card with this volume id has been persisted.
     */
    public static boolean hasStorageAccess(Context context, String volume) {
        // Persisted tree permissions need API 21, so older devices never report SD card access
        // here.
        if (Build.VERSION.SDK_INT < 21)
            return false;
        Uri root = getVolumeRootUri(volume);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Only a write grant on the card's root tree counts; grants on subfolders and
            // read-only grants do not.
            if (permission.getUri().equals(root) && permission.isWritePermission())
                return true;
        }
        return false;
    }

    private static Uri getVolumeRootUri(String volume) {
        // For "1A2B-3C4D" this is the tree URI of document id "1A2B-3C4D:", the same form that
        // grantSdCardAccess accepts.
        return DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTHORITY, volume + ":");
    }


    /**
     * Bit 1: the storage runtime permissions are missing. Bit 2: a configured folder or a task
     * folder is on an SD card whose root has not been granted.
     */
    public static int getRequiredPermissions(Context context, Realm realm) {
        // A result of 3 means both are needed, and 0 means nothing is.
        int required = 0;
        // Below API 23 these permissions come with the install, so bit 1 is never set there.
        if (Build.VERSION.SDK_INT >= 23
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
            required |= 1;

        // A set, so a folder shared by many tasks is checked only once.
        Set<String> paths = new HashSet<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference adds null, which the check below skips.
        for (String key : new String[]{"save_dir", "temp_dir", "private_box_dir"})
            paths.add(prefs.getString(key, null));
        // Every stored task is scanned, both its save folder and its temporary folder.
        for (DownloadItem task : realm.where(DownloadItem.class).findAll()) {
            paths.add(task.getSaveDir());
            paths.add(task.getTempDir());
        }
        for (String path : paths) {
            // Absolute paths are covered by bit 1; only SD card paths need a card grant.
            if (path != null && !path.startsWith("/") && !hasStorageAccess(context, getVolume(path))) {
                required |= 2;
                // One card without a grant is enough to set the bit, so the scan stops there.
                break;
            }
        }
        return required;
    }

    public static boolean isStorageAccessGranted(Context context, Realm realm) {
        return getRequiredPermissions(context, realm) == 0;
    }

    /**
     * Absolute paths outside the app's own folders need the storage permission; SD card paths
     * need the persisted access to their card.
     */
    private static void checkAccess(Context context, String path) throws PermissionDeniedException {
        if (path.startsWith("/")) {
            // On API 23 and up, a missing write permission is tolerated only inside the app's own
            // folders; earlier versions never throw for absolute paths.
            if (Build.VERSION.SDK_INT >= 23
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && !isAppFolder(context, path))
                throw new PermissionDeniedException(context);
        } else if (!hasStorageAccess(context, getVolume(path))) {
            throw new PermissionDeniedException(context);
        }
    }

    private static boolean isAppFolder(Context context, String path) {
        // The parent of each external files folder is used, so its sibling folders on that volume
        // count as the app's too.
        String dataDir = context.getApplicationInfo().dataDir;
        if (dataDir != null && path.startsWith(dataDir))
            return true;
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            // Entries are null for volumes that are not mounted, hence the null test.
            if (dir != null && path.startsWith(dir.getParentFile().getAbsolutePath()))
                return true;
        }
        return false;
    }

    /**
     * Posts the permission message through the handler, so background threads can report it.
     */
    public static void showPermissionError(Context context, Handler handler) {
        StringUtils.postToast(handler, context, context.getString(R.string.permission_denial_runtime), Toast.LENGTH_LONG);
    }


    /**
     * Walks to dir, creating folders on the way when create is set, and returns null when a step
     * is missing or the path is not a folder. Absolute paths use java.io; SD card paths start at
     * the card's root tree and go down one segment at a time.
     */
    private static DocumentFile resolveDirectory(Context context, String dir, boolean create) {
        if (dir.startsWith("/")) {
            File file = new File(dir);
            // The result of mkdirs is not used; isDirectory below decides.
            if (create)
                file.mkdirs();
            return file.isDirectory() ? DocumentFile.fromFile(file) : null;
        }
        // Tree URIs need API 21, so SD card paths cannot be reached before it.
        if (Build.VERSION.SDK_INT < 21)
            return null;
        DocumentFile current = DocumentFile.fromTreeUri(context, getVolumeRootUri(getVolume(dir)));
        // "1A2B-3C4D:Download/Music" gives "Download/Music", walked as Download and then Music;
        // the root "1A2B-3C4D:" gives "", whose one empty segment is skipped, so the root itself
        // is returned.
        String relative = dir.substring(dir.indexOf(':') + 1);
        for (String segment : relative.split("/")) {
            // Tested before each segment, so a missing folder ends the walk with null.
            if (current == null)
                return null;
            // Empty segments from leading or doubled slashes are skipped.
            if (segment.isEmpty())
                continue;
            DocumentFile child = current.findFile(segment);
            // Only missing children are created; existing ones are reused.
            if (child == null && create)
                child = current.createDirectory(segment);
            current = child;
        }
        return current;
    }

    /**
     * The folder at dir, created with any missing parents. Null when it cannot be created.
     */
    public static DocumentFile createDirectory(Context context, String dir) throws PermissionDeniedException {
        // The access check runs first, so a denied path throws before any folder is made.
        checkAccess(context, dir);
        return resolveDirectory(context, dir, true);
    }

    /**
     * For an absolute folder the result is never null, even when the file does not exist. An SD
     * card file that cannot be found, or reached, gives null.
     */
    public static DocumentFile findDocumentFile(Context context, String dir, String name) {
        if (dir == null || name == null)
            return null;
        // The absolute case skips both the grant check and the existence check, so callers test
        // exists().
        if (dir.startsWith("/"))
            return DocumentFile.fromFile(new File(dir, name));
        // Without a card grant the tree cannot be walked, so the lookup gives null.
        if (!hasStorageAccess(context, getVolume(dir)))
            return null;
        // create is false, so a lookup never makes folders.
        DocumentFile parent = resolveDirectory(context, dir, false);
        return parent != null ? parent.findFile(name) : null;
    }

    /**
     * The first part of a split file, e.g. ".../movie.mkv.001"; PartJoiner finds the others.
     */
    public static DocumentFile listPartFiles(Context context, String path) throws PermissionDeniedException {
        checkAccess(context, path);
        // Looked up in its folder, so PartJoiner can list the folder through getParentFile.
        DocumentFile parent = resolveDirectory(context, getParentPath(path), false);
        // Null when the folder is missing or holds no file of that name.
        return parent != null ? parent.findFile(getName(path)) : null;
    }

    /**
     * A new empty file named name in dir; a file already there is replaced. Null when it cannot be
     * created.
     */
    public static DocumentFile createFile(Context context, String dir, String name) throws PermissionDeniedException {
        // createDirectory runs the access check and makes any missing parent folders.
        DocumentFile parent = createDirectory(context, dir);
        if (parent == null)
            return null;
        if (dir.startsWith("/")) {
            File file = new File(dir, name);
            // The old file is removed first so createNewFile can make an empty one; if the delete
            // fails, createNewFile returns false and the result is null.
            file.delete();
            try {
                return file.createNewFile() ? DocumentFile.fromFile(file) : null;
            } catch (IOException e) {
                return null;
            }
        }
        DocumentFile existing = parent.findFile(name);
        if (existing != null)
            existing.delete();
        // Created with a generic binary MIME type whatever the name's extension.
        return parent.createFile("application/octet-stream", name);
    }

    public static boolean fileExists(Context context, String dir, String name) throws PermissionDeniedException {
        checkAccess(context, dir);
        DocumentFile file = findDocumentFile(context, dir, name);
        // An absolute path gives a handle even for a missing file, hence the exists() test.
        return file != null && file.exists();
    }

    public static boolean deleteFile(Context context, String dir, String name) throws PermissionDeniedException {
        checkAccess(context, dir);
        DocumentFile file = findDocumentFile(context, dir, name);
        // False when the file is missing or unreachable, or when the delete fails.
        return file != null && file.delete();
    }

    /**
     * 0 when the file does not exist.
     */
    public static long getFileSize(Context context, String dir, String name) throws PermissionDeniedException {
        checkAccess(context, dir);
        DocumentFile file = findDocumentFile(context, dir, name);
        return file != null && file.exists() ? file.length() : 0;
    }

    /**
     * Usable bytes on the volume holding dir, measured at its nearest existing folder. An SD card
     * path is looked up under /storage/VOLUME-ID.
     */
    public static long getAvailableSpace(Context context, String dir) {
        // An SD card path is mapped to its mount point, "1A2B-3C4D:Download" becoming
        // "/storage/1A2B-3C4D/Download"; context is not used.
        File file = dir.startsWith("/") ? new File(dir)
                : new File("/storage/" + getVolume(dir), dir.substring(dir.indexOf(':') + 1));
        // Climbs to the nearest existing ancestor, so a folder not made yet still reports its
        // volume's space; if nothing exists the result is 0.
        while (file != null && !file.exists())
            file = file.getParentFile();
        return file != null ? file.getUsableSpace() : 0;
    }

    public static boolean hasEnoughSpace(Context context, String dir, long bytes) {
        // Equal counts as enough, so a need of 0 bytes always passes.
        return getAvailableSpace(context, dir) >= bytes;
    }


    /**
     * file: URIs are opened directly; other URIs go through the ContentResolver, and its null
     * result becomes a FileNotFoundException, so callers never get null.
     */
    public static InputStream openInputStream(Context context, DocumentFile file) throws IOException {
        Uri uri = file.getUri();
        if ("file".equals(uri.getScheme()))
            return new FileInputStream(new File(uri.getPath()));
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new FileNotFoundException(uri.toString());
        return in;
    }

    /**
     * Absolute paths open with FileInputStream after the access check; SD card paths are looked up
     * in their parent folder first.
     */
    public static InputStream openInputStream(Context context, String path) throws IOException {
        checkAccess(context, path);
        if (path.startsWith("/"))
            return new FileInputStream(path);
        DocumentFile file = findDocumentFile(context, getParentPath(path), getName(path));
        if (file == null)
            throw new FileNotFoundException(path);
        return openInputStream(context, file);
    }

    /**
     * Opened for appending, so a partly downloaded file is continued where it ends.
     */
    public static OutputStream openOutputStream(Context context, DocumentFile file) throws FileNotFoundException {
        Uri uri = file.getUri();
        if ("file".equals(uri.getScheme()))
            return new FileOutputStream(new File(uri.getPath()), true);
        // "wa" opens for writing in append mode, matching the append flag used for plain files.
        OutputStream out = context.getContentResolver().openOutputStream(uri, "wa");
        if (out == null)
            throw new FileNotFoundException(uri.toString());
        return out;
    }

    /**
     * Copies the whole stream into file, overwriting it, in 8 KB chunks; both streams are closed
     * at the end, in included, even on error.
     */
    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        } finally {
            NetworkUtils.closeQuietly(in);
            NetworkUtils.closeQuietly(out);
        }
    }


    /**
     * Renames the file when both paths are absolute and on the same volume; otherwise the file is
     * copied with progress reports and the source deleted. Runs on the calling thread and ends
     * with listener.onFinished.
     */
    public static void moveFile(Context context, String source, String target, MoveListener listener)
            throws PermissionDeniedException {
        // Both checks run before the flags are set, so a PermissionDeniedException leaves isMoving
        // and isMovingFile untouched.
        checkAccess(context, source);
        checkAccess(context, target);
        isMoving = true;
        isMovingFile = true;
        boolean success = false;
        try {
            // A rename needs both paths absolute and on one volume; SD card paths always take the
            // copy route.
            if (source.startsWith("/") && target.startsWith("/") && isSameStorage(source, target)) {
                File targetFile = new File(target);
                // The target's parent folders are made first, since renameTo cannot create them.
                targetFile.getParentFile().mkdirs();
                success = new File(source).renameTo(targetFile);
            }
            // A failed rename also falls back to copying.
            if (!success)
                success = copyAndDelete(context, source, target, listener);
        } finally {
            isMovingFile = false;
        }
        // Reached only when no exception escapes; success picks the moved or the failed message.
        listener.onFinished(context.getString(success ? R.string.file_moved : R.string.file_move_failed), success);
    }

    private static boolean copyAndDelete(Context context, String source, String target, MoveListener listener)
            throws PermissionDeniedException {
        // The source is looked up in its folder; if it is missing, the move fails before anything
        // is created.
        DocumentFile sourceFile = findDocumentFile(context, getParentPath(source), getName(source));
        if (sourceFile == null || !sourceFile.exists())
            return false;
        // createFile replaces any file already at the target and makes its folders.
        DocumentFile targetFile = createFile(context, getParentPath(target), getName(target));
        if (targetFile == null)
            return false;
        // Read once, for the percentages; a length of 0 makes every report 0 percent.
        long total = sourceFile.length();
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = openInputStream(context, sourceFile);
            out = openOutputStream(context, targetFile);
            byte[] buffer = new byte[8192];
            long done = 0, doneAtReport = 0;
            long reportTime = SystemClock.elapsedRealtime();
            int read;
            // Cancellation is tested before each read, so a cancel stops the copy before the next
            // buffer.
            while (!listener.isCancelled() && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                long now = SystemClock.elapsedRealtime();
                // Reports at most once a second. Speed is the bytes since the last report over the
                // time since it: 3,000,000 bytes in 1,500 ms gives 2,000,000 B/s. Percent is done
                // * 100 / total in long arithmetic: 52,428,800 of 209,715,200 bytes gives 25.
                if (now - reportTime >= 1000) {
                    listener.onProgress(total > 0 ? (int) (done * 100 / total) : 0,
                            (done - doneAtReport) * 1000 / (now - reportTime));
                    reportTime = now;
                    doneAtReport = done;
                }
            }
            // Tested again after the loop, so a cancel that arrives after the last buffer still
            // counts as not copied.
            copied = !listener.isCancelled();
        } catch (IOException e) {
            // Any read or write error counts as a failed copy instead of being thrown.
            copied = false;
        } finally {
            NetworkUtils.closeQuietly(in);
            NetworkUtils.closeQuietly(out);
        }
        // On failure the partial target is deleted and the source kept.
        if (!copied) {
            targetFile.delete();
            return false;
        }
        // The source is deleted only after a full copy; the result of this delete does not change
        // the return value.
        sourceFile.delete();
        return true;
    }

    /**
     * A rename is tried when both paths are absolute and on the same volume. Otherwise the
     * callback's moveFile() takes over; if it declines, the move is reported failed with the
     * source path, where the file still is.
     */
    public static void moveFile(Context context, String source, String target, MoveCallback callback)
            throws PermissionDeniedException {
        checkAccess(context, target);
        if (source.startsWith("/") && target.startsWith("/") && isSameStorage(source, target)) {
            File targetFile = new File(target);
            targetFile.getParentFile().mkdirs();
            // Any file at the target is deleted before the rename, so it is gone even when the
            // rename fails and the callback takes over.
            targetFile.delete();
            if (new File(source).renameTo(targetFile)) {
                callback.onMoveFinished(target, true);
                return;
            }
        }
        // Reached for SD card paths, for different volumes and after a failed rename.
        if (!callback.moveFile())
            callback.onMoveFinished(source, false);
    }


    /**
     * Plain files are handed out through the app's FileProvider (authority
     * "<package>.fileprovider") from Android 7.0 on, as file:// URIs before that.
     */
    private static Uri getShareableUri(Context context, DocumentFile file) {
        Uri uri = file.getUri();
        // Content URIs from SD card trees are shared as they are; only file: URIs are wrapped, and
        // only from API 24.
        if (!"file".equals(uri.getScheme()) || Build.VERSION.SDK_INT < 24)
            return uri;
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(uri.getPath()));
        } catch (IllegalArgumentException e) {
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // roots; the file: URI is used then.
            return uri;
        }
    }

    public static Intent getOpenFileIntent(Context context, DocumentFile file) {
        // NEW_TASK lets it start from a non-activity context; the read flag lets the opening app
        // read a content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null file gives an intent with no data, which startOpenIntent then leaves as it is.
        if (file == null)
            return intent;
        String mimeType = file.getType();
        return intent.setDataAndType(getShareableUri(context, file), mimeType != null ? mimeType : "*/*");
    }

    /**
     * path is a folder and file name joined, absolute or on an SD card.
     */
    public static void openFile(Context context, String path, String mimeType) {
        // An SD card file that cannot be found gives null, so the intent carries no data.
        startOpenIntent(context, findDocumentFile(context, getParentPath(path), getName(path)), mimeType);
    }

    public static void openFile(Context context, DownloadItem task) {
        startOpenIntent(context, task.getDocumentFile(context), task.getMimeType());
    }

    private static void startOpenIntent(Context context, DocumentFile file, String mimeType) {
        Intent intent = getOpenFileIntent(context, file);
        // A given mimeType overrides the file's own type; setDataAndType is used because setType
        // alone would clear the data.
        if (mimeType != null && intent.getData() != null)
            intent.setDataAndType(intent.getData(), mimeType);
        // When App.tryStartActivity reports false, a short toast says that no app can open the
        // file.
        if (!App.tryStartActivity(context, intent))
            Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show();
    }

    public static void shareFile(Context context, DocumentFile file, String mimeType) {
        if (file == null)
            return;
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType(mimeType != null ? mimeType : "*/*")
                .putExtra(Intent.EXTRA_STREAM, getShareableUri(context, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A chooser is always shown; NEW_TASK goes on the chooser, since the chooser is what gets
        // started.
        context.startActivity(Intent.createChooser(share, context.getString(R.string.share))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Missing entries (null) are skipped; nothing is shared when none remain.
     */
    public static void shareFiles(Context context, List<DocumentFile> files) {
        ArrayList<Uri> uris = new ArrayList<>(files.size());
        for (DocumentFile file : files) {
            if (file != null)
                uris.add(getShareableUri(context, file));
        }
        if (uris.isEmpty())
            return;
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(share, context.getString(R.string.share))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
