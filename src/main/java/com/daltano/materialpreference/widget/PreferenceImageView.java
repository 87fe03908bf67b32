/*
 * An ImageView that caps its measured width and height at maximums read from the
 * PreferenceImageView styleable attributes or set later in code. The setters store each cap in a
 * field and also pass it to ImageView, and the getters return those fields. onMeasure reads the
 * caps through the getters and turns loose measure specs into AT_MOST specs no larger than the
 * cap. Integer.MAX_VALUE means no cap.
 */
package com.daltano.materialpreference.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.daltano.wdm.R;

public class PreferenceImageView extends android.widget.ImageView {

    /**
     * Integer.MAX_VALUE means there is no cap. onMeasure checks for this value and then leaves the
     * spec as it is.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public PreferenceImageView(Context context) {
        this(context, null);
    }

    public PreferenceImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // When the maxWidth or maxHeight attribute is absent, the default Integer.MAX_VALUE is
        // used, so that side has no cap. The TypedArray is recycled as soon as both values are
        // read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceImageView, defStyleAttr, 0);
        setMaxWidth(a.getDimensionPixelSize(R.styleable.PreferenceImageView_maxWidth, Integer.MAX_VALUE));
        setMaxHeight(a.getDimensionPixelSize(R.styleable.PreferenceImageView_maxHeight, Integer.MAX_VALUE));
        a.recycle();
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only AT_MOST and UNSPECIFIED specs are capped to the max size
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.UNSPECIFIED) {
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int maxWidth = getMaxWidth();
            // EXACTLY specs are never changed. With a cap of 48px, AT_MOST 100 becomes AT_MOST 48,
            // AT_MOST 30 stays as it is because it is already tighter, and UNSPECIFIED becomes
            // AT_MOST 48.
            if (maxWidth != Integer.MAX_VALUE && (maxWidth < widthSpecSize || widthSpecMode == MeasureSpec.UNSPECIFIED))
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            int maxHeight = getMaxHeight();
            if (maxHeight != Integer.MAX_VALUE && (maxHeight < heightSpecSize || heightSpecMode == MeasureSpec.UNSPECIFIED))
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        // ImageView measures with the specs as they now stand, so its own sizing rules apply
        // inside the narrowed limits.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        // Writing the field first means getMaxHeight, and so onMeasure, returns the new value.
        // ImageView also gets the value for its own adjustViewBounds limits.
        this.maxHeight = maxHeight;
        super.setMaxHeight(maxHeight);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        super.setMaxWidth(maxWidth);
    }
}
