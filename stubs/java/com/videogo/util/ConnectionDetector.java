// Stand-in for the EZVIZ open SDK's ConnectionDetector, written for this app (not the SDK itself).
// Reports the type of the active network: NONE, MOBILE, WIFI (3, the value the app tests) or OTHER.
package com.videogo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectionDetector {
    public static final int NONE = 0;
    public static final int OTHER = 1;
    public static final int MOBILE = 2;
    public static final int WIFI = 3;

    private ConnectionDetector() {
    }

    @SuppressWarnings("deprecation")
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NONE;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            default:
                return OTHER;
        }
    }
}
