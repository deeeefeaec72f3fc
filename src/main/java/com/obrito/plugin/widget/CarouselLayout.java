/*
 * Horizontal scroll view whose one LinearLayout strip holds a view per adapter item, rebuilt from
 * scratch whenever the adapter reports a change. Selecting a page sets child alpha and posts a
 * scroll that centres it. Only selectView tells listeners; a rebuild resets the selection to 0
 * silently.
 */
package com.obrito.plugin.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of the adapter's views. The selected one is drawn opaque and scrolled to the
 * middle, the others are dimmed; listeners hear the selected position.
 */
public class CarouselLayout extends HorizontalScrollView {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    /**
     * A HorizontalScrollView takes a single child, so every page goes into this strip.
     */
    private final LinearLayout strip;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private BaseAdapter adapter = null;
    private int selected = 0;

    /**
     * Both notifications rebuild the whole strip.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public CarouselLayout(Context context) {
        this(context, null);
    }

    public CarouselLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(BaseAdapter adapter) {
        // The old adapter is unregistered so its changes stop rebuilding this strip; the new
        // adapter must not be null.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        rebuild();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Selects the page that shows the given view; a view that is not a page is ignored.
     */
    public void selectView(View view) {
        int position = strip.indexOfChild(view);
        if (position < 0) {
            return;
        }
        select(position);
        // Iterates over a copy, so a listener may add listeners during the callback.
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(position);
        }
    }

    private void rebuild() {
        strip.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        float density = getResources().getDisplayMetrics().density;
        int margin = (int) (8 * density);
        for (int i = 0; i < count; i++) {
            // getView always gets a null convertView, so no view is reused.
            View page = adapter.getView(i, null, strip);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (160 * density), (int) (100 * density));
            params.setMargins(margin, margin, margin, margin);
            strip.addView(page, params);
        }
        select(0);
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setAlpha(i == selected ? 1f : 0.5f);
        }
        // Posted because child positions are known only after layout, which has not run yet right
        // after a rebuild.
        post(new Runnable() {
            @Override
            public void run() {
                View page = strip.getChildAt(selected);
                if (page != null) {
                    // This scroll x puts the page centre at the viewport centre: left 400, width
                    // 320 and viewport 1080 give 400 + 160 − 540 = 20.
                    smoothScrollTo(page.getLeft() + page.getWidth() / 2 - getWidth() / 2, 0);
                }
            }
        });
    }
}
