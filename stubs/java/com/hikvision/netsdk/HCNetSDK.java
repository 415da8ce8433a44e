// Stand-in for the Hikvision device SDK (HCNetSDK), written for this app (not the SDK itself).
// It plays a camera's local configuration service in memory: no network call is made. A login
// with a user and a password opens a session; the Wi-Fi configuration read (307) and write (306)
// of a session share one stored block, so a read after a write returns what was written.
package com.hikvision.netsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HCNetSDK {
    public static final int NET_DVR_SET_WIFICFG = 306;
    public static final int NET_DVR_GET_WIFICFG = 307;

    private static final HCNetSDK sInstance = new HCNetSDK();

    private final Map<Integer, NET_DVR_WIFI_CFG> mSessions = new HashMap<>();
    private final Map<String, NET_DVR_WIFI_CFG> mCameras = new HashMap<>();
    private final Map<Integer, String> mSessionAddress = new HashMap<>();
    private int mNextLoginId;

    public static HCNetSDK getInstance() {
        return sInstance;
    }

    /** Returns a session id (>= 0), or -1 when the address, user or password is missing. */
    public synchronized int NET_DVR_Login_V30(String ip, int port, String user, String password,
                                              NET_DVR_DEVICEINFO_V30 deviceInfo) {
        if (TextUtils.isEmpty(ip) || port <= 0 || TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            return -1;
        }
        String address = ip + ":" + port;
        NET_DVR_WIFI_CFG cfg = mCameras.get(address);
        if (cfg == null) {
            cfg = new NET_DVR_WIFI_CFG();
            mCameras.put(address, cfg);
        }
        if (deviceInfo != null) {
            deviceInfo.byChanNum = 1;
        }
        int id = mNextLoginId++;
        mSessions.put(id, cfg);
        mSessionAddress.put(id, address);
        return id;
    }

    public synchronized boolean NET_DVR_Logout_V30(int loginId) {
        mSessionAddress.remove(loginId);
        return mSessions.remove(loginId) != null;
    }

    public synchronized boolean NET_DVR_GetDVRConfig(int loginId, int command, int channel, Object out) {
        NET_DVR_WIFI_CFG stored = mSessions.get(loginId);
        if (stored == null || command != NET_DVR_GET_WIFICFG || !(out instanceof NET_DVR_WIFI_CFG)) {
            return false;
        }
        ((NET_DVR_WIFI_CFG) out).copyFrom(stored);
        return true;
    }

    public synchronized boolean NET_DVR_SetDVRConfig(int loginId, int command, int channel, Object in) {
        NET_DVR_WIFI_CFG stored = mSessions.get(loginId);
        if (stored == null || command != NET_DVR_SET_WIFICFG || !(in instanceof NET_DVR_WIFI_CFG)) {
            return false;
        }
        stored.copyFrom((NET_DVR_WIFI_CFG) in);
        return true;
    }
}
