// Stand-in for the Hikvision device SDK's Wi-Fi configuration structure, written for this app
// (not the SDK itself). Read and written with HCNetSDK.NET_DVR_Get/SetDVRConfig.
package com.hikvision.netsdk;

public class NET_DVR_WIFI_CFG {
    /** Byte sizes of the text fields. */
    public static final int SSID_LENGTH = 32;
    public static final int KEY_LENGTH = 64;

    /** 0 = station (joins a network). */
    public int dwMode;
    public byte[] sEssid = new byte[SSID_LENGTH];
    /** 0 = open, 4 = WPA2 personal. */
    public int dwSecurity;
    public WpaPsk wpa_psk = new WpaPsk();

    public NET_DVR_WIFI_CFG() {
    }

    /** The pre-shared key block. */
    public static class WpaPsk {
        public byte[] sKeyInfo = new byte[KEY_LENGTH];
    }

    void copyFrom(NET_DVR_WIFI_CFG other) {
        dwMode = other.dwMode;
        dwSecurity = other.dwSecurity;
        sEssid = other.sEssid.clone();
        wpa_psk.sKeyInfo = other.wpa_psk.sKeyInfo.clone();
    }
}
