/*
 * Translates Z-Wave node reports, delivered as JSON, into content-provider rows. Node rows live
 * under a URI chosen from the node's type strings, and channel rows live in the multi-channel
 * table. Adding a node upserts its row. State reports only touch rows that already exist: each one
 * reads the stored JSON blob, merges the reported data under its command name, clears the error
 * data and, for live state, drops that command's pending entry from the desired-state JSON.
 * Instance ids below 2 update channel 1 and then the node row, while higher ids update only the
 * matching channel row.
 */
package com.telvilix.network.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no state. Each call issues its own provider queries, so every
 * result reflects whatever the provider holds at that moment.
 */
public class ZWaveResponseUtil {
    private ZWaveResponseUtil(){}

    /**
     * Lower-cases the two type strings joined together and searches them for keywords in a fixed
     * order, so "switch" beats "lock" and "lock" beats "thermostat". For example,
     * "GENERIC_TYPE_SWITCH_MULTILEVEL" plus "" gives the lights URI, and text matching none of the
     * keywords gives the other-devices URI.
     */
    public static Uri getZwaveNodeUri(String generic_type,
            String specific_type) {

        // Java string concatenation turns a null argument into "null", so two nulls give
        // "nullnull". That text is non-empty and falls through to the other-devices URI; only two
        // empty strings reach the general URI at the end.
        String subtype = generic_type + specific_type;
        if (!TextUtils.isEmpty(subtype)) {
            subtype = subtype.toLowerCase();
            if (subtype.contains("switch")) {
                return ZWaveDevicesTable.CONTENT_URI_LIGHTS;
            } else if (subtype.contains("lock")) {
                return ZWaveDevicesTable.CONTENT_URI_LOCKS;
            } else if (subtype.contains("thermostat")) {
                return ZWaveDevicesTable.CONTENT_URI_THERMOSTATS;
            } else {
                return ZWaveDevicesTable.CONTENT_URI_OTHER;
            }
        }

        return ZWaveDevicesTable.CONTENT_URI;
    }

    /**
     * Reads the node's stored generic and specific types and passes them through the string
     * overload, so later queries use the same typed URI the row was written under. Falls back to
     * the general device URI when the cursor is null or no row matches the device and node id.
     */
    public static Uri getZwaveNodeUri(ContentResolver cr, String deviceId,
            int nodeId) {
        Uri zwaveNodeUri = ZWaveDevicesTable.CONTENT_URI;
        Cursor c = cr.query(ZWaveDevicesTable.CONTENT_URI,
                new String[]{"generic_type",
                             "specific_type"},
                             "device_id_fkey = ? AND _id = ?",
                             new String[]{deviceId, String.valueOf(nodeId)},
                             null);
        if (c != null) {
            if (c.moveToFirst()) {
                String genericType = c.getString(c.getColumnIndex("generic_type"));
                String specificType = c.getString(c.getColumnIndex("specific_type"));
                zwaveNodeUri = getZwaveNodeUri(genericType, specificType);
            }
            // Closes the cursor whether or not a row was found.
            c.close();
        }

        return zwaveNodeUri;
    }

