/*
 * Decodes binary Z-Wave response frames into content-provider updates, local broadcasts and
 * follow-up requests, keyed by the hub id each handler receives. Most handlers skip a two-byte
 * header and slice so that index 0 is the status byte. checkStatus then broadcasts progress or
 * error states and tells the handler whether report fields follow. Payload handlers read an
 * optional endpoint byte (only for multichannel statuses), the node id and command fields, build a
 * JSON report of commandClass, command and data, and pass it to ZWaveResponseUtil for storage. The
 * learn and node-list handlers also send further requests over the given Connection, so their
 * order of calls drives device discovery.
 */
package com.telvilix.network.local.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.BarrierOperatorState;
import com.telvilix.enums.helix.BasicType;
import com.telvilix.enums.helix.CommandClass;
import com.telvilix.enums.helix.CommandStatus;
import com.telvilix.enums.helix.ErrorType;
import com.telvilix.enums.helix.GenericType;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.SpecificType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatFanState;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.enums.helix.ThermostatState;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.commands.HelixRequest;
import com.telvilix.network.local.protocols.HelixProtocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZWaveResponse {

    /**
     * Private, so the class is used only through its static handlers.
     */
    private ZWaveResponse() {
    }

    /**
     * Reads the status byte at the buffer's current position, broadcasts the matching
     * ACTION_ZWAVE_* intent with the hub id under EXTRA_DEVICE_ID, and returns true only for the
     * four DATA statuses, meaning report fields follow. Because it advances the position, callers
     * that look at the status again use the absolute get(0) or rewind first. For FAILED and ERROR
     * it also consumes the error code and node id bytes. Statuses not listed fall to default and
     * return false without a broadcast.
     */
    private static boolean checkStatus(final Context context, final String hubId, ByteBuffer buffer) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        CommandStatus commandStatus = CommandStatus.getFromValue(buffer.get());
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("EXTRA_DEVICE_ID", hubId);

        switch (commandStatus) {
            case IN_PROGRESS:
            case IN_PROGRESS_S2_LEARN:
                broadcastIntent.setAction("ACTION_ZWAVE_IN_PROG");
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return false;

            case COMPLETE:
                broadcastIntent.setAction("ACTION_ZWAVE_COMPLETE");
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return false;

            case FAILED:
            case ERROR:
                broadcastIntent.setAction("ACTION_ZWAVE_FAILED");
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // Error frames carry the error code and then the node id directly after the status
                // byte.
                short errorCode = HelixProtocol.ensurePositiveByte(buffer.get());
                short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

                ErrorType errorType = ErrorType.getFromValue(errorCode);

                // A node reported as not found or failed is removed locally. Any other error is
                // stored as JSON of the form {"errorType": ...} in error_data on that node's row.
                // A later protocol-info or command-class reply puts null into error_data and so
                // clears it.
                switch (errorType) {
                    case NODE_NOT_FOUND:
                    case NODE_FAILED:
                        ZWaveResponseUtil.processRemoveDevice(context, hubId, nodeId);
                        break;

                    default:
                        JSONObject parent = new JSONObject();

                        // Exceptions in this block, JSON ones included, are only printed; if one
                        // occurs before the update, the row keeps its previous error_data.
                        try {
                            parent.put("errorType", errorType.getJsonString());

                            ContentValues values = new ContentValues();
                            values.put("error_data", parent.toString());

                            ContentResolver resolver = context.getContentResolver();
                            Uri uri = ZWaveResponseUtil.getZwaveNodeUri(resolver, hubId, nodeId);

                            resolver.update(uri, values, "device_id_fkey = ? AND _id = ?", new String[]{hubId, String.valueOf(nodeId)});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // An error never means report fields follow, so the caller stops after the node is
                // removed or its error stored.
                return false;

            case IN_PROGRESS_S2_DSK:
                broadcastIntent.setAction("ACTION_ZWAVE_IN_PROG_S2_DSK");
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return false;

            case IN_PROGRESS_S0_WARNING:
                broadcastIntent.setAction("ACTION_ZWAVE_IN_PROG_S0_WARN");
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return false;

            case WAITING:
                broadcastIntent.setAction("ACTION_ZWAVE_WAITING");
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return false;

            case WAITING_S2_DSK:
                broadcastIntent.setAction("ACTION_ZWAVE_WAITING_S2_DSK");
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return false;

            // Only these statuses mean report fields follow; the two multichannel ones also put an
            // endpoint byte before the node id (see isMultiChannel).
            case DATA:
            case DATA_UNSOLICITED:
            case DATA_MULTICHANNEL:
            case DATA_MULTICHANNEL_UNSOLICITED:
                return true;

            default:
                return false;
        }
    }

    /**
     * processZwaveNodeList calls this when any of a node's basic, generic, specific or command
     * columns is empty. In this class, processZwaveProtocolInfo and processZwaveCommandClasses are
     * the handlers that write those columns. The node id is passed for both node arguments of the
     * names request.
     */
    private static void getNodeDetails(Connection connection, int nodeId) {
        // Request the node details
        HelixRequest.requestZwaveProtocolInfo(connection, nodeId);
        HelixRequest.requestZwaveCommandClasses(connection, nodeId);
        HelixRequest.requestZwaveDeviceNames(connection, nodeId, nodeId);
    }

    /**
     * Rewinds to index 0 and re-reads the status, leaving the position at 1, just after the status
     * byte. Callers depend on this: on true the next byte is the endpoint id, and on false it is
     * the node id. The buffer must have the status byte at index 0, which is why the
     * length-prefixed handlers pass a duplicate sliced at 2.
     */
    private static boolean isMultiChannel(ByteBuffer buffer) {
        buffer.rewind();
        CommandStatus commandStatus = CommandStatus.getFromValue(buffer.get());

        return ((commandStatus == CommandStatus.DATA_MULTICHANNEL) ||
                (commandStatus == CommandStatus.DATA_MULTICHANNEL_UNSOLICITED));
    }

    /**
     * Only a COMPLETE status leads to work: the node id byte right after it goes to
     * ZWaveResponseUtil.processAddedDevice with an empty JSON object. Every other status was
     * already broadcast by checkStatus.
     */
    public static void processZwaveAddDevice(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        // slice() shares the frame's bytes but restarts indexing at the status byte, so index 0
        // and rewind() never reach the header. Setting position 2 on the caller's buffer remains
        // visible to the caller.
        ByteBuffer alteredBuffer = buffer.slice();

        // checkStatus returns false for COMPLETE, so the second test, an absolute read of index 0,
        // lets COMPLETE through. DATA statuses also pass but then match nothing below. Example:
        // IN_PROGRESS returns here after its broadcast.
        if(!checkStatus(context, deviceId, alteredBuffer) && CommandStatus.getFromValue(alteredBuffer.get(0)) != CommandStatus.COMPLETE) {
            return;
        }
        // checkStatus moved the position (three bytes for FAILED or ERROR), so rewinding puts the
        // status byte back under the cursor before it is read again.
        alteredBuffer.rewind();

        CommandStatus commandStatus = CommandStatus.getFromValue(alteredBuffer.get());
        if(commandStatus == CommandStatus.COMPLETE) {
            ZWaveResponseUtil.processAddedDevice(context, deviceId, HelixProtocol.ensurePositiveByte(alteredBuffer.get()), new JSONObject());
        }
    }

    /**
     * Uses the same gate as processZwaveAddDevice. On COMPLETE two broadcasts go out with the hub
     * id: first ACTION_ZWAVE_COMPLETE from checkStatus, then ACTION_ZWAVE_RESET_COMPLETE here.
     */
    public static void processZwaveBoardReset(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer) && CommandStatus.getFromValue(alteredBuffer.get(0)) != CommandStatus.COMPLETE) {
            return;
        }
        alteredBuffer.rewind();

        // Check if the command was completed
        CommandStatus commandStatus = CommandStatus.getFromValue(alteredBuffer.get());
        if(commandStatus == CommandStatus.COMPLETE) {
            Intent intent = new Intent("ACTION_ZWAVE_RESET_COMPLETE");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);

            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * After the header the frame holds the status, an optional endpoint, the node id and one value
     * byte. The value is sent as currentValue, with currentUnknown false, in a basic/basicReport.
     * The endpoint stays 0 when the status is not multichannel.
     */
    public static void processZwaveBasicGetState(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        // After its broadcast, returns here unless a DATA status means report fields follow.
        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;
        // checkStatus already left the position at 1. isMultiChannel rewinds, re-reads the status
        // and lands on the same spot, so the endpoint byte is consumed only for the multichannel
        // statuses.
        if (isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "basic");
            parent.put("command", "basicReport");

            JSONObject data = new JSONObject();
            data.put("currentValue", HelixProtocol.ensurePositiveByte(alteredBuffer.get()));
            data.put("currentUnknown", false);

            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a battery/batteryReport with a single batteryLevel field. Example: raw 120 becomes
     * 100, raw 57 stays 57 and raw 0xFF stays 255.
     */
    public static void processZwaveBatteryLevelState(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());
        // Levels above 100 are clamped, except 0xFF (255), the low-battery warning, which is stored
        // as it comes so that the screens show it in the red band.
        int batteryLevel = HelixProtocol.ensurePositiveByte(alteredBuffer.get());
        if (batteryLevel != 0xFF) {
            batteryLevel = Math.min(batteryLevel, 100);
        }

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "battery");
            parent.put("command", "batteryReport");

            JSONObject data = new JSONObject();
            data.put("batteryLevel", batteryLevel);
            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public static void processZwaveCheckOnlineStatus(Context context, String deviceId, ByteBuffer buffer) {

    }

    /**
     * Unlike the slicing handlers, this reads the caller's buffer from index 0. Byte 0 is a
     * length, byte 1 a second header byte, byte 2 the status and byte 3 the node id. The remaining
     * length − 4 bytes are command-class ids. Known ones other than MARK are stored as a JSON
     * array of their JSON strings in command_data on the node's row, and error_data is cleared.
     */
    public static void processZwaveCommandClasses(Context context, String deviceId, ByteBuffer buffer) {
        buffer.rewind();
        short numCommands = HelixProtocol.ensurePositiveByte(buffer.get());
        // Subtracts the four bytes read before the list. Example: length 9 gives five class bytes.
        // A length below 5 makes the count zero or negative, so the loop does not run and nothing
        // is stored.
        short alteredNumCommands = (short) (numCommands - 4);

        // Skip the second header byte
        buffer.get();

        // checkStatus reads position 2, the status byte. Multichannel statuses are not handled
        // here, so byte 3 is always taken as the node id.
        if (!checkStatus(context, deviceId, buffer)) {
            return;
        }

        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        JSONArray commands = new JSONArray();

        try {
            for(int ii = 0; ii < alteredNumCommands; ii++) {
                CommandClass commandClass = CommandClass.getFromValue(HelixProtocol.ensurePositiveByte(buffer.get()));

                // Unknown ids (null from getFromValue) and MARK are left out. If every byte is
                // filtered out, the length check below skips the update and the row keeps its
                // previous command_data.
                if((commandClass != null) && (commandClass != CommandClass.MARK)) {
                    commands.put(commandClass.getJsonString());
                }
            }

            if(commands.length() > 0) {

                ContentValues values = new ContentValues();
                values.put("command_data", commands.toString());
                // A successful command-class reply clears any error stored earlier by checkStatus
                // or processZwaveRemoveFailedNode.
                values.putNull("error_data");

                ContentResolver resolver = context.getContentResolver();
                Uri uri = ZWaveResponseUtil.getZwaveNodeUri(resolver, deviceId, nodeId);

                resolver.update(uri, values, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the status, an optional endpoint, the node id and the lock-mode byte.
     * ZWaveResponseUtil.getLockState turns the lock mode into currentDoorLockMode, sent in a
     * doorLock/doorLockOperationReport. Four more bytes are read after the lock mode, outside the
     * try. If the frame is shorter, ByteBuffer.get throws BufferUnderflowException before any
     * report is built.
     */
    public static void processZwaveDoorLockState(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());
        short lockState = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        // The remaining report fields are read but not used
        alteredBuffer.get();

        HelixProtocol.ensurePositiveByte(alteredBuffer.get());
        HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "doorLock");
            parent.put("command", "doorLockOperationReport");

            JSONObject data = new JSONObject();
            data.put("currentDoorLockMode", ZWaveResponseUtil.getLockState(lockState));
            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public static void processZwaveDoorLockUserCode(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        HelixProtocol.ensurePositiveByte(alteredBuffer.get());
    }

    public static void processZwaveDoorLockUserMaxCount(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        // Max number of users
        HelixProtocol.ensurePositiveByte(alteredBuffer.get());
    }

    /**
     * After a DATA status, the next 16 bytes are copied as numbers into a JSON array. The array is
     * saved in the s2_dsk column of the HelixesTable rows whose device_id_fkey equals the hub id.
     * No endpoint or node id byte is read. A frame with fewer than 16 bytes makes ByteBuffer.get
     * throw BufferUnderflowException, which is not caught here, and nothing is stored.
     */
    public static void processZwaveDsk(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        JSONArray dsk = new JSONArray();

        byte ii = 0;
        while(ii < 16) {
            dsk.put(HelixProtocol.ensurePositiveByte(alteredBuffer.get()));

            ii++;
        }

        ContentValues values = new ContentValues();
        values.put("s2_dsk", dsk.toString());

        context.getContentResolver().update(HelixesTable.CONTENT_URI, values, "device_id_fkey = ?", new String[] {deviceId});
    }

    /**
     * Maps the value byte through BarrierOperatorState and sends its JSON string as the state
     * field of a barrierOperator/barrierOperatorReport.
     */
    public static void processZwaveGarageDoorState(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        short value = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "barrierOperator");
            parent.put("command", "barrierOperatorReport");

            JSONObject data = new JSONObject();
            data.put("state", BarrierOperatorState.getFromValue(value).getJsonString());
            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a generic get reply by the command-class and command bytes read after the node id.
     * Only class 0x31 is handled: command 0x5 goes to processsZwaveSensorMultilevel, 0x6 to the
     * supported-scales decoder and 0x2 to the supported-sensors decoder. Any other pair is dropped
     * without a report or broadcast. Each callee gets a fresh slice that starts at the byte after
     * the command, so it reads its own fields from index 0.
     */
    public static void processZwaveGeneralGet(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        short commandClass = HelixProtocol.ensurePositiveByte(alteredBuffer.get());
        short command = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        switch (commandClass) {
            case 0x31:
                switch (command) {
                    case 0x5:
                        processsZwaveSensorMultilevel(context, deviceId, nodeId, (short) endpointId, alteredBuffer.slice());
                        break;

                    case 0x6:
                        processZwaveSensorMultilevelSupportedScalesReport(context, deviceId, nodeId, endpointId, alteredBuffer.slice());
                        break;

                    case 0x2:
                        // The slice's capacity is the number of bytes left in the frame, and that
                        // decoder reads exactly that many bitmask bytes.
                        processZwaveSensorMultilevelSupportedSensorsReport(context, deviceId, nodeId, endpointId, alteredBuffer.slice());
                        break;

                    default:
                        break;
                }
        }
    }

    /**
     * Decodes a multilevel sensor reading: a sensor-type byte, a size/scale/precision byte, then a
     * signed 1, 2 or 4 byte value divided by ten to the power of the precision. The result holds
     * scale and sensorValue and goes under the sensor type's JSON key, not under data, in a
     * sensorMultilevel/sensorMultilevelReport.
     */
    private static void processsZwaveSensorMultilevel(Context context, String deviceId, short nodeId, short endpointId, ByteBuffer buffer) {
        SensorType sensorType = SensorType.getFromValue(buffer.get());

        // Bits 0 to 2 hold the value size, bits 3 and 4 the scale and bits 5 to 7 the precision.
        // The scale bits are shifted down, so getScale receives 0, 1, 2 or 3. A scale with
        // no match drops the report.
        byte dataByte = buffer.get();
        byte length = (byte) (dataByte & 0b00000111);
        SensorScale sensorScale = sensorType.getScale((byte) ((dataByte & 0b00011000) >>> 3));

        if (sensorScale == null) {
            return;
        }

        int sensorValue = 0;
        float value;
        // Precision is held in the top three bits
        byte precision = (byte) ((dataByte & 0b11100000) >>> 5);

        // Example: data byte 0x42 gives precision 2 (bits 5–7 are 010), scale 0 and length 2; the
        // value bytes 0x09 0x29 read as 2345, giving 23.45. Values are signed, so a one-byte 0xF6
        // yields −10. Any other length reads nothing and leaves the value 0.
        switch (length) {
            case 1:
                sensorValue = buffer.get();
                break;

            case 2:
                sensorValue = buffer.getShort();
                break;

            case 4:
                sensorValue = buffer.getInt();
                break;

            default:
        }

        // Math.pow returns a double, so the division is done in double and then narrowed to float;
        // precision 0 divides by 1.
        value = (float) ((float) sensorValue / Math.pow(10, precision));

        JSONObject parent = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            data.put("scale", sensorScale.getJsonString());
            data.put("sensorValue", value);

            parent.put("commandClass", "sensorMultilevel");
            parent.put("command", "sensorMultilevelReport");
            parent.put(sensorType.getJsonString(), data);

            // Readings use processCompoundStateReport, while the supported-scale and
            // supported-sensor reports use the static variant.
            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status result is ignored. Whatever the status, checkStatus broadcasts it and a node-list
     * request is then sent.
     */
    public static void processZwaveLearnNetwork(Context context, String deviceId, ByteBuffer buffer, Connection connection) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        checkStatus(context, deviceId, alteredBuffer);

        // Request the network nodes
        HelixRequest.requestZwaveNodes(connection);
    }

    /**
     * Brings this hub's ZWaveDevicesTable rows in line with a 29-byte node bitmask that follows
     * the status byte. New node ids get a bare row, known ones with missing type or command data
     * get their details requested, and rows whose ids are absent from the bitmask are deleted. It
     * then sleeps, checks every row again for missing details, and finally requests network info.
     * SystemClock.sleep blocks the calling thread for at least 3 s, plus 0.5 s for each incomplete
     * row.
     */
    public static void processZwaveNodeList(Context context, String deviceId, ByteBuffer buffer, Connection connection) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values;
        int nodeId;
        String basicType;
        String genericType;
        String specificType;
        String commandData;

        // Gains one " AND _id != ?" for each listed node, paired with the ids in nodesToDelete, so
        // the delete below removes this hub's rows except the listed nodes.
        StringBuilder selection = new StringBuilder("device_id_fkey = ?");
        Cursor cursor;
        // Despite its name, this list holds the ids found in the bitmask, which are the ones kept.
        ArrayList<String> nodesToDelete = new ArrayList<>();

        // Node 1 is always our own node id, so it is skipped
        byte ii = 0;
        // 29 bytes give 232 bits, and bit jj of byte ii is node ii·8 + jj + 1. Example: byte 2
        // with bit 3 set is node 20, and byte 0 bit 0 is node 1.
        while (ii < 29) {
            byte nodeByte = alteredBuffer.get();

            byte jj = 0;
            while (jj < 8) {
                // The signed byte is widened with sign extension, but for shifts of 0 to 7 bit 0
                // of the result still equals bit jj of the byte, so 0x80 correctly flags bit 7.
                if (((nodeByte >>> jj) & 1L) != 0) {
                    nodeId = (ii * 8) + jj + 1;

                    if(nodeId > 1) {
                        nodesToDelete.add(String.valueOf(nodeId));
                        selection.append(" AND _id != ?");

                        cursor = resolver.query(ZWaveDevicesTable.CONTENT_URI, new String[]{"_id", "basic_type", "generic_type", "specific_type", "command_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);

                        // A null cursor is treated like a missing row, so a row holding only the
                        // hub id and node id is inserted. Its empty type columns make the second
                        // pass below request the node's details.
                        if(cursor == null || cursor.getCount() == 0) {
                            values = new ContentValues();
                            values.put("device_id_fkey", deviceId);
                            values.put("_id", nodeId);

                            resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
                        }
                        else {
                            if(cursor.moveToFirst()) {
                                basicType = cursor.getString(cursor.getColumnIndex("basic_type"));
                                genericType = cursor.getString(cursor.getColumnIndex("generic_type"));
                                specificType = cursor.getString(cursor.getColumnIndex("specific_type"));
                                commandData = cursor.getString(cursor.getColumnIndex("command_data"));

                                // Any empty or null column means the node is not fully described
                                // yet, so protocol info, command classes and names are requested
                                // again.
                                if(TextUtils.isEmpty(basicType) || TextUtils.isEmpty(genericType) || TextUtils.isEmpty(specificType) || TextUtils.isEmpty(commandData)) {
                                    getNodeDetails(connection, nodeId);
                                }
                            }
                        }

                        if(cursor != null) {
                            cursor.close();
                        }
                    }
                }

                jj++;
            }

            ii++;
        }

        // When no node above 1 is listed, nothing is deleted and rows from an earlier list remain.
        // Example: nodes 2 and 5 give the selection "device_id_fkey = ? AND _id != ? AND _id != ?"
        // with args [hubId, "2", "5"].
        if(nodesToDelete.size() > 0) {
            // The device id comes first, followed by the node ids that are kept
            nodesToDelete.add(0, deviceId);
            String[] args = new String[nodesToDelete.size()];
            nodesToDelete.toArray(args);

            resolver.delete(ZWaveDevicesTable.CONTENT_URI, selection.toString(), args);
        }

        // Rows that replies fill in during this pause are no longer incomplete in the second pass,
        // so their details are not requested a second time.
        SystemClock.sleep(3000);

        // Now check if anything is missing
        cursor = resolver.query(ZWaveDevicesTable.CONTENT_URI, new String[]{"_id", "basic_type", "generic_type", "specific_type", "command_data"}, "device_id_fkey = ?", new String[]{deviceId}, null);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                // This pass covers every stored row of the hub, including those just inserted, and
                // waits 0.5 s after each batch of detail requests.
                do {
                    nodeId = cursor.getInt(cursor.getColumnIndex("_id"));
                    basicType = cursor.getString(cursor.getColumnIndex("basic_type"));
                    genericType = cursor.getString(cursor.getColumnIndex("generic_type"));
                    specificType = cursor.getString(cursor.getColumnIndex("specific_type"));
                    commandData = cursor.getString(cursor.getColumnIndex("command_data"));

                    if(TextUtils.isEmpty(basicType) || TextUtils.isEmpty(genericType) || TextUtils.isEmpty(specificType) || TextUtils.isEmpty(commandData)) {
                        getNodeDetails(connection, nodeId);

                        SystemClock.sleep(500);
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();
        }

        // Sent last, after every missing-detail request.
        HelixRequest.requestZwaveNetworkInfo(connection);
    }

    /**
     * Uses the same gate as processZwaveAddDevice. On COMPLETE, ACTION_ZWAVE_OPTIMIZE_COMPLETE
     * follows the ACTION_ZWAVE_COMPLETE that checkStatus already sent.
     */
    public static void processZwaveOptimizeNetwork(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer) && CommandStatus.getFromValue(alteredBuffer.get(0)) != CommandStatus.COMPLETE) {
            return;
        }

        alteredBuffer.rewind();

        CommandStatus commandStatus = CommandStatus.getFromValue(alteredBuffer.get());
        if(commandStatus == CommandStatus.COMPLETE) {
            Intent intent = new Intent("ACTION_ZWAVE_OPTIMIZE_COMPLETE");
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * After the status come the node id, two skipped bytes, the basic type byte, and a 16-bit type
     * id. The type id's high byte selects the generic type and its whole value selects the
     * specific type. Example: type id 0x1001 looks up generic 0x10 and specific 0x1001. If either
     * lookup fails the method returns without writing; otherwise the basic, generic and specific
     * JSON strings are stored and error_data is cleared.
     */
    public static void processZwaveProtocolInfo(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        // Skip two unused bytes
        alteredBuffer.getShort();

        short basic = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        int typeId = HelixProtocol.ensurePositiveShort(alteredBuffer.getShort());
        GenericType genericType = GenericType.getFromValue((short) (typeId >>> 8));
        SpecificType specificType = SpecificType.getFromValue(typeId);

        if(genericType == null || specificType == null) {
            return;
        }

        String parsedGeneric = genericType.getJsonString();
        String parsedSpecific = specificType.getJsonString();

        ContentValues values = new ContentValues();
        values.put("basic_type", BasicType.getFromValue(basic).getJsonString());
        values.put("generic_type", parsedGeneric);
        values.put("specific_type", parsedSpecific);
        values.putNull("error_data");

        // The URI is chosen from the parsed generic and specific strings, while the where clause
        // still limits the update to this hub's node row.
        Uri uri = ZWaveResponseUtil.getZwaveNodeUri(parsedGeneric, parsedSpecific);

        context.getContentResolver().update(uri, values, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
    }

    /**
     * Uses the same gate as processZwaveAddDevice. On COMPLETE, the node id after the status goes
     * to ZWaveResponseUtil.processRemoveDevice.
     */
    public static void processZwaveRemoveDevice(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer) && CommandStatus.getFromValue(alteredBuffer.get(0)) != CommandStatus.COMPLETE) {
            return;
        }
        alteredBuffer.rewind();

        CommandStatus commandStatus = CommandStatus.getFromValue(alteredBuffer.get());
        if(commandStatus == CommandStatus.COMPLETE) {
            ZWaveResponseUtil.processRemoveDevice(context, deviceId, HelixProtocol.ensurePositiveByte(alteredBuffer.get()));
        }
    }

    /**
     * Reads the status directly rather than through checkStatus, so no progress or error broadcast
     * is sent. FAILED and ERROR are handled as in checkStatus: remove on a not-found or failed
     * node, otherwise store error_data. COMPLETE removes the node named in the next byte, and
     * every other status is ignored.
     */
    public static void processZwaveRemoveFailedNode(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        CommandStatus commandStatus = CommandStatus.getFromValue(alteredBuffer.get());
        // An unrecognised status byte maps to null, and switching on null would throw
        // NullPointerException, so it returns first.
        if (commandStatus == null) {
            return;
        }
        short errorCode;
        ErrorType errorType;

        switch (commandStatus) {
            case FAILED:
            case ERROR:
                errorCode = HelixProtocol.ensurePositiveByte(alteredBuffer.get());
                short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

                errorType = ErrorType.getFromValue(errorCode);

                switch (errorType) {
                    case NODE_NOT_FOUND:
                    case NODE_FAILED:
                        ZWaveResponseUtil.processRemoveDevice(context, deviceId, nodeId);
                        break;

                    default:
                        JSONObject parent = new JSONObject();

                        try {
                            parent.put("errorType", errorType.getJsonString());

                            ContentValues values = new ContentValues();
                            values.put("error_data", parent.toString());

                            ContentResolver resolver = context.getContentResolver();
                            Uri uri = ZWaveResponseUtil.getZwaveNodeUri(resolver, deviceId, nodeId);

                            resolver.update(uri, values, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;

            case COMPLETE:
                ZWaveResponseUtil.processRemoveDevice(context, deviceId, HelixProtocol.ensurePositiveByte(alteredBuffer.get()));
                break;
        }
    }

    /**
     * Reads the status, an optional endpoint and the node id, then passes the rest (sensor type
     * and scale bitmask) as a fresh slice to the report decoder.
     */
    public static void processZwaveSensorMultilevelSupportedScalesGet(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        int nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        processZwaveSensorMultilevelSupportedScalesReport(context, deviceId, nodeId, endpointId, alteredBuffer.slice());
    }

    /**
     * Builds a sensorMultilevel/sensorMultilevelSupportedScaleReport. Its data maps the sensor
     * type's JSON key to an object of scale name → supported flag. The report is stored through
     * processCompoundStaticStateReport, not the state-report path.
     */
    private static void processZwaveSensorMultilevelSupportedScalesReport(Context context, String deviceId, int nodeId, int endpointId, ByteBuffer buffer) {
        JSONObject parent = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject scales = new JSONObject();

        SensorType sensorType = SensorType.getFromValue(buffer.get());
        SensorScale sensorScale;

        try {
            parent.put("commandClass", "sensorMultilevel");
            parent.put("command", "sensorMultilevelSupportedScaleReport");

            byte scaleBitmask = buffer.get();

            byte ii = 0;
            // Only the low four bits count, one per scale index 0–3, and scales the sensor type
            // does not define are left out. Example: bitmask 0b0101 marks scales 0 and 2 true and
            // 1 and 3 false.
            while (ii < 4) {
                byte bit = (byte) (1 << ii);

                boolean supported = ((scaleBitmask & bit) == bit);
                sensorScale = sensorType.getScale(ii);

                if(sensorScale != null) {
                    scales.put(sensorScale.getJsonString(), supported);
                }

                ii++;
            }

            data.put(sensorType.getJsonString(), scales);
            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the status, an optional endpoint and the node id, then hands the remaining bitmask
     * bytes to the supported-sensors decoder as a fresh slice.
     */
    public static void processZwaveSensorMultilevelSupportedSensorGet(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        int nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        processZwaveSensorMultilevelSupportedSensorsReport(context, deviceId, nodeId, endpointId, alteredBuffer.slice());
    }

    /**
     * Each byte of the slice is a bitmask of sensor types: bit jj of byte ii is type ii·8 + jj +
     * 1. Each bit, set or not, writes a flag under that type's JSON key. Example: byte 1 with bit
     * 2 set marks type 11 true. The loop runs to the slice's capacity, so callers must pass a
     * slice that starts at the first bitmask byte and ends with the frame.
     */
    private static void processZwaveSensorMultilevelSupportedSensorsReport(Context context, String deviceId, int nodeId, int endpointId, ByteBuffer buffer) {
        JSONObject parent = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            parent.put("commandClass", "sensorMultilevel");
            parent.put("command", "sensorMultilevelSupportedSensorReport");

            byte ii = 0;
            while (ii < buffer.capacity()) {
                byte sensorByte = buffer.get();
                byte offset = (byte) (ii * 8);

                byte jj = 0;
                while (jj < 8) {
                    byte bit = (byte) (1 << jj);
                    boolean supported = (sensorByte & bit) == bit;
                    SensorType sensorType = SensorType.getFromValue((byte) (offset + jj + 1));

                    data.put(sensorType.getJsonString(), supported);

                    jj++;
                }

                ii++;
            }

            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same basic/basicReport as processZwaveBasicGetState, with currentValue and
     * currentUnknown false, from the status, an optional endpoint, the node id and the value byte.
     */
    public static void processZwaveSwitchState(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;
        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "basic");
            parent.put("command", "basicReport");

            JSONObject data = new JSONObject();
            data.put("currentValue", HelixProtocol.ensurePositiveByte(alteredBuffer.get()));
            data.put("currentUnknown", false);

            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes like processsZwaveSensorMultilevel, but skips the type byte and always reports under
     * the temperature key, using the same size and precision bits.
     */
    public static void processZwaveTemperature(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        // Skip the sensor type, we know it is a temperature sensor
        alteredBuffer.get();

        byte dataByte = alteredBuffer.get();
        byte length = (byte) (dataByte & 0b00000111);
        // The scale bits are masked but not shifted, so TemperatureScale.getFromValue receives 0,
        // 8, 16 or 24. Example: data byte 0x22 gives scale 0, precision 1 and length 2; bytes 0x00
        // 0xD7 read as 215, giving 21.5.
        byte scale = (byte) (dataByte & 0b00011000);

        int sensorValue = 0;
        float value;
        // Precision is held in the top three bits
        byte precision = (byte) ((dataByte & 0b11100000) >>> 5);

        switch (length) {
            case 1:
                sensorValue = alteredBuffer.get();
                break;

            case 2:
                sensorValue = alteredBuffer.getShort();
                break;

            case 4:
                sensorValue = alteredBuffer.getInt();
                break;

            default:
        }

        value = (float) ((float) sensorValue / Math.pow(10, precision));

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "sensorMultilevel");
            parent.put("command", "sensorMultileveReport");

            JSONObject data = new JSONObject();
            data.put("scale", TemperatureScale.getFromValue(scale).getJsonString());
            data.put("sensorValue", value);

            parent.put(SensorType.TEMPERATURE.getJsonString(), data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bit 7 of the mode byte becomes the off flag and bits 0–3 the fan mode. Example: 0x83 gives
     * off true and mode value 3.
     */
    public static void processZwaveThermostatFanMode(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        byte dataByte = alteredBuffer.get();
        boolean off = ((dataByte & 0b10000000) == 0b10000000);
        ThermostatFanMode fanMode = ThermostatFanMode.getFromValue((byte) (dataByte & 0b00001111));

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "thermostatFanMode");
            parent.put("command", "thermostatFanModeReport");

            JSONObject data = new JSONObject();
            data.put("fanMode", fanMode.getJsonString());
            data.put("off", off);

            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the length-prefixed layout of processZwaveCommandClasses: length, second header byte
     * and status, then an optional endpoint, the node id and length − 4 bitmask bytes. All eleven
     * modes start false, so the report lists each of them. The byte at loop index 1 sets the first
     * eight modes from bits 0–7, and the byte at index 2 sets the last three from bits 0–2. The
     * byte at index 0 and any byte past index 2 are read and passed over.
     */
    public static void processZwaveThermostatFanModeSupported(Context context, String deviceId, ByteBuffer buffer) {
        buffer.rewind();
        short numCommands = HelixProtocol.ensurePositiveByte(buffer.get());
        short alteredNumCommands = (short) (numCommands - 4);

        // Skip the second header byte
        buffer.get();

        if (!checkStatus(context, deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;

        // isMultiChannel rewinds whatever it is given, so it gets a duplicate sliced at the status
        // byte. The real buffer stays at position 3, where the endpoint or node id starts.
        if(isMultiChannel(buffer.duplicate().position(2).slice())) {
            endpointId = buffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "thermostatFanMode");
            parent.put("command", "thermostatFanModeSupportedReport");

            JSONObject data = new JSONObject();
            data.put(ThermostatFanMode.AUTO_LOW.getJsonString(), false);
            data.put(ThermostatFanMode.LOW.getJsonString(), false);
            data.put(ThermostatFanMode.AUTO_HIGH.getJsonString(), false);
            data.put(ThermostatFanMode.HIGH.getJsonString(), false);
            data.put(ThermostatFanMode.AUTO_MEDIUM.getJsonString(), false);
            data.put(ThermostatFanMode.MEDIUM.getJsonString(), false);
            data.put(ThermostatFanMode.CIRCULATION.getJsonString(), false);
            data.put(ThermostatFanMode.HUMIDITY.getJsonString(), false);
            data.put(ThermostatFanMode.LEFT_RIGHT.getJsonString(), false);
            data.put(ThermostatFanMode.UP_DOWN.getJsonString(), false);
            data.put(ThermostatFanMode.QUIET.getJsonString(), false);

            byte ii = 0;
            // Example: length 7 gives three bytes. With 0x00, 0x0A and 0x04, the second byte marks
            // LOW and HIGH and the third marks QUIET.
            while (ii < alteredNumCommands) {
                byte commandByte = buffer.get();

                switch (ii) {
                    case 1:
                        data.put(ThermostatFanMode.AUTO_LOW.getJsonString(), (commandByte & 0b00000001) == 0b00000001);
                        data.put(ThermostatFanMode.LOW.getJsonString(), (commandByte & 0b00000010) == 0b00000010);
                        data.put(ThermostatFanMode.AUTO_HIGH.getJsonString(), (commandByte & 0b00000100) == 0b00000100);
                        data.put(ThermostatFanMode.HIGH.getJsonString(), (commandByte & 0b00001000) == 0b00001000);
                        data.put(ThermostatFanMode.AUTO_MEDIUM.getJsonString(), (commandByte & 0b00010000) == 0b00010000);
                        data.put(ThermostatFanMode.MEDIUM.getJsonString(), (commandByte & 0b00100000) == 0b00100000);
                        data.put(ThermostatFanMode.CIRCULATION.getJsonString(), (commandByte & 0b01000000) == 0b01000000);
                        data.put(ThermostatFanMode.HUMIDITY.getJsonString(), (commandByte & 0b10000000) == 0b10000000);
                        break;

                    case 2:
                        data.put(ThermostatFanMode.LEFT_RIGHT.getJsonString(), (commandByte & 0b00000001) == 0b00000001);
                        data.put(ThermostatFanMode.UP_DOWN.getJsonString(), (commandByte & 0b00000010) == 0b00000010);
                        data.put(ThermostatFanMode.QUIET.getJsonString(), (commandByte & 0b00000100) == 0b00000100);
                        break;
                }
                ii++;
            }

            parent.put("data", data);

            // Supported-mode lists go through the static report path, like the other capability
            // reports.
            ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the low four bits of the state byte are looked up in ThermostatFanState; the upper four
     * are masked off.
     */
    public static void processZwaveThermostatFanState(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());
        ThermostatFanState thermostatFanState = ThermostatFanState.getFromValue((byte) (alteredBuffer.get() & 0b00001111));

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "thermostatFanState");
            parent.put("command", "thermostatFanStateReport");

            JSONObject data = new JSONObject();
            data.put("fanState", thermostatFanState.getJsonString());
            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bits 0–4 select the mode and bits 5–7 are dropped before the lookup. Example: 0x21 looks up
     * mode 1.
     */
    public static void processZwaveThermostatMode(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());
        ThermostatMode thermostatMode = ThermostatMode.getFromValue((byte) (alteredBuffer.get() & 0b00011111));

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "thermostatMode");
            parent.put("command", "thermostatModeReport");

            JSONObject data = new JSONObject();
            data.put("mode", thermostatMode.getJsonString());

            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same length-prefixed layout and loop as processZwaveThermostatFanModeSupported,
     * with fifteen modes preset to false. Index 1 maps bits 0–7 to OFF through FURNACE. Index 2
     * maps bits 0–5 to DRY_AIR through AWAY and bit 7 to FULL_POWER; bit 6 maps to no mode.
     */
    public static void processZwaveThermostatModeSupported(Context context, String deviceId, ByteBuffer buffer) {
        buffer.rewind();
        short numCommands = HelixProtocol.ensurePositiveByte(buffer.get());
        short alteredNumCommands = (short) (numCommands - 4);

        // Skip the second header byte
        buffer.get();

        if (!checkStatus(context, deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;

        // As in processZwaveThermostatFanModeSupported, the check runs on a duplicate so the
        // position stays on the byte after the status.
        if(isMultiChannel(buffer.duplicate().position(2).slice())) {
            endpointId = buffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "thermostatMode");
            parent.put("command", "thermostatModeSupportedReport");

            JSONObject data = new JSONObject();
            data.put(ThermostatMode.OFF.getJsonString(), false);
            data.put(ThermostatMode.HEAT.getJsonString(), false);
            data.put(ThermostatMode.COOL.getJsonString(), false);
            data.put(ThermostatMode.AUTO.getJsonString(), false);
            data.put(ThermostatMode.AUX_HEAT.getJsonString(), false);
            data.put(ThermostatMode.RESUME.getJsonString(), false);
            data.put(ThermostatMode.FAN_ONLY.getJsonString(), false);
            data.put(ThermostatMode.FURNACE.getJsonString(), false);
            data.put(ThermostatMode.DRY_AIR.getJsonString(), false);
            data.put(ThermostatMode.MOIST_AIR.getJsonString(), false);
            data.put(ThermostatMode.AUTO_CHANGEOVER.getJsonString(), false);
            data.put(ThermostatMode.ENERGY_SAVE_HEAT.getJsonString(), false);
            data.put(ThermostatMode.ENERGY_SAVE_COOL.getJsonString(), false);
            data.put(ThermostatMode.AWAY.getJsonString(), false);
            data.put(ThermostatMode.FULL_POWER.getJsonString(), false);

            byte ii = 0;
            while (ii < alteredNumCommands) {
                byte commandByte = buffer.get();

                switch (ii) {
                    case 1:
                        data.put(ThermostatMode.OFF.getJsonString(), (commandByte & 0b00000001) == 0b00000001);
                        data.put(ThermostatMode.HEAT.getJsonString(), (commandByte & 0b00000010) == 0b00000010);
                        data.put(ThermostatMode.COOL.getJsonString(), (commandByte & 0b00000100) == 0b00000100);
                        data.put(ThermostatMode.AUTO.getJsonString(), (commandByte & 0b00001000) == 0b00001000);
                        data.put(ThermostatMode.AUX_HEAT.getJsonString(), (commandByte & 0b00010000) == 0b00010000);
                        data.put(ThermostatMode.RESUME.getJsonString(), (commandByte & 0b00100000) == 0b00100000);
                        data.put(ThermostatMode.FAN_ONLY.getJsonString(), (commandByte & 0b01000000) == 0b01000000);
                        data.put(ThermostatMode.FURNACE.getJsonString(), (commandByte & 0b10000000) == 0b10000000);
                        break;

                    case 2:
                        data.put(ThermostatMode.DRY_AIR.getJsonString(), (commandByte & 0b00000001) == 0b00000001);
                        data.put(ThermostatMode.MOIST_AIR.getJsonString(), (commandByte & 0b00000010) == 0b00000010);
                        data.put(ThermostatMode.AUTO_CHANGEOVER.getJsonString(), (commandByte & 0b00000100) == 0b00000100);
                        data.put(ThermostatMode.ENERGY_SAVE_HEAT.getJsonString(), (commandByte & 0b00001000) == 0b00001000);
                        data.put(ThermostatMode.ENERGY_SAVE_COOL.getJsonString(), (commandByte & 0b00010000) == 0b00010000);
                        data.put(ThermostatMode.AWAY.getJsonString(), (commandByte & 0b00100000) == 0b00100000);
                        data.put(ThermostatMode.FULL_POWER.getJsonString(), (commandByte & 0b10000000) == 0b10000000);
                        break;
                }
                ii++;
            }

            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The low four bits select the operating state, which is sent in a
     * thermostatOperatingState/thermostatOperatingStateReport.
     */
    public static void processZwaveThermostatOperatingState(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());
        ThermostatState thermostatState = ThermostatState.getFromValue((byte) (alteredBuffer.get() & 0b00001111));

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "thermostatOperatingState");
            parent.put("command", "thermostatOperatingStateReport");

            JSONObject data = new JSONObject();
            data.put("operatingState", thermostatState.getJsonString());
            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the status, an optional endpoint, the node id and the setpoint type, then a
     * size/scale/precision byte and the value. It stores a thermostatSetpoint report through
     * processThermostatSetpointReport. An unknown setpoint type or scale returns without storing
     * anything.
     */
    public static void processZwaveThermostatSetpoint(Context context, String deviceId, ByteBuffer buffer) {
        // Skip the header
        buffer.position(2);
        ByteBuffer alteredBuffer = buffer.slice();

        if (!checkStatus(context, deviceId, alteredBuffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(alteredBuffer)) {
            endpointId = alteredBuffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(alteredBuffer.get());

        ThermostatSetpointType setpointType = ThermostatSetpointType.getFromValue(alteredBuffer.get());

        if(setpointType == null) {
            return;
        }

        byte dataByte = alteredBuffer.get();
        byte length = (byte) (dataByte & 0b00000111);
        // Only bit 3 is taken as the scale, unshifted, so getFromValue sees 0 or 8 and bit 4 is
        // ignored. Example: 0x2A gives scale 8, precision 1 and length 2, and bytes 0x00 0xD7 give
        // 21.5.
        TemperatureScale scale = TemperatureScale.getFromValue((byte) (dataByte & 0b00001000));

        if(scale == null) {
            return;
        }

        int rawValue = 0;
        // Precision is held in the top three bits
        byte precision = (byte) ((dataByte & 0b11100000) >>> 5);

        // Uses the same signed 1, 2 or 4 byte read as the sensor handlers; any other length leaves
        // the raw value 0, giving 0.0.
        switch (length) {
            case 1:
                rawValue = alteredBuffer.get();
                break;

            case 2:
                rawValue = alteredBuffer.getShort();
                break;

            case 4:
                rawValue = alteredBuffer.getInt();
                break;

            default:
        }

        float sensorValue = (float) ((float) rawValue / Math.pow(10, precision));

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "thermostatSetpoint");
            parent.put("command", "thermostatSetpointReport");

            JSONObject data = new JSONObject();
            data.put("setpointType", setpointType.getJsonString());
            data.put("scale", scale.getJsonString());
            data.put("value", sensorValue);

            parent.put("data", data);

            ZWaveResponseUtil.processThermostatSetpointReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same length-prefixed layout as the other supported handlers. The report lists all
     * twelve setpoint types as false, and the length − 4 payload bytes are consumed without
     * changing them.
     */
    public static void processZwaveThermostatSetpointSupported(Context context, String deviceId, ByteBuffer buffer) {
        buffer.rewind();
        short numCommands = HelixProtocol.ensurePositiveByte(buffer.get());
        short alteredNumCommands = (short) (numCommands - 4);

        // Skip the second header byte
        buffer.get();

        if (!checkStatus(context, deviceId, buffer)) {
            return;
        }

        byte endpointId = 0;

        if(isMultiChannel(buffer.duplicate().position(2).slice())) {
            endpointId = buffer.get();
        }

        // Get the node id
        short nodeId = HelixProtocol.ensurePositiveByte(buffer.get());

        try {
            JSONObject parent = new JSONObject();
            parent.put("commandClass", "thermostatSetpoint");
            parent.put("command", "thermostatSetpointSupportedReport");

            JSONObject data = new JSONObject();
            data.put(ThermostatSetpointType.N_A.getJsonString(), false);
            data.put(ThermostatSetpointType.HEATING.getJsonString(), false);
            data.put(ThermostatSetpointType.COOLING.getJsonString(), false);
            data.put(ThermostatSetpointType.FURNACE.getJsonString(), false);
            data.put(ThermostatSetpointType.DRY_AIR.getJsonString(), false);
            data.put(ThermostatSetpointType.MOIST_AIR.getJsonString(), false);
            data.put(ThermostatSetpointType.AUTO_CHANGEOVER.getJsonString(), false);
            data.put(ThermostatSetpointType.ENERGY_SAVE_HEATING.getJsonString(), false);
            data.put(ThermostatSetpointType.ENERGY_SAVE_COOLING.getJsonString(), false);
            data.put(ThermostatSetpointType.AWAY_HEATNG.getJsonString(), false);
            data.put(ThermostatSetpointType.AWAY_COOLING.getJsonString(), false);
            data.put(ThermostatSetpointType.FULL_POWER.getJsonString(), false);

            // The setpoint bitmask bytes are skipped without being parsed
            byte ii = 0;
            while (ii < alteredNumCommands) {
                buffer.get();

                ii++;
            }

            parent.put("data", data);

            ZWaveResponseUtil.processCompoundStaticStateReport(context, deviceId, nodeId, endpointId, parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
