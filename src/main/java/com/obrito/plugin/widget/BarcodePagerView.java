/*
 * ViewPager over a list of {data, format} pairs, where each page is a BarcodeImageView drawn from
 * its pair. setBarcode only replaces the list; refresh or clear notifies the adapter, which then
 * rebuilds every page.
 */
package com.obrito.plugin.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the card's barcodes: the card data first and, when there is one, the partner
 * (rewards) id as a second page. Without an exact height it takes a default of 160dp.
 */
public class BarcodePagerView extends ViewPager {

    /**
     * Each entry is {data, format}, and the card pair always sits at index 0.
     */
    private final List<String[]> barcodes = new ArrayList<>();

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return barcodes.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is built for each position; pages are never recycled.
            String[] barcode = barcodes.get(position);
            BarcodeImageView page = new BarcodeImageView(container.getContext());
            page.setBarcode(barcode[0], barcode[1]);
            // LayoutParams here resolves to ViewPager's own class, which the pager needs for its
            // children.
            container.addView(page, new LayoutParams());
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // POSITION_NONE makes the pager drop each current page on notifyDataSetChanged and call
        // instantiateItem again.
        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on every refresh.
            return POSITION_NONE;
        }
    };

    public BarcodePagerView(Context context) {
        super(context);
        setAdapter(adapter);
    }

    public BarcodePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    /**
     * Takes effect on the next refresh().
     */
    public void setBarcode(String data, String type, String partnerData, String partnerType) {
        barcodes.clear();
        barcodes.add(new String[] { data, type });
        // An empty or null partner value gives a one-page pager. The card pair is added even when
        // its data is empty, and that page then shows nothing.
        if (!TextUtils.isEmpty(partnerData)) {
            barcodes.add(new String[] { partnerData, partnerType });
        }
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void clear() {
        barcodes.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A wrap_content-style AT_MOST or UNSPECIFIED height becomes exactly 160dp, which is 320
        // px at density 2.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = (int) (160 * getResources().getDisplayMetrics().density);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
