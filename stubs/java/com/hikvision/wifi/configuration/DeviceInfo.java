// Stand-in for the Hikvision Wi-Fi configuration library's DeviceInfo, written for this app
// (not the library itself): a camera found on the local network.
package com.hikvision.wifi.configuration;

public class DeviceInfo {
    private final String mSerialNo;
    private final String mIp;

    public DeviceInfo(String serialNo, String ip) {
        mSerialNo = serialNo;
        mIp = ip;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public String getIp() {
        return mIp;
    }
}
