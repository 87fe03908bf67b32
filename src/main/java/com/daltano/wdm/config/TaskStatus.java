/*
 * Gives numeric task status codes their localized labels and groups the codes into arrays of
 * finished and active states. In getStatusText, bit 0x10 takes priority over the code in the low
 * bits.
 */
package com.daltano.wdm.config;

import android.content.Context;

import com.daltano.wdm.R;

public final class TaskStatus {

    /**
     * Arrays of status codes used to group tasks by state.
     */
    public static final Integer[] allStatusCodes = {9, 4, 1, 2, 5, 8};

    public static final Integer[] finishedStatusCodes = new Integer[]{9, 4, 1, 2, 5};

    public static final Integer[] activeStatusCodes = {3, 6, 7};

    public static String getStatusText(Context context, int status) {
        int statusText;
        // bit 0x10 marks a task that is still connecting
        if ((status & 0x10) != 0) {
            statusText = R.string.connecting;
        } else {
            switch (status) {
                case 1:
                    statusText = R.string.added;
                    break;
                case 2:
                    statusText = R.string.state_connected;
                    break;
                case 3:
                    statusText = R.string.downloading;
                    break;
                case 4:
                    statusText = R.string.paused;
                    break;
                case 5:
                    statusText = R.string.finished_unrebuild;
                    break;
                case 6:
                    statusText = R.string.waiting_rebuild;
                    break;
                case 7:
                    statusText = R.string.rebuilding;
                    break;
                case 8:
                    statusText = R.string.completed;
                    break;
                case 9:
                    statusText = R.string.error;
                    break;
                default:
                    // An unmapped code without the bit, such as 0 or 10, returns an empty string
                    // without looking up a resource.
                    return "";
            }
        }
        return context.getString(statusText);
    }
}
