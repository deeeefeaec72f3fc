/*
 * Background job that refreshes every nearest-station widget. It shows the progress view, connects
 * a GoogleApiClient synchronously, and reads the fused last-known location. It then asks the
 * stations endpoint for nearby stations and passes the first station, or an error message, to
 * NearestStationAppWidgetViewHelper. The work runs on a JobIntentService worker thread, so the
 * blocking connect and the synchronous HTTP call stay off the main thread. The connection flag is
 * set by blockingConnect and by the client callbacks. Each run resets the flag first and
 * disconnects the client on both branches.
 */
package com.quanetra.appWidget;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.JobIntentService;

import com.quanetra.AbstractLocationServiceImplementer;
import com.quanetra.R;
import com.quanetra.models.Station;
import com.quanetra.models.StationsList;
import com.quanetra.utils.Log;
import com.quanetra.utils.NetworkStateHelper;
import com.quanetra.utils.SharedPreferencesHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NearestStationAppWidgetUpdaterService extends JobIntentService implements AbstractLocationServiceImplementer {

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        // Every enqueue uses the same JOB_ID, so all refresh requests are queued as work for this
        // one job.
        enqueueWork(context, NearestStationAppWidgetUpdaterService.class, JOB_ID, work);
    }

    /**
     * Built on first use and reused by later work items in the same service instance; it is
     * reconnected on each run.
     */
    private GoogleApiClient googleApiClient = null;
    private boolean isGoogleAPIClientConnected = false;

    public NearestStationAppWidgetUpdaterService() {
        super();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        NearestStationAppWidgetViewHelper.showProgressView(this);
        // reset
        isGoogleAPIClientConnected = false;

        // Can block this thread for up to 30 seconds before the location steps below.
        connectGoogleAPIClient();
        try {
            // Waits half a second before the flag is read, since a connection callback may also
            // change it. An interrupt only shortens the wait.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.d("InterruptedException " + e);
        }

        if (isGoogleAPIClientConnected) {
            // Without fine location permission no location is read, and the permission-denied
            // message is shown instead.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Only the cached last-known fix is used and no fresh fix is requested, so this is
                // null when none is cached.
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                Log.d("inside onConnected lastLocation = " + lastLocation);
                if (lastLocation != null) {
                    getNearbyStations(this, lastLocation.getLatitude(), lastLocation.getLongitude());
                } else {
                    updateWidgetViewWithErrorMessage(getString(R.string.app_widget_no_location_available));
                }
            } else {
                updateWidgetViewWithErrorMessage(getString(R.string.app_widget_location_permission_denied));
            }
            stopLocationService();
        } else {
            updateWidgetViewWithErrorMessage(getString(R.string.app_widget_no_location_available));
            stopLocationService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("inside on destroy");
        stopLocationService();
    }

    private void connectGoogleAPIClient() {
        Log.d("connectGoogleAPIClient");
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // A timeout or a failed connection gives false. This result alone decides the flag unless
        // a callback changes it later.
        isGoogleAPIClientConnected = googleApiClient.blockingConnect(30, TimeUnit.SECONDS).isSuccess();
    }

    private void stopLocationService() {
        if (googleApiClient != null) {
            // Called at the end of every job and again from onDestroy.
            googleApiClient.disconnect();
        }
    }

    /**
     * Required by the callback interfaces, these handlers only track connection state, because the
     * location is read synchronously in onHandleWork.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d("inside onConnected");
        isGoogleAPIClientConnected = true;
        Log.d("inside onConnected -> isGoogleAPIClientConnected = " + isGoogleAPIClientConnected);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("inside onSuspended");
        isGoogleAPIClientConnected = false;
        Log.d("inside onConnectionSuspended -> isGoogleAPIClientConnected = " + isGoogleAPIClientConnected);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("inside onConnectionFailed");
        isGoogleAPIClientConnected = false;
        Log.d("inside onConnectionFailed -> isGoogleAPIClientConnected = " + isGoogleAPIClientConnected);
    }


    private void updateWidgetViewWithStation(Station station) {
        NearestStationAppWidgetViewHelper.updateWidgetsView(this, station, null);
    }

    private void updateWidgetViewWithErrorMessage(String message) {
        NearestStationAppWidgetViewHelper.updateWidgetsView(this, null, message);
    }

    private void getNearbyStations(final Context context, double lat, double lng) {
        // With no network, an error is shown and no request is made.
        if (!NetworkStateHelper.isConnected(context)) {
            Log.d("Not connected to network.");
            updateWidgetViewWithErrorMessage(getString(R.string.app_widget_no_network));
            return;
        }

        Log.d("Search LatLng : " + lat + ", " + lng);

        OkHttpClient client = new OkHttpClient();
        // The base can be overridden with the system property quanetra.widgetStationsBase. For
        // example, lat 37.5 and lng -122.1 give
        // ".../ws_getStationsNearMe.aspx?lat=37.5&lng=-122.1".
        String url = System.getProperty("quanetra.widgetStationsBase", "https://stations.example") + "/api/app/ws_getStationsNearMe.aspx?lat=" + lat + "&lng=" + lng;
        // The brand follows the show-both-types preference: ChevronTexaco when both types are
        // shown, otherwise Chevron.
        String urlWithBrand = SharedPreferencesHelper.isShowingBothStationTypes() ? url + "&brand=ChevronTexaco" : url + "&brand=Chevron";

        Request request = new Request.Builder()
                .url(urlWithBrand)
                .build();

        try {
            // Synchronous call; this is acceptable here because onHandleWork is off the main
            // thread.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // string() reads the whole body and closes it.
                String json = response.body().string();
                Log.d(response);
                Gson gson = new GsonBuilder().create();

                StationsList stations;
                try {
                    // Gson returns null for an empty body, and the null check below covers that
                    // case.
                    stations = gson.fromJson(json, StationsList.class);
                } catch (JsonSyntaxException e) {
                    Log.d("Stations List: json exception.");
                    e.printStackTrace();
                    updateWidgetViewWithErrorMessage(getString(R.string.app_widget_server_error));
                    return;
                }
                Log.d("Stations List parsed");

                if (stations != null && stations.getCount() > 0) {
                    // Only the first entry of the parsed list goes to the widget.
                    updateWidgetViewWithStation(stations.getStations().get(0));
                } else {
                    updateWidgetViewWithErrorMessage(getString(R.string.app_widget_no_nearby_stations));
                }
            } else {
                // The body of a failed response is closed so its connection is released.
                response.body().close();
                updateWidgetViewWithErrorMessage(getString(R.string.app_widget_server_error));
            }
        } catch (IOException e) {
            Log.d("IOException " + e);
            updateWidgetViewWithErrorMessage(getString(R.string.app_widget_server_error));
        }
    }

    /**
     * Builds the same lat, lng and brand values as form fields, with the same brand rule used in
     * the query URL above.
     */
    private FormBody getParams(double lat, double lng) {
        FormBody.Builder builder = new FormBody.Builder()
                .add("lat", String.valueOf(lat))
                .add("lng", String.valueOf(lng));

        if (SharedPreferencesHelper.isShowingBothStationTypes()) {
            builder.add("brand", "ChevronTexaco");
        } else {
            builder.add("brand", "Chevron");
        }

        return builder.build();
    }

}
