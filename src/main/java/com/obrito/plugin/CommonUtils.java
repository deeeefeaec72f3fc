/*
 * Static helpers for hiding the soft keyboard, checking for Google Play services, parsing numbers
 * leniently so that bad input gives null instead of throwing, and testing strings for equality
 * while rejecting empty ones.
 */
package com.obrito.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Matches every character other than a minus sign, a dot or a digit.
     */
    static Pattern nonNumericPattern = Pattern.compile("[^-.\\d]");

    /**
     * Uses the window of the activity's focused view when there is one, otherwise the given view's
     * window; a non-Activity context has no focus to ask about.
     */
    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (ctx instanceof Activity) {
            View focusedView = ((Activity) ctx).getCurrentFocus();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Reads the fallback text from a string resource in the session's current context and hands it
     * to JsonTool.getString as the default for key.
     */
    @Deprecated
    @NonNull
    public static String getStringOrDefault(@Nullable JsonObject object, @NonNull String key, @StringRes int defId) {
        Context ctx = AppSession.getInstance().getCurrentContext();
        String def = ctx.getString(defId);
        return JsonTool.getString(object, key, def);
    }

    public static void hideKeyboard() {
        hideKeyboard(null);
    }

    /**
     * Does nothing without a current activity; with no focused view and a null view, nothing is
     * hidden.
     */
    public static void hideKeyboard(View view) {
        Activity activity = AppSession.getCurrentActivity();
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } else if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean canUseGoogleServices(Context context) {
        return isJellyBeanOrLater() && isGooglePlayServicesAvailable(context);
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Null, empty or non-integer text gives null, e.g. "12" gives 12 while "12.5" gives null.
     */
    public static Integer parseIntOrNull(String text) {
        if (TextUtils.isEmpty(text)) return null;
        Integer res = null;
        try {
            res = Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
        }
        return res;
    }

    public static Double parseDoubleOrNull(String text) {
        if (TextUtils.isEmpty(text)) return null;
        Double res = null;
        try {
            res = Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
        }
        return res;
    }

    /**
     * Removes what the pattern matches and then parses, e.g. "$1,234.50" becomes "1234.50" and
     * yields 1234.5. Any failure, including null text or a leftover such as "1-2", gives null.
     */
    public static Double parseDoubleStripped(String text) {
        Double res = null;
        try {
            Matcher matcher = nonNumericPattern.matcher(text);
            text = matcher.replaceAll("");
            res = Double.parseDouble(text);
        } catch (Throwable ignored) {
        }
        return res;
    }

    /**
     * Two empty or null strings are not equal here; otherwise the match is exact and
     * case-sensitive.
     */
    public static boolean equalsNonEmpty(String s1, String s2) {
        return !TextUtils.isEmpty(s1) && !TextUtils.isEmpty(s2) && (s1.compareTo(s2) == 0);
    }
}
