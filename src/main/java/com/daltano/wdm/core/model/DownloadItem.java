/*
 * Keeps one download's state in Realm and lets it be passed as a Parcelable. File naming goes from
 * url, originalName and the optional DownloadSegment, through getExtension and getFullFileName, to
 * getDestinationName. deleteFile, getFilePath and getDocumentFile all use getDestinationName, so
 * pseudonym and segment must be current before those calls. Temporary data is a list of Chunk
 * files in tempDir, each found by its index text. Removal hands chunk and schedule ids back to
 * DownloadManager.idGenerator. Directories starting with "/" are handled with java.io.File; any
 * other location goes through DocumentFile lookups in FileUtils.
 */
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
 * Persisted download record that can also be sent through a Parcel. Group level 2 and 3 count as
 * running, 1 and 3 as queued, and 4 marks a download in the private box.
 */
@RealmClass(name = "Task")
public class DownloadItem extends RealmObject implements Parcelable {

    /**
     * copy() and the Parcel constructor keep this primary key, so a copy still refers to the same
     * stored record.
     */
    @PrimaryKey
    public int id;
    @RealmField("name")
    public String name; // without extension
    public String url;
    @RealmField("from_page")
    public String referrer;
    @RealmField("size")
    public long contentLength;
    @RealmField("user_agent")
    public String userAgent;
    public int connections;
    /**
     * isCompleted reads 8 and hasError reads 9; new items start at 1.
     */
    @RealmField("state")
    public int state;
    public String tempPath;
    public String contentType;
    /**
     * A non-null segment makes the item segmented, which changes getSize, getExtension and
     * getFullFileName.
     */
    @RealmField("part")
    public DownloadSegment segment;
    /**
     * moveToPrivateBox sets 4 and moveOutOfPrivateBox sets 0.
     */
    @RealmField("group_level")
    public int groupLevel;
    public String saveDir;
    public String tempDir;
    @RealmField("speed")
    public float progress;
    public boolean resumable;
    /**
     * While the item is hidden, this is the file's actual name on disk; otherwise it is null.
     */
    @RealmField("pseudonym")
    public String pseudonym;
    /**
     * Each Chunk's index text is the name of its temporary file inside tempDir.
     */
    @RealmField("segments")
    public RealmList<Chunk> chunks;
    @RealmField("ori_name")
    public String originalName;
    /**
     * isInCategoryDir checks this against the end of saveDir through FileCategory.getCategoryName.
     */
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
     * Starts originalName as non-null, because getExtensionFromUrl falls back to it.
     */
    public DownloadItem() {
        setOriginalName("");
    }

    public DownloadItem(Context context, SharedPreferences preferences, String fileName, String url) {
        setOriginalName("");
        setName(StringUtils.isBlank(fileName) ? "server-name" : fileName);
        setUrl(url);
        // saveDir is still unset at this point, so the "save_dir" preference, or
        // DefaultPaths.DEFAULT_SAVE_DIR, is always used.
        setSaveDir(getSaveDir() == null ? preferences.getString("save_dir", DefaultPaths.DEFAULT_SAVE_DIR) : getSaveDir());
        setTempDir(preferences.getString("temp_dir", DefaultPaths.getTempDir(context)));
        // New items start resumable, stamped with the creation time, with an empty chunk list and
        // state 1.
        setResumable(true);
        setCreatedAt(new Date());
        setChunks(new RealmList<Chunk>());
        setState(1);
    }

    /**
     * The lookup uses the destination name, so a hidden item is found by its pseudonym.
     */
    public DocumentFile getDocumentFile(Context context) {
        return FileUtils.findDocumentFile(context, getSaveDir(), getDestinationName());
    }

    public boolean isRunning() {
        // Group level 3 is both running and queued.
        return getGroupLevel() == 2 || getGroupLevel() == 3;
    }

    public boolean isQueued() {
        return getGroupLevel() == 1 || getGroupLevel() == 3;
    }

