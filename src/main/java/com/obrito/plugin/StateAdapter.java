/*
 * Backs a spinner of state names. Index 0 always holds a fixed "State" entry used as a hint. That
 * entry is drawn in the theme's textColorHint, or light gray if none resolves. Every other row
 * uses the theme font color. Both the closed view and the dropdown use the same binding, and all
 * access to the list is synchronized on the list itself.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StateAdapter extends BaseAdapter {
    private final List<String> items = new ArrayList<>();
    private LayoutInflater inflater;
    private final int defaultTextColor = Color.LTGRAY;
    private ColorStateList textColor = null;


    public StateAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Looks up the theme's hint color and resets any earlier one first. Any failure is swallowed
     * and leaves the light-gray default. This includes a missing getColorStateList(int, Theme) on
     * platforms older than API 23, where the error is caught as a Throwable.
     */
    public void loadHintColor(Context context) {
        this.textColor = null;
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            if (theme.resolveAttribute(android.R.attr.textColorHint, typedValue, true)) {
                this.textColor = context.getResources().getColorStateList(typedValue.resourceId, theme);
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    public void setItems(List<String> items) {
        synchronized (this.items) {
            this.items.clear();
            // The hint goes first, so each caller item moves down one index. For example, ["Ohio",
            // "Utah"] puts Utah at index 2.
            this.items.add("State");
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        synchronized (items) {
            return items.size();
        }
    }

    public String getItemAt(int pos) {
        synchronized (items) {
            // An out-of-range position returns null instead of throwing.
            return (pos >= 0 && pos < items.size()) ? items.get(pos) : null;
        }
    }

    public int indexOf(String item) {
        // A null or empty name returns -1. Otherwise the first case-insensitive match wins, so
        // "state" finds the hint at index 0.
        if (TextUtils.isEmpty(item))
            return -1;
        synchronized (items) {
            int count = items.size();
            for (int i = 0; i < count; i++)
                if (item.compareToIgnoreCase(items.get(i)) == 0)
                    return i;
        }
        return -1;
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the row id.
        return pos;
    }

    @Override
    public Object getItem(int pos) {
        return getItemAt(pos);
    }

    private void bindView(int pos, View view) {
        String item = getItemAt(pos);
        TextView textView = (TextView) view;
        // Only index 0 gets the hint color.
        if (pos == 0) {
            if(this.textColor != null) {
                textView.setTextColor(this.textColor);
            } else {
                textView.setTextColor(defaultTextColor);
            }
        }
        else
            ThemeColors.applyFontColor(textView);
        textView.setText(item);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // The collapsed and dropdown rows use different layouts. Both must have a TextView as
        // their root, because bindView casts the view.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.sypi_item_state_displayed, parent, false);
        bindView(pos, convertView);
        return convertView;
    }

    @Override
    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.sypi_item_state_dropdown, parent, false);
        bindView(pos, convertView);
        return convertView;
    }
}
