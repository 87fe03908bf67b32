/*
 * Puts a downloaded file into a numeric category from its MIME type and gives the category's
 * localized name. getCategoryId tries the type that the extension maps to first and falls back to
 * the server's content type. The first matching rule wins.
 */
package com.daltano.wdm.config;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.daltano.wdm.R;

public final class FileCategory {

    /**
     * Category IDs 2 to 8 followed by 1, the "others" category, which comes last.
     */
    public static final int[] categoryIds = {2, 3, 4, 5, 6, 7, 8, 1};

    /**
     * The id of a file's category by the content type its extension stands for, else by the one
     * the server sent: "mp3" gives 2, "video/mp4" 3, "zip" 4, "apk" 5, "pdf" 6, "png" 7, "iso" 8,
     * anything else 1.
     */
    public static int getCategoryId(String extension, String contentType) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // If both sources are null, the type becomes "" and matches no rule, so the result is 1.
        type = type != null ? type : contentType != null ? contentType : "";
        if (type.startsWith("audio/")) return 2;
        if (type.startsWith("video/")) return 3;
        // The image/ prefix is checked before the disk-image patterns, so any image/ type gives 7
        // even if its name mentions a disk image.
        if (type.startsWith("image/")) return 7;
        if (type.contains("android.package-archive")) return 5;
        if (type.matches(".*(iso9660|diskimage|cd-image).*")) return 8;
        // This runs before the archive rule, so a text/ type whose name contains "zip" still gives
        // 6.
        if (type.startsWith("text/") || type.matches(".*(pdf|word|document|sheet|excel|presentation|powerpoint|epub|rtf).*")) return 6;
        if (type.matches(".*(zip|rar|7z|tar|gzip|bzip|xz|compress).*")) return 4;
        return 1;
    }

    /**
     * Any ID outside 1 to 8, such as 0, gives the "unknown" string.
     */
    public static String getCategoryName(Context context, int categoryId) {
        int categoryName;

        switch (categoryId) {
            case 2:
                categoryName = R.string.audio;
                break;
            case 3:
                categoryName = R.string.video;
                break;
            case 4:
                categoryName = R.string.archive;
                break;
            case 6:
                categoryName = R.string.document;
                break;
            case 5:
                categoryName = R.string.apps;
                break;
            case 7:
                categoryName = R.string.picture;
                break;
            case 8:
                categoryName = R.string.disc_image;
                break;
            case 1:
                categoryName = R.string.others;
                break;
            default:
                categoryName = R.string.unknown;
        }
        return context.getString(categoryName);
    }
}
