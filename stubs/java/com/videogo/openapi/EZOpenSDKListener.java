// Stand-in for the EZVIZ open SDK's EZOpenSDKListener, written for this app (not the SDK itself).
package com.videogo.openapi;

public final class EZOpenSDKListener {
    private EZOpenSDKListener() {
    }

    /** Receives the progress of EZGlobalSDK.startConfigWifi, on the main thread. */
    public abstract static class EZStartConfigWifiCallback {
        public abstract void onStartConfigWifiCallback(String serial, EZConstants.EZWifiConfigStatus status);
    }
}
