/*
 * Obtains one device location from the Google Play Services fused location provider and reports it
 * to a OneShotLocationListener. locate() and locateOnCurrentThread() both go through connect(): on
 * the UI thread the client connects asynchronously and ConnectionHandler forwards the result to
 * handleConnected(); on a worker thread it blocks for up to 10 s and calls handleConnected()
 * itself. handleConnected() calls requestLocation(), which either reports a fresh cached fix at
 * once or asks for a single update that LocationHandler passes to handleLocation(). The reporting
 * paths end in disconnect(), which clears connectInProgress, the timeout and any update request,
 * and drops a connected client so the next connect() builds a new one.
 */
package com.welsavel.sdk.geofences;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.concurrent.TimeUnit;

public class OneShotFusedLocator {

    /**
     * Bounds three things: the timeout runnable, the await on worker threads, and the request's
     * expiration (15000 - 1000 = 14000 ms).
     */
    private static final long requestTimeout = TimeUnit.SECONDS.toMillis(15);
    /**
     * Used only by blockingConnect on worker threads; asynchronous connects rely on the callbacks
     * instead.
     */
    private static final long connectTimeout = TimeUnit.SECONDS.toMillis(10);
    ConnectionHandler connectionCallbacks;
    LocationListener locationListener;
    final Context context;
    GoogleApiClient apiClient;
    GoogleApiAvailability availability;
    boolean servicesAvailable;
    Location lastLocation;
    FusedLocationProviderApi fusedLocationApi;
    Handler timeoutHandler;
    /**
     * Set true by connect() and cleared by disconnect(); it blocks a second connect while one is
     * running, and requestLocation() does nothing unless it is true.
     */
    boolean connectInProgress = false;
    /**
     * Set when a single update is requested, so disconnect() knows it must remove the location
     * listener from the provider.
     */
    boolean locationRequested = false;

    private OneShotLocationListener changedLocationListener;
    /**
     * A cached fix at least this old is not used. With the 1 minute set in the constructor, a fix
     * 90 s old gives 90000 >= 60000, so a new update is requested.
     */
    private long staleTimeMillis = 0L;

    public OneShotFusedLocator(final Context context) {
        // Keeps the application context, so the locator does not hold on to a shorter-lived
        // Activity or Service context.
        this.context = context.getApplicationContext();
        this.locationListener = new LocationHandler(this);
        this.connectionCallbacks = new ConnectionHandler(this);
        this.connectInProgress = false;
        this.staleTimeMillis = TimeUnit.MINUTES.toMillis(1);
        // servicesConnected() also fills availability, which handleConnectionFailed() reads
        // without a null check.
        this.servicesAvailable = servicesConnected();
        buildClient();
        initFusedApi();
    }

    private void initAvailability() {
        if (this.availability == null) {
            this.availability = GoogleApiAvailability.getInstance();
        }
    }

