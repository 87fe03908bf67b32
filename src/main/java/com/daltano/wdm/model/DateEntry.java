/*
 * Row model for a scheduled queue entry, filled from a DownloadQueue and sorted by the sortMode
 * inherited from DownloadEntry. bindFields copies the display fields, and the constructor then
 * adds the id, the date and either the task id or the queue id. compareTo casts its argument to
 * DateEntry, so only DateEntry rows can be compared.
 */
package com.daltano.wdm.model;

import com.daltano.wdm.core.model.DownloadQueue;

import java.text.DateFormat;
import java.util.Date;

public class DateEntry extends DownloadEntry implements Comparable {

    public String formattedDate, formattedTime;
    public Date date;
    public long timestamp;
    public int pauseSeconds, taskId, queueId;
    public boolean enabled;

    /**
     * bindFields runs first. Only one of taskId or queueId is filled, depending on whether the
     * queue has a task; the other stays 0.
     */
    public DateEntry(DateFormat format, DownloadQueue queue) {
        bindFields(format, queue);
        downloadId = queue.getId();
        date = queue.getDate();
        pauseSeconds = queue.getPauseSeconds();
        if (queue.getItem() != null)
            taskId = queue.getItem().getId();
        else
            queueId = queue.getQueue().getId();
    }

    // 1-2: by name, 3-4: by date, 5-6: by timestamp
    public int compareByField(DateEntry another) {
        // Each pair of modes returns the same ascending result here; modes outside 1-6 leave 0, so
        // every pair ties.
        int result = 0;
        switch (sortMode) {
            case 1:
            case 2:
                result = name.compareTo(another.name);
                break;
            case 3:
            case 4:
                result = date.compareTo(another.date);
                break;
            case 5:
            case 6:
                // Compares instead of subtracting, so large timestamps cannot overflow; 5 against
                // 9 gives -1.
                if (timestamp < another.timestamp)
                    result = -1;
                else if (timestamp != another.timestamp)
                    result = 1;
                break;
        }
        return result;
    }

    public void bindFields(DateFormat df, DownloadQueue queue) {
        label = queue.getLabel();
        name = queue.getItem() != null ? queue.getItem().getFullFileName() : queue.getQueue().getName();
        enabled = queue.isActive();
        timestamp = queue.getWhen();
        // The date text uses the default date format, while the time text uses the format passed
        // in.
        formattedDate = DateFormat.getDateInstance().format(new Date(timestamp));
        formattedTime = df.format(new Date(timestamp));
        pauseSeconds = queue.getPauseSeconds();
    }

    @Override
    public int compareTo(Object o) {
        return compareByField((DateEntry) o);
    }
}
