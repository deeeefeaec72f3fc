/*
 * Collects the permissions that SDK features declare and checks whether the app currently holds a
 * given permission.
 */
package com.welsavel.sdk.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows the dangerous permissions the features declared and whether the app holds a permission.
 */
public class SdkPermissionsRegistrar {

    private final Context context;
    /**
     * A synchronized set, so declarations can be added from several threads; a permission declared
     * twice is stored once.
     */
    private final Set<String> declaredPermissions = Collections.synchronizedSet(new HashSet<String>());

    public SdkPermissionsRegistrar(Context context) {
        // Keeps the application context, so the registrar does not hold on to a shorter-lived
        // context such as an activity.
        this.context = context.getApplicationContext();
    }

    public boolean hasPermission(String permission) {
        // Checked at call time, so the answer reflects permissions granted or revoked since the
        // last call.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void declarePermissions(Collection<String> permissions) {
        declaredPermissions.addAll(permissions);
    }

    public Set<String> getDeclaredPermissions() {
        // Returns a new set on each call, so callers can change it without affecting the declared
        // permissions.
        return new HashSet<>(declaredPermissions);
    }
}
