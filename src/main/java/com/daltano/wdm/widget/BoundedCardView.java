/*
 * Caps the size a card may take during layout at a limit read from XML attributes, with 0 meaning
 * no limit. The constructor that takes an AttributeSet loads both limits once, and onMeasure uses
 * them on every measure pass.
 */
package com.daltano.wdm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.daltano.wdm.R;

/**
 * Custom {@link CardView} with enforced maximum dimensions property.
 */
public class BoundedCardView extends CardView {
    /**
     * Limit in pixels; stays 0 when the view is built in code, because only the AttributeSet
     * constructor reads it.
     */
    private int maxWidth = 0;   // == 0: no restriction
    private int maxHeight = 0;  // == 0: no restriction

    public BoundedCardView(Context context) {
        super(context);
    }

    public BoundedCardView(Context context, AttributeSet attr) {
        super(context, attr);

        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.BoundedView);

        // The attribute gives a dimension; getDimensionPixelSize converts it to whole pixels, and
        // 0 is used when it is absent.
        maxWidth = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
        maxHeight = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The spec size is replaced only when the limit is smaller, and the parent's mode is kept,
        // so AT_MOST 1080 with a limit of 600 becomes AT_MOST 600. A spec size of 0 never passes
        // this test, so it is left as it is.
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
