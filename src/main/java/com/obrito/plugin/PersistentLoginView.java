/*
 * Shows the two-page persistent-login tutorial. It inflates a layout holding a pager container and
 * a circle indicator, gives the pager a TutorialPagerAdapter, and moves the indicator to each page
 * as it is selected. Attaching the view to a window marks the tutorial complete in
 * LoginPreferences, so the flag is set once the tutorial is shown rather than when it is finished.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obrito.plugin.widget.CircleIndicator;
import com.obrito.plugin.widget.PagerContainer;

public class PersistentLoginView
    extends LinearLayout {

    private PagerContainer pagerContainer;
    private ViewPager pager;
    private CircleIndicator indicator;
    private TutorialPagerAdapter adapter;

    public PersistentLoginView(final Context context) {
        super(context);

        setupViews();
    }

    private void setupViews() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        final View view = inflater.inflate(R.layout.sypi_persistent_tutorial, this, true);
        pagerContainer = (PagerContainer) view.findViewById(R.id.pagerContainer);
        indicator = (CircleIndicator) view.findViewById(R.id.pageIndicator);

        adapter = new TutorialPagerAdapter();
        pager = pagerContainer.getViewPager();
        pager.setAdapter(adapter);
        // With two pages, one offscreen page keeps both built.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(pageListener);
        pager.setPageMargin(0);

        // Matches the adapter's two pages.
        indicator.setCount(2);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        LoginPreferences.setTutorialComplete(true);
    }

    /**
     * Only selection is handled, e.g. swiping to the second page calls setCurrentPage(1); scroll
     * callbacks are ignored.
     */
    final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            indicator.setCurrentPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffset2) {
        }
    };
}
