/*
 * Checked exception that carries only a message, kept by @Keep through code shrinking.
 */
package com.daltano.wdm.core.report.exceptions;

import android.support.annotation.Keep;

@Keep
public class DownloadAllocationException extends Exception {
    public DownloadAllocationException(String message) {
        super(message);
    }
}
