/*
 * IOException subclass whose message comes from an app string resource, so a Context is needed to
 * throw it.
 */
package com.daltano.wdm.core.report.exceptions;

import android.content.Context;

import com.daltano.wdm.R;

import java.io.IOException;

public class PermissionDeniedException extends IOException {
    public PermissionDeniedException(Context context) {
        super(context.getString(R.string.permission_denial_runtime));
    }
}
