/*
 * List row that mirrors one DownloadItem's progress. updateFromItem copies the item's fields, and
 * updateFromReport overlays live report values on top. The constructor runs updateFromItem before
 * it builds partProgress, so partCount is already set; 4 chunks give "0/4". Sorting uses the
 * inherited sortMode through compareByValue.
 */
package com.daltano.wdm.model;

import android.content.Context;
import android.text.TextUtils;

import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.core.report.DownloadReport;
import com.daltano.wdm.util.FormatUtils;

import java.util.Date;

public class ProgressEntry extends DownloadEntry implements Comparable {
    public boolean hasError, canResume;
    public int status;
    public String etaText = "", partProgress, speedText = "";
    public float progress;
    public long size;
    public Date createdDate;
    /**
     * Set only by updateFromItem, and used as the denominator of the partProgress fallback.
     */
    private int partCount;

    public ProgressEntry(DownloadItem item) {
        downloadId = item.getId();
        createdDate = item.getCreatedAt();
        updateFromItem(item);
        // Must come after updateFromItem, or the text would read "0/0".
        partProgress = "0/" + partCount;
    }

    // 1-2: by name, 3-4: by creation date, 7-8: by size
    public int compareByValue(ProgressEntry another) {
        int result = 0;
        // Sort modes other than 1-4 and 7-8 make every pair compare equal.
        switch (sortMode) {
            case 1:
            case 2:
                result = name.compareTo(another.name);
                break;
            case 3:
            case 4:
                result = createdDate.compareTo(another.createdDate);
                break;
            case 7:
            case 8:
                // Compares instead of subtracting; sizes 10 and 20 give -1.
                if (size < another.size)
                    result = -1;
                else if (size != another.size)
                    result = 1;
                break;
        }
        return result;
    }

    /**
     * Changes only the live figures; status, size and hasError change only through updateFromItem.
     */
    public void updateFromReport(Context context, DownloadReport report) {
        etaText = report.etaText;
        progress = report.progress;
        // An empty partProgress falls back to "0/<partCount>". An empty speedText falls back to speed
        // formatted as a speed.
        partProgress = TextUtils.isEmpty(report.partProgress) ? "0/" + partCount : report.partProgress;
        speedText = TextUtils.isEmpty(report.speedText) ? FormatUtils.formatSpeed(context, report.speed) : report.speedText;
    }

    public void updateFromItem(DownloadItem item) {
        hasError = item.hasError();
        name = item.getFullFileName();
        label = item.getOriginalName();
        status = item.getState();
        size = item.getSize();
        canResume = item.isSegmented();
        partCount = item.getChunks().size();

        // States 5 to 8 force progress to 100; state 3 keeps the previous value, such as the last
        // report's; any other state takes the item's own progress.
        if (status == 7 ||
                status == 6 ||
                status == 8 ||
                status == 5)
            progress = 100;
        else if (status != 3)
            progress = item.getProgress();
    }

    @Override
    public int compareTo(Object o) {
        return compareByValue((ProgressEntry) o);
    }
}
