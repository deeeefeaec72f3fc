/*
 * Static helpers for fingerprint-login preferences and device capability checks. The stored access
 * token and an enabled flag in PreferencesStore decide whether fingerprint login is on.
 * loadFingerprintLogin turns the token and the session's stored profile id into a login request.
 * The hardware checks return false below API M and throw on a null context.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;

public class FingerprintSettings {

    public static SypiRequest loadFingerprintLogin() {
        String savedCredentials = getSavedCredentials();
        String profileId = AppSession.getInstance().getStoredId();
        // The token and the profile id must both be non-empty; if either is missing the result is
        // null and no login is attempted.
        if (TextUtils.isEmpty(savedCredentials) || TextUtils.isEmpty(profileId)) {
            return null;
        }
        return LoginController.createLoginRequest(profileId, savedCredentials);
    }

    public static boolean isHardwareAvailable(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (!FingerprintManagerCompat.from(context.getApplicationContext()).isHardwareDetected()) {
            return false;
        }
        return true;
    }

    public static boolean isFingerprintReady(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        final FingerprintManagerCompat fm = FingerprintManagerCompat.from(context.getApplicationContext());
        // Unlike isHardwareAvailable, this also needs at least one enrolled finger.
        if (!fm.isHardwareDetected() || !fm.hasEnrolledFingerprints()) {
            return false;
        }
        return true;
    }

    public static boolean isFingerprintLoginEnabled(Context context) {
        if (!isHardwareAvailable(context)) {
            return false;
        }
        final String savedCredentials = getSavedCredentials();
        // A stored token and the enabled flag are both needed; the flag alone is not enough.
        return !TextUtils.isEmpty(savedCredentials) && PreferencesStore.getPreferences().getBoolean("sypi.fp.mdiusc", false);
    }

    public static boolean isLoginEnabled() {
        final String savedCredentials = getSavedCredentials();
        // The same test as isFingerprintLoginEnabled without the hardware check, so it needs no
        // context.
        return !TextUtils.isEmpty(savedCredentials) && PreferencesStore.getPreferences().getBoolean("sypi.fp.mdiusc", false);
    }

    public static void setFingerprintEnabled(boolean enabled) {
        PreferencesStore.edit().putBoolean("sypi.fp.mdiusc", enabled).apply();
    }

    public static void saveCredentials(String accessToken) {
        final SharedPreferences.Editor edit = PreferencesStore.edit();
        // Null or empty input removes the token, which makes isLoginEnabled return false.
        if (TextUtils.isEmpty(accessToken)) {
            edit.remove("sypi.fp.yyjxmy").apply();
        }
        else {
            // newlines are stored as '@' and restored when read
            edit.putString("sypi.fp.yyjxmy", accessToken.replace('\n', '@')).apply();
        }
    }

    public static String getSavedCredentials() {
        String savedCredentials = PreferencesStore.getString("sypi.fp.yyjxmy", null);
        // Example: a stored "a@b" is returned as "a", newline, "b". An empty stored value comes
        // back as null.
        return TextUtils.isEmpty(savedCredentials) ? null : savedCredentials.replace('@', '\n');
    }

    public static void clearSavedCredentials() {
        // credentials are kept while fingerprint login is enabled
        if (!PreferencesStore.getPreferences().getBoolean("sypi.fp.mdiusc", false)) {
            PreferencesStore.edit().remove("sypi.fp.yyjxmy").apply();
        }
    }

    public static void showNoFingerprintError() {
        ErrorDialogs.showMessageWithTitle("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint", "No Fingerprint Registered");
    }
}
