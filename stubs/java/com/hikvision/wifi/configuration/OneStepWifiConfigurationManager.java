// Stand-in for the Hikvision Wi-Fi configuration library's OneStepWifiConfigurationManager,
// written for this app (not the library itself). It makes no network call: a discovery finds the
// cameras announced with announceDevice (none by default), reporting them on the main thread.
package com.hikvision.wifi.configuration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OneStepWifiConfigurationManager {
    private static final List<DeviceInfo> sLanDevices = new ArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mToken = new Object();
    private final String mMaskIpAddress;
    private DeviceDiscoveryListener mListener;

    public OneStepWifiConfigurationManager(Context context, String maskIpAddress) {
        mMaskIpAddress = maskIpAddress;
    }

    /** Makes a camera visible to later discoveries, as if it answered on the local network. */
    public static void announceDevice(String serialNo, String ip) {
        synchronized (sLanDevices) {
            sLanDevices.add(new DeviceInfo(serialNo, ip));
        }
    }

    /** Null listener: discover without reporting. */
    public synchronized void startBonjour(DeviceDiscoveryListener listener) {
        stopBonjour();
        mListener = listener;
        if (listener == null) {
            return;
        }
        List<DeviceInfo> found;
        synchronized (sLanDevices) {
            found = new ArrayList<>(sLanDevices);
        }
        for (final DeviceInfo info : found) {
            mMainHandler.postAtTime(() -> {
                DeviceDiscoveryListener l;
                synchronized (OneStepWifiConfigurationManager.this) {
                    l = mListener;
                }
                if (l != null) {
                    l.onDeviceFound(info);
                }
            }, mToken, android.os.SystemClock.uptimeMillis());
        }
    }

    public synchronized void stopBonjour() {
        mMainHandler.removeCallbacksAndMessages(mToken);
        mListener = null;
    }
}