    public boolean isInCategoryDir(Context context) {
        return getSaveDir() != null && getSaveDir().endsWith(FileCategory.getCategoryName(context, getCategory()));
    }

    public boolean isSegmented() {
        return getSegment() != null;
    }

    public String getDestinationName() {
        // When pseudonym is set, the file on disk carries that name instead of the generated
        // one.
        return getPseudonym() != null ? getPseudonym() : getFullFileName();
    }

    /**
     * Worked examples. Name "clip" with a URL ending in .mp4 and no segment gives "clip.mp4". The
     * same with segment part 7 gives "clip.mp4.007". No extension from the URL or originalName
     * with part 7 gives "clip.007". Neither an extension nor a segment gives "clip".
     */
    public String getFullFileName() {
        return (getExtensionFromUrl().length() == 0 && getSegment() == null) ? getName() : getName() + "." + getExtension();
    }

    /**
     * For a segment this is its byte span, endByte minus startByte; otherwise it is the whole
     * content length.
     */
    public long getSize() {
        return isSegmented() ? getSegment().getSize() : getContentLength();
    }

    /**
     * label and errorMessage are not copied either. The segment is copied into a new
     * DownloadSegment, so the two items never share one segment object.
     */
    public DownloadItem copy() {
        // The copy gets no chunk list; its chunks stays null.
        DownloadItem copy = new DownloadItem();
        copy.setId(getId());
        copy.setName(getName());
        copy.setReferrer(getReferrer());
        copy.setContentLength(getContentLength());
        copy.setConnections(getConnections());
        copy.setState(getState());
        copy.setTempPath(getTempPath());
        copy.setUrl(getUrl());
        copy.setProgress(getProgress());
        copy.setResumable(isResumable());
        copy.setSaveDir(getSaveDir());
        copy.setOriginalName(getOriginalName());
        copy.setTempDir(getTempDir());
        copy.setCategory(getCategory());
        copy.setContentType(getContentType());
        copy.setCreatedAt(getCreatedAt());
        copy.setCompletedAt(getCompletedAt());
        copy.setStartedAt(getStartedAt());
        copy.setGroupLevel(getGroupLevel());
        copy.setPseudonym(getPseudonym());
        copy.setSegment(isSegmented() ? getSegment().copy() : null);
        copy.setAltUrl(getAltUrl());
        copy.setUserAgent(getUserAgent());
        return copy;
    }

    /**
     * Removes the saved file plus all temp chunk files and chunk records. State, group level and
     * segment are left unchanged. A PermissionDeniedException from either delete propagates before
     * completedAt and progress are reset.
     */
    public void reset(Context context) throws PermissionDeniedException {
        deleteFile(context);
        deleteFiles(context, true);
        setCompletedAt(null);
        setProgress(0f);
    }

    public void moveOutOfPrivateBox(Context context) {
        // The group level is reset even when the rename below fails.
        setGroupLevel(0);
        if (getPseudonym() != null) {
            // A leading "/" means a plain filesystem path; anything else is resolved as a
            // DocumentFile through FileUtils.
            if (getSaveDir().startsWith("/")) {
                File oldFile = new File(getSaveDir(), getPseudonym());
                File newFile = new File(getSaveDir(), getFullFileName());
                // Any file already holding the real name is removed first, so the rename has a
                // free target.
                newFile.delete();
                if (!oldFile.renameTo(newFile)) {
                    return;
                }
            }
            else {
                DocumentFile docFile = FileUtils.findDocumentFile(context, getSaveDir(), getPseudonym());
                if (docFile == null || !docFile.renameTo(getFullFileName())) {
                    return;
                }
            }
            // pseudonym is cleared only after a successful rename, so on failure it still
            // names the file on disk.
            setPseudonym(null);
        }
    }

