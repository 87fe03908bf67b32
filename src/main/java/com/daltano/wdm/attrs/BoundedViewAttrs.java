package com.daltano.wdm.attrs;

import com.daltano.wdm.R;

/**
 * Styleable of the bounded views: index 0 is the height limit, index 1 the width limit.
 */
public final class BoundedViewAttrs {

    public static final int[] BoundedView = R.styleable.BoundedView;

    private BoundedViewAttrs() {
    }
}
