/*
 * Supplies the two tutorial pages to a ViewPager. Position 0 builds a TutorialPageOneView and any
 * other position a TutorialPageTwoView, each added to the pager at full size. The latest view
 * built for each position is kept in pageViews, whose length fixes the page count and lets
 * getItemPosition map a view back to its index.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TutorialPagerAdapter
    extends PagerAdapter {

    /**
     * One slot per page; the array length is the page count, so adding a page needs a slot and a
     * branch in instantiateItem.
     */
    private final View[] pageViews = new View[2];

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LinearLayout container;
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final Context context = collection.getContext();

        if (position == 0) {
            container = new TutorialPageOneView(context);
        } else {
            container = new TutorialPageTwoView(context);
        }

        pageViews[position] = container;
        collection.addView(container, params);

        return container;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's key object is its view, so identity comparison is enough.
        return (View) object == view;
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < pageViews.length; i++) {
            if (pageViews[i] == object) {
                return i;
            }
        }
        // An object that is not in the array keeps its position.
        return POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        return pageViews.length;
    }
}
