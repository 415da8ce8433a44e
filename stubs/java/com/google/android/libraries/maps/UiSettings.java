// Stand-in for the Maps SDK v3 UiSettings, written for this app (not the library itself).
package com.google.android.libraries.maps;

public final class UiSettings {
    private final GoogleMap mMap;
    private boolean mZoomControls;
    private boolean mTiltGestures = true;

    UiSettings(GoogleMap map) {
        mMap = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
        mMap.changed();
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControls;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGestures = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return mTiltGestures;
    }
}
