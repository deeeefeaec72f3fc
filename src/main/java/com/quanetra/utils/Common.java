package com.quanetra.utils;

import android.content.Context;

public class Common {

    /**
     * Density-independent pixels to device pixels, rounded to the nearest pixel.
     */
    public static int convertDpToPixel(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * null becomes "".
     */
    public static String getNullSafeString(String value) {
        return value == null ? "" : value;
    }
}