    /**
     * Creates a client only when none exists; disconnect() nulls a connected client, so the next
     * connect() comes here to rebuild it. One ConnectionHandler serves as both connection and
     * failure callback.
     */
    private void buildClient() {
        if (this.apiClient == null) {
            this.apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionCallbacks)
                    .build();
        }
    }


    /**
     * disconnect() nulls this field, so requestLocation() calls this again before using it.
     */
    private void initFusedApi() {
        if (this.fusedLocationApi == null) {
            this.fusedLocationApi = LocationServices.FusedLocationApi;
        }
    }

    /**
     * The Handler is bound to the main looper, so the timeout can be scheduled from the UI thread
     * and from worker threads, which have no looper of their own.
     */
    void initHandler() {
        if (this.timeoutHandler == null) {
            this.timeoutHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Any pending timeout from an earlier request is dropped, so only one can fire. If no fix has
     * arrived after requestTimeout (15 s), the locator disconnects and reports a failure.
     */
    private void scheduleTimeout() {
        initHandler();
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Play Services location request timed out.");
                handleFailure();
            }
        }, requestTimeout);
    }

    /**
     * The cause only chooses the log label; any suspension ends the attempt through
     * handleFailure().
     */
    void handleConnectionSuspended(int status) {

        String connectionState;

        switch (status) {
            case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
                connectionState = "SERVICE DISCONNECTED";
                break;
            case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
                connectionState = "NETWORK LOST";
                break;
            default:
                connectionState = "UNKNOWN";
        }
        WelsavelSdk.getLogger().w(OneShotFusedLocator.class.getSimpleName(),
                "onConnectionSuspended(): Cause of suspended connection: %s",
                connectionState);

        handleFailure();
    }

    /**
     * Receives the single requested update. A null location is reported as a failure, and
     * disconnect() then cancels the pending timeout, so a success is not followed by a late
     * failure report.
     */
    void handleLocation(final Location location) {
        this.lastLocation = location;
        if (this.changedLocationListener != null) {
            if (this.lastLocation != null) {
                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "On Location Changed: " + this.lastLocation.toString());
                this.changedLocationListener.onLocationChanged(context, this.lastLocation);
            } else {
                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Location updates failed.");
                this.changedLocationListener.onLocationUpdateFailed(context);
            }
        }

        disconnect();
    }

    /**
     * Reached from onConnected() after an asynchronous connect, or directly with a null bundle
     * after a successful blockingConnect.
     */
    void handleConnected(Bundle bundle) {
        WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Successfully connected to Google Play.");
        WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "onConnected(): GoogleApiClient valid? %s", (apiClient != null ? "Yes" : "No"));
        WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "onConnected(): GoogleApiClient connected? %s", (apiClient != null && apiClient.isConnected() ? "Yes" : "No"));
        WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "onConnected(): GoogleApiClient connecting? %s", (apiClient != null && apiClient.isConnecting() ? "Yes" : "No"));

        // Availability is checked again because it can change between starting the connect and it
        // completing.
        servicesAvailable = servicesConnected();


        if (servicesAvailable) {
            WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Attempting to request location.");

            requestLocation();

        } else {
            WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Location updates failed.");
            handleFailure();
        }
    }

    void handleConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Turns the error code into readable text for the log before reporting the failure.
        String status = availability.getErrorString(connectionResult.getErrorCode());

        WelsavelSdk.getLogger().w(OneShotFusedLocator.class.getSimpleName(), "onConnectionFailed(): Failed to connect to Google Play Services: Status: %s", status);
        handleFailure();
    }


    /**
     * Starts only when Play Services is available, the client is not connected and no attempt is
     * running; otherwise it returns without telling the listener anything.
     */
    void connect() {
        servicesAvailable = servicesConnected();

        buildClient();

        if (servicesAvailable
                && !apiClient.isConnected()
                && !connectInProgress
                && !(apiClient.isConnected()
                && (apiClient.isConnecting() || connectInProgress))) {
            // Must be set before connecting, because requestLocation() only proceeds while this
            // flag is true.
            connectInProgress = true;

            if (SdkUtils.isOnUiThread()) {
                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Attempting to connect to Google Play Asynchronously.");
                // A client kept from a failed worker-thread attempt may still have its callbacks
                // removed, so they are registered again before the asynchronous connect reports
                // back through ConnectionHandler.
                if (!apiClient.isConnectionCallbacksRegistered(connectionCallbacks)) {
                    apiClient.registerConnectionCallbacks(connectionCallbacks);
                }
                if (!apiClient.isConnectionFailedListenerRegistered(connectionCallbacks)) {
                    apiClient.registerConnectionFailedListener(connectionCallbacks);
                }
                apiClient.connect();
            } else {
                // On a worker thread the connection result is handled right here, so the callbacks
                // are taken off and handleConnected() is called directly below.
                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Attempting to connect to Google Play on the current thread.");
                // If they are already registered, then un-register them, so that we can force a blocking connection.
                if (apiClient.isConnectionCallbacksRegistered(connectionCallbacks)) {
                    this.apiClient.unregisterConnectionCallbacks(connectionCallbacks);

                    WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Un-registered GoogleApiClient.ConnectionCallbacks from our GoogleApiClient instance, since we will be connecting on the current thread.");
                }

                if (apiClient.isConnectionFailedListenerRegistered(connectionCallbacks)) {
                    this.apiClient.unregisterConnectionFailedListener(connectionCallbacks);

                    WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Un-registered GoogleApiClient.OnConnectionFailedListener from our GoogleApiClient instance, since we will be connecting on the current thread.");
                }

                // Blocks this thread for up to connectTimeout (10 s); any result that is not a
                // success, including a timeout, is reported through handleFailure().
                ConnectionResult connectionResult = apiClient.blockingConnect(connectTimeout, TimeUnit.MILLISECONDS);

                if (connectionResult.isSuccess()) {
                    handleConnected(null);
                } else {
                    handleFailure();
                }
            }

        }
    }


    /**
     * With permission missing, the listener gets onLocationUpdateFailed and nothing is requested.
     */
    void requestLocation() {
        // Don't bother if we don't have the proper location permission.
        if (!GeofenceUtils.hasLocationPermission(this.context)) {
            WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "We do not currently have access to the permissions required to get the last location and/or to request location updates.");
            handleFailure();
            return;
        }

        // Only proceed while a connection attempt is active.
        if (connectInProgress) {
            initFusedApi();

            // See if we already have a cached last location.
            Location cachedLocation = fusedLocationApi.getLastLocation(apiClient);
            // A null cached fix or one at least staleTimeMillis old leads to a new request;
            // otherwise the cached fix is used as the answer.
            if (cachedLocation == null || ((System.currentTimeMillis() - cachedLocation.getTime()) >= staleTimeMillis)) {
                // Recorded before the request is made, so any later disconnect() removes the
                // listener from the provider.
                locationRequested = true;

                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Stale or missing last-known location; requesting single location update.");

                // Create location request for a single update.
                LocationRequest request = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setExpirationDuration(requestTimeout - 1000) // Expires one second before the request timeout.
                        .setFastestInterval(0)
                        .setInterval(0)
                        .setNumUpdates(1)
                        .setSmallestDisplacement(0F);

                if (SdkUtils.isOnUiThread()) {
                    WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Requesting location updates asynchronously.");

                    // Without a looper argument the update arrives on the calling thread's looper,
                    // which is the main looper here, and the timeout is armed right after.
                    fusedLocationApi.requestLocationUpdates(apiClient, request, locationListener);

                    scheduleTimeout();
                } else {
                    WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Requesting location updates on the current thread.");

                    // The timeout is armed before the call, since await blocks; the update itself
                    // goes to the main looper, so it can arrive while this thread is still
                    // waiting. A non-success status, including a timed-out await, reports failure.
                    scheduleTimeout();
                    Status status = fusedLocationApi.requestLocationUpdates(apiClient, request, locationListener, Looper.getMainLooper())
                            .await(requestTimeout, TimeUnit.MILLISECONDS);
                    if (!status.isSuccess()) {
                        handleFailure();
                    }
                }
            } else {
                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Got back last Location: " + cachedLocation.toString());

                // A fresh cached fix goes to onLastKnownLocationReceived rather than
                // onLocationChanged, so listeners can tell a cached answer from a new one.
                lastLocation = cachedLocation;

                if (changedLocationListener != null) {
                    changedLocationListener.onLastKnownLocationReceived(context, lastLocation);
                }
                disconnect();
            }
        }
    }

    /**
     * connectInProgress and the timeout are cleared on every call. The client is torn down only
     * when it is connected, so a client that never connected is kept and reused by buildClient().
     */
    void disconnect() {
        WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "disconnectLocationClient(): GoogleApiClient valid? %s",
                (apiClient != null ? "Yes" : "No"));
        WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "disconnectLocationClient(): GoogleApiClient connected? %s",
                (apiClient != null && apiClient.isConnected() ? "Yes" : "No"));
        WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "disconnectLocationClient(): GoogleApiClient connecting? %s",
                (apiClient != null && apiClient.isConnecting() ? "Yes" : "No"));


        connectInProgress = false;

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            // Nulled so that initHandler() creates a fresh Handler for the next request.
            timeoutHandler = null;

            WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Timeout Handler destroyed.");
        }

        if (apiClient != null && apiClient.isConnected()) {
            // Remove any location updates.
            if (locationRequested) {
                this.fusedLocationApi.removeLocationUpdates(apiClient, locationListener);
                locationRequested = false;

                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Removed location updates.");
            }
            // Un-register connection callbacks if we registered them.
            if (apiClient.isConnectionCallbacksRegistered(connectionCallbacks)) {
                this.apiClient.unregisterConnectionCallbacks(connectionCallbacks);

                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Un-registered previously registered GoogleApiClient.ConnectionCallbacks from our GoogleApiClient instance.");
            }

            // Un-register connection failure listener if we registered it.
            if (apiClient.isConnectionFailedListenerRegistered(connectionCallbacks)) {
                this.apiClient.unregisterConnectionFailedListener(connectionCallbacks);

                WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Un-registered previously registered GoogleApiClient.OnConnectionFailedListener from our GoogleApiClient instance.");
            }

            this.apiClient.disconnect();

            WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "GoogleApiClient disconnected.");

            // Destroy the client.
            apiClient = null;
            // Both are nulled so that buildClient() and initFusedApi() create new ones on the next
            // connect().
            fusedLocationApi = null;

            WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "GoogleApiClient destroyed.");
        }
    }

    /**
     * Disconnects before notifying, which also cancels the timeout, so one failure cannot be
     * reported a second time by the timeout runnable.
     */
    void handleFailure() {
        disconnect();
        if (changedLocationListener != null) {
            changedLocationListener.onLocationUpdateFailed(context);
        }
    }

    /**
     * Asynchronous on the UI thread; on a worker thread it blocks inside connect() just like
     * locateOnCurrentThread(), but returns nothing.
     */
    public void locate() {
        connect();
    }

    /**
     * Returns lastLocation as it stands when connect() returns: the cached fix if one was fresh; a
     * requested update is handed to handleLocation() on the main looper, so the value may still be
     * null or from an earlier call.
     */
    public Location locateOnCurrentThread() {
        if (SdkUtils.isOnUiThread()) {
            throw new IllegalStateException("You must call this method from a background thread.");
        }
        connect();
        return lastLocation;
    }


    /**
     * Verify that Google Play services is available before making a request.
     */
    protected boolean servicesConnected() {
        // Check that Google Play services is available
        initAvailability();

        // Only ConnectionResult.SUCCESS counts as available; every other code is logged with its
        // text and gives false.
        int resultCode = this.availability.isGooglePlayServicesAvailable(context);
        String connectionStatus = availability.getErrorString(resultCode);

        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Google Play Services is currently available. Status: %s", connectionStatus);

            return true;
            // Google Play services was not available for some reason
        } else {
            WelsavelSdk.getLogger().d(OneShotFusedLocator.class.getSimpleName(), "Google Play Services is currently not available. Status: %s", connectionStatus);
        }

        return false;
    }


    /**
     * May be null; every notification path checks for null before calling it.
     */
    public void setChangedLocationListener(OneShotLocationListener listener) {
        this.changedLocationListener = listener;
    }

    /**
     * Replaces the 1 minute default; with 0, almost every cached fix counts as stale and a new
     * update is requested.
     */
    public void setStaleTimeInMillis(long timeMillis) {
        staleTimeMillis = timeMillis;
    }


    /**
     * Extends the Play Services LocationListener, so implementers must also supply
     * onLocationChanged(Location), which this class never calls; the three methods here receive
     * the application context.
     */
    public interface OneShotLocationListener extends LocationListener {
        void onLastKnownLocationReceived(final Context context, final Location location);

        void onLocationChanged(final Context context, final Location location);

        void onLocationUpdateFailed(final Context context);
    }

    /**
     * Forwards Play Services connection events to the owning locator; as both connection and
     * failure callback it is registered and unregistered as one object.
     */
    static class ConnectionHandler
            implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        OneShotFusedLocator owner;

        public ConnectionHandler(OneShotFusedLocator owner) {
            this.owner = owner;
        }

        @Override
        public void onConnected(Bundle bundle) {
            owner.handleConnected(bundle);
        }


        @Override
        public void onConnectionSuspended(int i) {
            owner.handleConnectionSuspended(i);
        }


        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            owner.handleConnectionFailed(connectionResult);
        }
    }


    /**
     * Forwards the single location update to handleLocation(), which reports it and disconnects.
     */
    static class LocationHandler implements LocationListener {
        OneShotFusedLocator owner;

        public LocationHandler(OneShotFusedLocator owner) {
            this.owner = owner;
        }


        @Override
        public void onLocationChanged(Location location) {
            owner.handleLocation(location);
        }
    }
}
