/*
 * Wraps a Google Maps SupportMapFragment: onViewCreated requests the map asynchronously, and
 * onMapReady stores it, turns off indoor maps and most on-map controls, enables the location layer
 * only when fine location permission is granted, and fits the camera to a fixed pair of points.
 * adjustPadding is the one camera helper that tolerates a map that is not yet ready. The other
 * camera helpers dereference googleMap, so they require onMapReady to have run first. Subclasses
 * supply repositionToPrimary and getZoomLevel.
 */
package com.quanetra.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.quanetra.Home;
import com.quanetra.utils.Log;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseMapFragment extends SupportMapFragment implements
        OnMapReadyCallback,
        Serializable {

    /**
     * Padding in pixels kept between the fitted bounds and the map edges.
     */
    private static final int GEOBOX_PADDING = 25;

    protected GoogleMap googleMap;
    protected float zoomLevel;

    protected Home home;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        home = (Home) getActivity();
        // onMapReady on this fragment is called once the map is available; until then googleMap
        // stays null.
        getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setIndoorEnabled(false);

        // setMyLocationEnabled needs this permission, so the location layer is switched on only if
        // it has already been granted; nothing here requests it.
        if (ActivityCompat.checkSelfPermission(home, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        UiSettings uiSettings = googleMap.getUiSettings();
        // The location dot still shows when enabled, but the built-in location button, zoom
        // controls, compass and toolbar are hidden.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMapToolbarEnabled(false);


        // Geo-box the US on loading map
        ArrayList<LatLng> usBounds = new ArrayList<>();
        // Both points share a latitude, so the bounds span only longitude, and the camera fits
        // that width.
        usBounds.add(new LatLng(41.169, -123.9963));
        usBounds.add(new LatLng(41.169, -67.5705));

        LatLngBounds bounds = getBounds(usBounds);
        doInitialGeoboxingAnimation(bounds, null);
    }

    public void adjustPadding(int topPadding, int bottomPadding) {
        if (googleMap != null) {
            // Only top and bottom padding are used, with left and right left at 0; a call made
            // before the map is ready is ignored rather than stored.
            googleMap.setPadding(0, topPadding, 0, bottomPadding);
        }
    }

    public void reposition(LatLng target) {
        // Keeps the current zoom and animates the camera to the new target.
        targetAndZoom(target, googleMap.getCameraPosition().zoom);
    }

    /**
     * Returns true if GoogleMap object has been already created
     */
    public boolean hasInitialized() {
        return googleMap != null;
    }

    public void geoBox(LatLngBounds latLngBounds, LatLng target) {
        doGeoboxingAnimation(latLngBounds, target);
    }

    public void targetAndZoom(LatLng target, float zoom) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(target).zoom(zoom).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    protected abstract void repositionToPrimary();

    protected abstract float getZoomLevel();

    /**
     * Gets the orthogonal bounds from given list of locations
     */
    protected LatLngBounds getBounds(ArrayList<LatLng> latLngs) {

        // The list must hold at least one point, or get(0) throws. Ties keep the earlier point
        // because the comparisons are strict. Example: (41, -124) and (41, -67) make the first
        // point southmost, northmost and westmost, and the second point eastmost.
        LatLng southmost = new LatLng(latLngs.get(0).latitude, latLngs.get(0).longitude);
        LatLng northmost = southmost;
        LatLng westmost = southmost;
        LatLng eastmost = southmost;

        for (int i = 1; i < latLngs.size(); i++) {
            if (latLngs.get(i).latitude < southmost.latitude) {
                southmost = new LatLng(latLngs.get(i).latitude, latLngs.get(i).longitude);
            }

            if (latLngs.get(i).latitude > northmost.latitude) {
                northmost = new LatLng(latLngs.get(i).latitude, latLngs.get(i).longitude);
            }

            if (latLngs.get(i).longitude < westmost.longitude) {
                westmost = new LatLng(latLngs.get(i).latitude, latLngs.get(i).longitude);
            }

            if (latLngs.get(i).longitude > eastmost.longitude) {
                eastmost = new LatLng(latLngs.get(i).latitude, latLngs.get(i).longitude);
            }
        }

        return new LatLngBounds.Builder().include(southmost).include(northmost).include(westmost).include(eastmost).build();
    }

    protected void doInitialGeoboxingAnimation(LatLngBounds latLngBounds, LatLng centerLocation) throws IllegalStateException {

        try {
            Log.d("Doing initial Geobox animation");

            // moveCamera with newLatLngBounds throws IllegalStateException if the map view has not
            // been laid out yet; the catch logs it and the camera stays where it was.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, GEOBOX_PADDING));

            if (centerLocation != null) {
                // After the jump, the camera animates to the given center half a zoom level
                // further out.
                targetAndZoom(centerLocation, googleMap.getCameraPosition().zoom - 0.5f);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void doGeoboxingAnimation(LatLngBounds latLngBounds, LatLng centerLocation) throws IllegalStateException {

        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, GEOBOX_PADDING));

            if (centerLocation != null) {
                // With a center, the camera is animated to it at the subclass zoom level and then
                // to a box extending 100000 meters in each direction.
                targetAndZoom(centerLocation, getZoomLevel());
            }

            if (centerLocation != null) {
                animateToMeters(centerLocation, 100000);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the absolute bounds spanning to the given meters using given center's latlng
     */
    private void animateToMeters(LatLng centerLocation, int meters) {
        LatLngBounds bounds = calculateBounds(centerLocation, meters);

        // Does nothing when the map is not ready.
        if (bounds != null && googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, GEOBOX_PADDING));
        }
    }

    /**
     * Calculates the absolute north/south/east/west bounds
     *
     * @param center
     * @param meters Radius from the center in meters
     */
    private LatLngBounds calculateBounds(LatLng center, double meters) {
        // Offsets of the given meters along headings 0, 90, 180 and 270 degrees give the north,
        // east, south and west extremes, and the bounds are the box around them, so 100000 meters
        // yields a box about 200 km on a side.
        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(center, meters, 0.0))
                .include(SphericalUtil.computeOffset(center, meters, 90.0))
                .include(SphericalUtil.computeOffset(center, meters, 180.0))
                .include(SphericalUtil.computeOffset(center, meters, 270.0))
                .build();
    }
}
