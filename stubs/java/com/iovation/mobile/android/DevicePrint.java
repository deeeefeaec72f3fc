// Stand-in for iovation DevicePrint (device fingerprinting; not served): the "blackbox" is a Base64 string built
// from the device's properties.
package com.iovation.mobile.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;

public final class DevicePrint {
    private DevicePrint() {
    }

    /** The stand-in collects nothing in the background, so there is nothing to start. */
    public static void start(Context context) {
    }

    public static String getBlackbox(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String print = "android;" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE + ";"
                + context.getPackageName() + ";" + androidId + ";" + System.currentTimeMillis();
        return Base64.encodeToString(print.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
