/*
 * Static helpers for a permission check, which passes when either the calling process or this app
 * holds the permission, and for Base64 text encoding.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

/**
 * Permission and encoding helpers for the device data collectors.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static boolean checkPermission(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String encodeBytes(byte[] bytes) {
        // NO_WRAP keeps the whole encoding on one line, with no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
