/*
 * Background map for the station finder start screen. Once the map is ready it animates the camera
 * to the user's current location at zoom 10 when one is known; with no location helper or no
 * location the camera is not moved here.
 */
package com.quanetra.StationFinder;

import android.os.Bundle;

import com.quanetra.base.BaseMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class StationFinderHomeMapFragment extends BaseMapFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        LatLng currentLocation = null;
        if (home.getLocationHelper() != null)
            currentLocation = home.getLocationHelper().getLocation();

        if (currentLocation != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(getZoomLevel()).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }


    }

    @Override
    protected float getZoomLevel() {
        return 10;
    }

    @Override
    protected void repositionToPrimary() {

    }

}
