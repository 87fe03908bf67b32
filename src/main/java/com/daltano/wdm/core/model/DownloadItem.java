package com.daltano.wdm.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.daltano.wdm.config.DefaultPaths;
import com.daltano.wdm.config.FileCategory;
import com.daltano.wdm.core.DownloadManager;
import com.daltano.wdm.core.report.exceptions.PermissionDeniedException;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.FormatUtils;
import com.daltano.wdm.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.io.File;
import java.util.Date;

/**
 * Persisted download record that can also be sent through a Parcel. Status 1 and 3 count as
 * running, 2 and 3 as queued, and 4 marks a finished download.
 */
@RealmClass(name = "Task")
public class DownloadItem extends RealmObject implements Parcelable {

    @PrimaryKey
    public int id;
    @RealmField("name")
    public String fileName; // without extension
    public String url;
    @RealmField("from_page")
    public String referrer;
    @RealmField("size")
    public long contentLength;
    @RealmField("user_agent")
    public String extraInfo;
    public int connections;
    @RealmField("state")
    public int downloadType;
    public String tempPath;
    public String contentType;
    @RealmField("part")
    public DownloadSegment segment;
    @RealmField("group_level")
    public int status;
    public String saveDir;
    public String tempDir;
    public float speed;
    public boolean resumable;
    @RealmField("pseudonym")
    public String finalFileName;
    public RealmList<Chunk> segments;
    @RealmField("ori_name")
    public String tempFileName;
    @RealmField("file_type")
    public int category;
    // nullable
    public Date createdAt;
    public Date completedAt;
    public Date startedAt;
    public String altUrl;
    public String label;
    public String errorMessage;

    /**
     * Starts tempFileName as non-null, because getExtensionFromUrl falls back to it.
     */
    public DownloadItem() {
        f("");
    }

    public DownloadItem(Context context, SharedPreferences preferences, String fileName, String url) {
        f("");
        // A blank name is replaced by the "server-name" placeholder.
        c(StringUtils.isBlank(fileName) ? "server-name" : fileName);
        a(url);
        // saveDir is still unset at this point, so the "save_dir" preference, or
        // DefaultPaths.SAVE_DIR, is always used.
        d(q() == null ? preferences.getString("save_dir", DefaultPaths.SAVE_DIR) : q());
        e(preferences.getString("temp_dir", DefaultPaths.getTempDir(context)));
        // New items start resumable, stamped with the creation time, with an empty chunk list and
        // downloadType 1.
        a(true);
        a(new Date());
        setSegments(new RealmList<Chunk>());
        c(1);
    }

    public DocumentFile getDocumentFile(Context context) {
        return FileUtils.findDocumentFile(context, q(), getDestinationName());
    }

    public boolean isRunning() {
        // Status 3 is both running and queued.
        return D() == 2 || D() == 3;
    }

    public boolean isQueued() {
        return D() == 1 || D() == 3;
    }

    public boolean hasValidExtension(Context context) {
        return q() != null && q().endsWith(FileCategory.getCategoryName(context, C()));
    }

    public boolean isSegmented() {
        return I() != null;
    }

    public String getDestinationName() {
        // When finalFileName is set, the file on disk carries that name instead of the generated
        // one.
        return v() != null ? v() : getFullFileName();
    }

    public String getFullFileName() {
        // The dot is left out only when there is no URL or temp-name extension and no segment. For
        // example, "movie" with "mp4" and a segment of 1 connection gives "movie.mp4.001".
        return (getExtensionFromUrl().length() == 0 && I() == null) ? p() : p() + "." + getExtension();
    }

    public long getSize() {
        return isSegmented() ? I().getSize() : y();
    }

    public DownloadItem copy() {
        // The copy gets no chunk list; its segments stays null.
        DownloadItem copy = new DownloadItem();
        copy.setTaskId(m());
        copy.c(p());
        copy.b(o());
        copy.a(y());
        copy.b(x());
        copy.c(B());
        copy.k(H());
        copy.a(n());
        copy.a(z());
        copy.a(A());
        copy.d(q());
        copy.f(s());
        copy.e(r());
        copy.d(C());
        copy.h(u());
        copy.a(E());
        copy.b(F());
        copy.c(G());
        copy.e(D());
        copy.i(v());
        // The segment is copied as well, so the two items never share one segment object.
        copy.a(isSegmented() ? I().copy() : null);
        copy.j(w());
        copy.g(t());
        return copy;
    }

