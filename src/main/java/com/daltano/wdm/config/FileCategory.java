package com.daltano.wdm.config;

import android.content.Context;

import com.daltano.wdm.R;

public final class FileCategory {

    /**
     * Display order, with 1 placed last even though it is the lowest id.
     */
    public static final int[] categoryIds = {2, 3, 4, 5, 6, 7, 8, 1};

    /**
     * Ids outside 1 to 8 get the "unknown" string. Case order differs from id order, but each id
     * maps exactly once.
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
