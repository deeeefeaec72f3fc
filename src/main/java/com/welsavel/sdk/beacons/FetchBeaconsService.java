/*
 * Network intent service that sends the beacon fetch request built by SdkBeacons and reports each
 * stage back to it. Starting a request marks the beacons as fetching. A completed response is
 * handed to handleFetchedBeacons. A request error or handler exception marks a fetch error. After
 * every handled intent, the recurring alarm is re-ensured. The SdkBeacons instance is captured
 * once in onCreate; if it is null, no request is built and readyToSend returns false.
 */
package com.welsavel.sdk.beacons;

import android.content.Intent;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.requests.FetchBeaconsRequest;
import com.welsavel.sdk.beacons.requests.FetchedBeacons;
import com.welsavel.sdk.network.model.SdkRequest;
import com.welsavel.sdk.network.model.SdkResponse;
import com.welsavel.sdk.service.SdkNetworkIntentService;

public class FetchBeaconsService extends SdkNetworkIntentService<FetchedBeacons, FetchBeaconsRequest> {

    /**
     * Set once in onCreate. It stays null for the life of the service if no SdkBeacons instance
     * existed at creation.
     */
    private SdkBeacons beacons;

    public FetchBeaconsService() {
        super("FetchBeaconsService");
    }

    @Override
    protected FetchBeaconsRequest getOutgoingRequest(Intent intent) {

        // Stays null when no beacon instance is available.
        FetchBeaconsRequest fetchBeaconsRequest = null;
        if (beacons != null) {
            fetchBeaconsRequest = beacons.getFetchBeaconsRequest();
        }

        return fetchBeaconsRequest;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (beacons == null) {
            beacons = SdkBeacons.tryGetInstance();
        }
    }

    @Override
    protected void onHandleIntentComplete(Intent intent) {
        // Reschedule a fetch-beacons alarm.
        FetchBeaconsScheduler.scheduleFetchAlarm(this);
    }

    @Override
    protected void onHandleIntentException(Intent intent, Exception e) {
        super.onHandleIntentException(intent, e);

        if (beacons != null) {
            beacons.markFetchError();
        }
    }

    @Override
    protected <T extends SdkResponse> void onRequestCompleted(FetchBeaconsRequest request, T response) {
        super.onRequestCompleted(request, response);

        if (beacons != null) {
            // The cast relies on the response for a FetchBeaconsRequest being a FetchedBeacons.
            beacons.handleFetchedBeacons((FetchedBeacons) response);
        }
    }

    @Override
    protected <T extends SdkRequest<? extends SdkResponse>> void onRequestError(T request, Exception reason) {
        super.onRequestError(request, reason);

        if (beacons != null) {
            beacons.markFetchError();
        }
    }

    @Override
    protected <T extends SdkRequest<? extends SdkResponse>> void onRequestStart(T request) {
        super.onRequestStart(request);

        if (beacons != null) {
            beacons.markFetchingBeacons();
        }
    }

    @Override
    protected boolean readyToSend(Intent intent) {
        boolean readyToSend = false;

        // Here "can use" only means an instance exists; unlike the receivers, this path does not
        // call BeaconBluetoothHelper.isFeatureReady.
        boolean canUseFeature = beacons != null;

        boolean beaconDataStale = canUseFeature && beacons.isBeaconDataStale();
        WelsavelSdk.getLogger().d("SdkBeacons", "Is beacon data fresh? " + (!beaconDataStale ? "Yes" : "No"));

        boolean hasConnectivity = false;
        if (canUseFeature) {
            // Don't run requests when there's no network connectivity.
            hasConnectivity = beacons.readyToSendFetchBeaconsRequestImpl(intent);
        }

        // Sends only when an instance exists, its data is stale and the connectivity check passes.
        readyToSend = canUseFeature && beaconDataStale && hasConnectivity;

        return readyToSend;
    }
}
