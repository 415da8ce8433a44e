// Stand-in for the Hikvision Wi-Fi configuration library's discovery listener, written for this
// app (not the library itself).
package com.hikvision.wifi.configuration;

public interface DeviceDiscoveryListener {
    void onDeviceFound(DeviceInfo deviceInfo);

    void onDeviceLost(DeviceInfo deviceInfo);

    void onError(String error, int errorCode);
}