    /**
     * Upserts the node row: it tries an update keyed by device and node id and inserts only when
     * no row changed. optString turns missing keys into empty strings instead of throwing. Every
     * nullable column is reset, so re-adding a known node wipes its friendly name, tags, state,
     * static state, desired state and error data.
     */
    public static void processAddedDevice(Context context, String deviceId, int nodeId,
            JSONObject nodeInfo) {
        String basicType = nodeInfo.optString("basicDeviceType");
        String genericType = nodeInfo.optString("genericDeviceType");
        String specificType = nodeInfo.optString("specificDeviceType");
        JSONArray commandClasses = nodeInfo.optJSONArray("supportedCommandClasses");

        ContentValues values = new ContentValues();
        values.put("basic_type", basicType);
        values.put("generic_type", genericType);
        values.put("specific_type", specificType);
        // Stores the command classes as JSON array text, or null when the key is missing or not an
        // array.
        values.put("command_data", commandClasses == null ? null : commandClasses.toString());
        values.putNull("desired_state_data");
        values.putNull("friendly_name");
        values.putNull("state_data");
        values.putNull("static_state_data");
        values.putNull("tags");
        values.putNull("error_data");

        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(genericType, specificType);
        int numUpdated = cr.update(zwaveNodeUri,
                values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)});
        // The key columns are added only for the insert, because the update's where clause already
        // pins them for an existing row.
        if (numUpdated == 0) {
            values.put("_id", nodeId);
            values.put("device_id_fkey", deviceId);
            cr.insert(zwaveNodeUri, values);
        }
    }

    /**
     * Treats instance ids 0 and 1 alike as the root: channel 1 of the multi-channel table is
     * updated first, then the node row. For the node row, a non-empty command is enough to write.
     * When "data" is absent the stored state is rewritten unchanged, but the error data is still
     * cleared and the command's desired entry is still removed.
     */
    public static void processCompoundStateReport(Context context, String deviceId,
            int nodeId, int instanceId, JSONObject stateInfo) {
        if (instanceId < 2) {
            processMultiChannelStateReport(context, deviceId, nodeId, 1, stateInfo);

            ContentResolver cr = context.getContentResolver();
            Uri zwaveNodeUri = getZwaveNodeUri(cr, deviceId, nodeId);
            Cursor c = cr.query(zwaveNodeUri,
                    new String[]{"state_data"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{deviceId, String.valueOf(nodeId)},
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String stateData = c.getString(c.getColumnIndex("state_data"));
                    try {
                        JSONObject existingStateData;
                        if (TextUtils.isEmpty(stateData)) {
                            existingStateData = new JSONObject();
                        } else {
                            existingStateData = new JSONObject(stateData);
                        }

                        String command = stateInfo.optString("command");
                        if (!TextUtils.isEmpty(command)) {
                            // Passing channel 0 makes updateDesiredStateElement read the node row
                            // rather than a channel row.
                            String updatedDesiredStateData = updateDesiredStateElement(context, deviceId,
                                    nodeId, 0, command);
                            JSONObject stateData2 = stateInfo.optJSONObject("data");
                            if (stateData2 != null) {
                                existingStateData.put(command, stateData2);
                            }

                            ContentValues values = new ContentValues();
                            values.put("state_data", existingStateData.toString());
                            values.putNull("error_data");
                            values.put("desired_state_data", updatedDesiredStateData);
                            cr.update(zwaveNodeUri,
                                    values,
                                    "device_id_fkey = ? AND _id = ?",
                                    new String[]{deviceId, String.valueOf(nodeId)});
                        }
                    } catch (JSONException e) {
                        // A malformed stored blob throws while parsing, and the row is then left
                        // untouched.
                        e.printStackTrace();
                    }
                }
                c.close();
            }
        } else {
            processMultiChannelStateReport(context, deviceId, nodeId, instanceId, stateInfo);
        }
    }

    /**
     * Merges a static report into a channel row's static_state_data. It writes only when both a
     * command name and a "data" object are present, and unlike live state it leaves the desired
     * state alone.
     */
    private static void processCompoundStaticStateChannelReport(Context context, String deviceId,
            int nodeId, int channelId, JSONObject stateInfo) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"static_state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelId)},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("static_state_data"));
                try {
                    JSONObject existingStateData;
                    if (TextUtils.isEmpty(stateData)) {
                        existingStateData = new JSONObject();
                    } else {
                        existingStateData = new JSONObject(stateData);
                    }

                    String command = stateInfo.optString("command");
                    JSONObject stateData2 = stateInfo.optJSONObject("data");
                    if (!TextUtils.isEmpty(command) && (stateData2 != null)) {
                        existingStateData.put(command, stateData2);

                        ContentValues values = new ContentValues();
                        values.put("static_state_data", existingStateData.toString());
                        values.putNull("error_data");
                        cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI,
                                values,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Static counterpart of processCompoundStateReport with the same instance-id split. Only the
     * node branch also accepts a "cmd" key; the channel branch reads "command" alone.
     */
    public static void processCompoundStaticStateReport(Context context, String deviceId,
            int nodeId, int instanceId, JSONObject stateInfo) {
        if (instanceId < 2) {
            processCompoundStaticStateChannelReport(context, deviceId, nodeId, 1, stateInfo);

            ContentResolver cr = context.getContentResolver();
            Uri zwaveNodeUri = getZwaveNodeUri(cr, deviceId, nodeId);
            Cursor c = cr.query(zwaveNodeUri,
                    new String[]{"static_state_data"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{deviceId, String.valueOf(nodeId)},
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String stateData = c.getString(c.getColumnIndex("static_state_data"));
                    try {
                        JSONObject existingStateData;
                        if (TextUtils.isEmpty(stateData)) {
                            existingStateData = new JSONObject();
                        } else {
                            existingStateData = new JSONObject(stateData);
                        }

                        // the command name may come under either "command" or "cmd"
                        String command = null;
                        if (stateInfo.has("command")) {
                            command = stateInfo.optString("command");
                        } else if (stateInfo.has("cmd")) {
                            command = stateInfo.optString("cmd");
                        } else {
                            // Each early return has to close the cursor itself, because these
                            // returns skip the close after the try block.
                            c.close();
                            return;
                        }

                        if (TextUtils.isEmpty(command)) {
                            c.close();
                            return;
                        }

                        JSONObject stateData2 = stateInfo.optJSONObject("data");
                        if (stateData2 == null) {
                            c.close();
                            return;
                        }

                        existingStateData.put(command, stateData2);

                        ContentValues values = new ContentValues();
                        values.put("static_state_data", existingStateData.toString());
                        values.putNull("error_data");
                        cr.update(zwaveNodeUri,
                                values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId)});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                c.close();
            }
        } else {
            processCompoundStaticStateChannelReport(context, deviceId, nodeId, instanceId, stateInfo);
        }
    }

    /**
     * Merges a live report into a channel row. When both command and data are present, the new
     * state, the cleared error data and the desired-state JSON without that command are all
     * written in one update call.
     */
    private static void processMultiChannelStateReport(Context context, String deviceId,
            int nodeId, int channelId, JSONObject stateInfo) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelId)},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));
                try {
                    JSONObject existingStateData;
                    if (TextUtils.isEmpty(stateData)) {
                        existingStateData = new JSONObject();
                    } else {
                        existingStateData = new JSONObject(stateData);
                    }

                    String command = stateInfo.optString("command");
                    JSONObject stateData2 = stateInfo.optJSONObject("data");
                    if (!TextUtils.isEmpty(command) && (stateData2 != null)) {

                        // The desired-state text is computed before the merge, with its own
                        // separate query, but it is persisted together with the new state below.
                        String updatedDesiredStateData = updateDesiredStateElement(context, deviceId,
                                nodeId, channelId, command);
                        existingStateData.put(command, stateData2);

                        ContentValues values = new ContentValues();
                        values.put("state_data", existingStateData.toString());
                        values.putNull("error_data");
                        values.put("desired_state_data", updatedDesiredStateData);
                        cr.update(ZWaveMultiChannelInfoTable.CONTENT_URI,
                                values,
                                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Looks up the typed URI from the stored types before deleting, so the delete goes to the URI
     * the row is filed under. Rows in the multi-channel table are not removed here.
     */
    public static void processRemoveDevice(Context context, String deviceId, int nodeId) {
        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, deviceId, nodeId);
        cr.delete(zwaveNodeUri,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Keeps one nested object under "thermostatSetpointReport" with an entry per setpoint type.
     * For example, data {"setpointType":"heating","value":20} becomes
     * thermostatSetpointReport.heating = {"value":20}. That replaces any earlier heating entry and
     * keeps the entries for other types.
     */
    public static void processThermostatSetpointReport(Context context, String deviceId,
            int nodeId, int instanceId, JSONObject stateInfo) {
        ContentResolver cr = context.getContentResolver();
        Uri zwaveNodeUri = getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));
                try {
                    JSONObject existingStateData;
                    if (TextUtils.isEmpty(stateData)) {
                        existingStateData = new JSONObject();
                    } else {
                        existingStateData = new JSONObject(stateData);
                    }

                    JSONObject thermostatSetpointReport = existingStateData.optJSONObject("thermostatSetpointReport");
                    if (thermostatSetpointReport == null) {
                        thermostatSetpointReport = new JSONObject();
                    }

                    JSONObject stateData2 = stateInfo.optJSONObject("data");
                    if (stateData2 != null) {
                        String setpointType = stateData2.optString("setpointType");
                        // Empty or "n/a" setpoint types are dropped before anything is written,
                        // including the desired-state change.
                        if (TextUtils.isEmpty(setpointType) || setpointType.equalsIgnoreCase("n/a")) {
                            c.close();
                            return;
                        }

                        // Removes the whole "thermostatSetpointReport" key from the node's desired
                        // state, not just the entry for this setpoint type.
                        String updatedDesiredStateData = updateDesiredStateElement(context, deviceId,
                                nodeId, 0, "thermostatSetpointReport");

                        // setpoints are stored keyed by their type
                        stateData2.remove("setpointType");
                        thermostatSetpointReport.put(setpointType, stateData2);

                        existingStateData.put("thermostatSetpointReport", thermostatSetpointReport);

                        ContentValues values = new ContentValues();
                        values.put("state_data", existingStateData.toString());
                        values.putNull("error_data");
                        values.put("desired_state_data", updatedDesiredStateData);
                        cr.update(zwaveNodeUri,
                                values,
                                "device_id_fkey = ? AND _id = ?",
                                new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Returns the channel row's desired-state JSON with the command key removed, without writing
     * anything; the caller persists the result. It returns "{}" when the cursor is null, no row
     * matches, or the stored text fails to parse, so a caller that writes this value stores an
     * empty object.
     */
    private static String updateChannelDesiredStateElement(Context context, String deviceId,
            int nodeId, int channelId, String command) {
        String desiredStateData = "{}";
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ZWaveMultiChannelInfoTable.CONTENT_URI,
                new String[]{"desired_state_data"},
                "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId), String.valueOf(channelId)},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                String existingDesiredStateData = c.getString(c.getColumnIndex("desired_state_data"));
                try {
                    JSONObject updatedDesiredStateData;
                    if (TextUtils.isEmpty(existingDesiredStateData)) {
                        updatedDesiredStateData = new JSONObject();
                    } else {
                        updatedDesiredStateData = new JSONObject(existingDesiredStateData);
                    }
                    // An empty command leaves the JSON as read and only re-serialises it.
                    if (!TextUtils.isEmpty(command)) {
                        updatedDesiredStateData.remove(command);
                    }
                    desiredStateData = updatedDesiredStateData.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            c.close();
        }
        return desiredStateData;
    }

    /**
     * Dispatches by channel: a positive channelId uses the multi-channel table, while 0 or a
     * negative id uses the node row through its typed URI. This method only reads; the callers
     * write the returned string back in their own update.
     */
    public static String updateDesiredStateElement(Context context, String deviceId,
            int nodeId, int channelId, String command) {
        if (channelId > 0) {
            return updateChannelDesiredStateElement(context, deviceId, nodeId, channelId, command);
        }

        String desiredStateData = "{}";
        ContentResolver cr = context.getContentResolver();
        // The typed URI is looked up again here, which costs an extra query on each call.
        Uri zwaveNodeUri = getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zwaveNodeUri,
                new String[]{"desired_state_data"},
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(nodeId)},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                String existingDesiredStateData = c.getString(c.getColumnIndex("desired_state_data"));
                try {
                    JSONObject updatedDesiredStateData;
                    if (TextUtils.isEmpty(existingDesiredStateData)) {
                        updatedDesiredStateData = new JSONObject();
                    } else {
                        updatedDesiredStateData = new JSONObject(existingDesiredStateData);
                    }

                    if (!TextUtils.isEmpty(command)) {
                        updatedDesiredStateData.remove(command);
                    }

                    desiredStateData = updatedDesiredStateData.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            c.close();
        }
        return desiredStateData;
    }

    // maps a lock event code to a lock state, or null for unknown codes
    public static String getLockState(int state) {
        String lockState = null;
        // Sorts codes into three states by fixed lists. Any other value, including 0 and
        // negatives, leaves lockState null.
        switch (state) {
        case 18:
        case 21:
        case 24:
        case 27:
            lockState = "secured";
            break;
        case 19:
        case 22:
        case 25:
            lockState = "unsecured";
            break;
        case 9:
        case 17:
        case 20:
        case 23:
        case 26:
            lockState = "jammed";
            break;
        }

        return lockState;
    }
}
