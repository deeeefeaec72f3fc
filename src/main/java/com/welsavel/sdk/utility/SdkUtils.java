/*
 * Collects static helpers for the SDK. They cover string checks and joins, connectivity and thread
 * checks, PackageManager lookups of the app's own permissions, services and receivers, logging or
 * throwing on errors, closing resources, storing doubles in SharedPreferences, and reading the app
 * version. The logOrThrow methods share one switch, throwOnErrors, that decides whether they throw
 * or only log.
 */
package com.welsavel.sdk.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.welsavel.sdk.WelsavelSdk;

import java.io.Closeable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small helpers of the SDK: text, connectivity, manifest checks and prefs doubles.
 */
public final class SdkUtils {

    /**
     * The log tag for failed package lookups and failed closes.
     */
    private static final String TAG = "SdkUtils";

    /**
     * When true, logOrThrow* throw instead of logging an error.
     */
    private static volatile boolean throwOnErrors = false;

    private SdkUtils() {
    }

    /**
     * The flag is volatile, so a change made on one thread is seen by later calls on any thread;
     * it affects only the two logOrThrow methods.
     */
    public static void setThrowOnErrors(boolean value) {
        throwOnErrors = value;
    }

    public static boolean isNullOrEmpty(String value) {
        // Only a zero length counts as empty, so " " is not empty.
        return value == null || value.length() == 0;
    }

    public static boolean equals(String a, String b) {
        // Two nulls are equal, but null and "" are not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A null array gives "", and so does an empty one. Null elements are added as the text "null".
     * For example, "," with {"a", "b"} gives "a,b".
     */
    public static String join(String separator, String[] values) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline rather than throwing.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives false.
        return info != null && info.isConnected();
    }

    public static boolean isOnUiThread() {
        // A thread with no Looper has null from myLooper(), so it counts as not being the UI
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * @return true when the app holds the permission, or requests it in its manifest (the normal
     * and own signature permissions the SDK checks this way are granted at install)
     */
    public static boolean checkPermission(Context context, String permission) {
        // Either test is enough: a grant reported by PackageManager, or an entry in the manifest's
        // requested permissions.
        return context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED || hasPermissionDeclared(context, permission);
    }

    /**
     * @return true when the manifest has a uses-permission entry for it
     */
    public static boolean hasPermissionDeclared(Context context, String permission) {
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in; without it the
            // field stays null.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is logged as a warning, and the method returns false.
            WelsavelSdk.getLogger().w(TAG, "Package not found: " + e.getMessage(), e);
        }
        return false;
    }

    public static boolean checkServiceMatchDefaultOnly(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only filters with CATEGORY_DEFAULT; at least one matching
        // service gives true.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return services != null && !services.isEmpty();
    }

    public static boolean checkReceiver(Context context, Intent intent, int flags) {
        // Receivers of any app can match unless the intent names a package.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, flags);
        return receivers != null && !receivers.isEmpty();
    }

    public static boolean checkReceiverMatchDefaultOnly(Context context, Intent intent) {
        return checkReceiver(context, intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * @return class names of the app's receivers declared with android:permission="permission"
     */
    public static Set<String> getReceiversForPermission(Context context, String permission) {
        Set<String> names = new HashSet<>();
        try {
            // GET_RECEIVERS fills info.receivers, and GET_DISABLED_COMPONENTS adds receivers that
            // are disabled right now, so they count too.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
            if (info.receivers != null) {
                for (ActivityInfo receiver : info.receivers) {
                    // A null permission matches nothing, and receivers declared without a
                    // permission never match.
                    if (permission != null && permission.equals(receiver.permission)) {
                        names.add(receiver.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            WelsavelSdk.getLogger().w(TAG, "Package not found: " + e.getMessage(), e);
        }
        // The set is empty when nothing matches or the package lookup fails.
        return names;
    }

    /**
     * @return true when one of the receivers handles the action
     */
    public static boolean checkActionForReceiver(Context context, Set<String> receivers, String action) {
        Intent intent = new Intent(action);
        // Setting the package keeps the query to this app's own receivers.
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (infos != null) {
            for (ResolveInfo info : infos) {
                // The fully qualified class names are compared, in the same form that
                // getReceiversForPermission collects.
                if (info.activityInfo != null && receivers.contains(info.activityInfo.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true when one of the receivers' intent filters has the category
     */
    public static boolean checkCategoryForReceiver(Context context, Set<String> receivers, String category) {
        // An empty set gives false without querying PackageManager.
        for (String receiver : receivers) {
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.addCategory(category);
            // GET_RESOLVED_FILTER is needed for info.filter to be filled in; without it the
            // category check below could not pass.
            List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER);
            if (infos != null) {
                for (ResolveInfo info : infos) {
                    // A match needs the same receiver class and a resolved filter that lists the
                    // category.
                    if (info.activityInfo != null && receiver.equals(info.activityInfo.name)
                            && info.filter != null && info.filter.hasCategory(category)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void logOrThrowIllegalStateException(String tag, String message) {
        // Throws only when throwOnErrors is set; otherwise the error is logged and the caller
        // carries on.
        if (throwOnErrors) {
            throw new IllegalStateException(message);
        }
        WelsavelSdk.getLogger().e(tag, message);
    }

    public static void logOrThrowUnsupportedOperationException(String tag, String message) {
        // Follows the same switch as logOrThrowIllegalStateException, but throws
        // UnsupportedOperationException.
        if (throwOnErrors) {
            throw new UnsupportedOperationException(message);
        }
        WelsavelSdk.getLogger().e(tag, message);
    }

    /**
     * A null closeable is ignored. Any exception from close(), runtime ones included, is logged as
     * a warning with the given message and is not rethrown.
     */
    public static void closeQuietlyOrLogException(Closeable closeable, String message) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            WelsavelSdk.getLogger().w(TAG, message, e);
        }
    }

    /**
     * Stores the double's raw bits as a long.
     */
    public static SharedPreferences.Editor putDouble(SharedPreferences.Editor editor, String key, double value) {
        // Stores the exact bits, so the value comes back unchanged, NaN included; for example, 1.5
        // is stored as the long 0x3FF8000000000000. Read it back with getDouble.
        return editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    public static double getDouble(SharedPreferences prefs, String key, double defaultValue) {
        // Checking contains() first returns a missing key's default as it is; the fallback in
        // getLong below is then never used.
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(defaultValue)));
    }

    public static int getVersionCode(Context context) {
        try {
            // Reads the int versionCode field of the app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup exception is joined into the message text and is not set as the cause.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A manifest without a versionName gives "" instead of null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