    /**
     * Group level becomes 4 whatever the state. Only a completed item is renamed; for other states
     * pseudonym is left untouched. An exception from creating .nomedia leaves the group level
     * unchanged.
     */
    public void moveToPrivateBox(Context context) throws PermissionDeniedException {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Android's media scanner skips a folder that contains a .nomedia file.
        if (sp.getBoolean("hide_with_nomedia", false))
            FileUtils.createFile(context, getSaveDir(), ".nomedia");
        setGroupLevel(4);

        // Completed (state 8) files get a disguised name. With "hide_filename", that name is
        // derived from the task id instead of name.
        if (getState() == 8) {
            // rename the file
            String fileName = sp.getBoolean("hide_filename", false)
                    ? String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5("" + getId())))
                    : getName();
            String ext = getExtension();
            if (!TextUtils.isEmpty(ext))
                ext = "." + ext;
            // Worked example. Name "clip", extension "mp4" and private_extension "bin" give
            // pseudonym "clip.bin". With no private_extension it is "clip.mp4", and with no
            // extension at all it is just "clip".
            String customExt = sp.getString("private_extension", null);
            if (!TextUtils.isEmpty(customExt))
                customExt = "." + customExt;
            // pseudonym is set before the rename because it supplies the target name below.
            // getFullFileName does not read pseudonym, so the source name is unaffected.
            setPseudonym(fileName + (TextUtils.isEmpty(customExt) ? ext : customExt));
            // rename file
            if (getSaveDir().startsWith("/")) {
                File srcFile = new File(getSaveDir(), getFullFileName());
                File destFile = new File(getSaveDir(), getPseudonym());
                // Clears any file already holding the disguised name.
                destFile.delete();
                if (srcFile.renameTo(destFile))
                    return;
            }
            else {
                DocumentFile docFile = FileUtils.findDocumentFile(context, getSaveDir(), getFullFileName());
                if (docFile != null && docFile.renameTo(getPseudonym()))
                    return;
            }
            // This is reached only when the rename failed. getDestinationName then falls back to
            // the real name, while the group level stays 4.
            setPseudonym(null);
        }
    }

    /**
     * Deletes the item's files, chunks, segment and queue entry, but not this DownloadItem record
     * itself. The deleteFromRealm calls require the caller to be inside a Realm write transaction.
     */
    public void remove(Realm realm, boolean deleteFile, Context context) throws PermissionDeniedException {
        // The files are deleted before the segment, because the destination name depends on it.
        if (deleteFile)
            deleteFile(context);
        // Temp chunk files and their records are removed whether or not deleteFile is true.
        deleteFiles(context, true);
        if (getSegment() != null)
            getSegment().deleteFromRealm();
        // A queue entry is looked up only for group level 1 or 3. Its alarm is cancelled and its id
        // released together with it.
        if (isQueued()) {
            DownloadQueue queue = realm.where(DownloadQueue.class).equalTo("task.id", getId()).findFirst();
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
        // Query keys are checked in the order expire, expires, expired, exp. The first key present
        // is used even if its value does not parse.
        Uri uri = Uri.parse(getUrl());
        String pattern = null;
        if (uri.getQueryParameter("expire") != null)
            pattern = "expire";
        else if (uri.getQueryParameter("expires") != null)
            pattern = "expires";
        else if (uri.getQueryParameter("expired") != null)
            pattern = "expired";
        else if (uri.getQueryParameter("exp") != null)
            pattern = "exp";
        if (pattern != null) {
            // A value that is missing, non-numeric or not positive becomes 0 here and ends in a
            // null result.
            long timestamp = FormatUtils.parseLongOrDefault(uri.getQueryParameter(pattern), 0);
            if (timestamp > 0) {
                // a timestamp three digits shorter than the current millis is in seconds
                return String.valueOf(System.currentTimeMillis()).length() - String.valueOf(timestamp).length() == 3
                        ? new Date(timestamp * 1000)
                        : new Date(timestamp);
            }
        }
        return null;
    }

    /**
     * Sums the lengths of the files from getTempFiles, skipping slots that are null because the
     * document tree has no such file.
     */
    public long getDownloadedSize(Context context) throws PermissionDeniedException {
        DocumentFile[] files = getTempFiles(context);
        long total = 0;
        for (DocumentFile f : files) {
            if (f != null)
                total += f.length();
        }
        return total;
    }

    /**
     * Returns one slot per chunk, in chunk order. In a filesystem temp dir every slot is filled,
     * even for a file that does not exist yet. In a document tree, findFile returns null for a
     * missing name, leaving that slot null.
     */
    public DocumentFile[] getTempFiles(Context context) throws PermissionDeniedException {
        if (getTempDir() == null)
            throw new NullPointerException("Null 'temp' value");
        DocumentFile[] files = new DocumentFile[getChunks().size()];
        if (getTempDir().startsWith("/")) {
            for (int i = 0; i < files.length; i++)
                files[i] = DocumentFile.fromFile(new File(getTempDir(), getChunks().get(i).getIndexText()));
        }
        else {
            DocumentFile dir = FileUtils.createDirectory(context, getTempDir());
            for (int i = 0; i < files.length; i++)
                files[i] = dir.findFile(getChunks().get(i).getIndexText());
        }
        return files;
    }

    public void deleteFiles(Context context, boolean deleteChunksInDb) throws PermissionDeniedException {
        // Returning on an empty list also avoids getTempFiles, which throws when tempDir is null.
        if (getChunks().isEmpty())
            return;
        DocumentFile[] files = getTempFiles(context);
        for (DocumentFile f : files) {
            if (f != null)
                f.delete();
        }
        // With false, only the files are deleted; the Chunk records and their ids are kept.
        if (deleteChunksInDb) {
            // The chunk ids are collected before the chunks are deleted, so they can still be released
            // afterward.
            int[] ids = new int[getChunks().size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = getChunks().get(i).getIndex();
            getChunks().deleteAllFromRealm();
            DownloadManager.idGenerator.releaseChunkIds(ids);
        }
    }

    /**
     * The delete uses getDestinationName, so for a hidden item it is the pseudonym file that is
     * removed.
     */
    public void deleteFile(Context context) throws PermissionDeniedException {
        FileUtils.deleteFile(context, getSaveDir(), getDestinationName());
    }

    public String getFilePath() {
        return FileUtils.joinPath(getSaveDir(), getDestinationName());
    }

    public String getMimeType() {
        // Drops any parameters after the first ';', so "text/html; charset=utf-8" gives
        // "text/html".
        return getContentType().contains(";") ? getContentType().substring(0, getContentType().indexOf(';')) : getContentType();
    }

    /**
     * @return Extension including segment extension and excluded dot
     */
    public String getExtension() {
        // Worked examples. URL extension "zip" with part 3 gives "zip.003". No URL extension with
        // part 3 gives "003", with the segment's leading dot stripped. No segment and no extension
        // gives "".
        String ext = getExtensionFromUrl();
        if (isSegmented() && ext.length() != 0)
            return ext + getSegment().getExtension();
        else if (isSegmented() && ext.length() == 0)
            return getSegment().getExtension().substring(1);
        else if (!isSegmented() && ext.length() != 0)
            return ext;
        else return "";
    }

    public String getExtensionFromUrl() {
        // MimeTypeMap returns an empty string when the URL has no recognizable extension, which
        // triggers the fallback below.
        String ext = MimeTypeMap.getFileExtensionFromUrl(getUrl());
        if (ext.length() == 0) {
            // Falls back to the temp file name's extension. This returns "" rather than null when
            // originalName is null.
            ext = getOriginalName() == null
                    ? ""
                    : FileUtils.getExtension(getOriginalName());
        }
        return ext;
    }

    // ############# wrapper methods for setters and getters

    public void setId(int taskId) {
        this.id = taskId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setCompletedAt(Date completedAt) {
        this.completedAt = completedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setPseudonym(String pseudonym) {
        this.pseudonym = pseudonym;
    }

    public void setSegment(DownloadSegment segment) {
        this.segment = segment;
    }

    public void setAltUrl(String altUrl) {
        this.altUrl = altUrl;
    }

    public void setChunks(RealmList chunks) {
        this.chunks = chunks;
    }

    public boolean hasError() { return getState() == 9; }

    public boolean isCompleted() { return getState() == 8; }

    public RealmList<Chunk> getChunks() { return chunks; }

    public boolean hasPartialFiles() { return !getChunks().isEmpty(); }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public String getErrorMessage() { return errorMessage; }

    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    /**
     * Checks the path with java.io.File, following the pseudonym when one is set.
     */
    public boolean isFileMissing() { return !new File(getFilePath()).exists(); }

    // ############# end of wrapper methods

    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReferrer() {
        return referrer;
    }

    public long getContentLength() {
        return contentLength;
    }

    public int getConnections() {
        return connections;
    }

    public int getState() {
        return state;
    }

    public String getTempPath() {
        return tempPath;
    }

    public String getUrl() {
        return url;
    }

    public float getProgress() {
        return progress;
    }

    public boolean isResumable() {
        return resumable;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getTempDir() {
        return tempDir;
    }

    public int getCategory() {
        return category;
    }

    public String getContentType() {
        return contentType;
    }

    public int getGroupLevel() {
        return groupLevel;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public String getPseudonym() {
        return pseudonym;
    }

    public DownloadSegment getSegment() {
        return segment;
    }

    public String getAltUrl() {
        return altUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * The write order must match the Parcel constructor exactly. chunks, startedAt, label and
     * errorMessage are not written, so they do not survive a round trip. The dates go through
     * writeValue, which also carries null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(getName());
        dest.writeString(getReferrer());
        dest.writeLong(getContentLength());
        dest.writeInt(getConnections());
        dest.writeInt(getState());
        dest.writeInt(getGroupLevel());
        dest.writeString(getTempPath());
        dest.writeString(getUrl());
        dest.writeFloat(getProgress());
        dest.writeByte((byte) (isResumable() ? 1 : 0));
        dest.writeString(getSaveDir());
        dest.writeString(getOriginalName());
        dest.writeString(getTempDir());
        dest.writeInt(getCategory());
        dest.writeString(getContentType());
        dest.writeValue(getCreatedAt());
        dest.writeValue(getCompletedAt());
        dest.writeParcelable(getSegment(), flags);
        dest.writeString(getPseudonym());
        dest.writeString(getUserAgent());
        dest.writeString(getAltUrl());
    }

    /**
     * The segment is rebuilt by DownloadSegment's own CREATOR as a new, unmanaged object.
     */
    private DownloadItem(Parcel in) {
        // Matches the public constructors' starting value; the parceled originalName read below
        // replaces it.
        setOriginalName("");
        setId(in.readInt());
        setName(in.readString());
        setReferrer(in.readString());
        setContentLength(in.readLong());
        setConnections(in.readInt());
        setState(in.readInt());
        setGroupLevel(in.readInt());
        setTempPath(in.readString());
        setUrl(in.readString());
        setProgress(in.readFloat());
        setResumable(in.readByte() != 0);
        setSaveDir(in.readString());
        setOriginalName(in.readString());
        setTempDir(in.readString());
        setCategory(in.readInt());
        setContentType(in.readString());
        setCreatedAt((Date) in.readValue(Date.class.getClassLoader()));
        setCompletedAt((Date) in.readValue(Date.class.getClassLoader()));
        setSegment((DownloadSegment) in.readParcelable(DownloadSegment.class.getClassLoader()));
        setPseudonym(in.readString());
        setUserAgent(in.readString());
        setAltUrl(in.readString());
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel; Parcelable requires
     * it.
     */
    public static final Parcelable.Creator<DownloadItem> CREATOR = new Parcelable.Creator<DownloadItem>() {
        public DownloadItem createFromParcel(Parcel source) {
            return new DownloadItem(source);
        }

        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

}
