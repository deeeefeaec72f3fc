/*
 * Connects a Google API client to the fused location provider and asks for high-accuracy updates
 * every five minutes, accepted no more often than once a minute. The last reported coordinates
 * live in static fields shared by all instances. Control flows connect() to onConnected to
 * startLocationUpdates, which either registers this object for updates or asks for fine location
 * permission with request code 3576; the activity must forward its permission result to
 * onPermissionsResult, which starts updates again when a permission is granted. Each changed
 * location is stored and, if the session is ready, triggers an offer fetch.
 */
package com.obrito.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class LocationHelper2 implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{

    private static final long INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * The fastest interval caps how often updates produced for other requesters are also delivered
     * here.
     */
    private static final long FASTEST_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private final LocationRequest locationRequest = new LocationRequest();

    /**
     * Shared by every instance; 0 also serves as the marker for no fix yet, which hasLocation
     * relies on.
     */
    private static double lastLatitude = 0;

    private static double lastLongitude = 0;


    /**
     * Starts empty so getActivity returns null until setActivity runs, which is the case for the
     * no-argument constructor.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    public final GoogleApiClient apiClient;

    /**
     * Rejects a null activity before anything is configured; the client adds LocationServices only
     * if it is available and sends both connection callbacks to this object.
     */
    public LocationHelper2(Activity activity)
    {

        if (activity == null) {
            throw new IllegalArgumentException("Location service not init correctly");
        }

        locationRequest.setInterval(INTERVAL_MILLIS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MILLIS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        setActivity(activity);

        apiClient = new GoogleApiClient.Builder(activity)
                .addApiIfAvailable(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Leaves apiClient null, so connect, startLocationUpdates, stopLocationUpdates,
     * onPermissionsResult and onLocationChanged all return early; the activity reference stays
     * empty.
     */
    public LocationHelper2(){
        apiClient = null;
    }

    public synchronized void setActivity(Activity activity)
    {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * True only when both coordinates are nonzero, so a fix with latitude 0 or longitude 0 counts
     * as no location.
     */
    public synchronized static boolean hasLocation()
    {
        return lastLatitude != 0 && lastLongitude != 0;
    }

    /**
     * Results for other request codes are ignored. The loop walks permissions and grantResults as
     * parallel arrays: a granted fine permission ends the loop at once, while a granted coarse
     * permission is only remembered. Example: permissions [COARSE, FINE] with results [GRANTED,
     * DENIED] sets coarse to true, so updates are started.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        if (apiClient == null || requestCode != 3576) {
            return;
        }

        boolean fine = false;
        boolean coarse = false;

        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                fine = true;
                break;
            }
            if (Manifest.permission.ACCESS_COARSE_LOCATION.equalsIgnoreCase(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                coarse = true;
            }
        }

        if (fine || coarse) {
            Logger.info("Location Permission", "Granted");
            startLocationUpdates();
        }
        else {
            Logger.info("Location Permission", "Denied");
        }
    }


    /**
     * Each gate returns silently: no live activity, a client that is missing or not yet connected,
     * or a disabled session. Updates are registered only when fine and coarse permission are both
     * held; otherwise fine permission is requested with code 3576, and the answer comes back
     * through onPermissionsResult.
     */
    public void startLocationUpdates()
    {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (apiClient == null || !apiClient.isConnected()) {
            return;
        }

        if (!AppSession.getInstance().isEnabled()) {
            return;
        }

        int permissionFine = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarse = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionFine == PackageManager.PERMISSION_GRANTED
                && permissionCoarse == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
        else {
            // If here, the permissions have not yet been accepted.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    3576
            );
        }
    }


    /**
     * Returns null once the weakly held activity has been garbage collected.
     */
    synchronized Activity getActivity()
    {
        return activityRef.get();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (apiClient == null || location == null) {
            Logger.info("Google API Client", "Unknown last location");
            return;
        }

        double prevLatitude = getLatitude();
        double prevLongitude = getLongitude();

        double newLatitude = location.getLatitude();
        double newLongitude = location.getLongitude();


        if ( (prevLatitude == newLatitude) && (prevLongitude == newLongitude) ){
            return;
        }

        setLastLocation(newLatitude, newLongitude);

        Logger.info("Google API Client", "Location: " + location.toString());
        AppSession store = AppSession.getInstance();
        if (store.isReady()) {
            store.fetchOffersWith(null, true);
        }
    }

    public synchronized static double getLatitude()
    {
        return lastLatitude;
    }

    public synchronized static double getLongitude()
    {
        return lastLongitude;
    }

    /**
     * Writes both coordinates inside one class-level lock, the same lock the static getters take.
     */
    private synchronized static void setLastLocation(double latitude, double longitude)
    {
        LocationHelper2.lastLatitude = latitude;
        LocationHelper2.lastLongitude = longitude;

    }

    /**
     * Runs after connect() succeeds; this is where updates are first started.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    /**
     * Calls connect only when the client exists and is neither connected nor connecting, so
     * repeated calls do nothing while a connection is up or pending.
     */
    public void connect()
    {
        if (!canConnect()) {
            return;
        }

        apiClient.connect();
    }

    // Tests to see if we can connect the google api client.
    private boolean canConnect()
    {
        return apiClient != null
                && !apiClient.isConnected()
                && !apiClient.isConnecting();
    }

    public void disconnect()
    {
        if (!isConnected()) {
            return;
        }
        apiClient.disconnect();
    }

    // Tests to see if we are able to disconnect the google api client.
    private boolean isConnected()
    {
        return apiClient != null && apiClient.isConnected();
    }

    /**
     * Removing updates needs a connected client; when it is not connected the method returns
     * without touching the provider.
     */
    public void stopLocationUpdates()
    {
        if (!isConnected()) {
            return;
        }
        Logger.info("Location Updates", "Removing");
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }
}
