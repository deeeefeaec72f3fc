package com.quanetra.StationFinder;

import android.os.Bundle;

import com.quanetra.R;
import com.quanetra.base.BaseFragment;
import com.quanetra.base.BaseMapFragment;
import com.quanetra.base.BaseMarker;
import com.quanetra.base.SphericalUtil;
import com.quanetra.models.Station;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Map shown inside StationFinderFragment. It draws one marker per station, tracks which marker is
 * primary and keeps the parent's redo-search button and list position in step with the map.
 */
public class StationFinderMapFragment extends BaseMapFragment {

    private StationFinderFragment stationFinderFragment;

    protected StationFinderMarker primaryMarker;
    protected Marker redoSearchMarker;
    private ArrayList<StationFinderMarker> stationMarkers = new ArrayList<>();

    public LatLng currentCameraTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent must be a StationFinderFragment. Any other parent makes this cast throw when
        // the fragment is created.
        stationFinderFragment = (StationFinderFragment)getParentFragment();
    }

    @Override
    protected float getZoomLevel() {
        // In detail mode the current camera zoom is saved before the fixed detail zoom is
        // returned, so the other branch can restore it later. The saved value is overwritten on
        // every call made in detail mode.
        if(stationFinderFragment.isShowingDetail()) {
            zoomLevel = googleMap.getCameraPosition().zoom;
            return 17f;
        } else {
            return zoomLevel;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        setClickListeners();
        // Seeded here so currentCameraTarget is set before the first camera-idle event.
        currentCameraTarget = googleMap.getCameraPosition().target;
        googleMap.setOnCameraIdleListener(onCameraIdleListener);
        // The parent is told last, after the click and idle listeners are in place.
        stationFinderFragment.onMapReady();
    }

    private GoogleMap.OnCameraIdleListener onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            currentCameraTarget = googleMap.getCameraPosition().target;
            checkAndShowRedoButton();
        }
    };

    /**
     * Does nothing while results are loading. The button is hidden while a primary marker exists
     * and the searched point is still on screen. Otherwise it is shown, but only in
     * MAP_STATE_EXPANDED and only if it is not already showing.
     */
    protected void checkAndShowRedoButton() {
        if(stationFinderFragment != null && !stationFinderFragment.isLoadingResults) {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

            // hide the button while there is a primary marker and the searched location is still visible
            if(this.primaryMarker != null && bounds.contains(stationFinderFragment.getSearchPrediction().getLatLng())) {
                if (stationFinderFragment.isShowingRedoButton()) {
                    stationFinderFragment.hideRedoSearchButton();
                }
            } else {
                // only show the redo search button when the map is in state MAP_STATE_EXPANDED
                if(!stationFinderFragment.isShowingRedoButton() && stationFinderFragment.mapState == BaseFragment.MAP_STATE_EXPANDED) {
                    stationFinderFragment.showRedoSearchButton();
                }
            }
        }
    }

    /**
     * Called to add markers to the map for the list of passed in stations, and reposition the map around those stations
     * @param stationFinderFragment The parent StationFinderFragment for adjusting visibility of the search related UI elements
     * based on the Fragment's number of active markers.
     * @param stations The list of stations which markers should be added to the map for
     * @param primaryStationId The id of the current primary station
     */
    protected void showMarkersForStations(final StationFinderFragment stationFinderFragment, ArrayList<Station> stations, long primaryStationId) {
        // Remove all existing markers.
        for (BaseMarker marker : stationMarkers) {
            // Old map markers are removed before the list is cleared, so stationMarkers only ever
            // holds markers that are on the map.
            marker.getMarker().remove();
        }
        stationMarkers.clear();

        // With no stations the camera is not moved.
        if (stations.size() == 0) {
            // No stations found, no markers added, zooming, etc.
            return;
        }

        // Number is the 1-based label shown on a marker. Stations with id -1 do not advance it,
        // but stations skipped in detail mode do. For example, with [A, B(id -1), C], A is
        // labelled 1 and C is labelled 2.
        int number = 1;
        for (Station station : stations) {
            if (station.getId() == -1) {
                // Stations without a valid id are not shown on the map.
                continue;
            }

            StationFinderMarker marker;
            // In detail mode only the primary station gets a marker. The number still advances, so
            // its label keeps its place in the list.
            if(stationFinderFragment.isShowingDetail() && station.getId() != primaryStationId) {
                number++;
                continue;
            } else {
                marker = new StationFinderMarker(getActivity(),
                        station.getId(),
                        String.valueOf(number),
                        station.getBrand(),
                        new LatLng(station.getLat(), station.getLng()),
                        station.getId() == primaryStationId ? true : false,
                        stationFinderFragment.isShowingDetail());
            }

            marker.setMarker(googleMap.addMarker(
                    new MarkerOptions()
                            .position(marker.getPosition())
                            .icon(marker.getIcon())));

            stationMarkers.add(marker);

            // primaryMarker is only replaced when the primary id is in this list; otherwise it
            // keeps its earlier value.
            if (station.getId() == primaryStationId) {
                primaryMarker = marker;
            }
            number++;
        }

        // In order to show as many stations as possible on the map, we will want all of the stations in the list to be
        // visible (the first 3). Here we will find the markers that represent the first 3 stations and tell the map to render
        // those markers with padding.
        ArrayList<LatLng> latLngs = new ArrayList<>();
        if(stationFinderFragment.isShowingDetail()) {
            for(Station station : stations) {
                if(station.getId() == primaryStationId) {
                    latLngs.add(new LatLng(station.getLat(),station.getLng()));
                }
            }
        } else {
            // Lists of one to three stations are framed whole. Index 0 exists because the empty
            // case returned above.
            if(stations.size() < 4) {
                latLngs.add(new LatLng(stations.get(0).getLat(), stations.get(0).getLng()));
                if(stations.size() >= 2) {
                    latLngs.add(new LatLng(stations.get(1).getLat(), stations.get(1).getLng()));
                    if(stations.size() >= 3) {
                        latLngs.add(new LatLng(stations.get(2).getLat(), stations.get(2).getLng()));
                    }
                }
            } else {
                // remove the third station, need to add back to maintain list order
                Station thirdStation = stations.remove(2);

                // if a brand new search (primaryStationId == -1) we should always focus on one station and the two after it in the list
                // also ensure to add back the removed third station
                for (int i = 0;i < stations.size(); i++) {
                    Station station = stations.get(i);
                    // && binds tighter than ||, so this matches the primary id, or row 0 when
                    // primaryStationId is -1.
                    if (station.getId() == primaryStationId || primaryStationId == -1 && i == 0) {
                        latLngs.add(new LatLng(station.getLat(), station.getLng()));
                        // At least four stations means at least three remain after the removal. So
                        // when i is the last index, i - 2 is never negative.
                        int beforeIdx = (i-1);
                        if (beforeIdx >= 0) {
                            Station beforeStation = stations.get(beforeIdx);
                            latLngs.add(new LatLng(beforeStation.getLat(), beforeStation.getLng()));
                            int afterIdx = (i + 1);
                            if (afterIdx < stations.size()) {
                                Station afterStation = stations.get(afterIdx);
                                latLngs.add(new LatLng(afterStation.getLat(), afterStation.getLng()));
                            } else {
                                int twoAfterStationIdx = i - 2;
                                Station twoAfterStation = stations.get(twoAfterStationIdx);
                                latLngs.add(new LatLng(twoAfterStation.getLat(), twoAfterStation.getLng()));
                            }
                        } else {
                            // This branch only runs for i == 0. i + 2 is in range because at least
                            // three stations remain.
                            int afterStationIdx = i + 1;
                            Station afterStation = stations.get(afterStationIdx);
                            latLngs.add(new LatLng(afterStation.getLat(), afterStation.getLng()));
                            int twoAfterStationIdx = i + 2;
                            Station twoAfterStation = stations.get(twoAfterStationIdx);
                            latLngs.add(new LatLng(twoAfterStation.getLat(), twoAfterStation.getLng()));
                        }
                    }
                }
                stations.add(2, thirdStation);
            }
        }
        // The searched location is always framed. This also makes latLngs non-empty, so get(0)
        // below cannot fail.
        latLngs.add(stationFinderFragment.getSearchPrediction().getLatLng());
        LatLngBounds latLngBounds = getBounds(latLngs);
        doInitialGeoboxingAnimation(latLngBounds, latLngs.get(0));
    }

    /**
     * Position is 0-based and marker numbers are 1-based. Nothing happens if there is no primary
     * marker or position is already primary. This assumes stationMarkers index equals list
     * position.
     */
    protected void repositionToPosition(int position) {
        if(primaryMarker != null && Integer.parseInt(primaryMarker.getNumber()) != position + 1) {
            reposition(stationMarkers.get(position).getPosition());
            changePrimary(stationMarkers.get(position));
        }
    }

    @Override
    protected void repositionToPrimary() {
        if(primaryMarker != null) {
            reposition(primaryMarker.getPosition());
        }
    }

    protected void addSearchMarker(LatLng locationOfSearch) {
        if(googleMap != null) {
            redoSearchMarker = googleMap.addMarker(
                    new MarkerOptions()
                            .position(locationOfSearch)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_black_dot)));
        }
    }

    protected void removeSearchMarker() {
        if(redoSearchMarker != null) redoSearchMarker.remove();
    }

    private void setClickListeners() {
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Every marker click recentres the map. Only a click on a station marker also
                // changes the primary and scrolls the list.
                StationFinderMapFragment.this.reposition(marker.getPosition());
                for (StationFinderMarker stationMarker : stationMarkers) {
                    if (stationMarker.getMarker().equals(marker)) {
                        changePrimary(stationMarker);
                        stationFinderFragment.repositionList(stationFinderFragment.getStationsListView());
                    }
                }

                stationFinderFragment.collapseMapIfExpanded();

                // Return false to indicate that we have not consumed the event and that we wish
                // for the default behavior to occur (which is for the camera to move such that the
                // marker is centered and for the marker's info window to open, if it has one).
                return false;
            }
        });




        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Map taps are ignored in detail mode.
                if(!stationFinderFragment.isShowingDetail()) {
                    if(stationFinderFragment.isShowingRedoButton()) {
                        stationFinderFragment.hideRedoSearchButton();
                    }
                    stationFinderFragment.toggleZoomState();
                }
            }
        });

        LatLng chevron = new LatLng(37.765707, -122.416829);

        LatLng chevron_neast = SphericalUtil.computeOffset(chevron, 5e6, 315);
        LatLng chevron_nwest = SphericalUtil.computeOffset(chevron, 5e6, 225);
        LatLng chevron_swest = SphericalUtil.computeOffset(chevron, 5e6, 135);
        LatLng chevron_seast = SphericalUtil.computeOffset(chevron, 5e6, 45);

        List<LatLng> test_circle = new ArrayList<>();
        for(int i = 0; i < 360; i+=5) {
            test_circle.add(SphericalUtil.computeOffset(chevron, 25e3, i));
        }
    }

    /**
     * Change the primary station marker
     * @param marker the marker to make primary
     */
    private void changePrimary(StationFinderMarker marker) {
        // The marker icon depends on the primary flag, so each affected map Marker is removed and
        // re-added after setPrimary changes.
        if (primaryMarker == null || !primaryMarker.equals(marker)) {
            if (primaryMarker != null && stationMarkers.contains(primaryMarker)) {
                // Change the previous primary back to being a normal marker.
                primaryMarker.getMarker().remove();
                primaryMarker.setPrimary(false);
                Marker normalPrimaryMarker =
                        googleMap.addMarker(new MarkerOptions()
                                .position(primaryMarker.getPosition())
                                .icon(primaryMarker.getIcon()));
                primaryMarker.setMarker(normalPrimaryMarker);
            }
            marker.getMarker().remove();
            marker.setPrimary(true);
            Marker primaryMarker =
                    googleMap.addMarker(new MarkerOptions()
                            .position(marker.getPosition())
                            .icon(marker.getIcon()));
            marker.setMarker(primaryMarker);
            this.primaryMarker = marker;
            // Converts a marker number to a list row. Number 1 gives row 0, 2 gives 1, 3 gives 3
            // and 4 gives 4.
            int primaryIndex = Integer.parseInt(this.primaryMarker.getNumber()) - 1;
            if (primaryIndex >= 2) {
                // marker before row two shown, adjust index on list to account for this
                primaryIndex = primaryIndex + 1;
            }
            stationFinderFragment.setPrimaryPosition(primaryIndex);
            stationFinderFragment.notifyAdapterOfDataSetChange();
        }
    }
}
