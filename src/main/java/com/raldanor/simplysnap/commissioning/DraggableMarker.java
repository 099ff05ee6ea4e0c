package com.raldanor.simplysnap.commissioning;

import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;

/**
 * A map marker that follows the finger. A drag must begin on the marker; until it ends, every
 * touch moves the marker to the touch point through the map's projection.
 */
public class DraggableMarker extends Marker {
    private boolean mDragging = false;

    public DraggableMarker(String title, String description, LatLng latLng) {
        super(title, description, latLng);
    }

    /**
     * Handles one touch event of the map view.
     * @return true while the event belongs to a drag of this marker.
     */
    public boolean drag(View mapView, MotionEvent event) {
        MapView map = (MapView) mapView;
        Projection projection = map.getProjection();
        boolean handled;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = getHitBounds(projection, null).contains(event.getX(), event.getY());
                handled = mDragging;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handled = mDragging;
                mDragging = false;
                break;
            default:
                handled = mDragging;
                break;
        }

        if (handled) {
            ILatLng point = projection.fromPixels(event.getX(), event.getY());
            setPoint(new LatLng(point.getLatitude(), point.getLongitude()));
            map.invalidate();
        }
        return handled;
    }
}
