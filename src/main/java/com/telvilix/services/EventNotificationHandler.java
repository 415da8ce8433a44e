/*
 * Builds security event notifications for zones and locks from push payloads.
 * handleEventNotification checks the device ID and channel, then reads the first bodyArgs entry as
 * the zone name. It chooses a localized sentence from bodyKey and from the zone type resolved from
 * deviceType and inputIndex. When a sentence is chosen, sendNotification posts it in the app-name
 * group, with a tap intent to the main activity, and schedules auto-dismissal. A payload that maps
 * to no sentence, or whose JSON fails to parse, produces no notification.
 */
package com.telvilix.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.util.NotificationUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class EventNotificationHandler
{
    private EventNotificationHandler()
    { }


    /**
     * Handles three bodyKey families. OPEN_ACTIVE and OPEN_INACTIVE cover contact and
     * environmental zones. MOMENTARY_OPEN_ACTIVE covers motion, glass-break and panic zones. Keys
     * starting with LOCK cover locks. Any other key leaves body null, and the method returns.
     */
    static void handleEventNotification(Context context, Map<String, String> data)
    {
        final String deviceId = data.get("deviceId");
        String subject = null;
        String body = null;

        if (TextUtils.isEmpty(deviceId))
            return;

        if (!NotificationUtils.isChannelEnabled(context, deviceId))
            return;

        final String bodyKey = data.get("bodyKey");

        if (TextUtils.isEmpty(bodyKey))
            return;

        try
        {
            // An unparsable or empty bodyArgs throws here, and the outer catch drops the event.
            final JSONArray args = new JSONArray(data.get("bodyArgs"));
            final boolean isSimonConnect = DeviceType.determineDeviceType(context, deviceId) ==
                    DeviceType.SIMON_CONNECT;
            String zoneName = args.getString(0);

            // For the SIMON_CONNECT device type, the first argument is passed through
            // ZoneTextToken.getZoneName before use.
            if (isSimonConnect)
                zoneName = ZoneTextToken.getZoneName(context, zoneName);

            if (bodyKey.equals("OPEN_ACTIVE") || bodyKey.equals("OPEN_INACTIVE"))
            {
                // With no zone name, the zero-based indexFirst from the json payload is shown
                // one-based. For example, indexFirst 4 formats the default name with 5.
                if (TextUtils.isEmpty(zoneName))
                {
                    final JSONObject json = new JSONObject(data.get("json"));
                    zoneName = context.getString(R.string.zone_name_default,
                            json.getInt("indexFirst") + 1);
                }

                final String deviceType = data.get("deviceType");
                final String inputIndexText = data.get("inputIndex");
                // Defaults to 16 when inputIndex is absent or unparsable. The value helps resolve
                // the zone type and picks the sentence for environmental sensors.
                int inputIndex = 16;

                if (!TextUtils.isEmpty(inputIndexText))
                {
                    try
                    {
                        inputIndex = Integer.parseInt(inputIndexText);
                    }
                    catch (Exception err1)
                    {
                        // Ignore
                    }
                }

                // UNKNOWN returns before the switch, and any type without a case below reaches
                // default and returns.
                final ZoneDeviceType type = ZoneDeviceType.getFromValue(deviceType, inputIndex);

                if (type == ZoneDeviceType.UNKNOWN)
                    return;

                // OPEN_INACTIVE gives the closed sentence for contact-type zones. Environmental
                // zones ignore this flag.
                final boolean isOpen = bodyKey.equals("OPEN_ACTIVE");

                switch (type)
                {
                    case EIGHT_ZONE:
                    case DWS:
                    case OUTDOOR_DWS:
                    case MICRO:
                    case TILT:
                    {
                        body = isOpen ? context.getString(R.string.zone_open_notification,
                                zoneName) : context.getString(R.string.zone_closed_notification,
                                    zoneName);
                        break;
                    }

                    case FLOOD_SENSOR:
                    case HOME_DISASTER:
                    {
                        // inputIndex 16 picks the high-temperature sentence and 128 the
                        // low-temperature one. Any other value, e.g. 64, picks the leak sentence.
                        if (inputIndex == 16)
                            body = context.getString(R.string.zone_hi_temp_notification, zoneName);

                        else if (inputIndex == 128)
                            body = context.getString(R.string.zone_low_temp_notification, zoneName);

                        else
                            body = context.getString(R.string.zone_leak_notification, zoneName);

                        break;
                    }

                    case HEAT_SENSOR:
                    {
                        body = context.getString(R.string.zone_hi_temp_notification, zoneName);
                        break;
                    }

                    case TEMPERATURE:
                    {
                        // Any index other than 16, including 128, picks the low-temperature
                        // sentence.
                        if (inputIndex == 16)
                            body = context.getString(R.string.zone_hi_temp_notification, zoneName);
                        else
                            body = context.getString(R.string.zone_low_temp_notification, zoneName);

                        break;
                    }

                    case SMOKE:
                    {
                        body = context.getString(R.string.zone_smoke_notification, zoneName);
                        break;
                    }

                    case EI_CO:
                    case CO:
                    {
                        body = context.getString(R.string.zone_co_notification, zoneName);
                        break;
                    }


                    default:
                        return;
                }
            }
            else if (bodyKey.equals("MOMENTARY_OPEN_ACTIVE"))
            {
                if (TextUtils.isEmpty(zoneName))
                {
                    final JSONObject json = new JSONObject(data.get("json"));
                    zoneName = context.getString(R.string.zone_name_default,
                            json.getInt("indexFirst") + 1);
                }

                final String deviceType = data.get("deviceType");
                final String inputIndexText = data.get("inputIndex");
                int inputIndex = 16;

                if (!TextUtils.isEmpty(inputIndexText))
                {
                    try
                    {
                        inputIndex = Integer.parseInt(inputIndexText);
                    }
                    catch (Exception err1)
                    {
                        // Ignore
                    }
                }

                final ZoneDeviceType type = ZoneDeviceType.getFromValue(deviceType, inputIndex);

                if (type == ZoneDeviceType.UNKNOWN)
                    return;

                // No default here: types outside the four motion types, glass break and panic
                // leave body null. The empty-body check drops them.
                switch (type)
                {
                    case PIR:
                    case INDOOR_PIR:
                    case OPTEX_360_PIR:
                    case OUTDOOR_PIR:
                    {
                        body = context.getString(R.string.zone_motion_notification, zoneName);
                        break;
                    }

                    case GLASS_BREAK:
                    {
                        body = context.getString(R.string.zone_glass_break_notification, zoneName);
                        break;
                    }

                    case PENDANT_PANIC:
                    {
                        body = context.getString(R.string.zone_panic_notification, zoneName);
                        break;
                    }
                }
            }
            else if (bodyKey.startsWith("LOCK"))
            {
                // A lock with no zone name falls back to the lock label plus its nodeId. For
                // example, nodeId 3 gives the label followed by " 3". A missing or unparsable
                // nodeId drops the event.
                if (TextUtils.isEmpty(zoneName))
                {
                    int nodeId = -1;
                    final String nodeIdText = data.get("nodeId");

                    if (!TextUtils.isEmpty(nodeIdText))
                    {
                        try
                        {
                            nodeId = Integer.parseInt(nodeIdText);
                        }
                        catch (Exception err1)
                        {
                            nodeId = -1;
                        }
                    }

                    if (nodeId == -1)
                        return;

                    zoneName = context.getString(R.string.lock) + " " + nodeId;
                }

                // Other LOCK keys match none of these and leave body null.
                if (bodyKey.equals("LOCK_LOCKED"))
                {
                    body = context.getString(R.string.lock_locked_notification,
                            zoneName);
                }
                else if (bodyKey.equals("LOCK_UNLOCKED"))
                {
                    body = context.getString(R.string.lock_unlocked_notification,
                            zoneName);
                }
                else if (bodyKey.equals("LOCK_JAMMED"))
                {
                    body = context.getString(R.string.lock_jammed_notification,
                            zoneName);
                }
            }

            // Common exit for every branch that chose no sentence.
            if (TextUtils.isEmpty(body))
                return;

            subject = context.getString(R.string.notif_security_event);
            sendNotification(context, deviceId, subject, body);
        }
        catch (Exception err)
        {
            // JSON errors and missing fields end here after the stack trace is printed; nothing is
            // posted.
            err.printStackTrace();
        }
    }

    /**
     * The device ID serves as the channel, the tag and the PendingIntent request-code source, so a
     * newer event for the same device replaces the older one. An empty ID falls back to the
     * summary channel and the app name as tag.
     */
    private static void sendNotification(Context context, String deviceId, String title,
            String body)
    {
        final Intent intent = new Intent(context, MainActivity.class);
        final String groupName = context.getString(R.string.app_name);
        String tag;

        if (TextUtils.isEmpty(deviceId))
        {
            // Ungrouped device
            deviceId = context.getString(R.string.notif_channel_id_summary);
            tag = groupName;
        }
        else
        {
            // Add the device ID to the intent so we know where to navigate
            intent.putExtra("deviceId", deviceId);
            tag = deviceId;
        }

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, tag.hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The sort key is the posting time in milliseconds as a string, so group members order by
        // when they were posted.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, deviceId)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setGroup(groupName)
                        .setSortKey(String.valueOf(System.currentTimeMillis()))
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body));

        // The security ID differs from the camera doorbell and video IDs, so a device's security
        // and camera notifications coexist.
        NotificationManagerCompat.from(context).notify(tag,
                R.string.notif_channel_group_id_security, builder.build());

        NotificationUtils.scheduleAutoDismiss(context, tag,
                R.string.notif_channel_group_id_security);

        NotificationUtils.maybeShowSummaryNotice(context, title);
    }
}
