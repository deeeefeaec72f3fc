/*
 * Shows three location dialogs. The first explains why fine location is needed and then asks the
 * system for it. The second sends the user to this app's settings page. The third answers a
 * WebView page's geolocation request. The first two use a static flag plus a weak reference to the
 * showing activity, so the same activity never stacks a second copy while one is up. An optional
 * LocationPermissionRequestInterface supplies the settings message and hears onDeny when Cancel is
 * tapped. None of the dialogs can be cancelled, so they close only through their buttons.
 */
package com.quanetra.ViewHelpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.GeolocationPermissions;

import com.quanetra.R;
import com.quanetra.location.LocationPermissionRequestInterface;

import java.lang.ref.WeakReference;

public class RequestPermissionHelperDialogs {

    /**
     * Static guards against stacking a second copy of the same dialog. They apply only to the
     * activity that showed the dialog, and reset when a button is tapped.
     */
    private static boolean IS_SHOWING_RATIONAL_DIALOG = false;
    private static boolean IS_SHOWING_NEVER_ASK_AGAIN_DIALOG = false;
    /**
     * Held weakly so these static fields do not keep a destroyed activity alive. A cleared
     * reference returns null, which never matches a live activity, so the guard lets a new dialog
     * through.
     */
    private static WeakReference<Activity> RATIONAL_DIALOG_ACTIVITY = null;
    private static WeakReference<Activity> NEVER_ASK_AGAIN_DIALOG_ACTIVITY = null;

    public static void showLocationPermissionRationalDialog(final Activity activity, final int requestCode) {
        // No callback is passed, so Cancel only closes the dialog.
        RequestPermissionHelperDialogs.showLocationPermissionRationalDialog(activity, requestCode, null);
    }

    public static void showLocationPermissionRationalDialog(final Activity activity, final int requestCode, final LocationPermissionRequestInterface locationPermissionRequestInterface) {

        // Returns early only when a dialog is flagged as showing and was shown by this same
        // activity. A different activity gets its own dialog and takes over the flag and the
        // reference.
        if (IS_SHOWING_RATIONAL_DIALOG && RATIONAL_DIALOG_ACTIVITY != null && RATIONAL_DIALOG_ACTIVITY.get() == activity) {
            return;
        }

        IS_SHOWING_RATIONAL_DIALOG = true;
        RATIONAL_DIALOG_ACTIVITY = new WeakReference<Activity>(activity);

        // setCancelable(false) blocks back and outside taps, so the dialog ends only through a
        // button, and that is where the flag is reset.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(R.string.permission_location_rationale)

                .setPositiveButton(R.string.request_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The system's answer comes back to the activity's permission-result
                        // callback, tagged with requestCode.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                        IS_SHOWING_RATIONAL_DIALOG = false;
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IS_SHOWING_RATIONAL_DIALOG = false;

                        // Only Cancel reports a denial; the request button never calls the
                        // interface.
                        if (locationPermissionRequestInterface != null) {
                            locationPermissionRequestInterface.onDeny();
                        }
                    }
                })
                .show();
    }

    public static void showLocationPermissionNeverAskAgainDialog(final Activity activity) {
        // No callback is passed, so the generic description string is shown.
        RequestPermissionHelperDialogs.showLocationPermissionNeverAskAgainDialog(activity, null);
    }

    public static void showLocationPermissionNeverAskAgainDialog(final Activity activity, final LocationPermissionRequestInterface locationPermissionRequestInterface) {

        if (IS_SHOWING_NEVER_ASK_AGAIN_DIALOG && NEVER_ASK_AGAIN_DIALOG_ACTIVITY != null && NEVER_ASK_AGAIN_DIALOG_ACTIVITY.get() == activity) {
            return;
        }

        IS_SHOWING_NEVER_ASK_AGAIN_DIALOG = true;
        NEVER_ASK_AGAIN_DIALOG_ACTIVITY = new WeakReference<Activity>(activity);

        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.permission_location_never_ask_again_dialog_title)
                .setMessage(locationPermissionRequestInterface != null ? locationPermissionRequestInterface.getDescriptionStringResId() : R.string.permission_location_never_ask_again_dialog_generic_description)

                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system App info screen for this package. NEW_TASK starts it in
                        // its own task, and NO_HISTORY plus EXCLUDE_FROM_RECENTS keep it out of
                        // the back stack and the recents list.
                        final Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.setData(Uri.parse("package:" + activity.getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(i);
                        IS_SHOWING_NEVER_ASK_AGAIN_DIALOG = false;
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (locationPermissionRequestInterface != null) {
                            locationPermissionRequestInterface.onDeny();
                        }

                        IS_SHOWING_NEVER_ASK_AGAIN_DIALOG = false;
                    }
                })
                .show();
    }

    /**
     * Asks whether a web page may use the location, without keeping the answer. With no activity,
     * or a finishing one, the page is denied without asking.
     */
    public static void showWebPageLocationDialog(Activity activity, final String origin, final GeolocationPermissions.Callback callback) {
        if (activity == null || activity.isFinishing()) {
            // The callback is used on every path, so it must not be null.
            callback.invoke(origin, false, false);
            return;
        }
        // No guard flag applies here, so each call shows a new dialog. Because it cannot be
        // cancelled, one of its two buttons answers the callback.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("Location")
                .setMessage(origin + " would like to use your location.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }
}
