/*
 * Works out the storage folders the app uses by default and checks whether a folder may take
 * downloads. The shared-storage root and its Download folder are read once, when the class loads.
 * The temp and private-box folders depend on a Context and go through getAppDir. isRestricted
 * compares a folder's resolved path with restrictedPaths and also looks at whether the folder can
 * be written.
 */
package com.daltano.wdm.config;

import android.content.Context;
import android.os.Environment;

import com.daltano.wdm.util.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Default storage locations. Absolute paths are plain file-system paths; the app stores SD card
 * locations as "VOLUME-ID:relative/path" instead.
 */
public final class DefaultPaths {

    /**
     * Root of the primary shared storage, e.g. /storage/emulated/0.
     */
    public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * The public Download folder of the primary shared storage.
     */
    public static final String DEFAULT_SAVE_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    /**
     * System locations no download may be written to.
     */
    public static final String[] restrictedPaths = {"/system", "/proc", "/dev", "/sys", "/data", "/cache",
            "/root", "/sbin", "/etc", "/vendor", "/acct", "/config", "/oem", "/odm", "/mnt/asec", "/mnt/obb",
            "/mnt/secure"};

    /**
     * Partial files live in the app's own folder on the primary shared storage, so they sit on
     * the same partition as the default save folder and can be renamed into it.
     */
    public static String getTempDir(Context context) {
        return getAppDir(context, "temp");
    }

    public static String getPrivateBoxDir(Context context) {
        return getAppDir(context, "private_box");
    }

    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * A folder is restricted when its real location (links resolved) is under restrictedPaths or
     * when it exists but cannot be written.
     */
    public static boolean isRestricted(File file) {
        try {
            // The canonical path resolves symbolic links, so a link that leads into a listed
            // system folder is caught even when its own path looks harmless.
            if (StringUtils.startsWithAny(file.getCanonicalPath(), restrictedPaths))
                return true;
        } catch (IOException e) {
            // A path that cannot be resolved counts as restricted, so a failure refuses the
            // folder.
            return true;
        }
        // A folder that does not exist yet is not restricted, so it can still be created later.
        return file.exists() && !file.canWrite();
    }

    /**
     * Falls back to internal storage while shared storage is unavailable.
     */
    private static String getAppDir(Context context, String name) {
        // This is null while shared storage is unavailable; the internal files folder is then used
        // instead.
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        // Only the path is built here; nothing on disk is created or checked.
        return new File(base, name).getAbsolutePath();
    }
}
