// Stand-in for the map utilities' SphericalUtil (the Maps SDK v3 flavour), written for this app
// (not the library itself). Great-circle geometry on a sphere of the Earth's mean radius.
package com.google.maps.android;

import com.google.android.libraries.maps.model.LatLng;

public final class SphericalUtil {
    /** Mean Earth radius in metres. */
    public static final double EARTH_RADIUS = 6371009.0;

    private SphericalUtil() {
    }

    /** Great-circle distance in metres between two points (haversine formula). */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
