// Stand-in for the Maps SDK v3 GoogleMap, written for this app (not the library itself).
// Keeps the markers and the camera (target and zoom) shown by the stand-in map view of
// SupportMapFragment, which lets the user pan the map and drag draggable markers.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final float MIN_ZOOM = 2f;
    public static final float MAX_ZOOM = 21f;

    /** Told when a draggable marker is dragged on the map. */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings(this);
    private final List<Marker> mMarkers = new ArrayList<>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = MIN_ZOOM;
    private OnMarkerDragListener mDragListener;
    private MapCanvasView mView;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        changed();
        return marker;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mDragListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        setZoom(update.zoom);
    }

    public void clear() {
        mMarkers.clear();
        changed();
    }

    // ---- used by the map view -----------------------------------------------------------------

    LatLng getTarget() {
        return mTarget;
    }

    void setTarget(LatLng target) {
        mTarget = target;
        changed();
    }

    float getZoom() {
        return mZoom;
    }

    void setZoom(float zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        changed();
    }

    List<Marker> getMarkers() {
        return mMarkers;
    }

    OnMarkerDragListener getDragListener() {
        return mDragListener;
    }

    void attach(MapCanvasView view) {
        mView = view;
    }

    void changed() {
        MapCanvasView view = mView;
        if (view != null) {
            view.onMapChanged();
        }
    }
}
