/*
 * Applies a keypad update message for one device to that device's row in the devices content
 * provider. processEvent reads a device ID and a data object. It maps the two display lines to the
 * lcd_top and lcd_bottom columns, and when a lights array is present it rewrites all ten led_
 * columns from it. Only keys present in the message are written, so a message carrying just line1
 * leaves every other column unchanged.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.DevicesTable;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeypadResponse
{
    public static void processEvent(Context context, JSONObject jsonObject)
    {
        final String deviceId = jsonObject.optString("deviceId");
        final JSONObject data = jsonObject.optJSONObject("data");

        // Both the target row and a payload are required; without either the event is dropped
        // silently.
        if (!TextUtils.isEmpty(deviceId) && data != null)
        {
            final ContentValues contentValues = new ContentValues();

            if (data.has("line1"))
                contentValues.put("lcd_top", data.optString("line1"));

            if (data.has("line2"))
                contentValues.put("lcd_bottom", data.optString("line2"));

            if (data.has("lights"))
            {
                // All ten LEDs are cleared first so the array acts as the complete set of lit
                // lights. For example, lights ["ready","power"] leaves led_ready and led_power
                // true and the other eight false.
                contentValues.put("led_armed", false);
                contentValues.put("led_bypass", false);
                contentValues.put("led_cancel", false);
                contentValues.put("led_chime", false);
                contentValues.put("led_exit", false);
                contentValues.put("led_fire", false);
                contentValues.put("led_power", false);
                contentValues.put("led_ready", false);
                contentValues.put("led_stay", false);
                contentValues.put("led_trouble", false);

                final JSONArray jsonArray = data.optJSONArray("lights");

                if (jsonArray != null)
                {
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        final String status = jsonArray.optString(i);

                        // Empty entries are skipped, and any name not matched below leaves its LED
                        // false.
                        if (!TextUtils.isEmpty(status))
                        {
                            if (status.equals("armed"))
                                contentValues.put("led_armed", true);

                            else if (status.equals("ready"))
                                contentValues.put("led_ready", true);

                            else if (status.equals("chime"))
                                contentValues.put("led_chime", true);

                            else if (status.equals("power"))
                                contentValues.put("led_power", true);

                            else if (status.equals("stay"))
                                contentValues.put("led_stay", true);

                            else if (status.equals("exit"))
                                contentValues.put("led_exit", true);

                            else if (status.equals("bypass"))
                                contentValues.put("led_bypass", true);

                            else if (status.equals("cancel"))
                                contentValues.put("led_cancel", true);

                            else if (status.equals("fire"))
                                contentValues.put("led_fire", true);

                            else if (status.equals("trouble"))
                                contentValues.put("led_trouble", true);
                        }
                    }
                }
            }

            // Skips the provider call when the message carried none of line1, line2 or lights. For
            // example, data {} writes nothing, while any lights key always yields ten columns.
            if (contentValues.keySet().size() > 0)
            {
                // The row is addressed by appending the device ID to the devices URI, with no
                // selection arguments.
                context.getContentResolver().update(
                        Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                        contentValues, null, null);
            }
        }
    }


    /**
     * Private constructor keeps this a static-only helper.
     */
    private KeypadResponse()
    { }
}
