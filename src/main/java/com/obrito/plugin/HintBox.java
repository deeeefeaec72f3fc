/*
 * A padded vertical box with a title above a content text. The text is looked up in PluginConfig
 * by key through HintContent, so the box shows whatever the config holds when setContent runs. The
 * background colour is taken from ThemeColors once, in the constructor.
 */
package com.obrito.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a hint: a title and a text read from PluginConfig.
 */
public class HintBox extends LinearLayout {

    /**
     * What a hint box shows: its title, and the PluginConfig key of its text.
     */
    public static class HintContent {
        private String title = "";
        private String contentKey = null;

        public void setHint(String title, String contentConfigKey) {
            this.title = title;
            this.contentKey = contentConfigKey;
        }

        public String getTitle() {
            return title;
        }

        /** The text, read from PluginConfig when asked. */
        public String getContent() {
            // The text is read from the config on every call rather than stored, so the config
            // must be loaded by then.
            return PluginConfig.getInstance().getString(contentKey);
        }
    }

    private final TextView titleView;
    private final TextView contentView;

    public HintBox(Context context) {
        // Both shorter constructors go through the AttributeSet one, so the child views exist
        // before setContent uses them.
        this(context, (AttributeSet) null);
    }

    public HintBox(Context context, HintContent content) {
        this(context, (AttributeSet) null);
        setContent(content);
    }

    public HintBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(ThemeColors.getThemeColor());

        titleView = new TextView(context);
        titleView.setTextSize(18);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentView = new TextView(context);
        // Half the outer padding separates the content from the title; at density 2.0 that is 32px
        // of outer padding and a 16px gap.
        contentView.setPadding(0, padding / 2, 0, 0);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Expects non-null content; the font colour is applied after the text is set.
     */
    public void setContent(HintContent content) {
        titleView.setText(content.getTitle());
        contentView.setText(content.getContent());
        ThemeColors.applyFontColor(titleView);
        ThemeColors.applyFontColor(contentView);
    }
}
