/*
 * Same bounding as the card, applied to a plain frame layout: optional pixel limits from XML cap
 * the width and height specs before the normal frame measurement runs.
 */
package com.daltano.wdm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daltano.wdm.R;

public class BoundedFrameLayout extends FrameLayout {

    /**
     * A positive value caps the measured width; it can only be set through the styled attributes
     * in the two-argument constructor.
     */
    private int maxWidth = 0;   // == 0: no restriction
    private int maxHeight = 0;  // == 0: no restriction

    public BoundedFrameLayout(Context context) {
        super(context);
    }

    public BoundedFrameLayout(Context context, AttributeSet attr) {
        super(context, attr);

        // The TypedArray must be recycled after reading, which happens right after both values are
        // taken.
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.BoundedView);

        maxWidth = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
        maxHeight = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY 500 with a limit of 300 becomes EXACTLY 300, while a limit of 800 leaves the
        // spec alone, since the limit only ever shrinks.
        if (maxWidth > 0 && maxWidth < width) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (maxHeight > 0 && maxHeight < height) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
