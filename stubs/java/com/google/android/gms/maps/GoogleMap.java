// Stand-in for Google Maps GoogleMap (Play services maps are not available on these machines): keeps the camera
// (fitted to bounds in Web Mercator over the map view's size and padding), markers and listeners; draws nothing.
// Camera moves are followed by onCameraIdle on the main looper. Test hooks: getMarkers(), clickMarker(Marker),
// clickMap(LatLng).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    /**
     * Zoom limits are fixed here. In Play services the maximum zoom depends on the place and the
     * map type.
     */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double TILE_DP = 256.0;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return indoorEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && fragment.getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && fragment.getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    /** The stand-in has no animation: the camera jumps to the end position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    /** Test hook: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Test hook: a tap on marker. Unless the listener consumes it, the camera centres on the marker. */
    public void clickMarker(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        // Only centres the camera. Play services also opens the marker's info window by default.
        if (!consumed) {
            animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(marker.getPosition()).zoom(camera.zoom).build()));
        }
    }

    /** Test hook: a tap on the map (not on a marker) at point. */
    public void clickMap(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    // --- camera geometry (Web Mercator, world = 256dp * 2^zoom) ---

    private CameraPosition resolve(CameraUpdate update) {
        if (update.position != null) {
            float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.position.zoom));
            return new CameraPosition.Builder().target(update.position.target).zoom(zoom).build();
        }
        View view = fragment.getView();
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        LatLngBounds bounds = update.bounds;
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double worldAtZoom0 = TILE_DP * density();
        double availableWidth = Math.max(1, width - paddingLeft - paddingRight - 2 * update.padding);
        double availableHeight = Math.max(1, height - paddingTop - paddingBottom - 2 * update.padding);
        double zoomX = east > west ? log2(availableWidth / (worldAtZoom0 * (east - west))) : MAX_ZOOM;
        double zoomY = south > north ? log2(availableHeight / (worldAtZoom0 * (south - north))) : MAX_ZOOM;
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        LatLng target = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    /** The camera target sits in the middle of the padded area of the map view. */
    private LatLngBounds visibleBounds() {
        View view = fragment.getView();
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        double scale = TILE_DP * density() * Math.pow(2, camera.zoom);
        double centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        double centerY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        double tx = x(camera.target.longitude);
        double ty = y(camera.target.latitude);
        double left = tx - centerX / scale;
        double right = tx + (width - centerX) / scale;
        double top = Math.max(0, ty - centerY / scale);
        double bottom = Math.min(1, ty + (height - centerY) / scale);
        double west = right - left >= 1 ? -180 : longitude(left);
        double east = right - left >= 1 ? 179.999999 : longitude(right);
        return new LatLngBounds(new LatLng(latitude(bottom), west), new LatLng(latitude(top), east));
    }

    private float density() {
        return fragment.getResources().getDisplayMetrics().density;
    }

    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
