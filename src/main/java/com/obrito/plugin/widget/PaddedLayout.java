package com.obrito.plugin.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * Scrolling screen container of the apply flow. Subclasses inflate their single content child into
 * it and set its padding.
 */
public class PaddedLayout extends NestedScrollView {

    public PaddedLayout(Context context) {
        super(context);
    }

    public PaddedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
