/*
 * Turns the JSON replies and reports that a Z-Wave controller sends, tagged with its deviceId,
 * into content-provider writes, local broadcasts and follow-up requests. processZwaveMessage reads
 * cmd, status, nodeId and channelNumber and walks one long if-else chain. Inclusion, exclusion and
 * optimize commands become ACTION_ZWAVE_* broadcasts. Get and set replies are relabelled with
 * commandClass and command and passed to ZWaveResponseUtil or to the private process* helpers, and
 * generalGetValue reports go through processGeneralGetValue. Node state is kept as JSON text in
 * the state_data, static_state_data, desired_state_data and error_data columns of the node row;
 * endpoints above 0 use the same columns in ZWaveMultiChannelInfoTable rows keyed by device, node
 * and endpoint. Several paths call SystemClock.sleep between requests, so they block the calling
 * thread, for several seconds in the case of processNodeList.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.HelixRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every handler is static, and all lasting state lives in the provider rows that
 * the handlers read and rewrite.
 */
public class ZWaveResponse {

    /**
     * Entry point for one controller message. It returns silently when the object is null or when
     * cmd or status is empty. The branches are tested in order, so a command's own branch wins
     * over the catch-all error branch further down. Commands tested after that branch reach it
     * first whenever their status is error or failed, and so never see their own branch in that
     * case.
     */
    public static void processZwaveMessage(Context context, String deviceId, JSONObject jsonObject) {
        if (jsonObject == null)
            return;

        String command = jsonObject.optString("cmd");
        // channelNumber selects the endpoint. The value 0, also used when the key is missing,
        // addresses the node itself, while handlers such as handleCmdError and the sensor report
        // handlers send anything above 0 to ZWaveMultiChannelInfoTable rows.
        int endpoint = jsonObject.optInt("channelNumber", 0);
        if (TextUtils.isEmpty(command))
            return;
        // A status is required for every command, even for branches below that never read it, such
        // as nodeList and getNetworkInfo.
        String status = jsonObject.optString("status");
        if (TextUtils.isEmpty(status))
            return;


        if (command.equals("addDevice") || command.equals("replaceFailedNode") ||
                command.equals("controllerLearnModeNwi") || command.equals("controllerLearnModeClassic")) {
            if (TextUtils.isEmpty(status))
                return;

            // The intent is created once with EXTRA_DEVICE_ID and then gets its action and any
            // extras per status. LocalBroadcastManager delivers it only inside this app's process,
            // and statuses not listed below send nothing.
            LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            if (status.equals("waiting")) {
                intent.setAction("ACTION_ZWAVE_WAITING");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("waitingS2Dsk")) {
                // With mode false the intent carries dskLen and mode but no dsk extra. Without a
                // data object it carries the fixed defaults: length 0, mode false and the text [].
                intent.setAction("ACTION_ZWAVE_WAITING_S2_DSK");
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null) {
                    intent.putExtra("dskLen", 0);
                    intent.putExtra("mode", false);
                    intent.putExtra("dsk", "[]");
                } else {
                    boolean mode = data.optBoolean("mode", false);
                    intent.putExtra("dskLen", data.optInt("dskLen", 0));
                    intent.putExtra("mode", mode);
                    if (mode) {
                        JSONArray array = data.optJSONArray("dsk");
                        if (array != null) {
                            StringBuilder sb = new StringBuilder();
                            // Renders the DSK byte array as dash-separated five-digit decimal
                            // groups, two bytes per group. For example, bytes 0x12 and 0x34 give
                            // hex 1234, which is 4660 and prints as 04660; the largest pair, FF
                            // FF, gives 65535, so every group has exactly five digits. Each value
                            // is masked with 0xFF first, so 256 becomes 0 and -1 becomes 255. With
                            // an odd length, the missing second byte reads as 0 through optInt.
                            for (byte i = 0; i < array.length(); i += 2) {
                                if (sb.length() > 0)
                                    sb.append("-");

                                String piece = String.format("%02X", array.optInt(i) & 0xFF) + String.format("%02X", array.optInt(i + 1) & 0xFF);
                                long value = Long.parseLong(piece, 16);
                                sb.append(String.format("%05d", value));
                            }
                            intent.putExtra("dsk", sb.toString());
                        }
                    }
                }
                lbManager.sendBroadcast(intent);
            } else if (status.equals("inProgress")) {
                intent.setAction("ACTION_ZWAVE_IN_PROG");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("inProgressS2Learn")) {
                intent.setAction("ACTION_ZWAVE_IN_PROG_S2_LEARN");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("inProgressS2Dsk")) {
                // Unlike the waiting case there is no mode flag here. A present dsk array is
                // always rendered, and dskLen falls back to the array length. An empty array adds
                // no dsk extra. A data object without a dsk array returns before any broadcast is
                // sent.
                intent.setAction("ACTION_ZWAVE_IN_PROG_S2_DSK");
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null) {
                    intent.putExtra("dskLen", 0);
                    intent.putExtra("dsk", "[]");
                } else {
                    JSONArray array = data.optJSONArray("dsk");
                    if (array == null)
                        return;
                    intent.putExtra("dskLen", data.optInt("dskLen", array.length()));
                    if (array.length() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (byte i = 0; i < array.length(); i += 2) {
                            if (sb.length() > 0)
                                sb.append("-");

                            String piece = String.format("%02X", array.optInt(i) & 0xFF) + String.format("%02X", array.optInt(i + 1) & 0xFF);
                            long value = Long.parseLong(piece, 16);
                            sb.append(String.format("%05d", value));
                        }
                        intent.putExtra("dsk", sb.toString());
                    }
                }
                lbManager.sendBroadcast(intent);
            } else if (status.equals("inProgressS0Warning")) {
                intent.setAction("ACTION_ZWAVE_IN_PROG_S0_WARN");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("canceled")) {
                intent.setAction("ACTION_ZWAVE_CANCELLED");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("failed") || status.equals("error")) {
                // Both failed and error produce the same ACTION_ZWAVE_FAILED intent with no
                // further extras, so receivers cannot tell them apart.
                intent.setAction("ACTION_ZWAVE_FAILED");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("data") || status.equals("complete")) {
                // Status data and complete are treated alike, and nodeId reads 0 when absent.
                // addDevice needs a data object; otherwise nothing happens, not even the
                // broadcast. replaceFailedNode reuses processAddedDevice with an empty object.
                // Classic learn mode wipes the stored nodes before asking for the node list, and
                // controllerLearnModeNwi only asks for the list.
                int nodeId = jsonObject.optInt("nodeId");
                if (command.equals("addDevice")) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data == null)
                        return;
                    ZWaveResponseUtil.processAddedDevice(context, deviceId, nodeId, data);
                } else if (command.equals("replaceFailedNode")) {
                    ZWaveResponseUtil.processAddedDevice(context, deviceId, nodeId, new JSONObject());
                } else if (command.equals("controllerLearnModeClassic")) {
                    ContentResolver cr = context.getContentResolver();
                    // All node rows of this controller are deleted before requestZwaveNodes. When
                    // the nodeList reply reaches processNodeList, every node is therefore inserted
                    // as a new bare row and has its details requested, rather than being merged
                    // with rows from the previous network.
                    cr.delete(ZWaveDevicesTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
                    HelixRequest.requestZwaveNodes(deviceId);
                } else {
                    HelixRequest.requestZwaveNodes(deviceId);
                }
                intent.setAction("ACTION_ZWAVE_COMPLETE");
                intent.putExtra("EXTRA_NODE_ID", nodeId);
                lbManager.sendBroadcast(intent);
            }
        } else if (command.equals("removeDevice") || command.equals("controllerLearnModeNwe")) {

            // Exclusion and learn-mode-out share a smaller status set without the S2 states. On
            // completion, controllerLearnModeNwe wipes every node row of the controller and sends
            // no broadcast. removeDevice instead removes the single node, cleans up scenes that
            // reference it and then broadcasts ACTION_ZWAVE_COMPLETE.
            LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);

            if (status.equals("waiting")) {
                intent.setAction("ACTION_ZWAVE_WAITING");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("inProgress")) {
                intent.setAction("ACTION_ZWAVE_IN_PROG");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("canceled")) {
                intent.setAction("ACTION_ZWAVE_CANCELLED");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("failed") || status.equals("error")) {
                intent.setAction("ACTION_ZWAVE_FAILED");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("data") || status.equals("complete")) {
                ContentResolver cr = context.getContentResolver();

                if (command.equals("controllerLearnModeNwe")) {
                    cr.delete(ZWaveDevicesTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
                } else {

                    int nodeId = jsonObject.optInt("nodeId");
                    // processRemoveDevice runs first. Scene triggers and actions that mention the
                    // node are then found in the local tables, and the controller is asked to
                    // delete them by id.
                    ZWaveResponseUtil.processRemoveDevice(context, deviceId, nodeId);

                    JSONArray array;
                    // The GLOB pattern matches stored JSON that contains "nodeId": followed by
                    // this number and then a non-digit. Removing node 5 therefore does not touch
                    // rows for node 52. The match relies on there being no space after the colon,
                    // and GLOB compares case-sensitively.
                    Cursor c = cr.query(HelixSceneTriggersTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey= ? AND trigger_type LIKE 'zw%' AND trigger_data GLOB '*\"nodeId\":" + nodeId + "[^0-9]*'", new String[]{deviceId}, null);
                    if (c != null) {
                        array = new JSONArray();
                        if (c.moveToFirst()) {
                            do {
                                array.put(c.getInt(c.getColumnIndex("_id")));
                            } while (c.moveToNext());
                        }
                        c.close();

                        // All matching ids go out in one request, and nothing is sent when no row
                        // matched. Triggers go through SharedWebSocket directly, while actions go
                        // through HelixRequest.
                        if (array.length() > 0)
                            SharedWebSocket.getInstance().requestLocalSceneDeleteTriggers(deviceId, 255, array);
                    }
                    c = cr.query(HelixSceneActionsTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey= ? AND action_type LIKE 'zw%' AND action_data GLOB '*\"nodeId\":" + nodeId + "[^0-9]*'", new String[]{deviceId}, null);
                    if (c != null) {
                        array = new JSONArray();
                        if (c.moveToFirst()) {
                            do {
                                array.put(c.getInt(c.getColumnIndex("_id")));
                            } while (c.moveToNext());
                        }
                        c.close();

                        if (array.length() > 0)
                            HelixRequest.requestLocalSceneDeleteActions(deviceId, 255, array);
                    }

                    // The completion broadcast carries the removed node id. It is only sent on the
                    // removeDevice path, because the learn-mode branch above ends without one.
                    intent.setAction("ACTION_ZWAVE_COMPLETE");
                    intent.putExtra("EXTRA_NODE_ID", nodeId);

                    lbManager.sendBroadcast(intent);
                }
            }

        } else if (command.equals("optimizeNetwork") || command.equals("optimizeSingle")) {
            // Only inProgress and complete are reported. Any other status, including failed or
            // error, is ignored, because this branch matches before the catch-all error branch
            // below.
            LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent();
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);

            if (status.equals("inProgress")) {
                intent.setAction("ACTION_ZWAVE_OPTIMIZE_IN_PROG");
                lbManager.sendBroadcast(intent);
            } else if (status.equals("complete")) {
                intent.setAction("ACTION_ZWAVE_OPTIMIZE_COMPLETE");
                lbManager.sendBroadcast(intent);
            }

        } else if (status.equals("error") || status.equals("failed")) {
            // Catch-all for every command not matched above. An error or failed reply for a node
            // id above 1 that carries a data object is recorded by handleCmdError, which removes
            // the node instead when errorType is nodeNotFound.
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (jsonObject.optJSONObject("data") == null)
                return;
            handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
        } else if (command.equals("removeFailedNode")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            // The node row is deleted only when the status is complete, compared without regard to
            // case. The delete goes to whatever URI getZwaveNodeUri returns for the node, filtered
            // by device and node id.
            if (status.equalsIgnoreCase("complete")) {
                ContentResolver cr = context.getContentResolver();
                Uri uri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
                cr.delete(uri, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
            }
        } else if (command.equals("checkOnlineStatus") || command.equals("getLastKnownOnlineStatus")) {
            // The get/set branches from here on share one shape. Node ids 0 and 1, and a missing
            // nodeId, are ignored. Only status data with a data object is acted on, and a
            // data.errorType goes to handleCmdError. Otherwise the reply is relabelled in place as
            // a report of the given commandClass and command and passed on.
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            // Only status data is handled. Other statuses of these commands, such as complete, are
            // dropped, while error and failed never arrive here because the catch-all branch
            // matches them first.
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    // Removing cmd and adding commandClass and command mutates the caller's
                    // JSONObject itself. The object handed on therefore carries the same keys as
                    // an unsolicited onlineStatusReport.
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "onlineStatus");
                    jsonObject.put("command", "onlineStatusReport");
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("thermostatSetpointGet") || command.equals("thermostatSetpointSet") ||
                command.equals("thermostatHeatSetpointGet") || command.equals("thermostatHeatSetpointGetState") ||
                command.equals("thermostatCoolSetpointGet") || command.equals("thermostatCoolSetpointGetState")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "thermostatSetpoint");
                    jsonObject.put("command", "thermostatSetpointReport");
                    // All six setpoint commands, including the heat and cool variants, use
                    // processThermostatSetpointReport rather than the general compound state path.
                    ZWaveResponseUtil.processThermostatSetpointReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("doorLockUserCodeSet") || command.equals("doorLockUserCodeGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "userCode");
                    jsonObject.put("command", "userCodeReport");
                    // User code replies go through processGeneralGetValue with endpoint fixed at 0
                    // and the outer status, so its userCodeReport case stores the slot via
                    // processUserCodeReport. The errorType check above still uses the real
                    // endpoint.
                    processGeneralGetValue(context, deviceId, nodeId, 0, status, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("thermostatModeGetState") || command.equals("thermostatModeGet") || command.equals("thermostatModeSet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "thermostatMode");
                    jsonObject.put("command", "thermostatModeReport");
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("thermostatModeSupportedGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "thermostatMode");
                    jsonObject.put("command", "thermostatModeSupportedReport");
                    // Supported-mode lists are static capabilities, so they go to
                    // processCompoundStaticStateReport. Current modes take the compound state path
                    // used by the other branches.
                    ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("thermostatFanSupportedGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "thermostatFanMode");
                    jsonObject.put("command", "thermostatFanModeSupportedReport");
                    ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("thermostatSetpointSupportedGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "thermostatSetpoint");
                    jsonObject.put("command", "thermostatSetpointSupportedReport");
                    ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("thermostatStateGetState") || command.equals("thermostatStateGet") || command.equals("thermostatStateSet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "thermostatOperatingState");
                    jsonObject.put("command", "thermostatOperatingStateReport");
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("thermostatFanModeGetState") || command.equals("thermostatFanModeSet") || command.equals("thermostatFanModeGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "thermostatFanMode");
                    jsonObject.put("command", "thermostatFanModeReport");
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("thermostatFanStateGetState") || command.equals("thermostatFanStateGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "thermostatFanState");
                    jsonObject.put("command", "thermostatFanStateReport");
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("temperatureGetState") || command.equals("temperatureGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "sensorMultilevel");
                    jsonObject.put("command", "sensorMultilevelReport");
                    // Temperature replies are relabelled as sensorMultilevelReport and handled by
                    // this class's own sensor handler. That handler files each reading under its
                    // sensorType inside state_data.
                    processSensorMultiLevelReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("doorLockGetState") || command.equals("doorLockSet") || command.equals("doorLockGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "doorLock");
                    jsonObject.put("command", "doorLockOperationReport");
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("garageDoorGetState") || command.equals("garageDoorSet") || command.equals("garageDoorGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "barrierOperator");
                    jsonObject.put("command", "barrierOperatorReport");
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("batteryGetState") || command.equals("batteryGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "battery");
                    jsonObject.put("command", "batteryReport");
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("switchBinaryGet") || command.equals("switchBinaryGetState") || command.equals("switchBinarySet") ||
                command.equals("switchMultilevelGet") || command.equals("switchMultilevelGetState") || command.equals("switchMultilevelSet") ||
                command.equals("basicSet") || command.equals("basicGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            // Binary, multilevel and basic switch replies are all normalised to basicReport, and
            // status dataMultichannel is accepted as well. An errorType is recorded only for
            // endpoint 0; endpoint errors are dropped without a write.
            if (status.equals("data") || status.equals("dataMultichannel")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                if (data.has("errorType")) {
                    if (endpoint == 0)
                        handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "basic");
                    jsonObject.put("command", "basicReport");

                    // The currentValue conversion works as follows: off, or a missing value,
                    // becomes 0, on becomes 255, and any other text is parsed as a number, so 99
                    // stays 99. Unparseable text throws NumberFormatException, which the broad
                    // catch below swallows, so processCompoundStateReport is never called for that
                    // reply.
                    String currentValue = data.optString("currentValue", "off");
                    if (currentValue.equals("off")) {
                        data.put("currentValue", 0);
                    } else if (currentValue.equals("on")) {
                        data.put("currentValue", 255);
                    } else {
                        int swVal = Integer.parseInt(currentValue);
                        data.put("currentValue", swVal);
                    }
                    // currentUnknown is set to false on every converted reply, overwriting any
                    // value the controller sent.
                    data.put("currentUnknown", false);

                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("multichannelCapsGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                // Only the inner data object is passed on; its endPoint key names the channel that
                // is stored.
                processMultiChannelCapsGet(context, deviceId, nodeId, data);
            }
        } else if (command.equals("multichannelNumEndpointsGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                // Unlike the capabilities branch, the whole message is passed on.
                // processMultiChannelNumEndpointsGet both stores it as static state and reads
                // data.individualEndPoints itself.
                processMultiChannelNumEndpointsGet(context, deviceId, nodeId, jsonObject);
            }
        } else if (command.equals("multichannelFindEndpoints")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                processMultiChannelFindEndpoints(context, deviceId, nodeId, jsonObject);
            }
        } else if (command.equals("getProtocolInfo")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                // The inner data object is passed on, carrying the basic, generic and specific
                // device types that processProtocolInfo stores.
                processProtocolInfo(context, deviceId, nodeId, data);
            }

        } else if (command.equals("getNodeCmdClasses")) {
            int nodeId = jsonObject.optInt("nodeId", 0);

            if (nodeId <= 1)
                return;
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                // The inner data object is passed on; processCommandClasses reads only its
                // supportedCommandClasses array.
                processCommandClasses(context, deviceId, nodeId, data);
            }
        } else if (command.equals("nodeList")) {
            // A non-empty nodeIds array is required. processNodeList sleeps several times while it
            // runs, so this call does not return until the whole reconciliation pass is done.
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null)
                return;
            JSONArray nodeList = data.optJSONArray("nodeIds");
            if (nodeList == null || nodeList.length() == 0)
                return;
            processNodeList(context, deviceId, nodeList);
        } else if (command.equals("getNetworkInfo")) {
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null)
                return;
            // Copies the controller's network facts onto its helix row, addressed by appending
            // deviceId to the helix URI. Absent keys are stored as 0 or false by optInt and
            // optBoolean.
            ContentValues cv = new ContentValues();
            cv.put("zwave_node_id", data.optInt("controllerNodeId"));
            cv.put("zwave_suc_id", data.optInt("sucNodeId"));
            cv.put("zwave_seondary", data.optBoolean("isSecondary"));
            cv.put("zwave_other_work", data.optBoolean("otherNetwork"));
            cv.put("zwave_suc_present", data.optBoolean("sucPresent"));
            cv.put("zwave_primary", data.optBoolean("isPrimary"));
            cv.put("zwave_suc", data.optBoolean("isSuc"));
            cv.put("zwave_no_nodes", data.optBoolean("noNodes"));

            ContentResolver cr = context.getContentResolver();
            Uri helixUri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
            cr.update(helixUri, cv, null, null);
        } else if (command.equals("getS2Dsk")) {
            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;
                processGetS2Dsk(context, deviceId, data);
            }
        } else if (command.equals("generalGetValue")) {
            JSONObject data = jsonObject.optJSONObject("data");
            if (data == null)
                return;
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1 || endpoint < 0)
                return;
            // The inner data object carries its own command, commandClass and data keys and
            // becomes msg in processGeneralGetValue. Status variants such as dataMultichannel pass
            // there, because only the data prefix is checked.
            processGeneralGetValue(context, deviceId, nodeId, endpoint, status, data);

        } else if (command.equals("generalSetValue")) {
            int nodeId = jsonObject.optInt("nodeId");

            // Only complete is reported. nodeId has no fallback and reads 0 when absent, and the
            // broadcast is sent even then.
            if (status.equalsIgnoreCase("complete")) {
                Intent intent = new Intent("ACTION_ZWAVE_COMPLETE");
                intent.putExtra("EXTRA_NODE_ID", nodeId);
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else if (command.equals("softReset")) {
            // A soft reset only announces completion; the stored nodes and scenes are left as they
            // are.
            if (status.equals("complete")) {
                LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent("ACTION_ZWAVE_RESET_COMPLETE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                lbManager.sendBroadcast(intent);
            }
        } else if (command.equals("hardReset")) {
            if (status.equals("complete")) {
                // A hard reset first asks the controller to delete every zw-type scene trigger and
                // action, and only then sends the same reset broadcast as a soft reset.
                deleteZwaveTriggersAndActions(context, deviceId);
                LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent("ACTION_ZWAVE_RESET_COMPLETE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                lbManager.sendBroadcast(intent);
            }
        } else if (command.equals("sensorMultilevelSupportedScaleGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;

            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;

                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "sensorMultilevel");
                    jsonObject.put("command", "sensorMultilevelSupportedScaleReport");
                    processSensorMultilevelSupportedScaleReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("sensorMultilevelSupportedGet")) {
            int nodeId = jsonObject.optInt("nodeId", 0);
            if (nodeId <= 1)
                return;

            if (status.equals("data")) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data == null)
                    return;

                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, jsonObject);
                    return;
                }
                try {
                    jsonObject.remove("cmd");
                    jsonObject.put("commandClass", "sensorMultilevel");
                    jsonObject.put("command", "sensorMultilevelSupportedSensorReport");
                    ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpoint, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records a requested value before the device confirms it. desired_state_data holds a JSON
     * object keyed by command name, and msg.command maps to msg.data. Endpoints 0 and 1 update
     * both channel row 1 and the node row, while higher endpoints update only their own channel
     * row. For example, stored {} plus command switchBinarySet with data {value:255} gives
     * {switchBinarySet:{value:255}}. Nothing is written when no row exists or when the message
     * lacks command or data.
     */
    public static void processCompoundDesiredState(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        if (endpoint < 2) {
            // the root device state is also mirrored into channel 1
            processCompoundDesiredChannelState(context, deviceId, nodeId, 1, msg);
            ContentResolver cr = context.getContentResolver();
            Uri zw_device = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
            Cursor c = cr.query(zw_device, new String[]{"desired_state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    String desiredData = c.getString(c.getColumnIndex("desired_state_data"));

                    try {
                        JSONObject desiredState;
                        if (TextUtils.isEmpty(desiredData)) {
                            desiredState = new JSONObject();
                        } else {
                            desiredState = new JSONObject(desiredData);
                        }
                        String cmd = msg.optString("command");
                        JSONObject cmdData = msg.optJSONObject("data");
                        if (!TextUtils.isEmpty(cmd) && cmdData != null) {
                            // JSONObject.put replaces an existing key, so only the latest desired
                            // data per command survives, and entries for other commands are kept.
                            desiredState.put(cmd, cmdData);

                            ContentValues cv = new ContentValues();
                            cv.put("desired_state_data", desiredState.toString());

                            cr.update(zw_device, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                c.close();
            }
            return;
        }
        processCompoundDesiredChannelState(context, deviceId, nodeId, endpoint, msg);
    }

    /**
     * Performs the same merge as the node-row path of processCompoundDesiredState, but on the
     * ZWaveMultiChannelInfoTable row for device, node and endpoint. The update only follows a
     * successful moveToFirst, so a missing channel row means nothing is written. Empty stored text
     * starts from an empty object.
     */
    private static void processCompoundDesiredChannelState(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        ContentResolver cr = context.getContentResolver();
        Uri channel = ZWaveMultiChannelInfoTable.CONTENT_URI;
        Cursor c = cr.query(channel, new String[]{"desired_state_data"}, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String desiredData = c.getString(c.getColumnIndex("desired_state_data"));

                try {
                    JSONObject desiredState;
                    if (TextUtils.isEmpty(desiredData)) {
                        desiredState = new JSONObject();
                    } else {
                        desiredState = new JSONObject(desiredData);
                    }
                    String cmd = msg.optString("command");
                    JSONObject cmdData = msg.optJSONObject("data");
                    if (!TextUtils.isEmpty(cmd) && cmdData != null) {
                        desiredState.put(cmd, cmdData);

                        ContentValues cv = new ContentValues();
                        cv.put("desired_state_data", desiredState.toString());

                        cr.update(channel, cv, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Stores the raw dsk array as its JSON text in s2_dsk on the helix row. The inclusion path, by
     * contrast, formats the array into decimal groups only for its broadcasts. A missing array
     * leaves the row untouched.
     */
    private static void processGetS2Dsk(Context context, String deviceId, JSONObject data) {
        JSONArray dsk = data.optJSONArray("dsk");
        if (dsk == null)
            return;

        ContentValues cv = new ContentValues();
        cv.put("s2_dsk", dsk.toString());
        Uri helixUri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        context.getContentResolver().update(helixUri, cv, null, null);
    }

    private static void deleteZwaveTriggersAndActions(Context context, String deviceId) {
        ContentResolver cr = context.getContentResolver();
        // LIKE 'zw%' limits cleanup to triggers whose type starts with zw; other scene triggers of
        // this controller are kept.
        Cursor c = cr.query(HelixSceneTriggersTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ? AND trigger_type LIKE 'zw%'", new String[]{deviceId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                JSONArray triggers = new JSONArray();
                do {
                    int triggerId = c.getInt(c.getColumnIndex("_id"));
                    triggers.put(triggerId);
                } while (c.moveToNext());
                // Triggers are deleted over whichever path CommPathChooser.getBestPath returns,
                // while actions below always go through HelixRequest. A request is sent only when
                // at least one id was found.
                CommPathChooser.getBestPath(deviceId).requestLocalSceneDeleteTriggers(deviceId, 255, triggers);
            }
            c.close();
        }

        c = cr.query(HelixSceneActionsTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ? AND action_type LIKE 'zw%'", new String[]{deviceId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                JSONArray actions = new JSONArray();
                do {
                    int actionId = c.getInt(c.getColumnIndex("_id"));
                    actions.put(actionId);
                } while (c.moveToNext());
                HelixRequest.requestLocalSceneDeleteActions(deviceId, 255, actions);
            }
            c.close();
        }
    }

    /**
     * Records a failed command on the node row, or on the channel row when endpoint is above 0.
     * errorType is read from the top level first and from data second, and nodeNotFound at either
     * level removes the node instead. Otherwise the whole message becomes error_data. For example,
     * {nodeId:7, data:{errorType:timeout}} is stored verbatim as node 7's error_data.
     */
    private static void handleCmdError(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        if (endpoint > 0) {
            handleChannelCmdError(context, deviceId, nodeId, endpoint, msg);
            return;
        }
        String errorValue = msg.optString("errorType");
        if (!TextUtils.isEmpty(errorValue) && errorValue.equals("nodeNotFound")) {
            ZWaveResponseUtil.processRemoveDevice(context, deviceId, nodeId);
            return;
        }
        if (TextUtils.isEmpty(errorValue)) {
            JSONObject data = msg.optJSONObject("data");
            if (data != null)
                errorValue = data.optString("errorType");
        }
        if (!TextUtils.isEmpty(errorValue)) {
            if (errorValue.equals("nodeNotFound")) {
                ZWaveResponseUtil.processRemoveDevice(context, deviceId, nodeId);
                return;
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("error_data", msg.toString());
        // Nulling desired_state_data discards every pending desired value of the node, not only
        // the one for the failed command.
        cv.putNull("desired_state_data");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        cr.update(uri, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Mirrors handleCmdError for one endpoint. Here nodeNotFound deletes only the channel row,
     * leaving the node row and its other channels in place.
     */
    private static void handleChannelCmdError(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        String errorValue = msg.optString("errorType");
        if (!TextUtils.isEmpty(errorValue) && errorValue.equals("nodeNotFound")) {
            processRemoveChannel(context, deviceId, nodeId, endpoint);
            return;
        }
        if (TextUtils.isEmpty(errorValue)) {
            JSONObject data = msg.optJSONObject("data");
            if (data != null)
                errorValue = data.optString("errorType");
        }
        if (!TextUtils.isEmpty(errorValue)) {
            if (errorValue.equals("nodeNotFound")) {
                processRemoveChannel(context, deviceId, nodeId, endpoint);
                return;
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("error_data", msg.toString());
        cv.putNull("desired_state_data");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ZWaveMultiChannelInfoTable.CONTENT_URI;
        cr.update(uri, cv, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)});
    }

    /**
     * Asks for protocol info, command classes and the node name, in that order, sleeping 250 ms
     * after each request. The calling thread is therefore blocked for about 750 ms per node.
     */
    private static void getNodeDetails(String deviceId, int nodeId) {
        HelixRequest.requestZwaveNodeProtocolInfo(deviceId, nodeId);
        SystemClock.sleep(250);
        HelixRequest.requestZwaveCommandClasses(deviceId, nodeId);
        SystemClock.sleep(250);
        HelixRequest.requestZwaveDeviceNames(deviceId, nodeId, nodeId);
        SystemClock.sleep(250);
    }

    /**
     * Stores one endpoint's capabilities in ZWaveMultiChannelInfoTable. The row is updated first
     * and inserted only when no row changed. Afterwards the node's URI is notified so observers of
     * the node see the new channel. Endpoints that fail either filter below are dropped without a
     * write.
     */
    private static void processMultiChannelCapsGet(Context context, String deviceId, int nodeId, JSONObject data) {
        String genericType = data.optString("genericDeviceClass");
        String specificType = data.optString("specificDeviceClass");
        String classes;

        // Concatenating the two class strings lets one lowercased contains test cover both. When
        // both are empty the endpoint is skipped at once.
        String type = genericType + specificType;
        if (TextUtils.isEmpty(type))
            return;
        String lowerType = type.toLowerCase();

        if (!lowerType.contains("switch") && !lowerType.contains("sensor"))
            return;

        classes = data.optString("commandClass", "");
        if (TextUtils.isEmpty(classes))
            return;
        // This second test is case-sensitive, unlike the class test above, which lowercases first.
        if (!classes.contains("switch") && !classes.contains("sensor"))
            return;

        ContentValues cv = new ContentValues();
        cv.put("generic_type", data.optString("genericDeviceClass"));
        cv.put("specific_type", data.optString("specificDeviceClass"));
        cv.put("command_data", classes);

        int endpoint = data.optInt("endPoint");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ZWaveMultiChannelInfoTable.CONTENT_URI;
        // An update count of 0 means the endpoint row is new. The key columns are added only for
        // the insert, because the update is already filtered on them.
        if (cr.update(uri, cv, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)}) == 0) {
            cv.put("_id", endpoint);
            cv.put("node_id_fkey", nodeId);
            cv.put("device_id_fkey", deviceId);
            cr.insert(uri, cv);
        }
        Uri zwave_uri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        cr.notifyChange(zwave_uri, null);
    }

    /**
     * Stores the endpoint count report as static state on endpoint 0, then requests capabilities
     * for endpoints 1 through individualEndPoints, 125 ms apart. A count of 3 requests endpoints
     * 1, 2 and 3 and blocks for about 375 ms. A count of 0 or a missing key sends nothing.
     */
    private static void processMultiChannelNumEndpointsGet(Context context, String deviceId, int nodeId, JSONObject msg) {
        ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, 0, msg);

        JSONObject data = msg.optJSONObject("data");
        if (data == null)
            return;
        int endpointsCount = data.optInt("individualEndPoints");
        for (int i = 1; i <= endpointsCount; ++i) {
            HelixRequest.requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, i);
            SystemClock.sleep(125);
        }
    }

    /**
     * Requests capabilities only for the endpoint numbers listed in endPoints, which need not be
     * consecutive. An entry that is not a number reads as 0 through optInt and is requested as
     * endpoint 0.
     */
    private static void processMultiChannelFindEndpoints(Context context, String deviceId, int nodeId, JSONObject msg) {
        ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, 0, msg);

        JSONObject data = msg.optJSONObject("data");
        if (data == null)
            return;
        JSONArray endpoints = data.optJSONArray("endPoints");
        if (endpoints == null)
            return;
        for (int i = 0; i < endpoints.length(); ++i) {
            int endpoint = endpoints.optInt(i);
            HelixRequest.requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, endpoint);
            SystemClock.sleep(125);
        }
    }

    /**
     * Deletes only the one channel row keyed by device, node and endpoint; the node row is not
     * touched.
     */
    private static void processRemoveChannel(Context context, String deviceId, int nodeId, int endpoint) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ZWaveMultiChannelInfoTable.CONTENT_URI;
        cr.delete(uri, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)});
    }

    /**
     * Stores the supported command class array as JSON text in command_data and clears error_data.
     * A missing or empty array leaves the row as it is.
     */
    private static void processCommandClasses(Context context, String deviceId, int nodeId, JSONObject msg) {
        JSONArray data = msg.optJSONArray("supportedCommandClasses");
        if (data == null || data.length() <= 0)
            return;

        ContentValues cv = new ContentValues();
        cv.put("command_data", data.toString());
        cv.putNull("error_data");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        cr.update(uri, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Dispatches one report to the matching handler by its command name. status must begin with
     * data, so both data and dataMultichannel pass. After the command chain, commandClass is
     * checked separately; this is how doorLockLogging recordReport messages, which match none of
     * the command cases, become LockEventLogTable rows.
     */
    private static void processGeneralGetValue(Context context, String deviceId, int nodeId, int endpoint, String status, JSONObject msg) {
        //we will have different types of commands
        if (status.startsWith("data")) {
            // command is the inner report name here, not the outer cmd that processZwaveMessage
            // dispatched on.
            String command = msg.optString("command");
            if (TextUtils.isEmpty(command))
                return;

            if (command.equals("nodeNamingNodeNameReport")) {
                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;
                processNodeNaming(context, deviceId, nodeId, data);
            } else if (command.equals("powerlevelReport")) {
                if (!msg.has("data"))
                    return;
                // Power level reports go straight to the compound state path without an errorType
                // check.
                ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("switchMultilevelReport")) {
                if (!msg.has("data"))
                    return;
                processSwitchMultilevelReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("sensorMultilevelSupportedScaleReport")) {
                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;
                processSensorMultilevelSupportedScaleReport(context, deviceId, nodeId, endpoint, msg);

            } else if (command.equals("sensorMultilevelSupportedSensorReport") || command.equals("switchColorSupportedReport") ||
                    command.equals("notificationSupportedReport") || command.equals("eventSupportedReport")) {
                if (!msg.has("data"))
                    return;
                // Capability lists for sensors, colours, notifications and events are stored as
                // static state, with no errorType check.
                ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("switchBinaryReport")) {
                if (!msg.has("data"))
                    return;
                processSwitchBinaryReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("thermostatSetpointReport")) {
                if (!msg.has("data"))
                    return;
                ZWaveResponseUtil.processThermostatSetpointReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("versionCommandClassReport")) {
                if (!msg.has("data"))
                    return;
                processVersionCommandClassReport(context, deviceId, nodeId, msg);
            } else if (command.equals("userCodeReport")) {
                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;
                processUserCodeReport(context, deviceId, nodeId, data);
            } else if (command.equals("sensorBinaryReport")) {
                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;
                processSensorBinaryReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("sensorMultilevelReport")) {
                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;
                processSensorMultiLevelReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("switchColorReport")) {
                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;
                processSwitchColorReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("thermostatModeReport") || command.equals("thermostatOperatingStateReport") ||
                    command.equals("thermostatFanStateReport") || command.equals("thermostatFanModeReport") ||
                    command.equals("batteryReport") || command.equals("basicReport") || command.equals("doorLockOperationReport") ||
                    command.equals("barrierOperatorReport") || command.equals("notificationReport") ||
                    command.equals("timeOffsetReport") || command.equals("timeParametersReport")) {
                if (!msg.has("data"))
                    return;

                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;

                // An error inside one of these reports goes to handleCmdError with the real
                // endpoint, so channel errors land on channel rows.
                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, msg);
                    return;
                }
                // notificationReport shares the error check but then hands only its data object to
                // processNotificationData, which builds its own doorLock report.
                if (command.equals("notificationReport")) {
                    processNotificationData(context, deviceId, nodeId, endpoint, data);
                    return;
                }

                ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("doorLockLoggingRecordsSupportedReport") || command.equals("usersNumberReport") || command.equals("thermostatModeSupportedReport") ||
                    command.equals("thermostatFanModeSupportedReport") || command.equals("thermostatSetpointSupportedReport")) {
                if (!msg.has("data"))
                    return;

                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;

                if (data.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, msg);
                    return;
                }
                ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpoint, msg);
            } else if (command.equals("multiChannelCapabilityReport")) {
                // Multichannel reports may carry errorType at the top level rather than inside
                // data, so the message itself is checked before anything else.
                if (msg.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, msg);
                    return;
                }
                if (!msg.has("data"))
                    return;
                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;
                processMultiChannelCapsGet(context, deviceId, nodeId, data);
            } else if (command.equals("multiChannelEndPointFindReport")) {
                if (msg.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, msg);
                    return;
                }
                if (!msg.has("data"))
                    return;
                processMultiChannelFindEndpoints(context, deviceId, nodeId, msg);
            } else if (command.equals("multiChannelEndPointReport")) {
                if (msg.has("errorType")) {
                    handleCmdError(context, deviceId, nodeId, endpoint, msg);
                    return;
                }
                if (!msg.has("data"))
                    return;
                processMultiChannelNumEndpointsGet(context, deviceId, nodeId, msg);
            } else if (command.equals("multiCmdEncap")) {
                // multiCmdEncap bundles several reports. All of them are merged into the node row
                // in a single update by processMultiCommands.
                JSONObject data = msg.optJSONObject("data");
                if (data == null)
                    return;
                JSONArray cmds = data.optJSONArray("commands");
                if (cmds == null || cmds.length() == 0) {
                    return;
                }
                processMultiCommands(context, deviceId, nodeId, cmds);
            }


            String commandClass = msg.optString("commandClass");
            if (TextUtils.isEmpty(commandClass)) {
                return;
            }
            if (commandClass.equals("doorLockLogging") && command.equals("recordReport")) {
                JSONObject data = msg.optJSONObject("data");
                ContentResolver resolver = context.getContentResolver();
                if (data == null) {
                    // Without usable event data no row is added, but observers of the lock log URI
                    // are still notified.
                    resolver.notifyChange(LockEventLogTable.CONTENT_URI, null);
                    return;
                }
                // eventType must be non-empty for a log row to be written.
                String eventTypeDesc = data.optString("eventType");
                if (TextUtils.isEmpty(eventTypeDesc)) {
                    resolver.notifyChange(LockEventLogTable.CONTENT_URI, null);
                    return;
                }

                // The record's fields are set on a cleared calendar in GMT. Month is shifted down
                // by one because Calendar counts January as 0, so a record month of 1 becomes 0.
                // Missing fields read as 0. timestamp keeps the Date's toString text, and
                // timestamp_sort keeps its epoch milliseconds.
                int year = data.optInt("year");
                int month = data.optInt("month") - 1;
                int day = data.optInt("day");
                int hour = data.optInt("hourLocalTime");
                int min = data.optInt("minuteLocalTime");
                int sec = data.optInt("secondLocalTime");
                Calendar c = Calendar.getInstance();
                c.clear();
                c.setTimeZone(TimeZone.getTimeZone("GMT"));

                c.set(year, month, day, hour, min, sec);

                ContentValues cv = new ContentValues();
                cv.put("record_number", data.optInt("recordNumber"));
                cv.put("device_id_fkey", deviceId);
                cv.put("zwave_node_id_fkey", nodeId);
                cv.put("event_desc", eventTypeDesc);
                cv.put("timestamp", c.getTime().toString());
                cv.put("timestamp_sort", c.getTimeInMillis());
                cv.put("user_id", data.optInt("userIdentifier"));
                resolver.insert(LockEventLogTable.CONTENT_URI, cv);
            }
        }
    }

    /**
     * Merges each bundled command's data into the node's state_data under its command name,
     * skipping entries without a command or data object. When a bundle repeats a command, the
     * later entry wins. The row is rewritten and error_data cleared even when every entry was
     * skipped. endpoint plays no part, so bundles always update the node row.
     */
    private static void processMultiCommands(Context context, String deviceId, int nodeId, JSONArray commands) {
        ContentResolver cr = context.getContentResolver();
        Uri zw_device = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);

        Cursor c = cr.query(zw_device, new String[]{"state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));

                try {
                    JSONObject currentState;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject cmdData, obj;
                    String cmdClass;
                    for (int i = 0; i < commands.length(); i++) {
                        obj = commands.optJSONObject(i);
                        if (obj == null)
                            continue;
                        cmdClass = obj.optString("command");
                        cmdData = obj.optJSONObject("data");
                        if (TextUtils.isEmpty(cmdClass) || cmdData == null)
                            continue;

                        currentState.put(cmdClass, cmdData);
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("state_data", currentState.toString());
                    cv.putNull("error_data");

                    cr.update(zw_device, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    private static void processUserCodeReport(Context context, String deviceId, int nodeId, JSONObject msg) {
        int userId = msg.optInt("userIdentifier", -1);
        if (userId == -1)
            return;

        String userIdStatus = msg.optString("userIdStatus");
        if (TextUtils.isEmpty(userIdStatus))
            return;

        // Slots with status reservedByAdministrator are skipped entirely: no write and no
        // broadcast.
        if (userIdStatus.equals("reservedByAdministrator"))
            return;

        String userCode = msg.optString("userCode");

        ContentValues cv = new ContentValues();
        cv.put("user_status", userIdStatus);

        // There are four outcomes. Occupied with no code re-requests that slot and stores an empty
        // code without a broadcast. Occupied with a code stores it and broadcasts notification
        // type 112. availableNotSet without a code broadcasts 113. Every other combination stores
        // an empty code and broadcasts 33.
        if (TextUtils.isEmpty(userCode) && userIdStatus.equals("occupied")) {
            // Asks the lock for the same slot again; in the meantime the slot is stored with an
            // empty code.
            HelixRequest.requestZwaveDoorLockUserCode(deviceId, nodeId, userId);
            cv.put("user_code", "");
        } else if (!TextUtils.isEmpty(userCode) && userIdStatus.equals("occupied")) {
            cv.put("user_code", userCode);
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_NODE_ID", nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 112);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (TextUtils.isEmpty(userCode) && userIdStatus.equals("availableNotSet")) {
            cv.put("user_code", "");
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_NODE_ID", nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 113);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            cv.put("user_code", "");
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_NODE_ID", nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 33);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = ZWaveDeviceUserCodesTable.CONTENT_URI;
        // Upserts the slot keyed by device, node and userIdentifier. The key columns join the
        // values only for the insert, when the update changed no row.
        if (cr.update(uri, cv, "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(userId)}) == 0) {
            cv.put("user_id", userId);
            cv.put("device_id_fkey", deviceId);
            cv.put("zwave_node_id_fkey", nodeId);
            cr.insert(uri, cv);
        }
    }

    /**
     * Merges one binary sensor reading into state_data under sensorBinaryReport, keyed by the
     * reading's sensorType, with that key removed from the stored value. For example, state {} and
     * data {sensorType:S, value:V} become {sensorBinaryReport:{S:{value:V}}}. A later reading for
     * S replaces it, and other sensor types stay. Endpoints above 0 use the channel variant, and
     * error_data is cleared on success.
     */
    private static void processSensorBinaryReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        if (endpoint > 0) {
            processSensorBinaryChannelReport(context, deviceId, nodeId, endpoint, msg);
            return;
        }
        ContentResolver cr = context.getContentResolver();
        Uri zw_device = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zw_device, new String[]{"state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));

                try {
                    JSONObject currentState;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject reportData, rawData = currentState.optJSONObject("sensorBinaryReport");
                    if (rawData == null) {
                        rawData = new JSONObject();
                    }

                    reportData = msg.optJSONObject("data");
                    if (reportData != null) {
                        String sensorType = reportData.optString("sensorType");
                        // This early return must close the cursor itself, because the close at the
                        // end of the block is skipped.
                        if (TextUtils.isEmpty(sensorType)) {
                            c.close();
                            return;
                        }

                        // remove changes the caller's data object as well as shaping the stored
                        // value.
                        reportData.remove("sensorType");
                        rawData.put(sensorType, reportData);
                        currentState.put("sensorBinaryReport", rawData);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", currentState.toString());
                        cv.putNull("error_data");

                        cr.update(zw_device, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Performs the same sensorType-keyed merge as processSensorBinaryReport, on the channel row
     * for device, node and endpoint. Nothing is written when that row does not exist.
     */
    private static void processSensorBinaryChannelReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        ContentResolver cr = context.getContentResolver();
        Uri zw_device = ZWaveMultiChannelInfoTable.CONTENT_URI;
        Cursor c = cr.query(zw_device, new String[]{"state_data"}, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));

                try {
                    JSONObject currentState;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject reportData, rawData = currentState.optJSONObject("sensorBinaryReport");
                    if (rawData == null) {
                        rawData = new JSONObject();
                    }

                    reportData = msg.optJSONObject("data");
                    if (reportData != null) {
                        String sensorType = reportData.optString("sensorType");
                        if (TextUtils.isEmpty(sensorType)) {
                            c.close();
                            return;
                        }

                        reportData.remove("sensorType");
                        rawData.put(sensorType, reportData);
                        currentState.put("sensorBinaryReport", rawData);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", currentState.toString());
                        cv.putNull("error_data");

                        cr.update(zw_device, cv, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Performs the same sensorType-keyed merge as the binary handler, but under
     * sensorMultilevelReport. The processZwaveMessage temperature branch and the generalGetValue
     * path both arrive here.
     */
    private static void processSensorMultiLevelReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        if (endpoint > 0) {
            processSensorMultiLevelChannelReport(context, deviceId, nodeId, endpoint, msg);
            return;
        }
        ContentResolver cr = context.getContentResolver();
        Uri zw_device = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zw_device, new String[]{"state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));

                try {
                    JSONObject currentState;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject reportData, rawData = currentState.optJSONObject("sensorMultilevelReport");
                    if (rawData == null) {
                        rawData = new JSONObject();
                    }

                    reportData = msg.optJSONObject("data");
                    if (reportData != null) {
                        String sensorType = reportData.optString("sensorType");
                        if (TextUtils.isEmpty(sensorType)) {
                            c.close();
                            return;
                        }

                        reportData.remove("sensorType");
                        rawData.put(sensorType, reportData);
                        currentState.put("sensorMultilevelReport", rawData);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", currentState.toString());
                        cv.putNull("error_data");

                        cr.update(zw_device, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Performs the multilevel merge on the ZWaveMultiChannelInfoTable row. A missing channel row,
     * or a report without sensorType, means no write.
     */
    private static void processSensorMultiLevelChannelReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        ContentResolver cr = context.getContentResolver();
        Uri channel = ZWaveMultiChannelInfoTable.CONTENT_URI;
        Cursor c = cr.query(channel, new String[]{"state_data"}, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));
                try {
                    JSONObject currentState, reportData;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject rawData = currentState.optJSONObject("sensorMultilevelReport");
                    if (rawData == null) {
                        rawData = new JSONObject();
                    }

                    reportData = msg.optJSONObject("data");
                    if (reportData != null) {
                        String sensorType = reportData.optString("sensorType");
                        if (TextUtils.isEmpty(sensorType)) {
                            c.close();
                            return;
                        }

                        reportData.remove("sensorType");
                        rawData.put(sensorType, reportData);
                        currentState.put("sensorMultilevelReport", rawData);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", currentState.toString());
                        cv.putNull("error_data");

                        cr.update(channel, cv, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Keeps a flat map of colour component id to its currentValue under switchColorReport. In the
     * same update it stores, as desired_state_data, whatever updateDesiredStateElement returns for
     * that key.
     */
    private static void processSwitchColorReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        if (endpoint > 0)
            return;// only the root endpoint is handled
        ContentResolver cr = context.getContentResolver();
        Uri zw_device = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zw_device, new String[]{"state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));

                try {
                    JSONObject currentState;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject rawData = currentState.optJSONObject("switchColorReport");
                    if (rawData == null) {
                        rawData = new JSONObject();
                    }

                    JSONObject reportData = msg.optJSONObject("data");
                    if (reportData != null) {
                        // optString and optInt default to empty text and 0. An empty component id
                        // aborts without writing, while a missing value is stored as 0.
                        String compId = reportData.optString("colorComponentId");
                        int currentValue = reportData.optInt("currentValue");

                        if (TextUtils.isEmpty(compId)) {
                            c.close();
                            return;
                        }

                        // updateDesiredStateElement is called before the local state changes, and
                        // its return value replaces the whole desired_state_data column in the
                        // single update below.
                        String desiredState = ZWaveResponseUtil.updateDesiredStateElement(context, deviceId, nodeId, endpoint, "switchColorReport");
                        rawData.put(compId, currentValue);
                        currentState.put("switchColorReport", rawData);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", currentState.toString());
                        cv.putNull("error_data");
                        cv.put("desired_state_data", desiredState);

                        cr.update(zw_device, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Stores each version report under versionCommandClassReport, keyed by requestedCommandClass,
     * with that key removed from the stored value. Reports without requestedCommandClass are
     * dropped.
     */
    private static void processVersionCommandClassReport(Context context, String deviceId, int nodeId, JSONObject msg) {
        ContentResolver cr = context.getContentResolver();
        Uri zw_device = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zw_device, new String[]{"state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("state_data"));

                try {
                    JSONObject currentState;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject rawData = currentState.optJSONObject("versionCommandClassReport");
                    if (rawData == null) {
                        rawData = new JSONObject();
                    }

                    JSONObject reportData = msg.optJSONObject("data");
                    if (reportData != null) {
                        String commandClass = reportData.optString("requestedCommandClass");
                        if (TextUtils.isEmpty(commandClass)) {
                            c.close();
                            return;
                        }

                        reportData.remove("requestedCommandClass");
                        rawData.put(commandClass, reportData);
                        currentState.put("versionCommandClassReport", rawData);

                        ContentValues cv = new ContentValues();
                        cv.put("state_data", currentState.toString());
                        cv.putNull("error_data");

                        cr.update(zw_device, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Supported scales are capabilities, so unlike live readings they are merged into
     * static_state_data, keyed by sensorType. Endpoints above 0 use the channel variant.
     */
    private static void processSensorMultilevelSupportedScaleReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        if (endpoint > 0) {
            processSensorMultiLevelChannelScaleReport(context, deviceId, nodeId, endpoint, msg);
            return;
        }
        ContentResolver cr = context.getContentResolver();
        Uri zw_device = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        Cursor c = cr.query(zw_device, new String[]{"static_state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String stateData = c.getString(c.getColumnIndex("static_state_data"));

                try {
                    JSONObject currentState;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject reportData, rawData = currentState.optJSONObject("sensorMultilevelSupportedScaleReport");
                    if (rawData == null) {
                        rawData = new JSONObject();
                    }

                    reportData = msg.optJSONObject("data");
                    if (reportData != null) {
                        String sensorType = reportData.optString("sensorType");
                        if (TextUtils.isEmpty(sensorType)) {
                            c.close();
                            return;
                        }

                        reportData.remove("sensorType");
                        rawData.put(sensorType, reportData);
                        currentState.put("sensorMultilevelSupportedScaleReport", rawData);

                        ContentValues cv = new ContentValues();
                        cv.put("static_state_data", currentState.toString());
                        cv.putNull("error_data");

                        cr.update(zw_device, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Performs the same static-state scale merge for one channel row keyed by device, node and
     * endpoint.
     */
    private static void processSensorMultiLevelChannelScaleReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        ContentResolver cr = context.getContentResolver();
        Uri channel = ZWaveMultiChannelInfoTable.CONTENT_URI;
        Cursor c = cr.query(channel, new String[]{"static_state_data"}, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)}, null);
        if (c != null) {
            if (c.moveToFirst()) {

                String stateData = c.getString(c.getColumnIndex("static_state_data"));
                try {
                    JSONObject currentState;
                    if (TextUtils.isEmpty(stateData)) {
                        currentState = new JSONObject();
                    } else {
                        currentState = new JSONObject(stateData);
                    }
                    JSONObject rawData = currentState.optJSONObject("sensorMultilevelSupportedScaleReport");
                    if (rawData == null) {
                        rawData = new JSONObject();
                    }

                    JSONObject reportData = msg.optJSONObject("data");
                    if (reportData != null) {
                        String sensorType = reportData.optString("sensorType");
                        if (TextUtils.isEmpty(sensorType)) {
                            c.close();
                            return;
                        }

                        reportData.remove("sensorType");
                        rawData.put(sensorType, reportData);
                        currentState.put("sensorMultilevelSupportedScaleReport", rawData);

                        ContentValues cv = new ContentValues();
                        cv.put("static_state_data", currentState.toString());
                        cv.putNull("error_data");

                        cr.update(channel, cv, "device_id_fkey = ? AND node_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId), String.valueOf(endpoint)});
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Acts only when getZwaveNodeUri returns the locks URI for the node; notification reports from
     * other nodes are ignored. A v1Alarm type is turned into a door lock mode, stored as a
     * synthetic doorLockOperationReport and announced with a broadcast.
     */
    private static void processNotificationData(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        ContentResolver cr = context.getContentResolver();

        Uri uri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        if (uri != ZWaveDevicesTable.CONTENT_URI_LOCKS)
            return;

        if (msg.has("v1Alarm")) {
            JSONObject v1Alarm = msg.optJSONObject("v1Alarm");
            if (v1Alarm == null)
                return;

            String value = v1Alarm.optString("type");
            int alarmId = -1;
            // Numeric or empty types are looked up through getLockState, with the number as
            // alarmId. Text types are matched by suffix, and unlock is tested before lock because
            // any text ending in unlock also ends in lock. Unmatched text is kept as it is and is
            // still stored.
            if (TextUtils.isEmpty(value) || TextUtils.isDigitsOnly(value)) {
                alarmId = v1Alarm.optInt("type", -1);
                value = ZWaveResponseUtil.getLockState(alarmId);
            } else {
                if (value.endsWith("unlock")) {
                    value = "unsecured";
                } else if (value.endsWith("lock")) {
                    value = "secured";
                } else if (value.endsWith("jammed")) {
                    value = "jammed";
                }
            }
            if (!TextUtils.isEmpty(value)) {
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                try {
                    // The synthetic message uses the same commandClass and command keys as the
                    // doorLock branch of processZwaveMessage, with currentDoorLockMode as its only
                    // data.
                    data.put("currentDoorLockMode", value);
                    json.put("commandClass", "doorLock");
                    json.put("command", "doorLockOperationReport");
                    json.put("data", data);
                    ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, json);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // The broadcast is sent even when no mode was stored. For text types alarmId stays -1.
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_NODE_ID", nodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", alarmId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Maps currentValue off, or a missing value, to 0 and any other text to 255. This differs from
     * the switch branch of processZwaveMessage, which parses numeric text. The relabelling happens
     * before the data check, so msg is changed even when the method returns early.
     */
    private static void processSwitchBinaryReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        try {
            msg.remove("cmd");
            msg.put("commandClass", "basic");
            msg.put("command", "basicReport");
            JSONObject data = msg.optJSONObject("data");
            if (data == null)
                return;

            String currValue = data.optString("currentValue", "off");
            if (currValue.equals("off")) {
                data.put("currentValue", 0);
            } else {
                data.put("currentValue", 255);
            }
            data.put("currentUnknown", false);
            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, msg);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only relabels the report: the multilevel currentValue reaches processCompoundStateReport
     * unconverted.
     */
    private static void processSwitchMultilevelReport(Context context, String deviceId, int nodeId, int endpoint, JSONObject msg) {
        try {
            msg.remove("cmd");
            msg.put("commandClass", "basic");
            msg.put("command", "basicReport");
            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpoint, msg);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies nodeNameChar into friendly_name and clears error_data. An empty name leaves the row
     * unchanged.
     */
    private static void processNodeNaming(Context context, String deviceId, int nodeId, JSONObject msg) {
        String value = msg.optString("nodeNameChar");
        if (TextUtils.isEmpty(value))
            return;

        ContentValues cv = new ContentValues();
        cv.put("friendly_name", value);
        cv.putNull("error_data");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ZWaveResponseUtil.getZwaveNodeUri(cr, deviceId, nodeId);
        cr.update(uri, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Reconciles ZWaveDevicesTable with the controller's node list. Each id above 1 gets a bare
     * row if missing, or a details request if any of basic_type, generic_type, specific_type or
     * command_data is empty. Afterwards every row of this device whose id is not in the list is
     * deleted. Each incomplete node costs about 1.75 s of blocking: 750 ms inside getNodeDetails
     * plus 1 s here.
     */
    private static void processNodeList(Context context, String deviceId, JSONArray msg) {
        ContentResolver cr = context.getContentResolver();
        StringBuilder whereClause = new StringBuilder("device_id_fkey = ?");
        ArrayList<String> whereArgs = new ArrayList<String>();
        whereArgs.add(deviceId);

        int nodeId;
        for (int i = 0; i < msg.length(); ++i) {
            // optInt with fallback 0 turns non-numeric entries into 0, which the id check then
            // skips.
            nodeId = msg.optInt(i, 0);
            if (nodeId <= 1)
                continue;
            whereArgs.add(String.valueOf(nodeId));
            // The exclusion clause grows with each kept id. For example, the list [1, 3, 5] gives
            // "device_id_fkey = ? AND _id != ? AND _id != ?" with the arguments device, 3 and 5.
            whereClause.append(" AND _id != ?");

            String[] projection = new String[]{"_id", "basic_type", "generic_type", "specific_type", "command_data"};
            Cursor c = cr.query(ZWaveDevicesTable.CONTENT_URI, projection, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
            // A null cursor is treated like a missing row, so the node is inserted. The bare row
            // holds only device and id, so the second pass below requests its details.
            if (c == null || c.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("device_id_fkey", deviceId);
                cv.put("_id", nodeId);
                cr.insert(ZWaveDevicesTable.CONTENT_URI, cv);
            } else {
                if (c.moveToFirst()) {
                    String basic = c.getString(c.getColumnIndex("basic_type"));
                    String generic = c.getString(c.getColumnIndex("generic_type"));
                    String specific = c.getString(c.getColumnIndex("specific_type"));
                    String cmdClasses = c.getString(c.getColumnIndex("command_data"));

                    // A stored node missing any type or command data gets its details requested
                    // now, and the extra 1 s sleep spaces out consecutive nodes' requests.
                    if (TextUtils.isEmpty(basic) || TextUtils.isEmpty(generic) || TextUtils.isEmpty(specific) || TextUtils.isEmpty(cmdClasses)) {
                        getNodeDetails(deviceId, nodeId);
                        SystemClock.sleep(1000);
                    }
                }
            }
            if (c != null)
                c.close();
        }

        // whereArgs always holds deviceId, so the delete always runs. A list containing only ids 0
        // or 1 removes every node row of this device.
        if (whereArgs.size() > 0) {
            String[] args = new String[whereArgs.size()];
            whereArgs.toArray(args);
            cr.delete(ZWaveDevicesTable.CONTENT_URI, whereClause.toString(), args);
        }

        // Waits 3 s before re-reading every node row of this device, so rows that replies have
        // completed in the meantime are not asked for again.
        SystemClock.sleep(3000);
        String[] projection = new String[]{"_id", "basic_type", "generic_type", "specific_type", "command_data"};
        Cursor c = cr.query(ZWaveDevicesTable.CONTENT_URI, projection, "device_id_fkey = ?", new String[]{deviceId}, null);
        if (c != null) {
            String basic, generic, specific, cmdClasses;

            if (c.moveToFirst()) {
                do {
                    nodeId = c.getInt(c.getColumnIndex("_id"));
                    basic = c.getString(c.getColumnIndex("basic_type"));
                    generic = c.getString(c.getColumnIndex("generic_type"));
                    specific = c.getString(c.getColumnIndex("specific_type"));
                    cmdClasses = c.getString(c.getColumnIndex("command_data"));

                    if (TextUtils.isEmpty(basic) || TextUtils.isEmpty(generic) || TextUtils.isEmpty(specific) || TextUtils.isEmpty(cmdClasses)) {
                        getNodeDetails(deviceId, nodeId);
                        SystemClock.sleep(1000);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        // The pass ends with a request for the controller's network info.
        HelixRequest.requestZwaveNetworkInfo(deviceId);
    }

    /**
     * Stores the three device type strings and clears error_data; missing keys are stored as empty
     * text. The target URI comes from the getZwaveNodeUri overload that takes the generic and
     * specific types, and the row is matched by device and node id.
     */
    private static void processProtocolInfo(Context context, String deviceId, int nodeId, JSONObject msg) {
        String basicDeviceType = msg.optString("basicDeviceType");
        String genericDeviceType = msg.optString("genericDeviceType");
        String specificDeviceType = msg.optString("specificDeviceType");

        ContentValues cv = new ContentValues();
        cv.put("basic_type", basicDeviceType);
        cv.put("generic_type", genericDeviceType);
        cv.put("specific_type", specificDeviceType);
        cv.putNull("error_data");

        Uri device = ZWaveResponseUtil.getZwaveNodeUri(genericDeviceType, specificDeviceType);
        context.getContentResolver().update(device, cv, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * The private constructor prevents instantiation; the class is used only through its static
     * methods.
     */
    private ZWaveResponse() {
    }
}
