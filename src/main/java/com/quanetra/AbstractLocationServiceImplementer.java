/*
 * Combines the Google API client's connection and connection-failure callbacks into one type for
 * implementers.
 */
package com.quanetra;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AbstractLocationServiceImplementer
        extends GoogleApiClient.ConnectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener {

}
