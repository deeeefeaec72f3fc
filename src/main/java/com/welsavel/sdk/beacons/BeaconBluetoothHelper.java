/*
 * Answers Bluetooth questions for the beacon feature, each built on the adapter lookup through
 * BluetoothManager. Support needs both the BLE system feature and an adapter, availability adds an
 * enabled adapter, and feature readiness adds the beacon feature's ran-once flag.
 */
package com.welsavel.sdk.beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Bluetooth / BLE checks of the beacon feature.
 */
public final class BeaconBluetoothHelper {

    private BeaconBluetoothHelper() {
    }

    private static BluetoothAdapter getAdapter(Context context) {
        // A missing BluetoothManager yields a null adapter, so every check returns false instead
        // of throwing.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean hasBluetoothAdapter(Context context) {
        return getAdapter(context) != null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && hasBluetoothAdapter(context);
    }

    public static boolean isBleAvailable(Context context) {
        return isBleSupported(context) && isBluetoothEnabled(context);
    }

    /**
     * @return true when BLE is supported and the beacon feature has run at least once
     */
    public static boolean isFeatureReady(SdkBeacons beacons) {
        // Checks short-circuit left to right, so a null feature or context never reaches the
        // system checks.
        return beacons != null && beacons.getContext() != null
                && isBleSupported(beacons.getContext()) && beacons.managerRanOnce();
    }
}
