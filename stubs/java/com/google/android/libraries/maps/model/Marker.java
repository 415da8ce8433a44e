// Stand-in for the Maps SDK v3 Marker, written for this app (not the library itself):
// a marker on the stand-in map; dragging it on the map view changes its position.
package com.google.android.libraries.maps.model;

public final class Marker {
    private volatile LatLng mPosition;
    private volatile String mTitle;
    private volatile boolean mDraggable;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition() == null ? new LatLng(0, 0) : options.getPosition();
        mTitle = options.getTitle();
        mDraggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position != null) {
            mPosition = position;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isDraggable() {
        return mDraggable;
    }
}
