/*
 * Drives ZWaveResponse.processZwaveMessage with JSON replies and reads back the rows it writes
 * through the content resolver. Before each test, a hub row and four Z-Wave node rows (ids 2, 3, 4
 * and 6) under that hub are inserted, so every reply finds the node it names. The helpers reply,
 * general, column, state and staticState wrap the handler call and the queries. Each test sends
 * replies in order and checks the JSON in the state, static state, error, desired-state and
 * command columns, and in the user code, lock log and multichannel tables. Later replies in a test
 * build on rows written by earlier ones, so the order of calls inside a test matters.
 */
package com.telvilix.network.remote.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The panel's sendLocalZwave replies as the remote handler files them into the Z-Wave tables. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ZWaveResponseTest {
    /**
     * Device id that every node row points to through device_id_fkey, and the hub every reply is
     * filed under.
     */
    private static final String HUB = "hub-1";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void nodes() {
        // The hub row goes in before the node rows that refer to it by device_id_fkey.
        ContentValues hub = new ContentValues();
        hub.put("device_id", HUB);
        resolver.insert(com.telvilix.content.DevicesTable.CONTENT_URI, hub);
        // Node ids are fixed here, so the nodeId in each reply matches exactly one row.
        node(2, "binarySwitch", "powerSwitchBinary");
        node(3, "multilevelSwitch", "powerSwitchMultilevel");
        node(4, "entryControl", "secureKeypadDoorLock");
        node(6, "thermostat", "thermostatGeneralV2");
    }

    /**
     * Inserts one node row under HUB with an explicit _id, so tests can address it by the number
     * the panel uses.
     */
    private void node(int id, String generic, String specific) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("device_id_fkey", HUB);
        values.put("generic_type", generic);
        values.put("specific_type", specific);
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * The JSON is written in lenient form, with unquoted keys and single quotes, which org.json's
     * parser accepts.
     */
    private void reply(String json) throws Exception {
        ZWaveResponse.processZwaveMessage(context, HUB, new JSONObject(json));
    }

    /**
     * Parses the named column of the first matching row as a JSON object. It returns null when no
     * row matches or the value is null. It fails the test when the query gives no cursor at all.
     */
    private JSONObject column(android.net.Uri uri, String column, String where, String... args) throws Exception {
        try (Cursor c = resolver.query(uri, new String[]{column}, where, args, null)) {
            assertNotNull(c);
            // Both moveToFirst and the null check are needed, because a node without state yet has
            // a row whose column is null.
            return c.moveToFirst() && c.getString(0) != null ? new JSONObject(c.getString(0)) : null;
        }
    }

    private JSONObject state(int node) throws Exception {
        // Filters on both hub and node id, so a node with the same number under another hub cannot
        // match.
        return column(ZWaveDevicesTable.CONTENT_URI, "state_data", "device_id_fkey = ? AND _id = ?", HUB, String.valueOf(node));
    }

    @Test
    public void switchRepliesAreStoredAsOneBasicLevel() throws Exception {
        // Binary "on" is stored as level 255 and "off" as 0, in the same basicReport that a
        // multilevel value such as "35" becomes the number 35 in.
        reply("{cmd:'switchBinarySet',status:'data',nodeId:2,data:{currentValue:'on'}}");
        assertEquals(255, state(2).getJSONObject("basicReport").getInt("currentValue"));
        reply("{cmd:'switchBinaryGetState',status:'data',nodeId:2,data:{currentValue:'off'}}");
        assertEquals(0, state(2).getJSONObject("basicReport").getInt("currentValue"));
        reply("{cmd:'switchMultilevelGetState',status:'data',nodeId:3,data:{currentValue:'35'}}");
        assertEquals(35, state(3).getJSONObject("basicReport").getInt("currentValue"));

        // An error reply marks the node instead of changing its level; an unknown node is dropped.
        reply("{cmd:'switchMultilevelSet',status:'data',nodeId:3,data:{errorType:'nodeOutOfRange'}}");
        // The error reply leaves the last good level, 35, in place.
        assertEquals(35, state(3).getJSONObject("basicReport").getInt("currentValue"));
        // The whole data of the error reply is kept under "data" in error_data.
        assertEquals("nodeOutOfRange", column(ZWaveDevicesTable.CONTENT_URI, "error_data", "_id = 3")
                .getJSONObject("data").getString("errorType"));
        reply("{cmd:'switchBinarySet',status:'data',nodeId:2,data:{errorType:'nodeNotFound'}}");
        // A nodeNotFound error removes node 2's row outright, so the query counts 0 rows.
        try (Cursor c = resolver.query(ZWaveDevicesTable.CONTENT_URI, null, "_id = 2", null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void lockThermostatAndUserCodeReports() throws Exception {
        reply("{cmd:'doorLockSet',status:'data',nodeId:4,data:{currentDoorLockMode:'unsecured'}}");
        assertEquals("unsecured", state(4).getJSONObject("doorLockOperationReport").getString("currentDoorLockMode"));

        // Setpoints are kept per type, in the scale the thermostat reports.
        reply("{cmd:'thermostatSetpointGet',status:'data',nodeId:6,data:{setpointType:'heating1',value:21.5,scale:'celcius'}}");
        reply("{cmd:'thermostatSetpointSet',status:'data',nodeId:6,data:{setpointType:'cooling1',value:77,scale:'fahrenheit'}}");
        // Setpoints are keyed by setpointType, so the cooling1 reply adds an entry next to
        // heating1 instead of replacing it.
        JSONObject setpoints = state(6).getJSONObject("thermostatSetpointReport");
        assertEquals(21.5, setpoints.getJSONObject("heating1").getDouble("value"), 0);
        assertEquals("fahrenheit", setpoints.getJSONObject("cooling1").getString("scale"));

        // Slot 3 is stored with its code and status. Slot 1 comes back without a userCode.
        reply("{cmd:'doorLockUserCodeSet',status:'data',nodeId:4,data:{userIdentifier:3,userIdStatus:'occupied',userCode:'7777'}}");
        reply("{cmd:'doorLockUserCodeGet',status:'data',nodeId:4,data:{userIdentifier:1,userIdStatus:'availableNotSet'}}");
        // Sorting by user_id puts slot 1 first and slot 3 second, which the cursor steps below
        // rely on.
        try (Cursor c = resolver.query(ZWaveDeviceUserCodesTable.CONTENT_URI, new String[]{"user_id", "user_code", "user_status"},
                "device_id_fkey = ? AND zwave_node_id_fkey = 4", new String[]{HUB}, "user_id")) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            // A reply with no userCode is stored as an empty string, not as null.
            assertEquals("", c.getString(1));
            c.moveToNext();
            assertEquals("7777", c.getString(1));
            assertEquals("occupied", c.getString(2));
        }
    }

    private JSONObject staticState(int node) throws Exception {
        // Static state lives in its own column, static_state_data, apart from state_data.
        return column(ZWaveDevicesTable.CONTENT_URI, "static_state_data", "device_id_fkey = ? AND _id = ?", HUB, String.valueOf(node));
    }

    private void general(int node, String commandClass, String command, String data) throws Exception {
        // Wraps a commandClass/command report in a generalGetValue reply. data is spliced in as
        // raw JSON text, so it must be a valid object literal.
        reply("{cmd:'generalGetValue',status:'data',nodeId:" + node + ",data:{commandClass:'" + commandClass + "',command:'" + command
                + "',data:" + data + "}}");
    }

    @Test
    public void colourLockLogHealthAndReplaceReports() throws Exception {
        // Colour: supported components are static; each component's value is kept under its id and
        // clears the pending (desired) colour.
        general(3, "switchColor", "switchColorSupportedReport", "{red:true,green:true,blue:true,warmWhite:true}");
        assertEquals(true, staticState(3).getJSONObject("switchColorSupportedReport").getBoolean("warmWhite"));
        // A pending colour of red 255 and green 0 is set on node 3, endpoint 0, first, so the
        // reports below have something to clear.
        ZWaveResponse.processCompoundDesiredState(context, HUB, 3, 0,
                new JSONObject("{commandClass:'switchColor',command:'switchColorReport',data:{red:255,green:0}}"));
        general(3, "switchColor", "switchColorReport", "{colorComponentId:'red',currentValue:255}");
        // A component report without currentValue is kept as 0, giving red 255 and green 0 in the
        // check below.
        general(3, "switchColor", "switchColorReport", "{colorComponentId:'green'}");
        assertEquals("{\"red\":255,\"green\":0}", state(3).getJSONObject("switchColorReport").toString());
        assertFalse(column(ZWaveDevicesTable.CONTENT_URI, "desired_state_data", "_id = 3").has("switchColorReport"));

        // Lock log: the record count is static; a record is stored with its time read as UTC; one without
        // an event type is not.
        general(4, "doorLockLogging", "doorLockLoggingRecordsSupportedReport", "{maxRecordsStored:30}");
        assertEquals(30, staticState(4).getJSONObject("doorLockLoggingRecordsSupportedReport").getInt("maxRecordsStored"));
        general(4, "doorLockLogging", "recordReport", "{recordNumber:7,eventType:'rfUnlockOperation',userIdentifier:2,year:2026,month:3,"
                + "day:1,hourLocalTime:13,minuteLocalTime:5,secondLocalTime:9}");
        // Record 8 has no eventType, so the count below stays at 1.
        general(4, "doorLockLogging", "recordReport", "{recordNumber:8}");
        try (Cursor c = resolver.query(LockEventLogTable.CONTENT_URI, new String[]{"record_number", "event_desc", "timestamp_sort", "user_id"},
                "device_id_fkey = ? AND zwave_node_id_fkey = 4", new String[]{HUB}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(7, c.getInt(0));
            assertEquals("rfUnlockOperation", c.getString(1));
            // The record's year-to-second fields are read as UTC, so timestamp_sort equals that
            // instant's epoch milliseconds, whatever the default zone.
            assertEquals(java.time.Instant.parse("2026-03-01T13:05:09Z").toEpochMilli(), c.getLong(2));
            assertEquals(2, c.getInt(3));
        }

        // Node health comes with the online status; a setpoint of type "n/a" is dropped.
        reply("{cmd:'checkOnlineStatus',status:'data',nodeId:6,data:{online:true,lastNetworkHealthScore:4}}");
        assertEquals(4, state(6).getJSONObject("onlineStatusReport").getInt("lastNetworkHealthScore"));
        reply("{cmd:'thermostatSetpointGet',status:'data',nodeId:6,data:{setpointType:'n/a',value:5,scale:'celcius'}}");
        // Node 6 has no setpoint in this test, so a dropped "n/a" setpoint leaves no
        // thermostatSetpointReport key at all.
        assertFalse(state(6).has("thermostatSetpointReport"));

        // A replaced node keeps its row, emptied of what the failed device reported.
        reply("{cmd:'replaceFailedNode',status:'complete',nodeId:6}");
        // moveToFirst succeeds because the row still exists. Only its state_data and command_data
        // are nulled.
        try (Cursor c = resolver.query(ZWaveDevicesTable.CONTENT_URI, new String[]{"state_data", "command_data"}, "_id = 6", null, null)) {
            c.moveToFirst();
            assertNull(c.getString(0));
            assertNull(c.getString(1));
        }
    }

    @Test
    public void endpointRepliesGoToTheirChannel() throws Exception {
        // Two channel rows, ids 1 and 2, are made under node 2 and the hub.
        for (int channel = 1; channel <= 2; channel++) {
            ContentValues values = new ContentValues();
            values.put("_id", channel);
            values.put("node_id_fkey", 2);
            values.put("device_id_fkey", HUB);
            resolver.insert(ZWaveMultiChannelInfoTable.CONTENT_URI, values);
        }
        // With status dataMultichannel, channelNumber 2 picks channel row 2 and not the node row.
        reply("{cmd:'switchBinaryGetState',status:'dataMultichannel',nodeId:2,channelNumber:2,data:{currentValue:'on'}}");
        JSONObject second = column(ZWaveMultiChannelInfoTable.CONTENT_URI, "state_data", "node_id_fkey = 2 AND _id = 2");
        assertEquals(255, second.getJSONObject("basicReport").getInt("currentValue"));
        JSONObject node = state(2);
        // The node may have no state yet, so the check passes when it is null or lacks
        // basicReport.
        assertFalse(node != null && node.has("basicReport"));

        // The node itself (endpoint 0) also updates its first channel.
        reply("{cmd:'switchBinaryGetState',status:'data',nodeId:2,data:{currentValue:'on'}}");
        // A plain "data" reply, which is endpoint 0, lands in channel row 1.
        JSONObject first = column(ZWaveMultiChannelInfoTable.CONTENT_URI, "state_data", "node_id_fkey = 2 AND _id = 1");
        assertEquals(255, first.getJSONObject("basicReport").getInt("currentValue"));

        // Capability reports add an endpoint only when it is a switch or a sensor.
        general(2, "multiChannel", "multiChannelCapabilityReport",
                "{endPoint:3,genericDeviceClass:'binarySwitch',specificDeviceClass:'powerSwitchBinary',commandClass:['switchBinary']}");
        general(2, "multiChannel", "multiChannelCapabilityReport",
                "{endPoint:4,genericDeviceClass:'thermostat',specificDeviceClass:'thermostatGeneralV2',commandClass:['thermostatMode']}");
        // Only endpoint 3 (binarySwitch) was added. The thermostat endpoint 4 was not, so one row
        // with _id over 2 holds the command class list as JSON array text.
        try (Cursor c = resolver.query(ZWaveMultiChannelInfoTable.CONTENT_URI, new String[]{"_id", "command_data"}, "node_id_fkey = 2 AND _id > 2", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
            assertEquals("[\"switchBinary\"]", c.getString(1));
        }
    }
}
