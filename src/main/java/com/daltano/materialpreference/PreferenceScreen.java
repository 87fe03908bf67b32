package com.daltano.materialpreference;

import android.content.Context;
import android.support.v4.content.res.TypedArrayUtils;
import android.util.AttributeSet;

import com.daltano.wdm.R;

/**
 * A row that opens its children as a page of their own. The click goes through the hosting
 * fragment to its activity (PreferenceActivityMaterial), which shows a new fragment rooted at this key.
 */
public class PreferenceScreen extends Preference {

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs, TypedArrayUtils.getAttr(context, R.attr.preferenceScreenStyle,
                android.R.attr.preferenceScreenStyle));
    }

    // The children are shown on their own page, never inline in the parent list.
    @Override
    protected boolean isOnSameScreenAsChildren() {
        return false;
    }
}
