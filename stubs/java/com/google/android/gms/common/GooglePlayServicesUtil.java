// Stand-in for Google Play services GooglePlayServicesUtil (the old static face of GoogleApiAvailability).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return GoogleApiAvailability.getInstance().isUserResolvableError(errorCode);
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
    }

    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        Dialog dialog = getErrorDialog(errorCode, activity, requestCode);
        if (dialog == null) {
            return false;
        }
        dialog.show();
        return true;
    }
}
