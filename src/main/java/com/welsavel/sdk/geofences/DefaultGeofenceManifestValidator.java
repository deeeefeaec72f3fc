/*
 * Checks that the host app's manifest declares the permissions, services and receivers the
 * geofencing feature depends on, and reports each missing entry as a localized message.
 * validateManifest runs its checks in a fixed order, adding a formatted message for each failure
 * and logging a debug line for each success, so one call reports every gap at once.
 * hasValidManifest reduces that list to a single yes or no. hasValidReceiversForPermission
 * separately checks that receivers guarded by a given permission handle both geofence transition
 * actions.
 */
package com.welsavel.sdk.geofences;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.geofences.model.SdkGeofenceManifestValidator;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class DefaultGeofenceManifestValidator implements SdkGeofenceManifestValidator {

    /**
     * Supplies the string resource ids for the failure messages; the ids are resolved against the
     * Resources of whichever Context is passed to validateManifest.
     */
    private final GeofenceResources resources;

    DefaultGeofenceManifestValidator() {
        // Looked up once at construction and reused by every validation call.
        resources = GeofenceResources.res();
    }

    @Override
    public boolean hasValidManifest(Context context) {
        // Runs the full validation, so a null Context throws IllegalArgumentException here instead
        // of returning false; the manifest counts as valid only when no message was produced.
        final List<String> messages = this.validateManifest(context);
        final int size = messages.size();
        return size == 0;
    }

    @Override
    public boolean hasValidReceiversForPermission(Context context, String permission) {
        // A null context or empty permission returns false instead of throwing, unlike
        // validateManifest.
        if (context == null || TextUtils.isEmpty(permission)) {
            return false;
        }
        // Each later step runs only if the one before it passed: the permission check, then at
        // least one receiver found for the permission, then both actions.
        final boolean permissionCheck = SdkUtils.checkPermission(context, permission);
        if (!permissionCheck) {
            return false;
        }
        final Set<String> receivers = SdkUtils.getReceiversForPermission(context, permission);
        final boolean hasReceivers = receivers.size() > 0;
        if (!hasReceivers) {
            return false;
        }
        // The receivers found must handle both the transition event action and the transition
        // error action; missing either one gives false.
        final boolean eventReceived = SdkUtils.checkActionForReceiver(context, receivers, GeofenceManager.ACTION_TRANSITION_EVENT);
        final boolean errorReceived = SdkUtils.checkActionForReceiver(context, receivers, GeofenceManager.ACTION_TRANSITION_ERROR);

        return eventReceived && errorReceived;
    }

    @Override
    public List<String> validateManifest(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("You must use a valid Context reference in order to validate this feature's manifest");
        }

        // Messages are added in check order: permissions, then services, then receivers. No failed
        // check stops the later ones, so a single call lists every missing entry.
        final List<String> messages = new ArrayList<>();
        boolean valid;
        final Resources res = context.getResources();
        // The two location permissions are tested with SdkUtils.hasPermissionDeclared, while
        // INTERNET, ACCESS_NETWORK_STATE and RECEIVE_BOOT_COMPLETED below go through
        // SdkUtils.checkPermission; each failure fills the permission-missing format string with
        // the permission name.
        final String fineLocationPerm = "android.permission.ACCESS_FINE_LOCATION";
        final String coarseLocationPerm = "android.permission.ACCESS_COARSE_LOCATION";

        //Check Permissions first
        valid = SdkUtils.hasPermissionDeclared(context, fineLocationPerm);
        if (!valid) {
            messages.add(res.getString(resources.getStringResIdPermissionEntryMissing(),  fineLocationPerm));
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App Manifest has declared required permission %s", fineLocationPerm);
        }

        valid = SdkUtils.hasPermissionDeclared(context, coarseLocationPerm);
        if (!valid) {
            messages.add(res.getString(resources.getStringResIdPermissionEntryMissing(),  coarseLocationPerm));
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App Manifest has declared required permission %s", coarseLocationPerm);
        }

        valid = SdkUtils.checkPermission(context, "android.permission.INTERNET");
        if (!valid) {
            messages.add(res.getString(resources.getStringResIdPermissionEntryMissing(),  "android.permission.INTERNET"));
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App Manifest has declared required permission %s", "android.permission.INTERNET");
        }

        valid = SdkUtils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
        if (!valid) {
            messages.add(res.getString(resources.getStringResIdPermissionEntryMissing(),  "android.permission.ACCESS_NETWORK_STATE"));
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App Manifest has declared required permission %s", "android.permission.ACCESS_NETWORK_STATE");
        }

        valid = SdkUtils.checkPermission(context, "android.permission.RECEIVE_BOOT_COMPLETED");
        if (!valid) {
            messages.add(res.getString(resources.getStringResIdPermissionEntryMissing(),  "android.permission.RECEIVE_BOOT_COMPLETED"));
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App Manifest has declared required permission %s", "android.permission.RECEIVE_BOOT_COMPLETED");
        }

        //Check Services
        Intent intent = new Intent(context, FetchGeofencesService.class);
        // Services are matched by an explicit component Intent, and the failure message names the
        // class by its canonical name.
        valid = SdkUtils.checkServiceMatchDefaultOnly(context, intent);
        if (!valid) {
            messages.add(res.getString(resources.getStringResIdServiceEntryMissing(), FetchGeofencesService.class.getCanonicalName()));
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App has valid manifest entry for FetchGeofencesService.");
        }

        intent = new Intent(context, ReceiveTransitionsIntentService.class);
        valid = SdkUtils.checkServiceMatchDefaultOnly(context, intent);
        if (!valid) {
            messages.add(res.getString(resources.getStringResIdServiceEntryMissing(), ReceiveTransitionsIntentService.class.getCanonicalName()));
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App has valid manifest entry for ReceiveTransitionsIntentService.");
        }

        intent = new Intent(context, FusedLocationService.class);
        valid = SdkUtils.checkServiceMatchDefaultOnly(context, intent);
        if (!valid) {
            messages.add(res.getString(resources.getStringResIdServiceEntryMissing(), FusedLocationService.class.getCanonicalName()));
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App has valid manifest entry for FusedLocationService.");
        }

        intent = new Intent(context, LocationChangedService.class);
        // This service must also match with the LOCATION_READY action set, so a manifest entry
        // without that intent filter action fails the check.
        intent.setAction("com.welsavel.sdk.action.LOCATION_READY");
        valid = SdkUtils.checkServiceMatchDefaultOnly(context, intent);
        if (!valid) {
            // The action text is formatted first and then passed as an argument into the
            // service-with-filter message, so both details end up in one combined message.
            final String action = res.getString(resources.getStringResIdServiceEntryIntentFilterAction(), "com.welsavel.sdk.action.LOCATION_READY");
            final String serviceMissing = res.getString(resources.getStringResIdServiceEntryMissingWithIntentFilter(), LocationChangedService.class.getCanonicalName(), action);
            messages.add(serviceMissing);
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App has valid manifest entry for FusedLocationService with the following Action: " + "com.welsavel.sdk.action.LOCATION_READY");
        }

        //Check Receivers
        // GET_DISABLED_COMPONENTS | GET_INTENT_FILTERS
        int flags = 544;
        // Unlike the other components, this receiver goes through checkReceiver with the explicit
        // flags above rather than a default-only match.
        intent = new Intent(context, GeofencesNetStatReceiver.class);
        intent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
        valid = SdkUtils.checkReceiver(context, intent, flags);
        if (!valid) {
            final String action = res.getString(resources.getStringResIdServiceEntryIntentFilterAction(), ConnectivityManager.CONNECTIVITY_ACTION);
            final String receiverMissing = res.getString(resources.getStringResIdReceiverEntryMissingWithIntentFilter(), GeofencesNetStatReceiver.class.getCanonicalName(), action);
            messages.add(receiverMissing);
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App has valid manifest entry for GeofencesNetStatReceiver with the following Action: " + ConnectivityManager.CONNECTIVITY_ACTION);
        }

        // The scheduler receiver is checked without an action, so any manifest entry for the class
        // passes.
        intent = new Intent(context, GeofenceScheduler.class);
        valid = SdkUtils.checkReceiverMatchDefaultOnly(context, intent);
        if (!valid) {
            final String receiverMissing = res.getString(resources.getStringResIdReceiverEntryMissing(), GeofenceScheduler.class.getCanonicalName());
            messages.add(receiverMissing);
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App has valid manifest entry for GeofenceScheduler.");
        }

        intent = new Intent(context, GeofencesBootReceiver.class);
        // The boot receiver must also declare BOOT_COMPLETED in its intent filter; a failure nests
        // the formatted action into the receiver-with-filter message.
        intent.setAction(Intent.ACTION_BOOT_COMPLETED);
        valid = SdkUtils.checkReceiverMatchDefaultOnly(context, intent);
        if (!valid) {
            final String action = res.getString(resources.getStringResIdServiceEntryIntentFilterAction(), Intent.ACTION_BOOT_COMPLETED);
            final String receiverMissing = res.getString(resources.getStringResIdReceiverEntryMissingWithIntentFilter(), GeofencesBootReceiver.class.getCanonicalName(), action);
            messages.add(receiverMissing);
        } else {
            WelsavelSdk.getLogger().d("DefaultGeofenceManifestValidator", "App has valid manifest entry for GeofencesBootReceiver with the following Action: " + Intent.ACTION_BOOT_COMPLETED);
        }

        // An empty list means every check passed.
        return messages;
    }
}
