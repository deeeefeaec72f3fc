package com.welsavel.sdk.geofences.model;

import android.content.Context;

import java.util.List;

/**
 * Checks the app manifest for what the geofence feature needs.
 */
public interface SdkGeofenceManifestValidator {
    boolean hasValidManifest(Context context);

    boolean hasValidReceiversForPermission(Context context, String permission);

    /**
     * @return one message per problem; empty when the manifest is valid
     */
    List<String> validateManifest(Context context);
}
