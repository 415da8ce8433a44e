// Stand-in for the Hikvision Wi-Fi configuration library's BaseUtil, written for this app (not
// the library itself).
package com.hikvision.wifi.configuration;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public final class BaseUtil {
    private BaseUtil() {
    }

    /** The netmask of the Wi-Fi network in dotted form, "255.255.255.0" when it is unknown. */
    @SuppressWarnings("deprecation")
    public static String getMaskIpAddress(Context context) {
        int mask = 0;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
            if (dhcp != null) {
                mask = dhcp.netmask;
            }
        } catch (RuntimeException ignored) {
            // No Wi-Fi service or no permission: use the default below.
        }
        if (mask == 0) {
            return "255.255.255.0";
        }
        // DhcpInfo stores the address little-endian.
        return (mask & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >>> 24) & 0xFF);
    }
}
