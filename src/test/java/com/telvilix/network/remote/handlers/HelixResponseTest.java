/*
 * Feeds panel events shaped as sendMfd batches to HelixResponse.processEvent, then reads the
 * resulting zone and panel rows back through their content URIs. sendMfd wraps the given items in
 * one event for PANEL, and items builds a named group holding a single indexed value. panelKnown
 * inserts the panel's device row before every test. Booleans read back as the strings 1 and 0.
 */
package com.telvilix.network.remote.handlers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the panel's sendMfd batches land in the database: panel status and zone status. */
@RunWith(RobolectricTestRunner.class)
public class HelixResponseTest {
    private static final String PANEL = "panel-1";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void panelKnown() {
        ContentValues device = new ContentValues();
        device.put("device_id", PANEL);
        resolver.insert(DevicesTable.CONTENT_URI, device);
    }

    private void sendMfd(JSONObject... items) throws Exception {
        // The items keep the order they are given in, so a test controls which groups come before
        // others in the batch.
        JSONObject data = new JSONObject().put("cmdrsp", "sendMfd").put("payload", new JSONArray(java.util.Arrays.asList(items)));
        HelixResponse.processEvent(context, new JSONObject().put("deviceId", PANEL).put("data", data));
    }

    private static JSONObject items(String name, int index, JSONObject value) throws Exception {
        return new JSONObject().put("name", name)
                .put("items", new JSONArray().put(new JSONObject().put("index", index).put("value", value)));
    }

    private String zone(int index, String column) {
        // The zone URI is the device zones URI followed by the panel id, then zoneIndex, then the
        // index.
        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                HelixZonesTable.CONTENT_URI_DEVICE_ZONES, PANEL), "zoneIndex"), String.valueOf(index));
        try (Cursor c = resolver.query(uri, new String[]{column}, null, null, null)) {
            // Returns null when no row exists, so an absent zone or panel fails the assertion
            // instead of throwing.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String panel(String column) {
        try (Cursor c = resolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, PANEL), new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void aBatchGoesOnPastKeyfobStatusAndEmptyItemLists() throws Exception {
        // Zone 3 gets its name from the configuration group and its flags from the status group.
        // The status group comes after a keyfob group and an empty siren list, so its values can
        // only be stored if the batch was processed past both.
        sendMfd(items("zoneConfiguration", 3, new JSONObject().put("id", 1048580).put("zoneName", "Garage Door Tilt")
                        .put("deviceType", "Tilt").put("inputIndex", 32)),
                items("keyfobStatus", 0, new JSONObject().put("lowBattery", false)),
                new JSONObject().put("name", "wirelessSirenStatus").put("items", new JSONArray()),
                items("zoneStatus", 3, new JSONObject().put("open", true).put("bypassed", true).put("lowBatteryTrouble", true)));

        assertEquals("Garage Door Tilt", zone(3, "name"));
        assertEquals("1", zone(3, "open"));
        assertEquals("1", zone(3, "bypassed"));
        assertEquals("1", zone(3, "low_battery_trouble"));
    }

    @Test
    public void panelStatusStoresLevelOptionsAndAlarm() throws Exception {
        // configurationDataVersion is sent but not checked.
        sendMfd(new JSONObject().put("name", "panelStatus").put("value", new JSONObject().put("armingLevel", 4)
                .put("armingSilent", true).put("armingWithNoDelay", false).put("alarmType", "Fire")
                .put("chimeModeEnabled", true).put("troubleBeepsActive", true).put("configurationDataVersion", 7)));

        assertEquals("4", panel("arming_level"));
        // armingSilent true and armingWithNoDelay false are stored as 1 and 0.
        assertEquals("1", panel("arming_silent"));
        assertEquals("0", panel("arming_no_delay"));
        assertEquals("Fire", panel("alarm_type"));
        assertEquals("1", panel("chime_mode_enabled"));
        assertEquals("1", panel("trouble_beeps_active"));
    }
}
