/*
 * A text view that fades in each time its text changes. The fade is loaded once when the view is
 * built, and setText starts it only when the new text differs from what was shown before.
 */
package com.daltano.wdm.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.daltano.wdm.R;

public class SmoothTextView extends AppCompatTextView {

    /**
     * Null until initAnimation runs after the super constructor.
     */
    private Animation fadeInAnimation;

    public SmoothTextView(Context context) {
        super(context);
        initAnimation();
    }

    public SmoothTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    public SmoothTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimation();
    }

    private void initAnimation() {
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null is treated as empty text, so the comparison below always has a string.
        if (text == null) text = "";

        // The old text is captured before super.setText replaces it.
        String previousText = String.valueOf(getText());

        super.setText(text, type);
        // The null check covers calls made by the TextView constructor before initAnimation runs.
        // Setting the same text again does not restart the fade.
        if (fadeInAnimation != null && !text.toString().equals(previousText))
            startAnimation(fadeInAnimation);
    }
}