    public void reset(Context context) throws PermissionDeniedException {
        // deleteFile runs first, while the destination name still resolves. Then the temp chunks
        // and their ids go.
        deleteFile(context);
        deleteFiles(context, true);
        b((Date) null);
        a(0f);
    }

    public void renameFile(Context context) {
        // The status is reset even when the rename below fails.
        e(0);
        if (v() != null) {
            // Paths starting with "/" are plain file-system paths. Anything else is resolved as a
            // DocumentFile.
            if (q().startsWith("/")) {
                File oldFile = new File(q(), v());
                File newFile = new File(q(), getFullFileName());
                // Any file already at the target name is removed so renameTo can take its place.
                newFile.delete();
                if (!oldFile.renameTo(newFile)) {
                    return;
                }
            }
            else {
                DocumentFile docFile = FileUtils.findDocumentFile(context, q(), v());
                if (docFile == null || !docFile.renameTo(getFullFileName())) {
                    return;
                }
            }
            // finalFileName is cleared only after a successful rename, so on failure it still
            // names the file on disk.
            i(null);
        }
    }

    public void finishDownload(Context context) throws PermissionDeniedException {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getBoolean("hide_with_nomedia", false))
            FileUtils.createFile(context, q(), ".nomedia");
        e(4);

        // downloadType 8 files are renamed to a disguised name. With "hide_filename", that name is
        // derived from the task id instead of fileName.
        if (B() == 8) {
            // rename the file
            String fileName = sp.getBoolean("hide_filename", false)
                    ? String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5("" + m())))
                    : p();
            String ext = getExtension();
            if (!TextUtils.isEmpty(ext))
                ext = "." + ext;
            String customExt = sp.getString("private_extension", null);
            if (!TextUtils.isEmpty(customExt))
                customExt = "." + customExt;
            // A custom extension replaces the real one. With "song", "mp3" and a custom extension
            // of "dat", the result is "song.dat"; without the custom extension it is "song.mp3".
            i(fileName + (TextUtils.isEmpty(customExt) ? ext : customExt));
            // rename file
            if (q().startsWith("/")) {
                File srcFile = new File(q(), getFullFileName());
                File destFile = new File(q(), v());
                destFile.delete();
                if (srcFile.renameTo(destFile))
                    return;
            }
            else {
                DocumentFile docFile = FileUtils.findDocumentFile(context, q(), getFullFileName());
                if (docFile != null && docFile.renameTo(v()))
                    return;
            }
            // The rename failed, so the destination falls back to the unrenamed full name.
            i(null);
        }
    }

    public void remove(Realm realm, boolean deleteFile, Context context) throws PermissionDeniedException {
        // The files are deleted before I().K(), because the destination name depends on I().
        if (deleteFile)
            deleteFile(context);
        deleteFiles(context, true);
        if (I() != null)
            I().deleteFromRealm();
        // A queue entry is looked up only for status 2 or 3. Its alarm is cancelled and its id
        // released together with it.
        if (isQueued()) {
            DownloadQueue queue = realm.where(DownloadQueue.class).equalTo("task.id", m()).findFirst();
            if (queue != null) {
                int id = queue.getId();
                DownloadManager.cancelAlarm(context, id);
                queue.deleteFromRealm();
                DownloadManager.idGenerator.releaseScheduleIds(new Integer[]{id});
            }
        }
    }

    /**
     * @return NULL if failed to parse expiry date
     */
    @SuppressWarnings("ConstantConditions")
    public Date parseExpiry() {
        Uri uri = Uri.parse(n());
        String pattern = null;
        // The first key present wins, checked in the order expire, expires, expired, exp.
        if (uri.getQueryParameter("expire") != null)
            pattern = "expire";
        else if (uri.getQueryParameter("expires") != null)
            pattern = "expires";
        else if (uri.getQueryParameter("expired") != null)
            pattern = "expired";
        else if (uri.getQueryParameter("exp") != null)
            pattern = "exp";
        if (pattern != null) {
            long timestamp = FormatUtils.parseLongOrDefault(uri.getQueryParameter(pattern), 0);
            // A non-numeric, zero or negative value parses to 0 and yields null.
            if (timestamp > 0) {
                // a timestamp three digits shorter than the current millis is in seconds
                return String.valueOf(System.currentTimeMillis()).length() - String.valueOf(timestamp).length() == 3
                        ? new Date(timestamp * 1000)
                        : new Date(timestamp);
            }
        }
        return null;
    }

    public long getTotalSize(Context context) throws PermissionDeniedException {
        DocumentFile[] files = getTempFiles(context);
        long total = 0;
        for (DocumentFile f : files) {
            // Entries can be null, and those add nothing.
            if (f != null)
                total += f.length();
        }
        return total;
    }

    public DocumentFile[] getTempFiles(Context context) throws PermissionDeniedException {
        if (r() == null)
            throw new NullPointerException("Null 'temp' value");
        // Holds one entry per chunk, in chunk-list order, each named by the chunk's index text.
        // Throws when tempDir is null.
        DocumentFile[] files = new DocumentFile[J().size()];
        if (r().startsWith("/")) {
            for (int i = 0; i < files.length; i++)
                files[i] = DocumentFile.fromFile(new File(r(), ((Chunk) J().get(i)).getIndexText()));
        }
        else {
            DocumentFile dir = FileUtils.getDocumentDirectory(context, r());
            for (int i = 0; i < files.length; i++)
                files[i] = dir.findFile(((Chunk) J().get(i)).getIndexText());
        }
        return files;
    }

    public void deleteFiles(Context context, boolean deleteChunksInDb) throws PermissionDeniedException {
        // An empty chunk list returns before tempDir is checked.
        if (J().isEmpty())
            return;
        DocumentFile[] files = getTempFiles(context);
        for (DocumentFile f : files) {
            if (f != null)
                f.delete();
        }
        if (deleteChunksInDb) {
            // The chunk ids are collected before J().e() runs, so they can still be released
            // afterward.
            int[] ids = new int[J().size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = ((Chunk) J().get(i)).getIndex();
            J().deleteAllFromRealm();
            DownloadManager.idGenerator.releaseChunkIds(ids);
        }
    }

    public void deleteFile(Context context) throws PermissionDeniedException {
        FileUtils.deleteFile(context, q(), getDestinationName());
    }

    public String getFilePath() {
        return FileUtils.joinPath(q(), getDestinationName());
    }

    public String getMimeType() {
        // Parameters are dropped, so "text/html; charset=UTF-8" gives "text/html".
        return u().contains(";") ? u().substring(0, u().indexOf(';')) : u();
    }

    /**
     * @return Extension including segment extension and excluded dot
     */
    public String getExtension() {
        String ext = getExtensionFromUrl();
        // The URL part has no leading dot, but the segment part has one: "mp4" + ".001" gives
        // "mp4.001".
        if (isSegmented() && ext.length() != 0)
            return ext + I().getExtension();
        else if (isSegmented() && ext.length() == 0)
            return I().getExtension().substring(1);
        else if (!isSegmented() && ext.length() != 0)
            return ext;
        else return "";
    }

    public String getExtensionFromUrl() {
        String ext = MimeTypeMap.getFileExtensionFromUrl(n());
        if (ext.length() == 0) {
            // Falls back to the temp file name's extension. This returns "" rather than null when
            // tempFileName is null.
            ext = s() == null
                    ? ""
                    : FileUtils.getExtension(s());
        }
        return ext;
    }

    // ############# wrapper methods for setters and getters

    public void setTaskId(int taskId) {
        this.id = taskId;
    }

    public void c(String fileName) {
        this.fileName = fileName;
    }

    public void a(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void h(String contentType) {
        this.contentType = contentType;
    }

    public void a(String url) {
        this.url = url;
    }

    public void b(String referrer) {
        this.referrer = referrer;
    }

    public void a(long contentLength) {
        this.contentLength = contentLength;
    }

    public void b(int connections) {
        this.connections = connections;
    }

    public void c(int downloadType) {
        this.downloadType = downloadType;
    }

    public void a(boolean resumable) {
        this.resumable = resumable;
    }

    public void e(int status) {
        this.status = status;
    }

    public void d(int category) {
        this.category = category;
    }

    public void d(String saveDir) {
        this.saveDir = saveDir;
    }

    public void e(String tempDir) {
        this.tempDir = tempDir;
    }

    public void f(String tempFileName) {
        this.tempFileName = tempFileName;
    }

    public void k(String tempPath) {
        this.tempPath = tempPath;
    }

    public void a(float speed) {
        this.speed = speed;
    }

    public void g(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void b(Date completedAt) {
        this.completedAt = completedAt;
    }

    public void c(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void i(String finalFileName) {
        this.finalFileName = finalFileName;
    }

    public void a(DownloadSegment segment) {
        this.segment = segment;
    }

    public void j(String altUrl) {
        this.altUrl = altUrl;
    }

    public void setSegments(RealmList segments) {
        this.segments = segments;
    }

    public int getId() { return m(); }

    public int getTaskId() { return m(); }

    public String getName() { return p(); }

    public String getFileName() { return s(); }

    public void setName(String fileName) { c(fileName); }

    public void setFileName(String fileName) { f(fileName); }

    public String getUrl() { return n(); }

    public String getSourceUrl() { return n(); }

    public void setUrl(String url) { a(url); }

    public String getFromPage() { return o(); }

    public void setReferrer(String referrer) { b(referrer); }

    public long getContentLength() { return y(); }

    public long getFileSize() { return y(); }

    public long getSizeInBytes() { return y(); }

    public void setContentLength(long contentLength) { a(contentLength); }

    public long getLength() { return getSize(); }

    public String getUserAgent() { return t(); }

    public void setExtraInfo(String extraInfo) { g(extraInfo); }

    public int getStatus() { return B(); }

    public int getState() { return B(); }

    public int getDownloadType() { return B(); }

    public void setStatus(int state) { c(state); }

    public void setState(int state) { c(state); }

    public boolean hasError() { return B() == 9; }

    public boolean isReady() { return B() == 8; }

    public int getQueueState() { return D(); }

    public int getResumability() { return D(); }

    public int getPrivacy() { return D(); }

    public int getStorageType() { return D(); }

    public int getStatusCode() { return D(); }

    public void setQueueState(int groupLevel) { e(groupLevel); }

    public void setResumability(int groupLevel) { e(groupLevel); }

    public String getTempPath() { return H(); }

    public String getContentType() { return u(); }

    public void setContentType(String contentType) { h(contentType); }

    public DownloadSegment getSegment() { return I(); }

    public DownloadSegment getPart() { return I(); }

    public DownloadSegment getRange() { return I(); }

    public void setSegment(DownloadSegment segment) { a(segment); }

    public boolean isPart() { return isSegmented(); }

    public boolean hasRange() { return isSegmented(); }

    public String getSaveDir() { return q(); }

    public String getDestinationFolder() { return q(); }

    public void setSaveDir(String saveDir) { d(saveDir); }

    public void setTempDir(String tempDir) { e(tempDir); }

    public void setTempFileName(String tempFileName) { f(tempFileName); }

    public String getTempDir() { return r(); }

    public float getProgress() { return z(); }

    public void setProgress(float progress) { a(progress); }

    public boolean isResumable() { return A(); }

    public boolean isSizeCheckEnabled() { return A(); }

    public void setResumable(boolean resumable) { a(resumable); }

    public String getPseudonym() { return v(); }

    public String getPrivateName() { return v(); }

    public RealmList<Chunk> getChunks() { return segments; }

    public RealmList<Chunk> getSegments() { return segments; }

    public boolean hasPartialFiles() { return !J().isEmpty(); }

    public String getOriginalName() { return s(); }

    public int getCategory() { return C(); }

    public Date getCreatedDate() { return E(); }

    public Date getDateAdded() { return E(); }

    public void setCreatedAt(Date createdAt) { a(createdAt); }

    public Date getDateCompleted() { return F(); }

    public void setCompletedAt(Date completedAt) { b(completedAt); }

    public void setDate(Date completedAt) { b(completedAt); }

    public Date getLastTried() { return G(); }

    public Date getExpirationDate() { return parseExpiry(); }

    public void setAltUrl(String altUrl) { j(altUrl); }

    public void setConnections(int connections) { b(connections); }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public String getErrorMessage() { return errorMessage; }

    public String getError() { return errorMessage; }

    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public boolean isDownloadable() { return isValid(); }

    public boolean isFileMissing() { return !new File(getFilePath()).exists(); }

    public DocumentFile getFile(Context context) { return getDocumentFile(context); }

    public DocumentFile getShareItem(Context context) { return getDocumentFile(context); }

    public long getDownloadedLength(Context context) throws PermissionDeniedException { return getTotalSize(context); }

    public long getDownloadedSize(Context context) throws PermissionDeniedException { return getTotalSize(context); }

    public void clearParts(Context context, boolean deleteChunksInDb) throws PermissionDeniedException { deleteFiles(context, deleteChunksInDb); }

    public void prepareFile(Context context) throws PermissionDeniedException { reset(context); }

    public void cleanUp(Realm realm, boolean deleteFile, Context context) throws PermissionDeniedException { remove(realm, deleteFile, context); }

    public void moveToPrivateBox(Context context) throws PermissionDeniedException { finishDownload(context); }

    public void moveOutOfPrivateBox(Context context) { renameFile(context); }

    public boolean isInCategoryDir(Context context) { return hasValidExtension(context); }

    // ############# end of wrapper methods

    public int describeContents() {
        return 0;
    }

    public int m() {
        return id;
    }

    public String p() {
        return fileName;
    }

    public String o() {
        return referrer;
    }

    public long y() {
        return contentLength;
    }

    public int x() {
        return connections;
    }

    public int B() {
        return downloadType;
    }

    public String H() {
        return tempPath;
    }

    public String n() {
        return url;
    }

    public float z() {
        return speed;
    }

    public boolean A() {
        return resumable;
    }

    public String q() {
        return saveDir;
    }

    public String s() {
        return tempFileName;
    }

    public String r() {
        return tempDir;
    }

    public int C() {
        return category;
    }

    public String u() {
        return contentType;
    }

    public int D() {
        return status;
    }

    public Date E() {
        return createdAt;
    }

    public Date F() {
        return completedAt;
    }

    public Date G() {
        return startedAt;
    }

    public String v() {
        return finalFileName;
    }

    public DownloadSegment I() {
        return segment;
    }

    public String w() {
        return altUrl;
    }

    public RealmList J() {
        return segments;
    }

    public String t() {
        return extraInfo;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly. startedAt and the chunk list
        // are not sent.
        dest.writeInt(m());
        dest.writeString(p());
        dest.writeString(o());
        dest.writeLong(y());
        dest.writeInt(x());
        dest.writeInt(B());
        dest.writeInt(D());
        dest.writeString(H());
        dest.writeString(n());
        dest.writeFloat(z());
        dest.writeByte((byte) (A() ? 1 : 0));
        dest.writeString(q());
        dest.writeString(s());
        dest.writeString(r());
        dest.writeInt(C());
        dest.writeString(u());
        dest.writeValue(E());
        dest.writeValue(F());
        dest.writeParcelable(I(), flags);
        dest.writeString(v());
        dest.writeString(t());
        dest.writeString(w());
    }

    private DownloadItem(Parcel in) {
        f("");
        setTaskId(in.readInt());
        c(in.readString());
        b(in.readString());
        a(in.readLong());
        b(in.readInt());
        c(in.readInt());
        e(in.readInt());
        k(in.readString());
        a(in.readString());
        a(in.readFloat());
        a(in.readByte() != 0);
        d(in.readString());
        f(in.readString());
        e(in.readString());
        d(in.readInt());
        h(in.readString());
        a((Date) in.readValue(Date.class.getClassLoader()));
        b((Date) in.readValue(Date.class.getClassLoader()));
        a((DownloadSegment) in.readParcelable(DownloadSegment.class.getClassLoader()));
        i(in.readString());
        g(in.readString());
        j(in.readString());
    }

    public static final Parcelable.Creator<DownloadItem> CREATOR = new Parcelable.Creator<DownloadItem>() {
        public DownloadItem createFromParcel(Parcel source) {
            return new DownloadItem(source);
        }

        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

}
