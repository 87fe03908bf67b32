package com.daltano.materialpreference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;

/**
 * Status row whose icon shows a state (ok, problem) in a tint of its own.
 */
public class IndicatorPreference extends Preference {

    private Drawable drawable;
    private Integer tint;

    public IndicatorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(Drawable drawable) {
        // Wrapped on a mutated copy, so tinting never changes the shared drawable.
        this.drawable = drawable == null ? null : DrawableCompat.wrap(drawable.mutate());
        applyIndicator();
    }

    public void setTint(int color) {
        tint = color;
        applyIndicator();
    }

    private void applyIndicator() {
        if (drawable != null && tint != null) DrawableCompat.setTint(drawable, tint);
        setIcon(drawable);
    }
}
