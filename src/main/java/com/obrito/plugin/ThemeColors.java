/*
 * Maps PluginConfig color keys onto Android views and color state lists. Most lookups go through
 * resolveColor, which tries a given key, then a shared fallback key such as "font_color" or
 * "button_color", then a fixed color, so callers can pass an empty key to get the theme default.
 * Button and switch helpers pair an enabled or checked color with a disabled one in two-entry
 * state lists whose order must match the state arrays. The span helpers recolor text and make part
 * or all of it clickable.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TintableCompoundButton;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

public class ThemeColors {
    /**
     * Enabled first, then not enabled; every color array built against this list is {enabled,
     * disabled}.
     */
    public static final int[][] enabledStateList = {{android.R.attr.state_enabled},
            {-android.R.attr.state_enabled}};
    /**
     * Checked first, then an empty state set that matches anything else, so the second color
     * applies whenever the view is unchecked.
     */
    private static final int[][] checkedStateList = {{android.R.attr.state_checked}, new int[]{}};

    public static int getDisabledColor() {
        return lookupColor("button_disabled_color", Color.GRAY);
    }

    /**
     * A key missing from config falls to "font_color", and to black when that is missing too.
     */
    public static int resolveFontColor(String colorKey) {
         return resolveColor(colorKey, "font_color", Color.BLACK);
    }
    /**
     * Tries colorKey, then fallbackKey, then defaultColor. An empty key is skipped rather than
     * looked up.
     */
    public static Integer resolveColor(String colorKey,String fallbackKey, int defaultColor) {
        Integer color = TextUtils.isEmpty(colorKey)?null:PluginConfig.getInstance().getColor(colorKey);
        if(color != null)
            return color;
        color = TextUtils.isEmpty(fallbackKey)?null:PluginConfig.getInstance().getColor(fallbackKey);
        // The int default is boxed as the last resort, so the result is never null.
        return color != null?color:defaultColor;
    }

    /**
     * Unlike resolveFontColor there is no caller key, only "font_color" and then black.
     */
    public static int getFontColor() {
        Integer color = PluginConfig.getInstance().getColor("font_color");
        return color != null?color:Color.BLACK;
    }

    public static int getLinkColor() {
        return PluginConfig.getInstance().getColor("link_color", Color.BLUE);
    }

    public static Integer resolveLinkColor(String colorKey) {
        return resolveColor(colorKey, "link_color", Color.BLUE);
    }

    public static int resolveButtonColor(String colorKey) {
        return resolveColor(colorKey, "button_color", Color.GRAY);
    }

    public static void applyBackgroundColor(View view, String colorKey) {
        // A missing key gives light gray.
        int color = lookupColor(colorKey,Color.LTGRAY);
        view.setBackgroundColor(color);
    }

    public static int getThemeColor() {
        return PluginConfig.getInstance().getBackgroundColor();
    }

    /**
     * Hands the default to PluginConfig's two-argument getColor, so there is no fallback key in
     * between.
     */
    private static Integer lookupColor(String colorKey,int defColor) {
        return PluginConfig.getInstance().getColor(colorKey,defColor);
    }

    public static void applyLinkColor(TextView view) {
        // The same key is passed twice, so this is one lookup of "link_color" and then blue.
        view.setTextColor(resolveColor("link_color", "link_color", Color.BLUE));
    }

    public static void applyLinkColor(TextView view, String colorKey) {
        view.setTextColor(resolveLinkColor(colorKey));
    }

    public static void applyFontColor(TextView view) {
        view.setTextColor(resolveColor("font_color", "font_color", Color.BLACK));
    }

    public static void applyFontColor(TextView view, String colorKey) {
        view.setTextColor(resolveFontColor(colorKey));
    }

    public static void applyButtonColors(AppCompatButton button, String colorKey, String fontColorKey) {
        applyButtonColorsWithKeys(button, colorKey, fontColorKey,
                "button_color", "button_font_color");
    }

    /**
     * Background tint: colorKey, then defColorKey, then red when enabled; "button_disabled_color"
     * or gray when disabled. Text: fontColorKey, then defFontColorKey, then white when enabled;
     * "button_disabled_font_color" or black when disabled.
     */
    public static void applyButtonColorsWithKeys(AppCompatButton button, String colorKey, String fontColorKey,
                                                 String defColorKey, String defFontColorKey) {
        int defEnabledColor = Color.RED;
        int defDisabledColor = Color.GRAY;
        Integer buttonColor = resolveColor(colorKey, defColorKey, defEnabledColor);
        Integer disColor = resolveColor("button_disabled_color","button_disabled_color",defDisabledColor);
        ColorStateList colorStateList = new ColorStateList(enabledStateList,
                new int[]{buttonColor, disColor});

        int defEnabledFontColor = Color.WHITE;
        int defDisabledFontColor = Color.BLACK;
        ColorStateList fontColorStateList = buildButtonColorStateList(fontColorKey, defFontColorKey,
                "button_disabled_font_color", "button_disabled_font_color", defEnabledFontColor, defDisabledFontColor);

        ViewCompat.setBackgroundTintList(button, colorStateList);
        button.setTextColor(fontColorStateList);
    }

    /**
     * Resolves each of the two colors through its own key chain and packs them in enabledStateList
     * order.
     */
    private static ColorStateList buildButtonColorStateList(String colorKey, String defColorKey, String disColorKey,
                                                            String defDisColorKey, int defEnabledColor, int defDisabledColor) {
        Integer enabledFontColor = resolveColor(colorKey, defColorKey, defEnabledColor);
        Integer disabledFontColor = resolveColor(disColorKey, defDisColorKey, defDisabledColor);

        return new ColorStateList(enabledStateList,
                new int[]{enabledFontColor, disabledFontColor});
    }

    /**
     * Same as applyButtonColors but with the secondary "_sec" fallback keys.
     */
    public static void applySecondaryButtonColors(AppCompatButton button, String colorKey, String fontColorKey) {
        applyButtonColorsWithKeys(button, colorKey, fontColorKey,
                "button_color_sec", "button_font_color_sec");
    }

    /**
     * Below API 23 (Marshmallow) the tint is left unchanged.
     */
    public static void applyButtonTint(TintableCompoundButton tintable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tintable.setSupportButtonTintList(getButtonColorStateList());
        }
    }

    /**
     * Disabled default here is dark gray, while getDisabledColor defaults to gray.
     */
    public static ColorStateList getButtonColorStateList() {
        int enabledColor = lookupColor("button_color",Color.RED);
        int disabledColor = lookupColor("button_disabled_color",Color.DKGRAY);

        return new ColorStateList(enabledStateList,
                new int[]{enabledColor, disabledColor});
    }

    public static ColorStateList getButtonColorStateList(final String colorKey) {
        int defaultEnabledColor = Color.RED;
        int enabledColor = resolveColor(colorKey,"button_color",defaultEnabledColor);
        int disabledColor = lookupColor("button_disabled_color",Color.DKGRAY);

        return new ColorStateList(enabledStateList,
                new int[]{enabledColor, disabledColor});
    }

    /**
     * Filters the view's background with the sypi_progressBar color resource. mutate gives this
     * view its own drawable state so views sharing the drawable keep their look; any exception,
     * such as a view with no background, is swallowed and the view stays as it was.
     */
    public static void applyProgressTint(View view, Context context) {
        try {
            int tintColor = context.getResources().getColor(R.color.sypi_progressBar);
            Drawable progressBg = view.getBackground().mutate();
            progressBg.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Throwable ignore) {
            //no-op
        }
    }

    /**
     * The track uses the resolved button color when checked and the disabled color otherwise; the
     * thumb uses both colors passed through ColorShades.shade with factor 0.8.
     */
    public static void applySwitchTint(SwitchCompat switchCompat, String colorKey) {
        int enabledColor = resolveColor(colorKey,"button_color",Color.RED);
        int disabledColor = lookupColor("button_disabled_color",Color.DKGRAY);

        int enabledThumbColor = ColorShades.shade(enabledColor, 0.8f);
        int disabledThumbColor = ColorShades.shade(disabledColor, 0.8f);

        switchCompat.setTrackTintList(new ColorStateList(checkedStateList, new int[]{
                enabledColor, disabledColor}));

        switchCompat.setThumbTintList(new ColorStateList(checkedStateList, new int[]{
                enabledThumbColor, disabledThumbColor}));
    }

    /**
     * Colors all of text with textColor, then makes the first occurrence of underlinedText
     * clickable in linkColor, e.g. "Read the terms" with "terms" covers indices 9 to 14. Empty
     * input or no match leaves the view untouched.
     */
    public static void applyClickableSpan(TextView textView, ClickableSpan clickableSpan,
                                          String text,
                                          String underlinedText,
                                          int textColor,
                                          int linkColor) {

        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(underlinedText))
            return;
        int index = text.indexOf(underlinedText);
        if (index < 0) return;
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new ForegroundColorSpan(textColor),
                0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(clickableSpan, index, index + underlinedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(linkColor), index, index + underlinedText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb, TextView.BufferType.SPANNABLE);

    }

    /**
     * Makes the entire text one clickable span in foregroundColor; empty text leaves the view
     * untouched.
     */
    public static void applyClickableSpan(TextView textView,
                                          ClickableSpan clickableSpan,
                                          String text,
                                          int foregroundColor) {

        if (TextUtils.isEmpty(text))
            return;
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new ForegroundColorSpan(foregroundColor),
                0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(clickableSpan, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb, TextView.BufferType.SPANNABLE);

    }
}
