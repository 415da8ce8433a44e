/*
 * Checks that scene triggers and actions survive a full loop: roundTrip encodes a trigger or
 * action JSON into a local request, cuts the encoded entry out of the request bytes and compares
 * it with the expected bytes. It then feeds that entry back through the matching HelixResponse
 * handler and reads the stored type and data columns from the database. Each test calls roundTrip
 * several times and asserts on the returned JSON, so a failure can come from either the encoding
 * or the parsing side.
 */
package com.telvilix.network.local.protocols;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.network.local.handlers.HelixResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Scene triggers and actions written to the panel over the local link and read back as the panel reports them. */
@RunWith(RobolectricTestRunner.class)
public class HelixProtocolSceneTriggerTest {
    private static final int ENTRY = 14; // frame header (10) + data type, length, scene, count

    /**
     * Encodes the trigger (or action) as the app sends it, feeds the entry back as a panel report, returns the
     * stored data.
     */
    private static JSONObject roundTrip(boolean action, String type, String data, byte[] expectedEntry) throws Exception {
        // The JSON key depends on the kind; the data string uses single quotes and bare keys,
        // which org.json's parser accepts.
        JSONObject member = new JSONObject().put(action ? "sceneActionType" : "sceneTriggerType", type).put("data", new JSONObject(data));
        // array() gives the whole backing array, so the slice below is bounded by the entry's own
        // length byte rather than by the array size.
        byte[] bytes = (action ? HelixProtocol.assembleRequestLocalSceneAddAction((byte) 0, member)
                : HelixProtocol.assembleRequestLocalSceneAddTrigger((byte) 0, member)).array();
        // The byte at ENTRY counts the bytes after it, so the slice keeps that count plus one: for
        // {4, 15, 30, 7, 2} the count is 4, giving five bytes.
        byte[] entry = Arrays.copyOfRange(bytes, ENTRY, ENTRY + 1 + bytes[ENTRY]);
        // Comparing the Arrays.toString output makes a failure print both byte lists, with the
        // type as the message.
        assertEquals(type, Arrays.toString(expectedEntry), Arrays.toString(entry));

        // The report is four zero bytes followed by the entry exactly as it was encoded.
        ByteBuffer report = ByteBuffer.allocate(4 + entry.length);
        report.put(new byte[] {0, 0, 0, 0}).put(entry);
        Context context = RuntimeEnvironment.getApplication();
        ContentValues device = new ContentValues();
        device.put("device_id", "panel-1");
        // The panel's device row is inserted on each call so the stored row can be found by its
        // device_id_fkey.
        context.getContentResolver().insert(DevicesTable.CONTENT_URI, device);
        if (action) {
            HelixResponse.processLocalSceneActions(context, "panel-1", report);
        } else {
            HelixResponse.processLocalSceneTriggers(context, "panel-1", report);
        }
        // Reads row _id 0 for the panel; because one test stores several entries, the type
        // assertion also shows that this row holds the latest one.
        try (Cursor c = context.getContentResolver().query(action ? HelixSceneActionsTable.CONTENT_URI : HelixSceneTriggersTable.CONTENT_URI,
                action ? new String[] {"action_type", "action_data"} : new String[] {"trigger_type", "trigger_data"},
                "device_id_fkey = ? AND _id = 0", new String[] {"panel-1"}, null)) {
            // The result of moveToFirst is not checked: with no row, getString throws and the test
            // fails.
            c.moveToFirst();
            assertEquals(type, c.getString(0));
            return new JSONObject(c.getString(1));
        }
    }

    @Test
    public void timeTriggersKeepTheirDayTimeAndOffset() throws Exception {
        // Weekly: minute, hour, then the weekday's code (Tuesday = 2); read back as the weekday the adapter names.
        JSONObject weekly = roundTrip(false, "timeWeekly", "{dayOfWeek:'tuesday',hour:7,minute:30}", new byte[] {4, 15, 30, 7, 2});
        assertEquals("tuesday", weekly.getString("dayOfWeek"));
        assertEquals(7, weekly.getInt("hour"));
        assertEquals(30, weekly.getInt("minute"));

        // Only month and day are checked on the way back; the time fields are covered by the
        // encoded bytes.
        JSONObject yearly = roundTrip(false, "timeYearly", "{month:12,dayOfMonth:24,hour:18,minute:5}", new byte[] {5, 17, 5, 18, 24, 12});
        assertEquals(12, yearly.getInt("month"));
        assertEquals(24, yearly.getInt("dayOfMonth"));

        JSONObject sunrise = roundTrip(false, "timeSunrise", "{offset:'before',hour:1,minute:15}", new byte[] {4, 18, 15, 1, 1});
        assertEquals("before", sunrise.getString("offset"));
    }

    @Test
    public void deviceTriggersKeepNodeAndThreshold() throws Exception {
        JSONObject humid = roundTrip(false, "zwHumidityAbove", "{nodeId:6,humidity:65}", new byte[] {4, 54, 6, 0, 65});
        assertEquals(6, humid.getInt("nodeId"));
        assertEquals(65, humid.getInt("humidity"));
    }

    @Test
    public void actionsKeepTheirNodeLevelModeAndArmingOptions() throws Exception {
        // Arming: level, then the option bits (silent 1, no entry delay 2).
        JSONObject arm = roundTrip(true, "sysArmingLevel", "{armingLevelValue:3,armSilent:true,noEntryDelay:false}",
                new byte[] {3, 13, 3, 1});
        assertEquals(3, arm.getInt("armingLevelValue"));
        assertEquals(true, arm.getBoolean("armSilent"));
        assertEquals(false, arm.getBoolean("noEntryDelay"));

        // Dimmer: node, endpoint, level.
        JSONObject dim = roundTrip(true, "zwSwitchLevel", "{nodeId:3,level:60}", new byte[] {4, 6, 3, 0, 60});
        assertEquals(3, dim.getInt("nodeId"));
        assertEquals(60, dim.getInt("level"));

        JSONObject on = roundTrip(true, "zwOn", "{nodeId:2}", new byte[] {3, 25, 2, 0});
        assertEquals(2, on.getInt("nodeId"));
    }
}
