package com.welsavel.sdk.geofences;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove geofence requests to Location Services. Geofences to remove are
 * specified as pending intents, or as geofence IDs.
 * Remove requests must wait for connection to Location Services, so the class
 * stores the geofences to remove and a flag indicating whether a request is
 * in progress. The request is complete when the status code has been received
 * and has been broadcast using an Intent.
 * <p/>
 * The end result of this is that the client is disconnected from Location
 * Services.
 */
class GeofenceRemover implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {

	private LocalBroadcastManager broadcastManager;
	private GeofencingApi geofencingApi;
	private GoogleApiClient googleApiClient;
	/**
	 * These hold the single outstanding request. removeType picks which of requestIds or
	 * pendingIntent is used.
	 */
	private List<String> requestIds;
	private PendingIntent pendingIntent;
	private GeofenceUtils.REMOVE_TYPE removeType;
	private boolean inProgress;
	private final Context context;

	public GeofenceRemover(Context context) {
		this.context = context;
		// Initialize the globals to null
		pendingIntent = null;
		requestIds = null;
		googleApiClient = null;
		geofencingApi = null;
		broadcastManager = null;
		inProgress = false;
	}

	/**
	 * Broadcast the outcome of removing all geofences. The
	 * action is GeofenceUtils.ACTION_GEOFENCES_REMOVED if the
	 * removal was successful, or GeofenceUtils.ACTION_GEOFENCE_ERROR if an
	 * error occurred.
	 *
	 * @param statusCode    The status code returned from Location Services
	 * @param requestIntent The PendingIntent used to create the removal request.
	 */
	private void broadcastRemoveAllResult(int statusCode, PendingIntent requestIntent) {
		// Create a broadcast Intent that notifies listeners of success or failure
		Intent broadcastIntent = new Intent();
		// If removing the geofence was successful
		if(statusCode == 0) {
			// A status code of 0 (CommonStatusCodes.SUCCESS) is success. Any other code is
			// broadcast as ACTION_GEOFENCE_ERROR.
			WelsavelSdk.getLogger().d("Geofence Detection", "Removing all geofences succeeded.");
			// Set the action and result string
			broadcastIntent.setAction(GeofenceUtils.ACTION_GEOFENCES_REMOVED);
			broadcastIntent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, "Removing all geofences succeeded.");
			// If removing the geofence failed
		} else {
			WelsavelSdk.getLogger().e("Geofence Detection", "Removing all geofences failed: error code " + statusCode);
			// Set the action and result string
			broadcastIntent.setAction(GeofenceUtils.ACTION_GEOFENCE_ERROR);
			broadcastIntent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, "Removing all geofences failed: error code " + statusCode);
		}
		// Send the broadcast Intent
		getBroadcastManager().sendBroadcast(broadcastIntent);
		// Disconnect the client once the request is complete
		finishRequest();
	}

	/**
	 * Broadcast the outcome of removing geofences specified by their IDs using an
	 * Intent. The action is GeofenceUtils.ACTION_GEOFENCES_REMOVED if the
	 * removal was successful, or GeofenceUtils.ACTION_GEOFENCE_ERROR if an
	 * error occurred.
	 *
	 * @param statusCode          The status code returned from Location Services
	 * @param geofenceRequestIds The request ids of the geofences to remove
	 */
	private void broadcastRemoveByIdsResult(int statusCode, String[] geofenceRequestIds) {
		// Create a broadcast Intent that notifies listeners of success or failure
		Intent broadcastIntent = new Intent();
		// The same ids go into the log message, the status text and the EXTRA_GEOFENCE_IDS extra.
		String geofenceRequestIdsStr = SdkUtils.join(", ", geofenceRequestIds);
		String msg;
		String action;
		// If removing the geofences was successful
		if(statusCode == 0) {
			msg = "Removing geofences by request ids succeeded: request ids: " + geofenceRequestIdsStr;
			WelsavelSdk.getLogger().d("Geofence Detection", msg);
			action = GeofenceUtils.ACTION_GEOFENCES_REMOVED;
		} else {
			msg = "Removing geofences by request id failed: error code " + statusCode + " GeofenceRequestIds=" + geofenceRequestIdsStr;
			WelsavelSdk.getLogger().e("Geofence Detection", msg);
			action = GeofenceUtils.ACTION_GEOFENCE_ERROR;
		}
		/*
		 * Set the action and add categories for broadcasting to Location Services,
		 * and include the status.
		 */
		broadcastIntent.setAction(action)
			.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES)
			.putExtra(GeofenceUtils.EXTRA_GEOFENCE_IDS, geofenceRequestIds)
			.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, msg);
		// Send the broadcast Intent
		getBroadcastManager().sendBroadcast(broadcastIntent);
		// Disconnect the client once the request is complete
		finishRequest();
	}

	private void connect() {
		getApiClient().connect();
	}

	/**
	 * Once the removal request is complete, set the global request
	 * flag to incomplete, and disconnect the client.
	 */
	private void finishRequest() {
		inProgress = false;
		// The client object is kept after disconnecting and is reconnected on the next request.
		getApiClient().disconnect();
		// Cancel the PendingIntent if the removal was requested using one
		if(removeType == GeofenceUtils.REMOVE_TYPE.INTENT && pendingIntent != null) {
			pendingIntent.cancel();
		}
	}

	/**
	 * Remove each request once the client is connected.
	 */
	private void removeGeofences() {
		PendingResult<Status> result = null;
		// removeType is set by removeByIntent or removeByIds before connect(), so it is set
		// whenever a connection came from one of them.
		switch(removeType) {
			case INTENT:
				if(pendingIntent != null) {
					// removes all geofences registered with this PendingIntent
					result = getGeofencingApi().removeGeofences(googleApiClient, pendingIntent);
				}
				break;
			case LIST:
				if(requestIds != null && requestIds.isEmpty() == false) {
					// remove only the geofences specified by the given ids
					result = getGeofencingApi().removeGeofences(googleApiClient, requestIds);
				}
				break;
		}
		// the outcome is handled in onResult()
		if(result != null) {
			result.setResultCallback(this);
		}
	}

	// Instantiate a Google Play services API client (GoogleApiClient)
	GoogleApiClient getApiClient() {
		// The client is built lazily and reused. onConnectionSuspended drops it so the next call
		// builds a fresh one.
		if(googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		}
		return googleApiClient;
	}

	/**
	 * Remove all geofences specified by PendingIntents.
	 *
	 * @param requestIntent A PendingIntent associated with a list of geofences.
	 */
	public void removeByIntent(PendingIntent requestIntent) {
		// Only a single request may be in progress at a time
		if(inProgress == true) {
			// Only one request may be outstanding. The flag is cleared by finishRequest,
			// onConnectionSuspended, onConnectionFailed or setInProgress.
			throw new UnsupportedOperationException();
		}
		inProgress = true;
		// Record that this is an Intent-based remove request
		removeType = GeofenceUtils.REMOVE_TYPE.INTENT;
		// Store the PendingIntent
		pendingIntent = requestIntent;
		// Try to remove the geofence
		connect();
	}

	/**
	 * Process the outcome of attempting to remove geofences and broadcast it.
	 *
	 * @param status A Status Object
	 */
	public void handleStatus(@NonNull Status status) {
		// Choose the type of broadcast to send based on the remove type
		switch(removeType) {
			case INTENT:
				// Send an Intent to show remove-all status
				broadcastRemoveAllResult(status.getStatusCode(), pendingIntent);
				break;
			case LIST:
				// Convert the list of request Ids to an array of Strings
				String[] requestIdArray = requestIds.toArray(new String[requestIds.size()]);
				// Send an Intent to show remove-by-IDs status
				broadcastRemoveByIdsResult(status.getStatusCode(), requestIdArray);
				break;
		}
	}

	/**
	 * Remove a list of geofences, specify the geofences by their String IDs. Once removed, the geofences won't be
	 * monitored anymore.
	 *
	 * @param ids A list of ID Strings that identify the target geofences
	 */
	public void removeByIds(List<String> ids) {
		// A null or empty list is rejected before the busy check, so it never sets inProgress.
		if(ids == null || ids.size() == 0) {
			throw new IllegalArgumentException();
		}
		// Only a single request may be in progress at a time
		if(inProgress == true) {
			throw new UnsupportedOperationException();
		}
		inProgress = true;
		// Record that this is a String name-based removal request
		removeType = GeofenceUtils.REMOVE_TYPE.LIST;
		// Store the IDs
		requestIds = new ArrayList<>(ids);
		// Try to remove the geofences
		connect();
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	GeofencingApi getGeofencingApi() {
		if(geofencingApi == null) {
			geofencingApi = LocationServices.GeofencingApi;
		}
		return geofencingApi;
	}

	LocalBroadcastManager getBroadcastManager() {
		if(broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(context);
		}
		return broadcastManager;
	}

	/**
	 * Once the connection is available, send a request to remove the
	 * Geofences.
	 */
	@Override public void onConnected(Bundle dataBundle) {
		// show debug message
		WelsavelSdk.getLogger().d("Geofence Detection", "Client connected");
		removeGeofences();
	}

	/**
	 * The connection was lost: reset the flag that indicates
	 * that a request is in progress and drop the client.
	 */
	@Override public void onConnectionSuspended(int cause) {
		/*
		 * Reset the global variables. The next request is a new connection
		 * request.
		 */
		inProgress = false;
		// show debug message
		WelsavelSdk.getLogger().d("Geofence Detection", "Client disconnected");
		// reset the GoogleApiClient in preparation of reconnecting
		googleApiClient = null;
	}

	/**
	 * If a connection request failed, report the error and delete the
	 * in-process request.
	 */
	@Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		/*
		 * Reset the global variables. The next request is a new connection
		 * request.
		 */
		inProgress = false;
		// Starting a resolution requires the context to be an Activity. Request code 9000
		// identifies the result in that Activity's onActivityResult.
		if(connectionResult.hasResolution() && context instanceof Activity) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult((Activity) context, 9000);
			} catch(IntentSender.SendIntentException e) {
				// Log the error
				WelsavelSdk.getLogger().d("Geofence Detection", "onConnectionFailed", e);
				// The resolution could not be started, so broadcast the error code
				getBroadcastManager().sendBroadcast(new Intent(GeofenceUtils.ACTION_CONNECTION_ERROR)
					.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES)
					.putExtra(GeofenceUtils.EXTRA_CONNECTION_ERROR_CODE, connectionResult.getErrorCode()));
			}
		} else {
			// If the error code doesn't have a resolution, broadcast the error code
			Intent errorBroadcastIntent = new Intent(GeofenceUtils.ACTION_CONNECTION_ERROR);
			// With no resolution available, listeners receive the raw error code under
			// ACTION_CONNECTION_ERROR.
			errorBroadcastIntent.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES)
				.putExtra(GeofenceUtils.EXTRA_CONNECTION_ERROR_CODE, connectionResult.getErrorCode());
			getBroadcastManager().sendBroadcast(errorBroadcastIntent);
		}
	}

	@Override public void onResult(@NonNull Result result) {
		// Only the Status from removeGeofences is registered with this callback.
		handleStatus((Status) result);
	}

}
