/*
 * Frame layout that hands out one ViewPager: the first ViewPager child it finds, or else a new one
 * it adds to fill the frame. The result is cached after the first call.
 */
package com.obrito.plugin.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that holds one ViewPager: the one declared inside it in XML, or one it makes itself.
 */
public class PagerContainer extends FrameLayout {

    private ViewPager pager = null;

    public PagerContainer(Context context) {
        super(context);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPager getViewPager() {
        // Once pager is set, children added or removed later are not looked at again.
        if (pager == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ViewPager) {
                    pager = (ViewPager) child;
                    return pager;
                }
            }
            pager = new ViewPager(getContext());
            addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return pager;
    }
}
