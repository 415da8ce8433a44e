/*
 * Records a device's online flag from a status message in both the devices and cameras providers,
 * and tracks how long each device was offline. A static map remembers when each device was last
 * reported offline. When that device next reports online after more than 20 seconds and
 * DeviceType.isHelixFamily accepts its type, a fresh data request goes out over the shared
 * WebSocket. The entry is removed on reconnection, so only the first online report after an outage
 * can trigger that request.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.network.remote.SharedWebSocket;

import java.util.HashMap;

import org.json.JSONObject;

public class StatusResponse
{
    /**
     * Maps a device ID to the time of its latest offline report; a repeated offline report
     * overwrites the earlier time.
     */
    private static final HashMap<String, Long> sOfflineMap = new HashMap<>();


    private StatusResponse()
    { }


    public static void processEvent(Context context, JSONObject jsonObject)
    {
        final String deviceId = jsonObject.optString("deviceId");
        final JSONObject status = jsonObject.optJSONObject("status");

        if (!TextUtils.isEmpty(deviceId) && status != null)
        {
            final ContentResolver contentResolver = context.getContentResolver();
            // A missing online field counts as offline.
            final boolean isOnline = status.optBoolean("online", false);
            final ContentValues values = new ContentValues();

            values.put("online", isOnline);
            contentResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                    values, null, null);

            // Cleared and refilled so the second update carries exactly the same single column.
            values.clear();
            values.put("online", isOnline);
            contentResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId),
                    values, null, null);

            if (isOnline)
            {
                final Long starttime = sOfflineMap.get(deviceId);

                // No recorded outage (a first report, or a duplicate online report) means there is
                // nothing to refresh.
                if (starttime == null)
                    return;

                final long time = System.currentTimeMillis();
                final DeviceType deviceType = DeviceType.determineDeviceType(context, deviceId);

                // Example: offline at 1000 ms and online at 25000 ms gives 24000 > 20000, so data
                // is refetched. Online at 15000 ms is not refetched, but the entry is still
                // removed below.
                if ((time - starttime) > 20_000 && DeviceType.isHelixFamily(deviceType))
                    SharedWebSocket.getInstance().getCurrentHelixData(context, deviceId);

                sOfflineMap.remove(deviceId);
            }
            else
            {
                sOfflineMap.put(deviceId, System.currentTimeMillis());
            }
        }
    }
}
