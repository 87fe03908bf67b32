package com.daltano.materialpreference;

import android.content.Context;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.PreferenceGroup;
import android.util.AttributeSet;

import com.daltano.wdm.R;

/**
 * Base of the material preferences. It can hold children so that a PreferenceScreen (a subclass)
 * can carry its own page in the same XML tree; plain preferences simply have none.
 */
public class Preference extends PreferenceGroup {

    /**
     * Click listener that receives this package's Preference type.
     */
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.preferenceStyle,
                android.R.attr.preferenceStyle));
    }

    public Preference(Context context) {
        this(context, null);
    }

    // A null listener removes the click handling, so the row falls back to the tree click.
    public void setOnPreferenceClickListener(final OnPreferenceClickListener listener) {
        setOnPreferenceClickListener(listener == null ? null : new android.support.v7.preference.Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(android.support.v7.preference.Preference preference) {
                return listener.onPreferenceClick((Preference) preference);
            }
        });
    }
}
