/*
 * Renders a map marker icon for a station. getIcon builds a RelativeLayout that subclasses fill
 * through inflateLayout and setMarkerImage, measures it at its natural size, draws it into a
 * bitmap and wraps that bitmap as a BitmapDescriptor. The measured width and height are kept so
 * getAnchorWidth and getAnchorHeight can return them scaled into the 0 to 1 range; until getIcon
 * has run, both return 0. The Marker placed on the map is stored separately through setMarker.
 */
package com.quanetra.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanetra.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public abstract class BaseMarker {
    protected Context context;
    private long stationId;
    private LatLng latLng;
    /**
     * Null until setMarker is called; the constructor never sets it.
     */
    private Marker marker;
    protected String number;
    protected boolean isInDetailMode;
    protected boolean isPrimary;
    protected String brand;
    /**
     * Measured pixel size from the last getIcon call. The anchor getters scale these fields in
     * place, so after a getter runs they hold the scaled value, not pixels.
     */
    private float anchorWidth;
    private float anchorHeight;

    /**
     * Create a new marker object
     *
     * @param brand            brand of gas station
     * @param isInDetailMode   indicate whether this marker is shown in detail mode
     * @param isPrimary        indicate whether this marker is the primary marker
     */
    public BaseMarker(Context context, long stationId, String number, LatLng latLng, String brand, boolean isInDetailMode, boolean isPrimary) {
        this.context = context;
        this.stationId = stationId;
        this.brand = brand;
        this.latLng = latLng;
        this.number = number;
        this.isInDetailMode = isInDetailMode;
        this.isPrimary = isPrimary;
    }

    public long getStationId() {
        return stationId;
    }

    public LatLng getPosition() {
        return latLng;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public String getNumber() {
        return number;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    protected abstract void inflateLayout(RelativeLayout markerLayout);

    protected abstract void setMarkerImage(ImageView markerImage);

    /**
     * Create a marker icon view then return.
     *
     * @return marker icon view
     */
    public BitmapDescriptor getIcon() {
        // A fresh layout is built on each call, so each icon reflects the subclass state at the
        // time of the call.
        RelativeLayout markerLayout = new RelativeLayout(context);

        // prepare markerLayout
        inflateLayout(markerLayout);

        // prepare markerImage
        ImageView markerImage = (ImageView) markerLayout.findViewById(R.id.station_marker_image);
        // The subclass layout must contain a view with id station_marker_image; setMarkerImage
        // receives whatever findViewById returns.
        setMarkerImage(markerImage);

        markerLayout.setDrawingCacheEnabled(true);
        markerLayout.buildDrawingCache();

        // measure and lay out markerLayout with wrap-content size
        markerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // UNSPECIFIED specs let the layout take its content's natural size, which sets both the
        // bitmap size and the anchor values.
        markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());

        // draw markerLayout to bitmap
        Bitmap bitmap = Bitmap.createBitmap(markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        markerLayout.draw(new Canvas(bitmap));

        anchorWidth = markerLayout.getMeasuredWidth();
        anchorHeight = markerLayout.getMeasuredHeight();

        // create BitmapDescriptor object
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap.copy(bitmap.getConfig(), false));
        // The descriptor gets an immutable copy, so recycling the drawn bitmap here does not touch
        // the pixels the copy holds.
        bitmap.recycle();

        return bitmapDescriptor;
    }

    public float getAnchorWidth() {
        // Divides by 10 until the value is at most 1. For example, a width of 85 becomes 8.5 and
        // then 0.85, so the result depends on the digit count, not on a fixed ratio. The field is
        // overwritten, so later calls return the same value.
        while (anchorWidth > 1) {
            anchorWidth = anchorWidth / 10;
        }
        return anchorWidth;
    }

    public float getAnchorHeight() {
        // Same scaling as the width: 120 becomes 12, then 1.2, then 0.12.
        while (anchorHeight > 1) {
            anchorHeight = anchorHeight / 10;
        }
        return anchorHeight;
    }
}
