/*
 * Row carrying an item's id, name, URL and size text, with the content length formatted by
 * Android's Formatter in units suited to the context's locale.
 */
package com.daltano.wdm.model;

import android.content.Context;
import android.text.format.Formatter;

import com.daltano.wdm.core.model.DownloadItem;

public class SizedEntry extends DownloadEntry {
    public String sizeText, sourceUrl;

    public SizedEntry(final Context context, final DownloadItem item) {
        downloadId = item.getId();
        name = item.getName();
        sourceUrl = item.getUrl();
        sizeText = Formatter.formatFileSize(context, item.getContentLength());
    }

}
