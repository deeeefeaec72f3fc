/*
 * Wraps a GoogleApiClient for the LocationServices API that is built with the Home activity as its
 * connection callbacks and failure listener. This class's onConnected, onDisconnected and
 * onConnectionFailed maintain connectionStatus, and getLocation reads the last fused location only
 * while that status is STATUS_CONNECTED. onStart and onStop connect and disconnect the client. A
 * failed connection can start a resolution under CONNECTION_FAILURE_RESOLUTION_REQUEST, and
 * onActivityResult reacts to its outcome by reconnecting or marking the helper not connected.
 * checkLocationServices separately tests whether the GPS or network provider is on.
 */
package com.quanetra.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

// helper class for Geo Location

public class LocationHelper {

    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_NOT_CONNECTED = 2;

    public static final String LOCATION_SERVICE_NOT_ENABLED_MSG = "Location services aren't enabled on " +
            "device.";


    public static final String LOCATION_NOT_FOUND_MSG = "Current location couldn't be determined.";

    /**
     * The same request code is used to start a resolution and for the error dialog, and
     * onActivityResult matches on it.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * The last coordinates read; getLocation returns this cached value when it cannot read a new
     * one, and it is null until the first fix.
     */
    private LatLng latLng;
    /**
     * Starts out not connected and changes only through the callbacks and onActivityResult.
     */
    private int connectionStatus = STATUS_NOT_CONNECTED;
    private Home activity;
    private GoogleApiClient googleApiClient;
    private LocationHelperInterface locationHelperInterface;

    /**
     * The activity is cast to Home, so passing any other Activity throws ClassCastException.
     */
    public LocationHelper(Activity activity) {
        this.activity = (Home) activity;
        latLng = null;
        setUp();
    }

    /**
     * The interface given here is notified from onConnected.
     */
    public LocationHelper(Activity activity, LocationHelperInterface locationHelperInterface) {
        this.activity = (Home) activity;
        this.locationHelperInterface = locationHelperInterface;
        latLng = null;
        setUp();
    }

    public boolean isConnected() {
        return connectionStatus == STATUS_CONNECTED;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public GoogleApiClient getLocationClient() {
        return googleApiClient;
    }

    private void setUp() {

        // The guard builds the client only once per helper.
        if (googleApiClient == null) {
            // Passing the activity as both listeners requires Home to implement GoogleApiClient's
            // connection callback and failure listener types.
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(activity)
                    .addOnConnectionFailedListener(activity).build();
        }
    }

    public void onStop() {
        googleApiClient.disconnect();
    }

    public void onStart() {
        // connect returns at once; the result arrives later through the callbacks.
        googleApiClient.connect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // RESULT_OK from the resolution triggers a new connect; any other result code marks
            // the helper not connected.
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.d(activity.getString(R.string.resolved));
                        Log.d("LocationHelper: CONNECTED case 1");
                        googleApiClient.connect();
                        break;
                    default:
                        Log.d(activity.getString(R.string.no_resolution));
                        Log.d("LocationHelper: DISCONNECTED case 1");
                        this.connectionStatus = STATUS_NOT_CONNECTED;
                        break;

                }
                break;
            default:
                // Any other request code is only logged.
                Log.d(activity.getString(R.string.unknown_activity_request_code, requestCode));
                break;
        }
    }

    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.activity);

        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d(activity.getString(R.string.play_services_available));
            return true;
        } else {
            Log.d("LocationHelper: Error in services connected");
            return false;
        }
    }

    public LatLng getLocation() {
        // Both conditions are required. Otherwise the cached latLng is returned, which is null
        // before the first successful read.
        if (servicesConnected() && connectionStatus == STATUS_CONNECTED) {
            Location loc = null;

            // Without fine location permission, loc stays null and the method returns null.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }

            // A null last location returns null without touching the cache, so an older cached fix
            // is not given back on this path.
            if(loc == null)
                return null;
            this.latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        }
        return this.latLng;
    }

    /*********************************
     * Connection Callbacks
     ********************************/

    public void onConnected(Bundle bundle) {
        Log.d("LocationHelper: CONNECTED case 2");
        // The status is set before the listener runs, so a getLocation call made from
        // locationConnected sees the connected state.
        connectionStatus = STATUS_CONNECTED;
        if (locationHelperInterface != null) {
            locationHelperInterface.locationConnected();
        }
    }

    public void onDisconnected() {
        Log.d("LocationHelper: DISCONNECTED case 2");
        connectionStatus = STATUS_NOT_CONNECTED;
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("LocationHelper: On Connection Failed");
        if (connectionResult.hasResolution()) {
            try {
                // Starts the resolution activity; its outcome comes back through onActivityResult
                // with CONNECTION_FAILURE_RESOLUTION_REQUEST.
                connectionResult.startResolutionForResult(activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                // If the resolution cannot be launched, the error dialog is shown instead.
                showErrorDialog(connectionResult.getErrorCode());
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    private void showErrorDialog(int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                activity,
                CONNECTION_FAILURE_RESOLUTION_REQUEST);
        // getErrorDialog can return null, and then nothing is shown.
        if (null != errorDialog) {
            Log.d("Error");
            errorDialog.show();
        }
    }

    public static boolean checkLocationServices(Context context) {
        LocationManager locationManager;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider is queried separately; an exception from either leaves that flag false.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d("GPS Enabled : " + gps_enabled);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d("WIFI Enabled : " + network_enabled);
        } catch (Exception ex) {
        }
        // For example GPS off with the network provider on gives true; only both off gives false.
        return gps_enabled || network_enabled;
    }
}
