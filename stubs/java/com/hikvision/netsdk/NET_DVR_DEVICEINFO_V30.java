// Stand-in for the Hikvision device SDK's device-info structure, written for this app (not the SDK itself).
// Filled by HCNetSDK.NET_DVR_Login_V30.
package com.hikvision.netsdk;

public class NET_DVR_DEVICEINFO_V30 {
    public byte[] sSerialNumber = new byte[48];
    public int byChanNum;

    public NET_DVR_DEVICEINFO_V30() {
    }
}
