/*
 * Supplies the map-marker variant for station search results. The constructor forwards the
 * station's id, number, position, brand and flags to the base marker, and the two overrides choose
 * the marker's logo image and its layout.
 */
package com.quanetra.StationFinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanetra.R;
import com.quanetra.base.BaseMarker;
import com.google.android.gms.maps.model.LatLng;

public class StationFinderMarker extends BaseMarker {

    public StationFinderMarker(Context context, long id, String number, String brand, LatLng latLng, boolean isPrimary, boolean isInDetailMode) {
        // The base constructor takes brand before position-independent flags, and detail mode
        // before primary, so this argument order differs from this constructor's own parameters.
        super(context, id, number, latLng, brand, isInDetailMode, isPrimary);
    }

    @Override
    protected void setMarkerImage(ImageView markerImage) {
        // Both branches pick the image the same way: an exact match of the brand against the one
        // literal string gets the first logo, and any other brand gets the second.
        if (isInDetailMode) {
            if (brand.equals("Chevron")) {
                markerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.techron_logo_lockup));
            } else {
                markerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.texaco_logo_new));
            }
        } else {
            if(brand.equals("Chevron")) {
                markerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.techron_logo_lockup));
            } else {
                markerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.texaco_logo_new));
            }
        }
    }

    @Override
    protected void inflateLayout(RelativeLayout relativeLayout) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Primary markers inflate a separate layout, and the inflated view is attached straight
        // into the given container.
        if(isPrimary) {
            layoutInflater.inflate(R.layout.station_marker_primary, relativeLayout, true);
        } else {
            layoutInflater.inflate(R.layout.station_marker, relativeLayout, true);
        }
    }
}
