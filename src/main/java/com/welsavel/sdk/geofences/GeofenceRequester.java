package com.welsavel.sdk.geofences;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.welsavel.sdk.WelsavelSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for connecting to Google Play services and adding geofences. Received
 * geofence transitions are handled in ReceiveTransitionsIntentService, which
 * is an IntentService.
 * <p/>
 * Completion or failure of the request is handled in onResult().
 */
class GeofenceRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {

	private boolean inProgress; // Flag that indicates if a request is underway.
	private final Context context;
	private ArrayList<Geofence> geofences;
	private GoogleApiClient googleApiClient;
	private PendingIntent pendingIntent;

	public GeofenceRequester(Context context) {
		this.context = context;
		// Start with the request flag set to false
		this.inProgress = false;
		// no pending intents yet
		pendingIntent = null;
		// no client yet
		googleApiClient = null;
	}

	/**
	 * Broadcast the outcome of adding geofences and log it.
	 */
	private void broadcastAddResult(int statusCode, String[] geofenceRequestIds) {
		// Create a broadcast Intent that notifies the receiver of the add Geofence request outcome
		Intent geofenceAddRequestIntent = new Intent();
		/*
		 * Set the action and add categories for broadcasting to Location Services,
		 * and include the status
		 */
		StringBuilder statusMsg = new StringBuilder();
		String action;
		// If adding the geofence was successful
		if(statusCode == 0) {
			statusMsg.append("Add Geofences: Success");
			action = GeofenceUtils.ACTION_GEOFENCES_ADDED;
		} else {
			// If adding the geofence failed
			statusMsg.append("Add Geofences: Failure, error code ").append(statusCode);
			action = GeofenceUtils.ACTION_GEOFENCE_ERROR;
		}
		// The ids are appended on both success and failure so either log line shows what was
		// requested.
		statusMsg.append(" GeofenceRequestIds=").append(Arrays.toString(geofenceRequestIds));
		String msg = statusMsg.toString();
		if(0 == statusCode) { // see GeofenceStatusCodes for details
			WelsavelSdk.getLogger().d("Geofence Detection", msg);
		} else {
			WelsavelSdk.getLogger().e("Geofence Detection", msg);
		}
		geofenceAddRequestIntent.setAction(action)
			.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES)
			.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, msg);
		// Broadcast whichever result occurred
		LocalBroadcastManager.getInstance(context).sendBroadcast(geofenceAddRequestIntent);
		// Disconnect the client once the request is complete
		disconnectClient();
	}

	private void connect() {
		getApiClient().connect();
	}

	private GoogleApiClient getApiClient() {
		if(googleApiClient == null) {
			// This object serves as both callback listeners. The client is reused until
			// onConnectionSuspended drops it.
			googleApiClient = (new GoogleApiClient.Builder(context, this, this))
				.addApi(LocationServices.API)
				.build();
		}
		return googleApiClient;
	}

	private void addGeofences() {
		// Without the permission no request is sent, so the client is disconnected and inProgress cleared.
		if(GeofenceUtils.hasFineLocationPermission(context) == false) { // PERMISSION_DENIED
			// can't add geofences without the "ACCESS_FINE_LOCATION" permission
			WelsavelSdk.getLogger().d("GeofenceRequester", "We do not currently have access to the \"ACCESS_FINE_LOCATION\" " +
				"permission, necessary for registering Geofences for this app.");
			disconnectClient();
		} else { // PERMISSION_GRANTED
			// create the pendingIntent
			pendingIntent = createPendingIntent();
			// An empty list sends no request, so there is no result or broadcast; the client is
			// disconnected and inProgress cleared.
			if(geofences.size() > 0) {
				GeofencingRequest request = (new GeofencingRequest.Builder()).addGeofences(geofences)
					.build();
				LocationServices.GeofencingApi.addGeofences(googleApiClient, request, pendingIntent)
					.setResultCallback(this);
			} else {
				disconnectClient();
			}
		}
	}

	private void disconnectClient() {
		inProgress = false;
		getApiClient().disconnect();
	}

	// Create the PendingIntent from an Intent pointing to the ReceiveTransitionsIntentService class
	private PendingIntent createPendingIntent() {
		// reuse an existing pending intent
		if(pendingIntent != null) {
			return pendingIntent;
		}
		Intent intent = new Intent(context, ReceiveTransitionsIntentService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes getService return the matching existing
		// PendingIntent, even across requester instances.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	public PendingIntent getPendingIntent() {
		return createPendingIntent();
	}

	/**
	 * Once the connection is available, send a request to add the Geofences.
	 */
	@Override public void onConnected(Bundle dataBundle) {
		WelsavelSdk.getLogger().d("Geofence Detection", "Client connected");
		addGeofences();
	}

	/**
	 * The connection was lost: reset the flag that indicates
	 * that a request is in progress and drop the client.
	 */
	@Override public void onConnectionSuspended(int cause) {
		inProgress = false;
		// show debug message
		WelsavelSdk.getLogger().d("Geofence Detection", "Client disconnected");
		// reset the GoogleApiClient in preparation of reconnecting
		googleApiClient = null;
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// report the connection failure as the outcome of the request
		handleStatus(new Status(connectionResult.getErrorCode()));
	}

	public void handleStatus(@NonNull Status status) {
		// Start with an empty geofence request id list (size = number of geofences we are adding)
		ArrayList<String> geofenceRequestIdList = new ArrayList<>(geofences.size());
		for(Geofence geofence : geofences) {
			geofenceRequestIdList.add(geofence.getRequestId());
		}
		String[] geofenceRequestIds = geofenceRequestIdList.toArray(new String[geofenceRequestIdList.size()]);
		// Broadcast the outcome
		broadcastAddResult(status.getStatusCode(), geofenceRequestIds);
	}

	/**
	 * Provide a list of Geofence objects to register with Google Play Services.
	 * Start a request to register geofences with Location Services using the list
	 * of Geofence Objects specified in the parameters.
	 */
	public void setGeofences(List<Geofence> geofences) {
		// Only a single request may be in progress at a time
		if(inProgress == true) {
			// Calling this while a request is underway throws.
			throw new UnsupportedOperationException();
		}
		// The caller must pass an ArrayList because of the cast. The list is kept by reference.
		this.geofences = (ArrayList<Geofence>) geofences;
		inProgress = true;
		connect();
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	@Override public void onResult(@NonNull Result result) {
		handleStatus((Status) result);
	}
}
