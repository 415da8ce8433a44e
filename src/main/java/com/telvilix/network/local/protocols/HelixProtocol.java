/*
 * Builds the byte frames a Connection sends to the gateway and parses the frames it receives,
 * using only static methods and one shared SecureRandom. Every frame has a leading byte the
 * builders set to zero, an encryption-type byte, a four-byte sequence number, a reserved zero, a
 * command byte whose top bit marks direction, a two-byte payload length at offset 8, the payload
 * from offset 10, and a two-byte CRC over everything before it. The assemble methods fill header
 * and payload but leave the CRC bytes zero for addCrc; only the authentication frame computes its
 * own CRCs. processResponse is the single entry point for incoming data: it decrypts, checks CRC
 * and sequence, acknowledges or dequeues through the Connection, then routes the payload to
 * processNak, processPayload or processZwavePayload, which cut it into typed blocks or frames for
 * the HelixResponse, ConnectPlusResponse and ZWaveResponse handlers.
 */
package com.telvilix.network.local.protocols;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.KeyFobButton;
import com.telvilix.enums.helix.RelayMomentary;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.SoundType;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.Weekday;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.Encryption;
import com.telvilix.network.local.handlers.ConnectPlusResponse;
import com.telvilix.network.local.handlers.HelixResponse;
import com.telvilix.network.local.handlers.ZWaveResponse;
import com.telvilix.util.RawDataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelixProtocol {
    private static final String TAG = "HelixProtocol";

    // Masks and flags
    private static final byte CMD_MASK = (byte) 0x7F;
    /**
     * Top bit of the command byte at offset 7: every assemble method sets it except the ACK and
     * NACK builders, and processResponse treats a received frame with it set as a new transmission
     * from the gateway rather than a reply to the queued command.
     */
    private static final byte DIRECTION_MASK = (byte) 0x80;
    private static final short ENCRYPTION_TYPE_MASK = 0b0000111;

    // This is a constant list of the lengths for the specialized ByteBuffer objects, which will vary
    // in length depending on the command as well as the length of the payload.
    public static final byte HEADER_LENGTH = 2;
    /**
     * Size of the sequence number at offsets 2 to 5; processPayload also uses it to size the
     * buffer that reverses the byte order of a server sequence block.
     */
    private static final byte SEQUENCE_NUMBER_LENGTH = 4;
    private static final byte RESERVED_0 = 0;
    /**
     * Bytes before the payload: two leading bytes, four of sequence number, one reserved, one
     * command and two of payload length; the length short therefore sits at OVERHEAD_LENGTH - 2,
     * offset 8, and the CRC starts at OVERHEAD_LENGTH plus the payload length.
     */
    private static final byte OVERHEAD_LENGTH = 10;
    private static final byte CRC_LENGTH = 2;
    private static final byte MAC_ADDRESS_LENGTH = 6;
    /**
     * The ten overhead bytes plus the single NACK code byte that assembleNackResponse places at
     * offset 10.
     */
    private static final byte CMD_NACK_LENGTH = 11;
    /**
     * Number of random bytes in a key from createNewSessionKey and the length declared for the
     * session key field in the authentication frame; 24 bytes is the size of a three-key Triple
     * DES key, matching the decrypt3DES call in decryptResponse.
     */
    private static final byte SESSION_KEY_LENGTH = 24;

    // These encryption flags indicate to the gateway what kind of encryption to expect on the current
    // command from the client.
    private static final byte ENCRYPTION_TYPE_NONE = 0;
    private static final byte ENCRYPTION_TYPE_FIXED = 1;
    /**
     * processResponse decrypts a received frame only when its byte 1 equals this value; the MFD,
     * ACK and NACK builders put it in byte 1 of outgoing frames.
     */
    public static final byte ENCRYPTION_TYPE_SESSION_KEY = 2;
    /**
     * Marks the authentication frame, whose bytes from offset 2 on go through
     * Encryption.RSAEncrypt instead of the session key.
     */
    private static final byte ENCRYPTION_TYPE_PUBLIC = 3;

    // These are the command flags for the downstream (to gateway) direction.
    private static final byte CMD_ACK = 0;
    /**
     * Sent without the direction bit by assembleNackResponse; a received reply with this code
     * leaves the queued command in place so processNak can decide its fate from the error code.
     */
    private static final byte CMD_NACK = 1;
    /**
     * A reply with this command keeps the queued command and restarts its timeout with the wait
     * value from the payload's first byte; see processResponse.
     */
    private static final byte CMD_PRACK = 2;
    private static final byte CMD_DISCOVERY_REQUEST = 32;
    private static final byte CMD_AUTHENTICATE = 34;
    private static final byte CMD_CONTROL_GATEWAY_FIRMWARE_FLASH = 17;
    private static final byte CMD_WRITE_GATEWAY_FIRMWARE_FLASH = 16;
    private static final byte CMD_RESET_ACTION = 26;
    private static final byte CMD_REQUEST_MULTIFIELD_DATA = 52;
    private static final byte CMD_WRITE_MULTIFIELD_DATA = 51;
    private static final byte CMD_REQUEST_MULTIFIELD_DATA_ENH = 63;
    private static final byte CMD_WRITE_MULTIFIELD_DATA_ENH = 62;
    private static final byte CMD_ARMING_LEVEL_WITH_PIN = 61;
    private static final byte CMD_CHANGE_ARMING_LEVEL_WITH_CODE = CMD_ARMING_LEVEL_WITH_PIN;
    private static final byte CMD_REQUEST_EVENT_HISTORY = 68;
    private static final byte CMD_SEND_LOCAL_ZWAVE_FRAMES = 31;
    private static final byte CMD_MANUAL_SCENE_TRIGGER = 71;

    // These are the command flags for the upstream (from gateway) direction.
    private static final byte CMD_DISCOVERY_RESPONSE = 33;
    private static final byte CMD_SEND_MULTIFIELD_DATA = 53;
    private static final byte CMD_SEND_MULTIFIELD_DATA_ENH = 64;
    private static final byte CMD_SEND_EVENT_HISTORY = 69;
    private static final byte CMD_SCENE_TRIGGER_NOTIFY = 72;

    // These are common to both directions.
    private static final byte CMD_SEND_GATEWAY_STATUS = 10;
    private static final byte CMD_BAD_COMMAND = 126;

    // These are the NACK codes sent from the gateway to the client when an error needs to be reported.
    private static final byte NACK_INVALID_ACCESS_CODE = 14;
    private static final byte NACK_BYPASS_NOT_ALLOWED = 23;
    private static final byte NACK_PROTEST_OPEN_ZONES = 28;
    private static final byte NACK_UNAUTHORIZED = 18;
    /**
     * Sent by processResponse when an incoming transmission falls outside the accepted sequence
     * window, and, when received from the gateway, makes processNak call retryOrDeque instead of
     * dropping the command.
     */
    private static final byte NACK_INVALID_SEQUENCE = 19;

    // These flags are for the various multi-field data types (in the downstream direction, they are
    // used with the CMD_REQUEST_MULTIFIELD_DATA and CMD_WRITE_MULTIFIELD_DATA commands). The are also
    // sent to the client from the gateway in upstream data (CMD_SEND_MULTIFIELD_DATA) blocks.
    private static final byte DATATYPE_SERVER_SEQUENCE = 32;
    private static final byte DATATYPE_SESSION_KEY = 33;
    private static final byte DATATYPE_PANEL_DEFINITION = 0;
    private static final byte DATATYPE_PASSWORD = 81;
    private static final byte DATATYPE_USERNAME = 80;
    private static final byte DATATYPE_GATEWAY_VERSIONS = 34;
    private static final byte DATATYPE_PANEL_NAME = 28;
    /**
     * Two-byte type codes that do not fit a byte; the delete-trigger and delete-action builders
     * write them with putShort in big-endian order, so 257 goes out as 0x01 0x01 and 513 as 0x02
     * 0x01, and both are sent with the enhanced write command.
     */
    private static final short DATATYPE_REMOVE_TRIGGERS_FROM_LOCAL_SCENE = 257;
    private static final short DATATYPE_REMOVE_ACTIONS_FROM_LOCAL_SCENE = 513;
    /**
     * Negative literals are unsigned codes above 127 stored in a signed byte: (byte) -110 is 0x92,
     * the exact bit pattern on the wire, and the processPayload switch matches the signed value.
     */
    private static final byte DATATYPE_ZONE_CONFIGURATION = (byte) -110;
    private static final byte DATATYPE_ZONE_STATUS = (byte) -111;
    private static final byte DATATYPE_ZONE_NAMES = (byte) -124;
    private static final byte DATATYPE_ZONE_OPTIONS_USERS = (byte) -75;
    private static final byte DATATYPE_LOCAL_SCENE = (byte) -76;
    private static final byte DATATYPE_LOCAL_SCENE_TRIGGERS = (byte) -85;
    private static final byte DATATYPE_ADD_TRIGGER_TO_LOCAL_SCENE = (byte) 114;
    private static final byte DATATYPE_ADD_ACTION_TO_LOCAL_SCENE = (byte) 115;
    private static final byte DATATYPE_LOCAL_SCENE_ACTIONS = (byte) -84;
    private static final byte DATATYPE_LOCAL_SCENE_NAMES = (byte) -83;
    private static final byte DATATYPE_TIME_OPTIONS = (byte) 98;
    private static final byte DATATYPE_PANEL_OPTIONS = (byte) 56;
    /**
     * Same value, 97, as DATATYPE_CONFIG_VERSIONS; the processPayload switch names only the
     * latter, so every block of type 97 goes to processConfigVersions.
     */
    private static final byte DATATYPE_PANEL_CONFIG_VERSIONS = 97;
    /**
     * Shares 125 with DATATYPE_AUDIO; neither appears in the processPayload switch, so blocks of
     * type 125 fall to its default and are skipped.
     */
    private static final byte DATATYPE_CURRENT_SIREN_CADENCE = (byte) 125;
    private static final byte DATATYPE_LOCATION_COORDINATES = (byte) 126;
    private static final byte DATATYPE_DEALER_NUMBER = (byte) 42;
    private static final byte DATATYPE_USER_CONFIGURATION = (byte) -104;
    private static final byte DATATYPE_KEYFOB_ID = (byte) -118;
    private static final byte DATATYPE_KEYFOB_STATUS = (byte) -79;
    private static final byte DATATYPE_KEYFOB_UNLOCK_BUTTON_FUNCTION = 60;
    private static final byte DATATYPE_PINPAD_STATUS = (byte) -98;
    private static final byte DATATYPE_PINPAD_ID = (byte) -102;
    private static final byte DATATYPE_CHIME_TOGGLE = (byte) 103;
    private static final byte DATATYPE_CONFIG_VERSION_PRIMARY = (byte) 93;
    private static final byte DATATYPE_SILENCE_TROUBLE_BEEPS = (byte) 102;
    private static final byte DATATYPE_GATEWAY_ID = (byte) 37;
    private static final byte DATATYPE_PANEL_STATUS = (byte) 69;
    private static final byte DATATYPE_EXPANSION_SLOT1_INFO = (byte) 72;
    private static final byte DATATYPE_EXPANSION_SLOT2_INFO = (byte) 73;
    private static final byte DATATYPE_EXPANSION_SLOT3_INFO = (byte) 104;
    private static final byte DATATYPE_SIREN_ID = (byte) -103;
    private static final byte DATATYPE_SIREN_STATUS = (byte) -99;
    private static final byte DATATYPE_MOBILE_DEVICE_ID = (byte) -100;
    private static final byte DATATYPE_MOBILE_DEVICE_NAME = (byte) -97;
    private static final byte DATATYPE_MOBILE_DEVICE_STATUS = (byte) -96;
    /**
     * DATATYPE_BT_DEVICE_REVISIONS has the same value, -95; the processPayload switch names only
     * this constant, so every block of that type goes to processMobDeviceVersions.
     */
    private static final byte DATATYPE_MOBILE_DEVICE_VERSIONS = (byte) -95;
    private static final byte DATATYPE_ARMING_LEVEL = 71;
    private static final byte DATATYPE_ARMING_LEVEL_OPTIONS = (byte) -69;
    private static final byte DATATYPE_ARMING_LEVEL_NAMES = (byte) -112;
    private static final byte DATATYPE_BLUETOOTH_INTERFACE_VERSIONS = 75;
    private static final byte DATATYPE_BT_DEVICE_REVISIONS = (byte) -95;
    private static final byte DATATYPE_ZONE_BYPASS = (byte) -109;
    private static final byte DATATYPE_ZONE_UNBYPASS = (byte) -108;
    private static final byte DATATYPE_UNBYPASS_WITH_ACCESS_CODE = (byte) -87;
    private static final byte DATATYPE_ZONE_BYPASS_WITH_ACCESS_CODE = (byte) -88;
    private static final byte DATATYPE_AUDIO = (byte) 125;
    private static final byte DATATYPE_FORCE_ARM = 76;
    private static final byte DATATYPE_HARDWARE_ID = 89;
    private static final byte DATATYPE_HARDWARE_STATUS = 113;
    private static final byte DATATYPE_HIGHEST_USED_INDEXES = 101;
    private static final byte DATATYPE_CONFIG_VERSIONS = 97;
    private static final byte DATATYPE_KEYSTROKES = 83;
    private static final byte DATATYPE_MOBILE_DEVICE_TYPE = 86;
    private static final byte DATATYPE_ZWAVE_DEVICE_NAME = (byte) -81;

    // Z-Wave command classes and the indexes of their commands.
    public static final byte ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_SUPPORTED_SENSOR_REPORT_INDEX = 2;
    public static final byte ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_SUPPORTED_SCALE_REPORT_INDEX = 6;
    public static final byte ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_REPORT_INDEX = 5;
    public static final byte ZWAVE_COMMAND_CLASS_TIME_PARAMETERS = (byte) -117;
    public static final byte ZWAVE_COMMAND_CLASS_TIME = (byte) -118;
    /**
     * Command class byte placed after the general get code in the multilevel sensor reading
     * request and, when the command object names that class, in the multi-channel command.
     */
    public static final byte ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL = 49;
    public static final byte ZWAVE_COMMAND_CLASS_DOOR_LOCK_LOGGING = 76;
    public static final byte ZWAVE_DOOR_LOCK_LOGGING_RECORD_REPORT_INDEX = 4;
    public static final byte ZWAVE_TIME_PARAMETERS_REPORT_INDEX = 3;
    public static final byte ZWAVE_TIME_OFFSET_REPORT_INDEX = 7;
    private static final byte ZWAVE_TIME_PARAMETERS_SET_INDEX = 1;
    private static final byte ZWAVE_TIME_OFFSET_SET_INDEX = 1;
    private static final byte ZWAVE_TIME_OFFSET_GET_INDEX = 6;
    private static final byte ZWAVE_DOOR_LOCK_LOGGING_RECORDS_SUPPORTED_GET_INDEX = 1;
    private static final byte ZWAVE_TIME_PARAMETERS_GET_INDEX = 2;
    private static final byte ZWAVE_DOOR_LOCK_LOGGING_RECORD_GET_INDEX = 3;
    public static final byte ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_GET_INDEX = 4;
    public static final byte ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_SUPPORTED_SENSOR_GET_INDEX = 1;
    public static final byte ZWAVE_DOOR_LOCK_LOGGING_RECORDS_SUPPORTED_REPORT_INDEX = 2;
    public static final byte ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_SUPPORTED_SCALE_GET_INDEX = 3;

    // These are the Z-Wave command codes for various primary and associated Z-Wave commands. These
    // are used when sending local Z-Wave commands (CMD_SEND_LOCAL_ZWAVE_FRAMES) directly to the
    // Z-Wave radio.
    private static final byte ZWAVE_ADD_DEVICE = 1;
    private static final byte ZWAVE_REMOVE_DEVICE = 2;
    private static final byte ZWAVE_NODE_LIST_GET = 3;
    private static final byte ZWAVE_REPLACE_FAILED_NODE = 4;
    private static final byte ZWAVE_REMOVE_FAILED_NODE = 6;
    private static final byte ZWAVE_CANCEL_COMMAND = 7;
    private static final byte ZWAVE_BOARD_HARD_RESET = 13;
    private static final byte ZWAVE_BOARD_SOFT_RESET = 14;
    private static final byte ZWAVE_PROTOCOL_INFO_GET = 18;
    private static final byte ZWAVE_COMMAND_CLASSES_GET = 19;
    private static final byte ZWAVE_GENERAL_GET = 20;
    private static final byte ZWAVE_GENERAL_SET = 21;
    private static final byte ZWAVE_GENERAL_SET_NO_REPLY = 22;
    private static final byte ZWAVE_BASIC_SET = 24;
    /**
     * Codes written as (byte) 0x97 and the like exceed 127 and are negative as Java bytes; the
     * cast keeps the exact bit pattern for both outgoing frames and the processZwavePayload
     * switch.
     */
    private static final byte ZWAVE_BASIC_GET_STATE = (byte) 0x97;
    private static final byte ZWAVE_SWITCH_BINARY_SET = 26;
    private static final byte ZWAVE_SWITCH_BINARY_GET_STATE = (byte) 0x99;
    private static final byte ZWAVE_SWITCH_MULTILEVEL_SET = 28;
    private static final byte ZWAVE_SWITCH_MULTILEVEL_GET_STATE = (byte) 0x9b;
    private static final byte ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SENSORS_GET = 45;
    private static final byte ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SCALES_GET = 46;
    private static final byte ZWAVE_BATTERY_LEVEL_GET_STATE = (byte) 0xbf;
    private static final byte ZWAVE_TEMPERATURE_GET_STATE = (byte) 0xac;
    private static final byte ZWAVE_THERMOSTAT_FAN_MODE_SET = 33;
    private static final byte ZWAVE_THERMOSTAT_FAN_MODE_GET_STATE = 32;
    private static final byte ZWAVE_THERMOSTAT_FAN_MODE_SUPPORTED_GET = 34;
    private static final byte ZWAVE_THERMOSTAT_FAN_STATE_GET_STATE = (byte) 0xa3;
    private static final byte ZWAVE_THERMOSTAT_MODE_SET = 37;
    private static final byte ZWAVE_THERMOSTAT_MODE_GET_STATE = (byte) 0xa4;
    private static final byte ZWAVE_THERMOSTAT_MODE_SUPPORTED_GET = 38;
    private static final byte ZWAVE_THERMOSTAT_SETPOINT_SET = 43;
    private static final byte ZWAVE_THERMOSTAT_SETPOINT_GET = 42;
    private static final byte ZWAVE_THERMOSTAT_SETPOINT_SUPPORTED_GET = 73;
    private static final byte ZWAVE_THERMOSTAT_STATE_GET_STATE = (byte) 0xa7;
    private static final byte ZWAVE_DOOR_LOCK_SET = 48;
    private static final byte ZWAVE_DOOR_LOCK_GET_STATE = (byte) 0xaf;
    /**
     * Hex literals 0x42 to 0x44 are 66 to 68, still positive bytes, so they need no cast.
     */
    private static final byte ZWAVE_DOOR_LOCK_USER_CODE_GET = 0x42;
    private static final byte ZWAVE_DOOR_LOCK_USER_CODE_SET = 0x43;
    private static final byte ZWAVE_DOOR_LOCK_USERS_GET = 0x44;
    private static final byte ZWAVE_DOOR_LOCK_PUSH_CODES_TO_LOCKS = 69;
    private static final byte ZWAVE_GARAGE_DOOR_SET = 62;
    private static final byte ZWAVE_GARAGE_DOOR_GET_STATE = 61;
    private static final byte ZWAVE_OPTIMIZE_NETWORK = 11;
    private static final byte ZWAVE_MULTICHAN_COMMAND = 74;
    private static final byte ZWAVE_MULTICHAN_NUM_ENDPOINTS_GET = 75;
    private static final byte ZWAVE_MULTICHAN_CAPS_GET = 77;
    private static final byte ZWAVE_NETWORK_INFO_GET = (byte) 0x50;
    private static final byte ZWAVE_LEARN_NETWORK_INCLUDE = 70;
    private static final byte ZWAVE_LEARN_NETWORK_EXCLUDE = 71;
    private static final byte ZWAVE_LEARN_NETWORK_CLASSIC = 72;
    private static final byte ZWAVE_DSK_GET = (byte) 0x4f;

    // Device type flag for Android clients.
    private static final byte DEVICE_TYPE_ANDROID = 6;

    /**
     * Shared generator for new sequence numbers, session keys and the random bytes that pad the
     * authentication frame beyond its fields.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    private HelixProtocol() {}

    /**
     * Writes the two CRC bytes straight after the payload named by the length field at offset 8,
     * so it must run after header and payload are final; the buffer's current position does not
     * matter. For a 4-byte payload it reads 14 bytes from the start, passes them to
     * RawDataUtils.calculateCrc and puts the result at offsets 14 and 15; a capacity below payload
     * length plus 12 makes the final put throw BufferOverflowException.
     */
    public static void addCrc(ByteBuffer byteBuffer) {
        // Create a byte array of the data length (based on the value of the payload length field).
        byteBuffer.position(OVERHEAD_LENGTH - 2);
        // ensurePositiveShort maps the signed length into 0 to 65535, so a stored 0x8000 gives
        // 32768 rather than a negative array size.
        byte[] array = new byte[ensurePositiveShort(byteBuffer.getShort()) + OVERHEAD_LENGTH];
        byteBuffer.rewind();
        byteBuffer.get(array, 0, array.length);
        // The bulk get advanced the position to the end of header and payload, so the CRC lands
        // directly after them.
        byteBuffer.put(RawDataUtils.calculateCrc(array));
    }

    /**
     * Builds a 12-byte ACK for the given sequence number: the payload length stays zero from
     * allocation, the command has no direction bit because it answers the gateway, and the CRC
     * bytes are left zero for addCrc.
     */
    public static ByteBuffer assembleAckResponse(long sequenceNumber) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(OVERHEAD_LENGTH + CRC_LENGTH);
        byteBuffer.put(ENCRYPTION_TYPE_NONE);
        byteBuffer.put(ENCRYPTION_TYPE_SESSION_KEY);
        // Narrowing the long keeps its low 32 bits, so values from ensurePositiveInt round-trip:
        // 4294967295 becomes the int -1 and is written as FF FF FF FF.
        byteBuffer.putInt((int) sequenceNumber);
        byteBuffer.put(RESERVED_0);
        byteBuffer.put(CMD_ACK);
        return byteBuffer;
    }

    /**
     * Builds the discovery request; an empty or null nonce gives a bare 12-byte frame with length
     * zero, otherwise the nonce's ASCII bytes follow as one field tagged DATATYPE_USERNAME with a
     * one-byte length. Byte 1 is ENCRYPTION_TYPE_NONE, unlike the MFD builders, and the sequence
     * number is zero.
     */
    public static ByteBuffer assembleDiscoveryData(String clientNonce) {
        byte[] nonceBytes = null;

        ByteBuffer byteBuffer;
        if (TextUtils.isEmpty(clientNonce)) {
            byteBuffer = ByteBuffer.allocate(OVERHEAD_LENGTH + CRC_LENGTH);
        } else {
            nonceBytes = clientNonce.getBytes(StandardCharsets.US_ASCII);
            byteBuffer = ByteBuffer.allocate(
                    OVERHEAD_LENGTH + CRC_LENGTH + nonceBytes.length + 2);   // +2 for datatype and length bytes
        }

        byteBuffer.put(ENCRYPTION_TYPE_NONE);
        byteBuffer.put(ENCRYPTION_TYPE_NONE);
        byteBuffer.putInt(0);
        byteBuffer.put(RESERVED_0);
        byteBuffer.put((byte) (CMD_DISCOVERY_REQUEST | DIRECTION_MASK));
        byteBuffer.putShort((short) 0);

        if (nonceBytes != null) {
            byteBuffer.put(DATATYPE_USERNAME);
            byteBuffer.put((byte) nonceBytes.length);
            byteBuffer.put(nonceBytes);

            // The position after the field equals overhead plus payload, so subtracting the
            // overhead leaves the payload length; for the nonce "1234" the position is 16 and the
            // value written at offset 8 is 6.
            short newLength = (byte) byteBuffer.position();
            newLength -= OVERHEAD_LENGTH;
            // The position is left at offset 10 on return; addCrc reads the length field directly
            // and does not depend on it.
            byteBuffer.position(OVERHEAD_LENGTH - 2);
            byteBuffer.putShort(newLength);
        }
        return byteBuffer;
    }

    private static ByteBuffer assembleMFD(byte command) {
        return assembleMFD(command, new byte[]{});
    }

    /**
     * Common builder behind every request and write: header with the session-key encryption type,
     * zero sequence number and the command with DIRECTION_MASK set, then the payload and two CRC
     * bytes left zero. A three-byte payload gives a 15-byte frame with 0x0003 at offsets 8 and 9
     * and the payload at 10 to 12.
     */
    private static ByteBuffer assembleMFD(byte command, byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(OVERHEAD_LENGTH + CRC_LENGTH + data.length);

        byteBuffer.put(ENCRYPTION_TYPE_NONE);
        byteBuffer.put(ENCRYPTION_TYPE_SESSION_KEY);
        // processResponse matches a reply to the queued command by comparing bytes 2 to 5 of both
        // buffers, so this field is the one a reply is paired with.
        byteBuffer.putInt(0);
        byteBuffer.put(RESERVED_0);
        byteBuffer.put((byte) (command | DIRECTION_MASK));

        // With no payload the length short is not written and stays zero from allocate, which is
        // the right length for an empty payload.
        if (data.length > 0) {
            byteBuffer.putShort((short) data.length);
            byteBuffer.put(data);
        }

        return byteBuffer;
    }

    /**
     * Builds a 13-byte NACK carrying the one-byte error code at offset 10 and a payload length of
     * 1; like the ACK it has no direction bit and leaves the CRC for addCrc.
     */
    public static ByteBuffer assembleNackResponse(long sequenceNumber, byte nackCode) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(CMD_NACK_LENGTH + CRC_LENGTH);
        byteBuffer.put(ENCRYPTION_TYPE_NONE);
        byteBuffer.put(ENCRYPTION_TYPE_SESSION_KEY);
        byteBuffer.putInt((int)sequenceNumber);
        byteBuffer.put(RESERVED_0);
        byteBuffer.put(CMD_NACK);
        byteBuffer.putShort((short) 1);
        byteBuffer.put(nackCode);
        return byteBuffer;
    }

    /**
     * Builds the 130-byte authentication frame and returns its backing array with both CRCs filled
     * and bytes 2 to 129 replaced by Encryption.RSAEncrypt output. The fields are username,
     * lowercased password and the 24-byte session key, each as type, length, value; the remaining
     * bytes keep random filler closed by a second CRC. With a 5-character username and 4-character
     * password the fields end at 49, the length field is 39, the first CRC sits at 49 and 50, and
     * the second covers 51 to 127 and sits at 128 and 129.
     */
    public static byte[] assemblePrivateAuthenticationData(String userName, String password,
                                                           long uniqueSequenceNumber, byte[] sessionKey) throws Exception {
        // The filler is written first so every byte not later overwritten by header, fields or
        // CRCs is random rather than zero.
        byte[] rsaPlaceHolder = new byte[130];
        sRandom.nextBytes(rsaPlaceHolder);

        ByteBuffer byteBuffer = ByteBuffer.allocate(130);
        byteBuffer.put(rsaPlaceHolder);
        // rewind returns the position to 0 so the header overwrites the start of the filler.
        byteBuffer.rewind();

        byteBuffer.put(ENCRYPTION_TYPE_NONE);
        byteBuffer.put(ENCRYPTION_TYPE_PUBLIC);
        byteBuffer.putInt((int) uniqueSequenceNumber);
        byteBuffer.put(RESERVED_0);
        byteBuffer.put((byte) (CMD_AUTHENTICATE | DIRECTION_MASK)); // direction (to gateway)
        byteBuffer.putShort((short) 0);     // put zero just to stub the byte buffer; will be calculated below
        byteBuffer.put(DATATYPE_USERNAME);
        byte[] userNameBytes = userName.getBytes(StandardCharsets.US_ASCII);
        byteBuffer.put((byte) userNameBytes.length);
        byteBuffer.put(userNameBytes);
        byteBuffer.put(DATATYPE_PASSWORD);
        // Each char of the lowercased password is cast to a byte, keeping its low eight bits; the
        // length byte is taken from the original string's length.
        char[] chars = password.toLowerCase().toCharArray();
        byteBuffer.put((byte) password.length());

        for (int i = 0; i < password.length(); i++) {
            byteBuffer.put((byte) chars[i]);
        }

        byteBuffer.put(DATATYPE_SESSION_KEY);
        byteBuffer.put(SESSION_KEY_LENGTH);
        byteBuffer.put(sessionKey);

        // Now that we're almost at the end of the command, go back and calculate a correct payload
        // length that accounts for everything we just added.
        byte lengthNoCrc = (byte) byteBuffer.position();
        byteBuffer.position(OVERHEAD_LENGTH - 2);
        byteBuffer.putShort((short) (lengthNoCrc - OVERHEAD_LENGTH));

        byte[] array1 = new byte[lengthNoCrc];
        byteBuffer.rewind();
        byteBuffer.get(array1, 0, array1.length);
        // The first CRC covers header and fields only, the same span addCrc would cover for a
        // frame with this payload length.
        byteBuffer.put(RawDataUtils.calculateCrc(array1));       // CRC for the command data

        // The second CRC covers the filler between the first CRC and the last two bytes; the
        // arithmetic always leaves the position at 128, so it ends at offsets 128 and 129.
        byte[] array2 = new byte[byteBuffer.remaining() - CRC_LENGTH];
        byteBuffer.get(array2, 0, array2.length);
        byteBuffer.put(RawDataUtils.calculateCrc(array2));       // CRC for all the rest of the data

        // get the final plain text and copy to the encryption array
        byte[] encryptedDataBytes = new byte[128];
        // Only bytes 2 to 129 are encrypted while bytes 0 and 1 stay plain, the same split
        // decryptResponse uses on incoming frames.
        byteBuffer.position(HEADER_LENGTH);
        byteBuffer.get(encryptedDataBytes, 0, encryptedDataBytes.length);

        encryptedDataBytes = Encryption.RSAEncrypt(encryptedDataBytes);

        byteBuffer.position(HEADER_LENGTH);
        // The encrypted result is written back from offset 2; more than 128 bytes would make this
        // put throw BufferOverflowException.
        byteBuffer.put(encryptedDataBytes);

        return byteBuffer.array();
    }

    public static ByteBuffer assembleRequestArmingLevelNames(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_ARMING_LEVEL_NAMES, firstIndex, lastIndex);
    }

    /**
     * Asks for the option records of arming-level indexes 0 through 7 in a single range request.
     */
    public static ByteBuffer assembleRequestArmingLevelOptions() {
        return assembleRequestIndexedMFD(DATATYPE_ARMING_LEVEL_OPTIONS, (byte) 0, (byte) 7);
    }

    public static ByteBuffer assembleRequestConfigVersionPrimary() {
        return assembleRequestMFD(new byte[]{DATATYPE_CONFIG_VERSION_PRIMARY});
    }

    public static ByteBuffer assembleRequestConfigVersions() {
        return assembleRequestMFD(new byte[]{DATATYPE_CONFIG_VERSIONS});
    }

    /**
     * Disarms by sending the ArmingLevel.LEVEL_1 code with CMD_ARMING_LEVEL_WITH_PIN instead of a
     * multi-field write. The payload is the level byte, a flags byte with bit 0 for silent and bit
     * 4 for no entry delay, then one byte per PIN digit: "1234" with both flags gives [level,
     * 0x11, 1, 2, 3, 4].
     */
    public static ByteBuffer assembleRequestDisarmWithPin(boolean silent, boolean noEntryDelay, String pin) {
        byte arrayLength = 2;
        byte flags = 0;

        if (silent) {
            flags |= 1;
        }

        if (noEntryDelay) {
            flags |= 1 << 4;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(pin.length() + arrayLength);
        byteBuffer.put((byte) ArmingLevel.LEVEL_1.getByteCode());
        byteBuffer.put(flags);

        for (byte i = 0; i < pin.length(); i++) {
            // Byte.parseByte turns each character into its numeric value, not its ASCII code; a
            // non-digit character throws NumberFormatException.
            byteBuffer.put(Byte.parseByte(pin.substring(i, i + 1)));
        }

        return assembleMFD(CMD_ARMING_LEVEL_WITH_PIN, byteBuffer.array());
    }

    public static ByteBuffer assembleRequestExpansionSlot3Info() {
        return assembleRequestMFD(new byte[]{DATATYPE_EXPANSION_SLOT3_INFO});
    }

    public static ByteBuffer assembleRequestFirmwareVersion() {
        return assembleRequestMFD(new byte[]{DATATYPE_GATEWAY_VERSIONS});
    }

    /**
     * The payload is the type byte followed directly by the level and flags, with no field length
     * byte between them.
     */
    public static ByteBuffer assembleRequestForceArm(byte desiredArmingLevel, byte flags) {
        return assembleWriteMFD(new byte[]{DATATYPE_FORCE_ARM, desiredArmingLevel, flags});
    }

    public static ByteBuffer assembleRequestHardwareStatus() {
        return assembleRequestMFD(new byte[]{DATATYPE_HARDWARE_STATUS});
    }

    public static ByteBuffer assembleRequestHighestUsedIndices() {
        return assembleRequestMFD(new byte[]{DATATYPE_HIGHEST_USED_INDEXES});
    }

    /**
     * Builds the common range request [type, 2, first, last], where 2 is the count of index bytes
     * that follow; zone statuses 1 to 8 give a four-byte payload and a 16-byte frame.
     */
    private static ByteBuffer assembleRequestIndexedMFD(byte dataType, byte firstIndex, byte lastIndex) {
        return assembleRequestMFD(new byte[]{dataType, 2, firstIndex, lastIndex});
    }

    public static ByteBuffer assembleRequestKeyfobIds(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_KEYFOB_ID, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestKeyfobStatuses(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_KEYFOB_STATUS, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestLocalSceneActions(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_LOCAL_SCENE_ACTIONS, firstIndex, lastIndex);
    }

    /**
     * Creates a scene through an indexed write to DATATYPE_LOCAL_SCENE with 0xFE as both indexes
     * and as the record's scene-number byte. The record follows the layout of
     * assembleRequestLocalSceneModify (enabled flag, scene number, name length, action count,
     * trigger count, name, terminating zero) with the enabled byte and both counts zero. For
     * "Night" the record is 11 bytes and the written payload is [type, 14, 0xFE, 0xFE, 11,
     * record].
     */
    public static ByteBuffer assembleRequestLocalSceneAdd(String sceneName) {

        // Five fixed bytes plus the name and its terminating zero; the name length field counts
        // the terminator as well.
        int headerLengthAndString = 5 + (sceneName.length() + 1);
        int finalIndex = 0xfe;
        ByteBuffer dataBuffer = ByteBuffer.allocate(headerLengthAndString);
        dataBuffer.put(RESERVED_0);
        dataBuffer.put((byte) finalIndex);
        dataBuffer.put((byte) (sceneName.length() + 1));
        dataBuffer.put(RESERVED_0);
        dataBuffer.put(RESERVED_0);
        dataBuffer.put(sceneName.getBytes(StandardCharsets.US_ASCII));

        // add the extra null byte called for in the protocol
        dataBuffer.put(RESERVED_0);

        ArrayList<byte[]> list = new ArrayList<>();
        list.add(dataBuffer.array());
        return assembleWriteIndexedMFD(DATATYPE_LOCAL_SCENE, (byte) finalIndex, (byte) finalIndex, list);
    }

    /**
     * Appends one action to a scene with a write of DATATYPE_ADD_ACTION_TO_LOCAL_SCENE laid out as
     * [type, length, scene, 1, entry length, action code, data], where the length byte counts
     * everything after itself. The entry length comes from the action type and the data bytes from
     * the "data" object. When the action type is unknown, or a multi-byte entry has no data
     * object, a three-byte write of type, scene number and zero is sent instead.
     */
    public static ByteBuffer assembleRequestLocalSceneAddAction(byte sceneNumber, JSONObject actionObj) {
        SceneAction actionType = SceneAction.getFromValue(actionObj.optString("sceneActionType"));
        byte options = 0;

        if (actionType == null) {
            return assembleWriteMFD(new byte[]{DATATYPE_ADD_ACTION_TO_LOCAL_SCENE, sceneNumber, RESERVED_0});
        }

        // length of the action entry: the action type byte plus its data bytes
        int actionLength;
        switch (actionType) {
            case ZW_ALL_OFF:
            case ZW_ALL_ON:
                actionLength = 1;
                break;
            case SYS_SOUND:
                actionLength = 2;
                break;
            case SYS_ARM_LEVEL:
            case ZW_BARRIER_OPEN:
            case ZW_BARRIER_CLOSE:
            case ZW_LOCK_LOCK:
            case ZW_LOCK_UNLOCK:
            case ZW_SWITCH_OFF:
            case ZW_SWITCH_ON:
            case ZW_SWITCH_TOGGLE:
                actionLength = 3;
                break;
            case ZW_SWITCH_LEVEL:
            case ZW_SWITCH_MOM:
            case ZW_TSTAT_FAN_MODE:
            case ZW_TSTAT_MODE:
            case ZW_TSTAT_SET_COOL:
            case ZW_TSTAT_SET_HEAT:
                actionLength = 4;
                break;
            default:
                actionLength = 0;
                break;
        }

        // Five header bytes (type, length, scene, the constant 1, entry length) plus the entry;
        // ZW_SWITCH_LEVEL on node 5 at level 50 gives [115, 7, scene, 1, 4, code, 5, 0, 50].
        int arrayLength = 5 + actionLength;
        ByteBuffer byteBuffer = ByteBuffer.allocate(arrayLength);
        byteBuffer.put(DATATYPE_ADD_ACTION_TO_LOCAL_SCENE);
        byteBuffer.put((byte) (arrayLength - HEADER_LENGTH));
        byteBuffer.put(sceneNumber);
        byteBuffer.put((byte) 1);
        byteBuffer.put((byte) actionLength);
        byteBuffer.put((byte) actionType.getByteCode());

        JSONObject actionData = actionObj.optJSONObject("data");
        // One-byte entries carry only the action code and need no data object; any longer entry
        // falls back to the short write when "data" is absent.
        if (actionLength > 1 && actionData == null) {
            return assembleWriteMFD(new byte[]{DATATYPE_ADD_ACTION_TO_LOCAL_SCENE, sceneNumber, RESERVED_0});
        }

        switch (actionType) {
            case SYS_SOUND: {
                // An unrecognised sound type writes 0, so the entry still has its declared two
                // bytes.
                SoundType soundType = SoundType.getFromValue(actionData.optString("soundType"));
                if (soundType == null) {
                    byteBuffer.put((byte) 0);
                    break;
                }
                byteBuffer.put((byte) soundType.getByteCode());
                break;
            }
            case SYS_ARM_LEVEL: {
                // Option bits are 1 for armSilent, 2 for noEntryDelay and 4 for silentProtest, so
                // silent with no entry delay gives 3.
                byteBuffer.put((byte) ArmingLevel.getFromValue(actionData.optInt("armingLevelValue")).getByteCode());

                if (actionData.optBoolean("armSilent")) {
                    options = (byte) 1;
                }

                if (actionData.optBoolean("noEntryDelay")) {
                    options |= 2;
                }

                if (actionData.optBoolean("silentProtest")) {
                    options |= 4;
                }

                byteBuffer.put(options);
                break;
            }
            case ZW_BARRIER_OPEN:
            case ZW_BARRIER_CLOSE:
            case ZW_LOCK_LOCK:
            case ZW_LOCK_UNLOCK:
            case ZW_SWITCH_OFF:
            case ZW_SWITCH_ON:
            case ZW_SWITCH_TOGGLE:
                // Node actions are the node ID then a zero byte; the four-byte entries below add
                // one trailing value such as level, momentary type, mode or temperature.
                byteBuffer.put((byte) actionData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                break;
            case ZW_SWITCH_LEVEL:
                byteBuffer.put((byte) actionData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) actionData.optInt("level"));
                break;
            case ZW_SWITCH_MOM:
                byteBuffer.put((byte) actionData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) RelayMomentary.getFromValue(actionData.optString("type")).getByteCode());
                break;
            case ZW_TSTAT_FAN_MODE:
                byteBuffer.put((byte) actionData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) ThermostatFanMode.getFromValue(actionData.optString("mode")).getByteCode());
                break;
            case ZW_TSTAT_MODE:
                byteBuffer.put((byte) actionData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) ThermostatMode.getFromValue(actionData.optString("mode")).getByteCode());
                break;
            case ZW_TSTAT_SET_COOL:
            case ZW_TSTAT_SET_HEAT:
                byteBuffer.put((byte) actionData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) actionData.optInt("temperature"));
                break;
            default:
                break;
        }

        // The whole buffer is the write payload; the length byte at its offset 1 is the only inner
        // length, and assembleMFD adds the frame's own length.
        return assembleWriteMFD(byteBuffer.array());
    }

    /**
     * Appends one trigger to a scene with the same layout as the action builder: [type, length,
     * scene, 1, entry length, trigger code, data]. Unknown types, types missing from the length
     * table and multi-byte entries without a data object all fall back to a four-byte write of
     * type, zero, scene number and zero.
     */
    public static ByteBuffer assembleRequestLocalSceneAddTrigger(byte sceneNumber, JSONObject triggerObj) {
        SceneTrigger triggerType = SceneTrigger.getFromValue(triggerObj.optString("sceneTriggerType"));

        if (triggerType == null) {
            return assembleWriteMFD(new byte[]{DATATYPE_ADD_TRIGGER_TO_LOCAL_SCENE, RESERVED_0, sceneNumber, RESERVED_0});
        }

        // length of the trigger entry: the trigger type byte plus its data bytes
        int triggerLength;
        switch (triggerType) {
            case SYS_AC_FAIL:
            case SYS_COMM_FAIL:
            case SYS_LO_BATT:
                triggerLength = 1;
                break;
            case ACCESS_CODE:
            case ALARM:
            case ZONE_OPEN:
            case ZONE_CLOSE:
            case ZONE_SUPER_FAIL:
            case ZONE_TAMPER:
            case ZONE_BATT_LO:
            case ZONE_MOTION:
            case SYS_ARM_LVL:
            case ZONE_ALARM:
                triggerLength = 2;
                break;
            case ZONE_TEMP_LO:
            case ZONE_TEMP_HI:
            case TIME_DAILY:
            case KEYFOB:
            case ZW_BARRIER_OPEN:
            case ZW_BARRIER_CLOSE:
            case ZW_LOCK_LOCK:
            case ZW_LOCK_UNLOCK:
            case ZW_SWITCH_OFF:
            case ZW_SWITCH_ON:
            case ZW_SWITCH_TOGGLE:
            case ZW_OUT_OF_RANGE:
                triggerLength = 3;
                break;
            case ZONE_INACT_ELAPSED_TIME:
            case TIME_MONTHLY:
            case TIME_WEEKLY:
            case TIME_SUNRISE:
            case TIME_SUNSET:
            case ZW_BATT_LO:
            case ZW_SWITCH_LEVEL_ABOVE:
            case ZW_SWITCH_LEVEL_BELOW:
            case ZW_TEMP_LO:
            case ZW_TEMP_HI:
            case ZW_HUMID_LO:
            case ZW_HUMID_HI:
                triggerLength = 4;
                break;
            case TIME_YEARLY:
                triggerLength = 5;
                break;
            case ZW_SWITCH_LEVEL_ABOVE_TIMED:
            case ZW_SWITCH_LEVEL_BELOW_TIMED:
            case ZW_SWITCH_OFF_TIMED:
            case ZW_SWITCH_ON_TIMED:
                triggerLength = 6;
                break;
            default:
                return assembleWriteMFD(new byte[]{DATATYPE_ADD_TRIGGER_TO_LOCAL_SCENE, RESERVED_0, sceneNumber, RESERVED_0});
        }

        // TIME_DAILY at 07:30 has entry length 3 and gives [114, 6, scene, 1, 3, code, 30, 7];
        // every time field goes minute first, then hour.
        int arrayLength = triggerLength + 5;
        ByteBuffer byteBuffer = ByteBuffer.allocate(arrayLength);
        byteBuffer.put(DATATYPE_ADD_TRIGGER_TO_LOCAL_SCENE);
        byteBuffer.put((byte) (arrayLength - HEADER_LENGTH));
        byteBuffer.put(sceneNumber);
        byteBuffer.put((byte) 1);
        byteBuffer.put((byte) triggerLength);
        byteBuffer.put((byte) triggerType.getByteCode());

        JSONObject triggerData = triggerObj.optJSONObject("data");
        if (triggerLength > 1 && triggerData == null) {
            return assembleWriteMFD(new byte[]{DATATYPE_ADD_TRIGGER_TO_LOCAL_SCENE, RESERVED_0, sceneNumber, RESERVED_0});
        }

        switch (triggerType) {
            case ACCESS_CODE:
                byteBuffer.put((byte) triggerData.optInt("userNumber"));
                break;
            case ALARM:
                byteBuffer.put((byte) AlarmType.getFromValue(triggerData.optString("alarmType")).getByteCode());
                break;
            case ZONE_OPEN:
            case ZONE_CLOSE:
            case ZONE_SUPER_FAIL:
            case ZONE_TAMPER:
            case ZONE_BATT_LO:
            case ZONE_MOTION:
            case ZONE_ALARM:
                byteBuffer.put((byte) triggerData.optInt("zoneNumber"));
                break;
            case SYS_ARM_LVL:
                byteBuffer.put((byte) ArmingLevel.getFromValue(triggerData.optInt("armingLevelValue")).getByteCode());
                break;
            case ZONE_TEMP_LO:
            case ZONE_TEMP_HI:
                byteBuffer.put((byte) triggerData.optInt("zoneNumber"));
                byteBuffer.put((byte) triggerData.optInt("temperature"));
                break;
            case TIME_DAILY:
                byteBuffer.put((byte) triggerData.optInt("minute"));
                byteBuffer.put((byte) triggerData.optInt("hour"));
                break;
            case KEYFOB:
                byteBuffer.put((byte) KeyFobButton.getFromValue(triggerData.optString("button")).getByteCode());
                break;
            case ZW_BARRIER_OPEN:
            case ZW_BARRIER_CLOSE:
            case ZW_LOCK_LOCK:
            case ZW_LOCK_UNLOCK:
            case ZW_SWITCH_OFF:
            case ZW_SWITCH_ON:
            case ZW_SWITCH_TOGGLE:
            case ZW_OUT_OF_RANGE:
                byteBuffer.put((byte) triggerData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                break;
            case ZONE_INACT_ELAPSED_TIME:
                byteBuffer.put((byte) triggerData.optInt("zoneNumber"));
                byteBuffer.put((byte) triggerData.optInt("minute"));
                byteBuffer.put((byte) triggerData.optInt("hour"));
                break;
            case TIME_MONTHLY:
                byteBuffer.put((byte) triggerData.optInt("minute"));
                byteBuffer.put((byte) triggerData.optInt("hour"));
                byteBuffer.put((byte) triggerData.optInt("dayOfMonth"));
                break;
            case TIME_WEEKLY:
                byteBuffer.put((byte) triggerData.optInt("minute"));
                byteBuffer.put((byte) triggerData.optInt("hour"));
                byteBuffer.put((byte) Weekday.getFromValue(triggerData.optString("dayOfWeek")).getByteCode());
                break;
            case TIME_SUNRISE:
            case TIME_SUNSET:
                byteBuffer.put((byte) triggerData.optInt("minute"));
                byteBuffer.put((byte) triggerData.optInt("hour"));
                // Writes 0 when offset is "after" or absent, since "after" is the default given to
                // optString, and 1 for any other value.
                byteBuffer.put(!"after".equals(triggerData.optString("offset", "after")) ? (byte) 1 : (byte) 0);
                break;
            case ZW_BATT_LO:
            case ZW_SWITCH_LEVEL_ABOVE:
            case ZW_SWITCH_LEVEL_BELOW:
                byteBuffer.put((byte) triggerData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) triggerData.optInt("level"));
                break;
            case ZW_TEMP_LO:
            case ZW_TEMP_HI:
                byteBuffer.put((byte) triggerData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) triggerData.optInt("temperature"));
                break;
            case ZW_HUMID_LO:
            case ZW_HUMID_HI:
                byteBuffer.put((byte) triggerData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) triggerData.optInt("humidity"));
                break;
            case TIME_YEARLY:
                byteBuffer.put((byte) triggerData.optInt("minute"));
                byteBuffer.put((byte) triggerData.optInt("hour"));
                byteBuffer.put((byte) triggerData.optInt("dayOfMonth"));
                // TIME_YEARLY adds the month after the day of month, which makes it the only
                // five-byte entry.
                byteBuffer.put((byte) triggerData.optInt("month"));
                break;
            case ZW_SWITCH_LEVEL_ABOVE_TIMED:
            case ZW_SWITCH_LEVEL_BELOW_TIMED:
            case ZW_SWITCH_OFF_TIMED:
            case ZW_SWITCH_ON_TIMED:
                // Timed switch entries are code, node, zero, level, minute and hour, the six bytes
                // counted in the length table.
                byteBuffer.put((byte) triggerData.optInt("nodeId"));
                byteBuffer.put(RESERVED_0);
                byteBuffer.put((byte) triggerData.optInt("level"));
                byteBuffer.put((byte) triggerData.optInt("minute"));
                byteBuffer.put((byte) triggerData.optInt("hour"));
                break;
            default:
                break;
        }

        return assembleWriteMFD(byteBuffer.array());
    }

    /**
     * Deletes a scene through an indexed write of the two-byte record [10, scene] at index
     * scene..scene, giving the payload [type, 5, scene, scene, 2, 10, scene].
     */
    public static ByteBuffer assembleRequestLocalSceneDelete(byte sceneNumber) {
        byte[] dataBytes = new byte[]{(byte) 10, sceneNumber};
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(dataBytes);
        return assembleWriteIndexedMFD(DATATYPE_LOCAL_SCENE, sceneNumber, sceneNumber, list);
    }

    /**
     * Removes actions from a scene with an enhanced write whose payload starts with the two-byte
     * type 0x02 0x01, then a length byte counting the bytes after it, the scene number, the ID
     * count and one byte per ID. IDs [4, 7, 9] on scene 2 give [0x02, 0x01, 5, 2, 3, 4, 7, 9].
     */
    public static ByteBuffer assembleRequestLocalSceneDeleteActions(byte sceneNumber, JSONArray actionCodes) {
        int triggerIdLength = actionCodes.length();
        int arrayLength = 5;
        arrayLength += actionCodes.length();

        ByteBuffer byteBuffer = ByteBuffer.allocate(arrayLength);
        byteBuffer.putShort(DATATYPE_REMOVE_ACTIONS_FROM_LOCAL_SCENE);

        // Subtracting three (two type bytes and the length byte itself) leaves room for scene
        // number, count and IDs.
        int payloadLength = arrayLength - HEADER_LENGTH - 1;
        byteBuffer.put((byte) payloadLength);
        byteBuffer.put(sceneNumber);
        byteBuffer.put((byte) triggerIdLength);

        for (byte i = 0; i < actionCodes.length(); i++) {
            // optInt yields 0 for a missing or non-numeric entry, and the cast keeps only the low
            // eight bits of larger values.
            byteBuffer.put((byte) actionCodes.optInt(i));
        }

        return assembleWriteMFDEnhanced(byteBuffer.array());
    }

    /**
     * Same layout as the action removal with type 0x01 0x01; triggers [1, 2] on scene 3 give
     * [0x01, 0x01, 4, 3, 2, 1, 2].
     */
    public static ByteBuffer assembleRequestLocalSceneDeleteTriggers(byte sceneNumber, JSONArray triggers) {
        int triggerIdLength = triggers.length();
        int arrayLength = 5;
        arrayLength += triggers.length();

        ByteBuffer byteBuffer = ByteBuffer.allocate(arrayLength);
        byteBuffer.putShort(DATATYPE_REMOVE_TRIGGERS_FROM_LOCAL_SCENE);

        int payloadLength = arrayLength - HEADER_LENGTH - 1;
        byteBuffer.put((byte) payloadLength);
        byteBuffer.put(sceneNumber);
        byteBuffer.put((byte) triggerIdLength);

        for (byte i = 0; i < triggers.length(); i++) {
            byteBuffer.put((byte) triggers.optInt(i));
        }

        return assembleWriteMFDEnhanced(byteBuffer.array());
    }

    /**
     * Runs a scene at once with CMD_MANUAL_SCENE_TRIGGER and the scene ID as the only payload
     * byte.
     */
    public static ByteBuffer assembleRequestLocalSceneExecuteNow(byte sceneId) {
        return assembleMFD(CMD_MANUAL_SCENE_TRIGGER, new byte[]{sceneId});
    }

    /**
     * Rewrites a whole scene record at index scene..scene: enabled flag, scene number, name length
     * including terminator, action byte count, trigger byte count, the ASCII name, a zero, then
     * the raw action bytes and trigger bytes. The counts are array lengths, so they count bytes,
     * not entries. "Away" with four action bytes and three trigger bytes gives a 17-byte record.
     */
    public static ByteBuffer assembleRequestLocalSceneModify(byte sceneNumber, boolean enabled, String sceneName, JSONArray actionBytes, JSONArray triggerBytes) {

        int headerLengthAndString = 5 + (sceneName.length() + 1) + actionBytes.length() + triggerBytes.length();

        byte trueByte = 1;
        byte falseByte = 0;
        ByteBuffer dataBuffer = ByteBuffer.allocate(headerLengthAndString);
        dataBuffer.put(enabled ? trueByte : falseByte);
        dataBuffer.put(sceneNumber);
        dataBuffer.put((byte) (sceneName.length() + 1));
        dataBuffer.put((byte) actionBytes.length());
        dataBuffer.put((byte) triggerBytes.length());
        dataBuffer.put(sceneName.getBytes(StandardCharsets.US_ASCII));

        // add the extra null byte called for in the protocol
        dataBuffer.put(RESERVED_0);

        // put the action and trigger data
        for(byte i = 0; i < actionBytes.length(); i++) {
            dataBuffer.put((byte) actionBytes.optInt(i));
        }

        for(byte i = 0; i < triggerBytes.length(); i++) {
            dataBuffer.put((byte) triggerBytes.optInt(i));
        }

        ArrayList<byte[]> list = new ArrayList<>();
        list.add(dataBuffer.array());
        return assembleWriteIndexedMFD(DATATYPE_LOCAL_SCENE, sceneNumber, sceneNumber, list);
    }

    /**
     * Writes the ASCII name plus a terminating zero into DATATYPE_LOCAL_SCENE_NAMES at index
     * scene..scene; "Away" gives a 5-byte chunk and the payload [type, 8, scene, scene, 5, 'A',
     * 'w', 'a', 'y', 0].
     */
    public static ByteBuffer assembleRequestLocalSceneRename(byte sceneNumber, String sceneName) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(sceneName.length() + 1);
        dataBuffer.put(sceneName.getBytes(StandardCharsets.US_ASCII));
        dataBuffer.put(RESERVED_0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(dataBuffer.array());
        return assembleWriteIndexedMFD(DATATYPE_LOCAL_SCENE_NAMES, sceneNumber, sceneNumber, list);
    }

    public static ByteBuffer assembleRequestLocalSceneTriggers(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_LOCAL_SCENE_TRIGGERS, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestLocalScenes(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_LOCAL_SCENE, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestLocation() {
        return assembleRequestMFD(new byte[]{DATATYPE_LOCATION_COORDINATES});
    }

    /**
     * Writes [type, 8, longitude, latitude], each a four-byte IEEE 754 float in ByteBuffer's
     * default big-endian order, with longitude first.
     */
    public static ByteBuffer assembleRequestLocationUpdate(float longitude, float latitude) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(10);
        byteBuffer.put(DATATYPE_LOCATION_COORDINATES);
        byteBuffer.put((byte) 8);
        byteBuffer.putFloat(longitude);
        byteBuffer.putFloat(latitude);
        return assembleWriteMFD(byteBuffer.array());
    }

    /**
     * Wraps a request payload in CMD_REQUEST_MULTIFIELD_DATA; the payload is either a bare type
     * byte or a [type, 2, first, last] range.
     */
    private static ByteBuffer assembleRequestMFD(byte[] data) {
        return assembleMFD(CMD_REQUEST_MULTIFIELD_DATA, data);
    }

    public static ByteBuffer assembleRequestMobDeviceConfigs(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_MOBILE_DEVICE_ID, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestMobDeviceNames(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_MOBILE_DEVICE_NAME, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestMobDeviceStatuses(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_MOBILE_DEVICE_STATUS, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestMobDeviceVersions(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_MOBILE_DEVICE_VERSIONS, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestPanelDefinition() {
        return assembleRequestMFD(new byte[]{DATATYPE_PANEL_DEFINITION});
    }

    public static ByteBuffer assembleRequestPanelName() {
        return assembleRequestMFD(new byte[] {DATATYPE_PANEL_NAME});
    }

    public static ByteBuffer assembleRequestPanelStatus() {
        return assembleRequestMFD(new byte[]{DATATYPE_PANEL_STATUS});
    }

    public static ByteBuffer assembleRequestPinpadIds(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_PINPAD_ID, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestPinpadStatuses(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_PINPAD_STATUS, firstIndex, lastIndex);
    }

    /**
     * Writes [type, 3, level, partition, options], where 3 counts the bytes after it; options bit
     * 0 is silent and bit 1 no entry delay, whereas the PIN disarm puts no entry delay at bit 4.
     */
    public static ByteBuffer assembleRequestSetArmingLevel(byte armingLevel, boolean silent, boolean noEntryDelay, byte partition) {
        byte options = 0;

        if (silent) {
            options = (byte) (options | 1);
        }

        if (noEntryDelay) {
            // Shift binds tighter than OR, so this ORs in the value 2.
            options = (byte) (options | 1 << 1);
        }

        return assembleWriteMFD(new byte[]{DATATYPE_ARMING_LEVEL, 3, armingLevel, partition, options});
    }

    public static ByteBuffer assembleRequestSetGlobalChime(boolean enabled) {
        return assembleWriteMFD(new byte[]{});
    }

    /**
     * [type, 1, weeks], where 1 is the length of the single weeks byte.
     */
    public static ByteBuffer assembleRequestSilenceTroubleBeeps(byte weeks) {
        return assembleWriteMFD(new byte[]{DATATYPE_SILENCE_TROUBLE_BEEPS, 1, weeks});
    }

    public static ByteBuffer assembleRequestSirenIds(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_SIREN_ID, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestSirenStatuses(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_SIREN_STATUS, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestSoftReset() {
        byte softReset = 2;
        return assembleMFD(CMD_RESET_ACTION, new byte[]{softReset});
    }

    public static ByteBuffer assembleRequestTimezoneOffset() {
        return assembleRequestMFD(new byte[]{DATATYPE_TIME_OPTIONS});
    }

    public static ByteBuffer assembleRequestUsers(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_USER_CONFIGURATION, firstIndex, lastIndex);
    }

    /**
     * Picks the bypass or unbypass type by isBypassed and writes the single byte bypassValue for
     * one zone, giving [type, 4, zone, zone, 1, value].
     */
    public static ByteBuffer assembleRequestZoneBypass(byte zoneNumber, boolean isBypassed, byte bypassValue) {

        ArrayList<byte[]> list = new ArrayList<>();
        list.add(new byte[]{bypassValue});

        byte dataType = isBypassed ? DATATYPE_ZONE_BYPASS : DATATYPE_ZONE_UNBYPASS;
        return assembleWriteIndexedMFD(dataType, zoneNumber, zoneNumber, list);
    }

    public static ByteBuffer assembleRequestZoneConfigurations(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_ZONE_CONFIGURATION, firstIndex, lastIndex);
    }

    public static ByteBuffer assembleRequestZoneName(byte zoneNumber) {
        return assembleRequestIndexedMFD(DATATYPE_ZONE_NAMES, zoneNumber, zoneNumber);
    }

    /**
     * Writes a four-byte options record for one zone: a zero, a flags byte with bit 6 for
     * chimeOpen and bit 7 for chimeClose, and two zeros. Both chimes set give 0xC0, which is -64
     * as a Java byte.
     */
    public static ByteBuffer assembleRequestZoneOptionsUpdate(byte zoneIndex, JSONObject zoneConfigs) {
        byte arrayLength = 4;

        byte delimiterByte = 0;

        ByteBuffer byteBuffer = ByteBuffer.allocate(arrayLength);
        byteBuffer.put(RESERVED_0);
        byte flags = 0;

        if(zoneConfigs.optBoolean("chimeOpen")) {
            flags = (byte) (flags | 1 << 6);
        }

        if(zoneConfigs.optBoolean("chimeClose")) {
            flags = (byte) (flags | 1 << 7);
        }

        byteBuffer.put(flags);
        byteBuffer.put(delimiterByte);
        byteBuffer.put(delimiterByte);

        ArrayList<byte[]> list = new ArrayList<>();
        list.add(byteBuffer.array());
        return assembleWriteIndexedMFD(DATATYPE_ZONE_OPTIONS_USERS, zoneIndex, zoneIndex, list);
    }

    /**
     * Writes an ASCII name with a terminating zero to DATATYPE_ZONE_NAMES at index sceneNumber,
     * the same chunk layout as the scene rename.
     */
    public static ByteBuffer assembleRequestZoneRename(byte sceneNumber, String sceneName) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(sceneName.length() + 1);
        dataBuffer.put(sceneName.getBytes(StandardCharsets.US_ASCII));
        dataBuffer.put(RESERVED_0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(dataBuffer.array());
        return assembleWriteIndexedMFD(DATATYPE_ZONE_NAMES, sceneNumber, sceneNumber, list);
    }

    public static ByteBuffer assembleRequestZoneStatuses(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_ZONE_STATUS, firstIndex, lastIndex);
    }

    /**
     * Wraps Z-Wave frames in CMD_SEND_LOCAL_ZWAVE_FRAMES; each frame's first byte is its own total
     * length, the same layout processZwavePayload reads back, so [3, code, node] is a complete
     * three-byte frame.
     */
    private static ByteBuffer assembleRequestZwave(byte[] data) {
        return assembleMFD(CMD_SEND_LOCAL_ZWAVE_FRAMES, data);
    }

    public static ByteBuffer assembleRequestZwaveAddDevice() {
        return assembleRequestZwave(new byte[]{});
    }

    /**
     * Three bytes, the first counting the whole frame; replies with either the basic get or basic
     * set code reach processZwaveBasicGetState.
     */
    public static ByteBuffer assembleRequestZwaveBasicGetState(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_BASIC_GET_STATE, nodeId});
    }

    public static ByteBuffer assembleRequestZwaveBatteryLevelState(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_BATTERY_LEVEL_GET_STATE, nodeId});
    }

    public static ByteBuffer assembleRequestZwaveBoardReset(boolean isSoft) {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveCancelOperation() {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveCommandClasses(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_COMMAND_CLASSES_GET, nodeId});
    }

    public static ByteBuffer assembleRequestZwaveDeviceNames(byte firstIndex, byte lastIndex) {
        return assembleRequestIndexedMFD(DATATYPE_ZWAVE_DEVICE_NAME, firstIndex, lastIndex);
    }

    /**
     * Six-byte general get frame: length, ZWAVE_GENERAL_GET, node, the door lock logging class,
     * the record get index and the record number.
     */
    public static ByteBuffer assembleRequestZwaveDoorLockLog(byte nodeId, byte recordNumber) {
        byte[] data = new byte[]{
                6, ZWAVE_GENERAL_GET, nodeId, ZWAVE_COMMAND_CLASS_DOOR_LOCK_LOGGING,
                ZWAVE_DOOR_LOCK_LOGGING_RECORD_GET_INDEX, recordNumber
        };
        return assembleRequestZwave(data);
    }

    public static ByteBuffer assembleRequestZwaveDoorLockLogMaxCount(byte nodeId) {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveDoorLockMode(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_DOOR_LOCK_GET_STATE, nodeId });
    }

    /**
     * [4, ZWAVE_DOOR_LOCK_SET, node, mode]; processZwavePayload routes replies with either the set
     * or the get-state code to processZwaveDoorLockState.
     */
    public static ByteBuffer assembleRequestZwaveDoorLockModeChange(byte nodeId, byte modeCode) {
        return assembleRequestZwave(new byte[]{4, ZWAVE_DOOR_LOCK_SET, nodeId, modeCode});
    }

    public static ByteBuffer assembleRequestZwaveDoorLockUserCode(byte nodeId, byte lockNumber) {
        return assembleRequestZwave(new byte[]{4, ZWAVE_DOOR_LOCK_USER_CODE_GET , nodeId, lockNumber});
    }

    /**
     * The frame is five fixed bytes plus the code, and that total is both buffer size and first
     * byte; code "1234" gives [9, 0x43, node, user, 1, '1', '2', '3', '4'] with ASCII digits,
     * unlike the PIN disarm which sends digit values.
     */
    public static ByteBuffer assembleRequestZwaveDoorLockUserCodeAdd(byte nodeId, byte UserId, String
                                                                     userCode) {
        byte controllerData = 5;

        byte length = (byte) (controllerData + userCode.length());
        ByteBuffer byteBuffer = ByteBuffer.allocate(length);
        byteBuffer.put(length);
        byteBuffer.put(ZWAVE_DOOR_LOCK_USER_CODE_SET);
        byteBuffer.put(nodeId);
        byteBuffer.put(UserId);
        byteBuffer.put((byte) 1);   // 1 = "set occupied and add user code"
        byteBuffer.put(userCode.getBytes(StandardCharsets.US_ASCII));

        return assembleRequestZwave(byteBuffer.array());
    }

    /**
     * Same layout as the add request with 0 in the slot where the add puts 1 and four zero bytes
     * after it, nine bytes in all.
     */
    public static ByteBuffer assembleRequestZwaveDoorLockUserCodeDelete(byte nodeId, byte userNumber) {
        byte[] dataBytes = {9, ZWAVE_DOOR_LOCK_USER_CODE_SET, nodeId, userNumber, 0, 0, 0, 0, 0};
        return assembleRequestZwave(dataBytes);
    }

    public static ByteBuffer assembleRequestZwaveDoorLockUserMaxCount(byte nodeId) {
        return assembleRequestZwave(new byte[] {3, ZWAVE_DOOR_LOCK_USERS_GET, nodeId });
    }

    public static ByteBuffer assembleRequestZwaveDsk() {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveGarageDoorState(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_GARAGE_DOOR_GET_STATE, nodeId});
    }

    public static ByteBuffer assembleRequestZwaveGarageDoorStateChange(byte nodeId, boolean isOpen) {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveLearnNetworkClassic() {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveLearnNetworkExclude() {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveLearnNetworkInclude() {
        return assembleRequestZwave(new byte[]{});
    }

    /**
     * Wraps one command for a multi-channel endpoint as [length, ZWAVE_MULTICHAN_COMMAND, node,
     * inner command, endpoint, extra bytes]. The first switch picks the frame length from
     * commandName and the second the inner command code, defaulting to ZWAVE_GENERAL_GET. A
     * switchBinarySet with targetValue "on" on node 9, endpoint 1 gives [6, 74, 9, 24, 1, 0xFF].
     */
    public static ByteBuffer assembleRequestZwaveMultiChannelCommand(byte endPointId, byte nodeId,
                                                                     String commandName, JSONObject commandObj) {
        int byteArrayLen = 7;

        switch(commandName) {
            case "switchBinarySet":
            case "switchMultilevelSet":
                byteArrayLen = 6;
                break;
            case "switchBinaryGetState":
            case "switchMultilevelGetState":
                byteArrayLen = 5;
                break;
            case "generalSetValue":
                byteArrayLen = 8;
                break;
            default:
        }

        byte zwaveCmd = ZWAVE_GENERAL_GET;

        switch(commandName) {
            case "switchMultilevelSet":
                zwaveCmd = ZWAVE_SWITCH_MULTILEVEL_SET;
                break;
            case "switchMultilevelGetState":
                zwaveCmd = ZWAVE_SWITCH_MULTILEVEL_GET_STATE;
                break;
            case "switchBinarySet":
                zwaveCmd = ZWAVE_BASIC_SET;
                break;
            case "switchBinaryGetState":
                zwaveCmd = ZWAVE_SWITCH_BINARY_GET_STATE;
                break;
            default:
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(byteArrayLen);
        byteBuffer.put((byte) byteArrayLen);
        byteBuffer.put(ZWAVE_MULTICHAN_COMMAND);
        byteBuffer.put(nodeId);
        byteBuffer.put(zwaveCmd);
        byteBuffer.put(endPointId);

        // Without a command object no value bytes are added, and any byte past the five-byte
        // header stays zero from allocation.
        if(commandObj != null) {
            byte optionalValue = 0;

            switch(commandName) {
                case "switchMultilevelSet":
                    optionalValue = (byte) commandObj.optInt("value");
                    byteBuffer.put(optionalValue);
                    break;
                case "switchBinarySet":
                    // Any targetValue other than "on", compared without regard to case, sends 0.
                    optionalValue = "on".equalsIgnoreCase(commandObj.optString("targetValue")) ? (byte) -1 : (byte) 0;
                    byteBuffer.put(optionalValue);
                    break;
                default:
                    // The default path writes a command-class byte when commandClass matches the
                    // sensor multilevel case label, then a command index defaulting to
                    // ZWAVE_BASIC_GET_STATE; with that class and sensorMultilevelGet on node 12,
                    // endpoint 2, the seven-byte frame is [7, 74, 12, 20, 2, 49, 4].
                    String tmpString = commandObj.optString("commandClass");

                    switch(tmpString) {
                        case "senosrMultilevel":
                            byteBuffer.put(ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL);
                            break;
                        default:
                    }

                    tmpString = commandObj.optString("command");

                    switch(tmpString) {
                        case "sensorMultilevelGet":
                            optionalValue = ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_GET_INDEX;
                            break;
                        case "sensorMultilevelSupportedGetSensor":
                            optionalValue = ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_SUPPORTED_SENSOR_GET_INDEX;
                            break;
                        case "switchBinarySet":
                            optionalValue = ZWAVE_SWITCH_BINARY_SET;
                            break;
                        case "switchBinaryGetState":
                            optionalValue = ZWAVE_SWITCH_BINARY_GET_STATE;
                            break;
                        case "switchMultilevelSet":
                            optionalValue = ZWAVE_SWITCH_MULTILEVEL_SET;
                            break;
                        case "switchMultilevelGetState":
                            optionalValue = ZWAVE_SWITCH_MULTILEVEL_GET_STATE;
                            break;
                        case "sensorMultilevelSupportedGetScale":
                            optionalValue = ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_SUPPORTED_SCALE_GET_INDEX;
                            break;
                        default:
                            optionalValue = ZWAVE_BASIC_GET_STATE;
                    }

                    byteBuffer.put(optionalValue);
            }
        }

        return assembleRequestZwave(byteBuffer.array());
    }

    /**
     * [3, ZWAVE_MULTICHAN_NUM_ENDPOINTS_GET, node]; no case in processZwavePayload names this
     * code, so its reply frames fall to the default there.
     */
    public static ByteBuffer assembleRequestZwaveMultiChannelEndpointCount(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_MULTICHAN_NUM_ENDPOINTS_GET, nodeId});
    }

    public static ByteBuffer assembleRequestZwaveMultiChannelGetCapabilities(byte nodeId, byte desiredField) {
        return assembleRequestZwave(new byte[]{4, ZWAVE_MULTICHAN_CAPS_GET, nodeId, desiredField});
    }

    public static ByteBuffer assembleRequestZwaveNetworkInfo() {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveNodes() {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveOptimizeNetwork() {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveProtocolInfo(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_PROTOCOL_INFO_GET, nodeId});
    }

    public static ByteBuffer assembleRequestZwaveRemoveDevice() {
        return assembleRequestZwave(new byte[]{});
    }

    /**
     * Replies with ZWAVE_REMOVE_FAILED_NODE are routed by processZwavePayload to
     * processZwaveRemoveFailedNode.
     */
    public static ByteBuffer assembleRequestZwaveRemoveFailedDevice(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_REMOVE_FAILED_NODE, nodeId });
    }

    /**
     * Renames a Z-Wave node through a multi-field write rather than a radio frame: [type, 4 + n,
     * node, node, n, name, 0], where n is the name's byte count without the terminator. "Lamp"
     * gives a 10-byte payload with 8 in the length byte.
     */
    public static ByteBuffer assembleRequestZwaveRenameDevice(byte nodeId, String deviceName) {
        byte[] nameBytes = deviceName.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + 2 + nameBytes.length);
        byteBuffer.put(DATATYPE_ZWAVE_DEVICE_NAME);
        byteBuffer.put((byte) (4 + nameBytes.length));
        byteBuffer.put(nodeId);
        byteBuffer.put(nodeId);
        byteBuffer.put((byte) (nameBytes.length));
        byteBuffer.put(nameBytes);
        byteBuffer.put(RESERVED_0);

        return assembleWriteMFD(byteBuffer.array());
    }

    /**
     * Replies with ZWAVE_REPLACE_FAILED_NODE reach processZwaveAddDevice, the same handler as
     * ZWAVE_ADD_DEVICE.
     */
    public static ByteBuffer assembleRequestZwaveReplaceFailedNode(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_REPLACE_FAILED_NODE, nodeId });
    }

    /**
     * Builds a general get for the multilevel sensor class; a dataFormat of -1 drops the last byte
     * and makes the frame 6 bytes, any other value is appended as the scale and makes it 7. Node
     * 4, sensor type 1 and scale 0 give [7, 20, 4, 49, 4, 1, 0].
     */
    public static ByteBuffer assembleRequestZwaveSensorMultilevelReading(byte nodeId, byte deviceType,
                                                                         byte dataFormat) {
        ByteBuffer byteBuffer;

        if(deviceType == (byte) -1) {
            return assembleRequestZwave(new byte[]{});
        }

        if(dataFormat == (byte) -1) {
            byteBuffer = ByteBuffer.allocate(6);
            byteBuffer.put((byte) 0x06);
        } else {
            byteBuffer = ByteBuffer.allocate(7);
            byteBuffer.put((byte) 0x07);
        }

        byteBuffer.put(ZWAVE_GENERAL_GET);
        byteBuffer.put(nodeId);
        byteBuffer.put(ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL);
        byteBuffer.put(ZWAVE_COMMAND_CLASS_SENSOR_MULTILEVEL_GET_INDEX);
        byteBuffer.put(deviceType);

        if(dataFormat != (byte) -1) {
            byteBuffer.put(dataFormat);
        }

        return assembleRequestZwave(byteBuffer.array());
    }

    public static ByteBuffer assembleRequestZwaveSensorMultilevelSupportedScales(byte nodeId, byte
            deviceType) {
        // -1 means no sensor type and gives a three-byte frame; any other value is appended as the
        // fourth byte.
        if(deviceType == (byte) -1) {
            return assembleRequestZwave(new byte[]{3, ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SCALES_GET, nodeId});
        } else {
            return assembleRequestZwave(new byte[]{4, ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SCALES_GET, nodeId, deviceType});
        }
    }

    public static ByteBuffer assembleRequestZwaveSensorMultilevelSupportedSensors(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SENSORS_GET, nodeId});
    }

    public static ByteBuffer assembleRequestZwaveSwitchBinaryState(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_SWITCH_BINARY_GET_STATE, nodeId });
    }

    public static ByteBuffer assembleRequestZwaveSwitchBinaryStateChange(byte nodeId, boolean isOn) {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveSwitchMultilevelState(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_SWITCH_MULTILEVEL_GET_STATE, nodeId });
    }

    /**
     * [4, ZWAVE_SWITCH_MULTILEVEL_SET, node, level]; the reply, carrying the same set code, is
     * routed by processZwavePayload to processZwaveSwitchState.
     */
    public static ByteBuffer assembleRequestZwaveSwitchMultilevelStateChange(byte nodeId, byte level) {
        return assembleRequestZwave(new byte[]{4, ZWAVE_SWITCH_MULTILEVEL_SET, nodeId, level});
    }

    public static ByteBuffer assembleRequestZwaveThermostatCurrentAirTemp(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_TEMPERATURE_GET_STATE, nodeId });
    }

    public static ByteBuffer assembleRequestZwaveThermostatFanMode(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_THERMOSTAT_FAN_MODE_GET_STATE, nodeId });
    }

    /**
     * [4, ZWAVE_THERMOSTAT_FAN_MODE_SET, node, mode]; replies with the set or get-state code both
     * reach processZwaveThermostatFanMode.
     */
    public static ByteBuffer assembleRequestZwaveThermostatFanModeChange(byte nodeId, byte mode) {
        return assembleRequestZwave(new byte[]{4, ZWAVE_THERMOSTAT_FAN_MODE_SET, nodeId, mode});
    }

    public static ByteBuffer assembleRequestZwaveThermostatFanModeSupported(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_THERMOSTAT_FAN_MODE_SUPPORTED_GET, nodeId });
    }

    public static ByteBuffer assembleRequestZwaveThermostatFanState(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_THERMOSTAT_FAN_STATE_GET_STATE, nodeId });
    }

    public static ByteBuffer assembleRequestZwaveThermostatMode(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_THERMOSTAT_MODE_GET_STATE, nodeId });
    }

    /**
     * [4, ZWAVE_THERMOSTAT_MODE_SET, node, mode]; replies with the set or get-state code both
     * reach processZwaveThermostatMode.
     */
    public static ByteBuffer assembleRequestZwaveThermostatModeChange(byte nodeId, byte mode) {
        return assembleRequestZwave(new byte[]{4, ZWAVE_THERMOSTAT_MODE_SET, nodeId, mode});
    }

    public static ByteBuffer assembleRequestZwaveThermostatModeSupported(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_THERMOSTAT_MODE_SUPPORTED_GET, nodeId });
    }

    public static ByteBuffer assembleRequestZwaveThermostatOperatingMode(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_THERMOSTAT_STATE_GET_STATE, nodeId });
    }

    /**
     * [4, ZWAVE_THERMOSTAT_SETPOINT_GET, node, setpoint type]; replies with this code or the
     * setpoint set code both reach processZwaveThermostatSetpoint.
     */
    public static ByteBuffer assembleRequestZwaveThermostatSetpoint(byte nodeId, byte desiredSetpoint) {
        return assembleRequestZwave(new byte[]{4, ZWAVE_THERMOSTAT_SETPOINT_GET, nodeId, desiredSetpoint});
    }

    public static ByteBuffer assembleRequestZwaveThermostatSetpointChange(byte nodeId, byte
            setpointType, byte desiredSetpoint, byte temperatureUnit) {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveThermostatSetpointSupported(byte nodeId) {
        return assembleRequestZwave(new byte[]{3, ZWAVE_THERMOSTAT_SETPOINT_SUPPORTED_GET, nodeId });
    }

    public static ByteBuffer assembleRequestZwaveTimeOffset(byte nodeId) {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveTimeOffsetSync(byte nodeId) {
        JSONObject timeZoneObj = new JSONObject();
        try {
            timeZoneObj.put("", 0 );
            timeZoneObj.put("", "positive" );
            timeZoneObj.put("minuteTzo", 0 );
            timeZoneObj.put("minuteOffsetDst", 0 );
            timeZoneObj.put("signOffsetDst", "positive" );
            timeZoneObj.put("monthStartDst", 0 );
            timeZoneObj.put("dayStartDst", 0 );
            timeZoneObj.put("hourStartDst", 0 );
            timeZoneObj.put("monthEndDst", 0 );
            timeZoneObj.put("dayEndDst", 0 );
            timeZoneObj.put("hourEndDst", 0 );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveTimeParameters(byte nodeId) {
        return assembleRequestZwave(new byte[]{});
    }

    public static ByteBuffer assembleRequestZwaveTimeParametersSync(byte nodeId) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        JSONObject timeObj = new JSONObject();
        try {
            timeObj.put("year", c.get(Calendar.YEAR));
            timeObj.put("month", c.get(Calendar.MONTH) + 1);
            timeObj.put("day", c.get(Calendar.DAY_OF_MONTH));
            timeObj.put("hourUtc", c.get(Calendar.HOUR_OF_DAY));
            timeObj.put("minuteUtc", c.get(Calendar.MINUTE));
            timeObj.put("secondUtc", c.get(Calendar.SECOND));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return assembleRequestZwave(new byte[]{});
    }

    /**
     * Builds [type, length, first, last] followed by each chunk as a size byte and its bytes, then
     * wraps it in a write. The length byte counts the two index bytes and every size-plus-chunk
     * pair: chunks of 3 and 1 bytes sum to 6, giving length 8 and a 10-byte array. Being one byte,
     * the length reads back correctly as unsigned only while chunk bytes plus one per chunk total
     * at most 253.
     */
    private static ByteBuffer assembleWriteIndexedMFD(byte dataType, byte firstIndex, byte lastIndex, ArrayList<byte[]> list) {
        int payloadLength = 0;
        for (byte[] chunk : list) {
            payloadLength += chunk.length + 1;  // chunk size
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + payloadLength);
        byteBuffer.put(dataType);
        byteBuffer.put((byte) (2 + payloadLength));
        byteBuffer.put(firstIndex);
        byteBuffer.put(lastIndex);

        for (byte[] bytes : list) {
            byteBuffer.put((byte) bytes.length);
            byteBuffer.put(bytes);
        }

        return assembleWriteMFD(byteBuffer.array());
    }

    private static ByteBuffer assembleWriteMFD(byte[] data) {
        return assembleMFD(CMD_WRITE_MULTIFIELD_DATA, data);
    }

    private static ByteBuffer assembleWriteMFDEnhanced(byte[] data) {
        return assembleMFD(CMD_WRITE_MULTIFIELD_DATA_ENH, data);
    }

    /**
     * [type, 2, minutes, daylightMinutes], each offset a signed byte from -128 to 127.
     */
    public static ByteBuffer assembleWriteTimezoneOffset(byte minutes, byte daylightMinutes) {
        return assembleWriteMFD(new byte[]{DATATYPE_TIME_OPTIONS, 2, minutes, daylightMinutes});
    }

    /**
     * Maps a random int into 0 to 4294967295 with ensurePositiveInt, so -1 becomes 4294967295 and
     * every 32-bit pattern is equally likely.
     */
    public static long createNewSequenceNumber() {
        return ensurePositiveInt(sRandom.nextInt());
    }

    /**
     * 24 random bytes, the length assemblePrivateAuthenticationData declares for its session key
     * field.
     */
    public static byte[] createNewSessionKey() {
        byte[] array = new byte[SESSION_KEY_LENGTH];
        sRandom.nextBytes(array);
        return array;
    }

    /**
     * Reads a byte as unsigned: -1 becomes 255, -128 becomes 128, and non-negative values are
     * unchanged.
     */
    public static short ensurePositiveByte(byte digit) {
        return digit < 0 ? (short)(digit + 256): digit;
    }

    /**
     * Reads an int as unsigned 32-bit in a long: -1 becomes 4294967295.
     */
    public static long ensurePositiveInt(int digit) {
        return digit < 0 ? (long)digit + 4294967296L : digit;
    }

    /**
     * Reads a short as unsigned: -1 becomes 65535 and -32768 becomes 32768.
     */
    public static int ensurePositiveShort(short digit) {
        return digit < 0 ? digit + 65536 : digit;
    }

    /**
     * Replaces everything after the first two bytes with Encryption.decrypt3DES output, in place.
     * It uses capacity, not limit, so all of the buffer past offset 2 is taken as ciphertext; a
     * longer result makes the put throw BufferOverflowException, and a shorter one leaves the
     * trailing ciphertext bytes as they were.
     */
    private static void decryptResponse(ByteBuffer dataByteBuffer, byte[] sessionKey) throws Exception {
        // get the encrypted bytes
        byte[] encodedBytes = new byte[dataByteBuffer.capacity() - HEADER_LENGTH];
        dataByteBuffer.position(HEADER_LENGTH);
        dataByteBuffer.get(encodedBytes, 0, encodedBytes.length);
        byte[] decryptedDataBytes = Encryption.decrypt3DES(encodedBytes, sessionKey);

        // now copy decrypted data back into ByteBuffer
        dataByteBuffer.position(HEADER_LENGTH);
        dataByteBuffer.put(decryptedDataBytes);
    }

    /**
     * Reads the sequence number at offsets 2 to 5 as unsigned and leaves the buffer's position at
     * 6.
     */
    private static long getSequenceNumber(ByteBuffer dataByteBuffer) {
        dataByteBuffer.position(HEADER_LENGTH);
        return ensurePositiveInt(dataByteBuffer.getInt());
    }

    /**
     * Validates a discovery reply and returns the last six payload bytes, or null when a check
     * fails: CRC, command byte exactly CMD_DISCOVERY_RESPONSE, sequence number equal to
     * clientNonce, first payload byte DATATYPE_PANEL_DEFINITION, and the byte at offset 12 being
     * neither 0, 7 nor above 12. For a 20-byte payload the CRC is read at 30 and 31 and the
     * returned bytes from 24 to 29.
     */
    public static byte[] processDiscoveryResponse(ByteBuffer dataByteBuffer, long clientNonce) {
        dataByteBuffer.rewind();

        // Figure out the length of the payload from the header so we can
        // put together a complete byte array for CRC analysis below.
        dataByteBuffer.position(OVERHEAD_LENGTH - 2);
        int payloadLength = ensurePositiveShort(dataByteBuffer.getShort());
        int dataStartIndex = payloadLength + OVERHEAD_LENGTH;
        byte[] packetDataBytes = new byte[dataStartIndex];

        // Now that we know the length of the payload, make a new byte array that
        // actually contains the *entire* command so we can run CRC checks on it.
        dataByteBuffer.rewind();
        dataByteBuffer.get(packetDataBytes, 0, packetDataBytes.length);

        // Now copy the two calculated CRC bytes back into another byte array so they can be
        // compared with the actual CRC bytes received in the command packet.  If there is a match
        // proceed with processing the command, if not, don't do anything.
        byte[] crcBytes = RawDataUtils.calculateCrc(packetDataBytes);

        // ...and get the actual CRC bytes from the incoming packet
        byte[] incomingCrcBytes = new byte[2];
        // The received CRC sits just past the declared payload, at offset 10 plus its length.
        dataByteBuffer.position(dataStartIndex);
        dataByteBuffer.get(incomingCrcBytes, 0, incomingCrcBytes.length);
        if (!Arrays.equals(incomingCrcBytes, crcBytes)) {
            return null;
        }

        // The byte is compared whole, without CMD_MASK, so a reply with the direction bit set does
        // not match.
        if (packetDataBytes[7] != CMD_DISCOVERY_RESPONSE) {
            // Wrong command type!
            return null;
        }

        dataByteBuffer.position(HEADER_LENGTH);
        long sequenceNumber = ensurePositiveInt(dataByteBuffer.getInt());
        // The nonce travels in the sequence-number field, read unsigned so it compares with a long
        // from 0 to 4294967295.
        if (sequenceNumber != clientNonce) {
            // Discovery nonce doesn't match!
            return null;
        }

        byte[] discoveryData = new byte[payloadLength];
        dataByteBuffer.position(OVERHEAD_LENGTH);
        dataByteBuffer.get(discoveryData, 0, payloadLength);

        // MFD data starts here... (AKA "discoveryData")
        if (discoveryData[0] != DATATYPE_PANEL_DEFINITION) {
            return null;
        }

        // The length byte after the definition type sizes the copy, which starts at offset 12,
        // just past that block's type and length bytes.
        short panelNameLength = ensurePositiveByte(discoveryData[1]);
        byte[] panelNameBytes = new byte[panelNameLength];
        dataByteBuffer.position(OVERHEAD_LENGTH + HEADER_LENGTH);
        dataByteBuffer.get(panelNameBytes, 0, panelNameBytes.length);

        if (panelNameBytes[0] == 0 || panelNameBytes[0] == 7) {
            return null;
        }

        if (panelNameBytes[0] > 12) {
            // Sanity check: value is out of range, so this is no good.
            return null;
        }

        byte[] macAddressBytes = new byte[MAC_ADDRESS_LENGTH];
        // The six bytes come from the end of the whole payload, regardless of the definition
        // block's declared length.
        dataByteBuffer.position(dataStartIndex - macAddressBytes.length);
        dataByteBuffer.get(macAddressBytes, 0, macAddressBytes.length);

        return macAddressBytes;
    }

    /**
     * Reads the NACK code as the last byte of the payload buffer, which for the one-byte NACK
     * payload is the code itself, and decides the queued command's fate: a sequence error retries,
     * access-code, bypass and open-zone errors drop it and broadcast a local intent with the
     * device ID, unauthorized shuts the connection down, and any other code drops it.
     */
    private static void processNak(Context context, ByteBuffer dataByteBuffer, Connection connection) {
        switch (dataByteBuffer.get(dataByteBuffer.capacity() - 1)) {
            case NACK_INVALID_SEQUENCE:
                connection.retryOrDeque();
                break;
            // ---- These error codes clear the current command from the head of the queue and
            // ---- send a broadcast intent to inform user facing activities of what happened.
            case NACK_INVALID_ACCESS_CODE: {
                connection.dequeCommand();
                Intent intent = new Intent("ACTION_INVALID_ACCESS_CODE");
                intent.putExtra("EXTRA_DEVICE_ID", connection.getDeviceId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            }
            case NACK_BYPASS_NOT_ALLOWED: {
                connection.dequeCommand();
                Intent intent = new Intent("ACTION_BYPASS_NOT_ALLOWED");
                intent.putExtra("EXTRA_DEVICE_ID", connection.getDeviceId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            }
            case NACK_PROTEST_OPEN_ZONES: {
                connection.dequeCommand();
                Intent intent = new Intent("ACTION_PROTEST_OPEN_ZONES");
                intent.putExtra("EXTRA_DEVICE_ID", connection.getDeviceId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            }
            case NACK_UNAUTHORIZED:
                // The session is no longer authorized, so the connection is shut down.
                connection.shutdown();
                break;
            default:
                // All other errors drop the current command.
                connection.dequeCommand();
                break;
        }
    }

    /**
     * Splits a multi-field payload into [type, length, data] blocks and passes each, copied into
     * its own buffer, to the handler for its type; unknown types are skipped. Blocks follow each
     * other with no gap, so [69, 3, a, b, c, 34, 1, x] gives a 5-byte panel status block and a
     * 3-byte gateway versions block. Each block must lie wholly inside the buffer, since the
     * absolute get of a missing byte throws IndexOutOfBoundsException.
     */
    private static void processPayload(Context context, ByteBuffer baseByteBuffer, boolean shouldProcessTranslatorFlag, Connection connection) {
        baseByteBuffer.rewind();

        // Only enhanced data, flagged true by processResponse, is checked; getShort reads bytes 0
        // and 1, so the test is the top bit of byte 0.
        if (shouldProcessTranslatorFlag
                && (baseByteBuffer.getShort() & 0x8000) == 0x8000) {
            // Bit 15 of the first short is set to 1, which means that there is a translator
            // value at the start of the block. In order to process the data, it needs to be
            // removed, so the data is sliced past the first byte.
            baseByteBuffer.position(0x01);

            // This will be used everywhere below instead of the original buffer received in the
            // method call.
            baseByteBuffer = baseByteBuffer.slice();
        }

        short position = 0;
        short nextPosition;

        // go thru decoded data byte array and split into individual blocks
        String deviceId = connection.getDeviceId();
        // capacity marks the end because both the slice and the exact-size buffer from
        // processResponse hold only payload bytes.
        while(position < baseByteBuffer.capacity()) {

            byte datatype = baseByteBuffer.get(position);
            short header = (short) (position + 1);

            ByteBuffer workingBuffer;
            // The length byte is read unsigned, so blocks of up to 255 data bytes are copied
            // whole.
            byte length = baseByteBuffer.get(header);
            short lengthAsShort = ensurePositiveByte(length);
            // Each copy is length plus 2 bytes, so the handler sees the block's type and length
            // too; the copy's position is left at its end.
            workingBuffer = ByteBuffer.allocate(lengthAsShort + HEADER_LENGTH);
            workingBuffer.put(datatype);
            workingBuffer.put((byte) lengthAsShort);
            short dummyByte = 0;
            while (dummyByte < lengthAsShort) {
                short dataStart = (short) (position + HEADER_LENGTH + dummyByte);
                workingBuffer.put(baseByteBuffer.get(dataStart));
                dummyByte++;
            }

            // Advances by the block's full size: a block with length 3 moves the position 5 bytes
            // on, to the next type byte.
            nextPosition = (short)(position + workingBuffer.capacity() - 1 + 1);
            position = nextPosition;

            // sub-byte array created; continue processing according to datatype
            switch (datatype) {
                case DATATYPE_GATEWAY_VERSIONS:
                    HelixResponse.processGatewayVersions(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_SERVER_SEQUENCE:
                    // Reverses the four bytes: 01 02 03 04 read big-endian is 0x01020304, the
                    // little-endian put stores 04 03 02 01, and the big-endian getInt yields
                    // 0x04030201, so the gateway sends the number little-endian.
                    workingBuffer.position(HEADER_LENGTH);
                    ByteBuffer tempByteBuffer = ByteBuffer.allocate(SEQUENCE_NUMBER_LENGTH);
                    tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    tempByteBuffer.putInt(workingBuffer.getInt());
                    tempByteBuffer.rewind();
                    tempByteBuffer.order(ByteOrder.BIG_ENDIAN);

                    // This will be the new incoming sequence number we should get subsequent
                    // commands to follow.

                    // Now that we have our starting incoming sequence number, we must immediately
                    // send an ACK so the server knows that we're alive and where we're at.
                    long sequenceNumber = HelixProtocol.ensurePositiveInt(tempByteBuffer.getInt());
                    connection.setIncomingSequenceNumber(sequenceNumber);
                    connection.sendAck(sequenceNumber);

                    //Notify any available UI that we've successfully connected to the gateway
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                            "ACTION_SOCKET_CONNECTED"));

                    // Finally, call for the important maintenance data.
                    connection.getCurrentHelixData(context, deviceId);
                    break;
                case DATATYPE_PANEL_DEFINITION:
                    HelixResponse.processPanelDefinition(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_PANEL_STATUS:
                    ConnectPlusResponse.processPanelStatuses(context, deviceId, workingBuffer, connection);
                    break;
                case DATATYPE_HIGHEST_USED_INDEXES:
                    ConnectPlusResponse.processPanelIndices(context, deviceId, workingBuffer, connection);
                    break;
                case DATATYPE_ZONE_CONFIGURATION:
                    HelixResponse.processZoneConfigurations(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_ZONE_STATUS:
                    HelixResponse.processZoneStatuses(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_ZONE_NAMES:
                    HelixResponse.processZoneNames(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_LOCAL_SCENE:
                    HelixResponse.processLocalScenes(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_LOCATION_COORDINATES:
                    HelixResponse.processLocationInfo(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_EXPANSION_SLOT3_INFO:
                    ConnectPlusResponse.processExpansionSlot3Info(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_KEYFOB_ID:
                    HelixResponse.processKeyfobIds(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_KEYFOB_STATUS:
                    HelixResponse.processKeyfobStatuses(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_PINPAD_STATUS:
                    HelixResponse.processPinpadStatuses(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_PINPAD_ID:
                    HelixResponse.processPinpadIds(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_MOBILE_DEVICE_ID:
                    HelixResponse.processMobDeviceIds(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_MOBILE_DEVICE_NAME:
                    HelixResponse.processMobDeviceNames(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_MOBILE_DEVICE_STATUS:
                    HelixResponse.processMobDeviceStatuses(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_MOBILE_DEVICE_VERSIONS:
                    HelixResponse.processMobDeviceVersions(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_SIREN_ID:
                    HelixResponse.processSirenIds(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_SIREN_STATUS:
                    HelixResponse.processSirenStatuses(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_ARMING_LEVEL_NAMES:
                    HelixResponse.processArmingLevelNames(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_LOCAL_SCENE_TRIGGERS:
                    HelixResponse.processLocalSceneTriggers(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_LOCAL_SCENE_ACTIONS:
                    HelixResponse.processLocalSceneActions(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_USER_CONFIGURATION:
                    HelixResponse.processUserConfigurations(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_ZWAVE_DEVICE_NAME:
                    HelixResponse.processZwaveDeviceNames(context, deviceId, workingBuffer);
                    break;
                case DATATYPE_CONFIG_VERSIONS:
                    HelixResponse.processConfigVersions(context, deviceId, workingBuffer, connection);
                    break;
                case DATATYPE_TIME_OPTIONS:
                    HelixResponse.processTimeOptions(context, deviceId, workingBuffer);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Entry point for each received frame; besides parsing it changes the connection's queue,
     * timers and sequence state. It decrypts if byte 1 is the session-key type, verifies the CRC
     * over header and declared payload, then handles the frame either as a gateway transmission
     * (direction bit set) with a sequence window check and ACK, or as a reply to the queued
     * command. Finally it marks the connection connected and routes any non-empty payload by
     * command.
     */
    public static void processResponse(Context context, ByteBuffer byteBuffer, Connection connection) throws Exception {
        byteBuffer.rewind();
        // Byte 1 is read before decryption because decryptResponse leaves bytes 0 and 1 untouched.
        byte encryptionType = byteBuffer.get(1);

        if (encryptionType == ENCRYPTION_TYPE_SESSION_KEY) {
            decryptResponse(byteBuffer, connection.getSessionKey());
        }

        // Figure out the length of the payload from the header so we can
        // put together a complete byte array for CRC analysis below.
        byteBuffer.position(OVERHEAD_LENGTH - 2);
        // The length is read after decryption, since offset 8 lies inside the encrypted region
        // that starts at offset 2.
        int length = ensurePositiveShort(byteBuffer.getShort());
        int crcIndex = length + OVERHEAD_LENGTH;
        byte[] dataArray = new byte[crcIndex];

        // Now that we know the length of the payload, make a new byte array that
        // actually contains the *entire* command so we can run CRC checks on it.
        byteBuffer.rewind();

        try {
            byteBuffer.get(dataArray, 0, dataArray.length);
        } catch (Exception e){
            // The packet is shorter than its declared payload length.
            connection.retryOrDeque();
            return;
        }

        // Now copy the two calculated CRC bytes back into another byte array so they can be
        // compared with the actual CRC bytes received in the command packet.  If there is a match
        // proceed with processing the command, if not, don't do anything.
        byte[] crcArray = RawDataUtils.calculateCrc(dataArray);
        byte[] cbaMatchingCrc = new byte[CRC_LENGTH];

        // The bulk get left the position at the end of the declared payload, so this reads the two
        // CRC bytes that follow it.
        byteBuffer.get(cbaMatchingCrc, 0, cbaMatchingCrc.length);

        // A failed CRC is handled like a short frame: retryOrDeque, and nothing else in the frame
        // is acted on, not even its sequence number.
        if (!Arrays.equals(cbaMatchingCrc, crcArray)) {
            connection.retryOrDeque();
            return;
        }

        byte command = byteBuffer.get(7);

        boolean isTransmission = (command & DIRECTION_MASK) == DIRECTION_MASK;
        long receivedSeq = 0;

        if (isTransmission) {
            // This is a new transmission from the gateway.  Check sequence number to make sure it
            // isn't out of order.  If it is, send a NACK to gateway to fix.  If the sequence number
            // has no more than 0x10 difference between it and the current sequence number, go ahead
            // and go through with the command.
            byteBuffer.position(HEADER_LENGTH);
            receivedSeq = ensurePositiveInt(byteBuffer.getInt());
            long currentSeq = connection.getIncomingSequenceNumber();

            // Accepts sequence numbers from the current value up to 16 above it: with current 100,
            // 100 to 116 pass, while 99 or 117 get a NACK with NACK_INVALID_SEQUENCE and no
            // further processing.
            if (receivedSeq < currentSeq || receivedSeq > currentSeq + 0x10) {
                // This is a message that is likely to be old information for the client, so
                // terminate processing here and send a NACK to ask for a refresh.
                connection.sendNack(receivedSeq, NACK_INVALID_SEQUENCE);
                return;
            } else {
                // Moving the expected number up to the received one makes the next window start
                // there, so a gap of up to 16 is absorbed.
                connection.setIncomingSequenceNumber(receivedSeq);
            }

            // if the gateway is sending a message, we will want to send an ACK response back to it
            // so it knows we received it.
            command &= CMD_MASK;

            // Only these commands are acknowledged; the direction bit was cleared just above, so
            // they compare with the plain codes.
            if (command == CMD_ACK
                    || command == CMD_SEND_GATEWAY_STATUS
                    || command == CMD_SEND_LOCAL_ZWAVE_FRAMES
                    || command == CMD_SEND_MULTIFIELD_DATA
                    || command == CMD_SEND_MULTIFIELD_DATA_ENH
                    || command == CMD_SEND_EVENT_HISTORY
                    || command == CMD_SCENE_TRIGGER_NOTIFY) {
                connection.sendAck(receivedSeq);
            }
        } else {
            // This is a confirmation that the command in the front of the queue (decoded below)
            // has reached its destination.  If this timer was still running, stop it.
            ByteBuffer currentCommand = connection.getCurrentCommand();
            // A reply changes queue state only when its sequence number matches the queued
            // command's; a reply that does not match still reaches the payload dispatch below.
            if (currentCommand != null
                    && getSequenceNumber(byteBuffer) == getSequenceNumber(currentCommand)) {
                // The timeout clock stops for every matching reply, NACK included, before the
                // command-specific handling below.
                connection.stopTimeoutClock();

                // The PRACK wait is the first payload byte at offset 10, read unsigned, so 0xFF
                // gives 255.
                if (command == CMD_PRACK) {
                    // Setup a new timer for the current command to account for the amount of
                    // time that the gateway told us to wait before deciding that the command has
                    // failed. Do not dequeue the command here.
                    connection.startPrackTimeoutClock(ensurePositiveByte(byteBuffer.get(OVERHEAD_LENGTH)));
                } else if (command == CMD_NACK) {
                    // Processing of the NACK from gateway is inside next block
                } else {
                    // Get next command in queue ready to send if one exists
                    connection.dequeCommand();
                }
            }
        }

        //received the first round of data; the connection is now active.
        connection.setConnected();

        // ACK and PRACK payloads are consumed above, so only other commands with data are routed;
        // the payload is copied into an exact-size buffer whose capacity marks its end for the
        // processors.
        if (length > 0
                && command != CMD_ACK
                && command != CMD_PRACK) {
            byte[] rawBytes = new byte[length];
            byteBuffer.position(OVERHEAD_LENGTH);
            byteBuffer.get(rawBytes, 0, rawBytes.length);
            ByteBuffer dataBuffer = ByteBuffer.allocate(length);
            dataBuffer.put(rawBytes);

            if (command == CMD_NACK) {
                // Payload is sent when an error occurs. See processNak() for more details.
                processNak(context, dataBuffer, connection);
            } else if (command == CMD_SEND_GATEWAY_STATUS) {
                // Big chunk of gateway configuration data
                processPayload(context, dataBuffer, false, connection);
            } else if (command == CMD_SEND_LOCAL_ZWAVE_FRAMES) {
                // Z-Wave frames use their own self-length layout instead of type and length
                // blocks, so they go to a separate splitter.
                processZwavePayload(context, dataBuffer, connection);
            } else if (command == CMD_SEND_EVENT_HISTORY) {
                processEventHistory(context, dataBuffer);
            } else if (command == CMD_REQUEST_MULTIFIELD_DATA
                    || command == CMD_SEND_MULTIFIELD_DATA) {
                // Plain multi-field data is never checked for the translator byte.
                processPayload(context, dataBuffer, false, connection);
            } else if (command == CMD_REQUEST_MULTIFIELD_DATA_ENH
                    || command == CMD_SEND_MULTIFIELD_DATA_ENH) {
                // Enhanced multi-field data may carry a translator value
                processPayload(context, dataBuffer, true, connection);
            }
        }
    }

    /**
     * Splits a CMD_SEND_LOCAL_ZWAVE_FRAMES payload into frames whose first byte is their total
     * length, copies each into its own buffer and dispatches on the second byte; set and get codes
     * of the same function share a handler. The payload [3, 0x99, 5, 4, 0x42, 5, 1] yields [3,
     * 0x99, 5] for processZwaveSwitchState and [4, 0x42, 5, 1] for processZwaveDoorLockUserCode.
     */
    private static void processZwavePayload(Context context, ByteBuffer payloadByteBuffer,
                                            Connection connection) {
        // go thru decoded data byte array and split into individual frames
        String deviceId = connection.getDeviceId();
        short position = 0;
        while(position < payloadByteBuffer.capacity()) {
            // mask the first byte for zwave frame length
            short frameLength = ensurePositiveByte(payloadByteBuffer.get(position));
            byte cmdClass = payloadByteBuffer.get((short)(position + 1));
            ByteBuffer workingBuffer = ByteBuffer.allocate(frameLength);
            workingBuffer.put((byte)frameLength);
            workingBuffer.put(cmdClass);

            // A two-byte frame holds only its length and code, so nothing more is copied.
            if (frameLength > 2) {
                for (short dataSize = 2; dataSize < frameLength; dataSize++) {
                    short dataStart = (short)(position + dataSize);
                    workingBuffer.put(payloadByteBuffer.get(dataStart));
                }
            }

            // The next frame starts frameLength bytes after this one.
            short lastDataPosition = (short)(position + workingBuffer.capacity() - 1);
            position = (short)(lastDataPosition + 1);

            // payload decoded and divided into frames; continue processing frames according to command class
            switch (cmdClass) {
                case ZWAVE_SWITCH_BINARY_GET_STATE:
                case ZWAVE_SWITCH_BINARY_SET:
                case ZWAVE_SWITCH_MULTILEVEL_GET_STATE:
                case ZWAVE_SWITCH_MULTILEVEL_SET:
                    ZWaveResponse.processZwaveSwitchState(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_BASIC_GET_STATE:
                case ZWAVE_BASIC_SET:
                    ZWaveResponse.processZwaveBasicGetState(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_TEMPERATURE_GET_STATE:
                    ZWaveResponse.processZwaveTemperature(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_DOOR_LOCK_SET:
                case ZWAVE_DOOR_LOCK_GET_STATE:
                    ZWaveResponse.processZwaveDoorLockState(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_THERMOSTAT_MODE_SET:
                case ZWAVE_THERMOSTAT_MODE_GET_STATE:
                    ZWaveResponse.processZwaveThermostatMode(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_THERMOSTAT_FAN_MODE_GET_STATE:
                case ZWAVE_THERMOSTAT_FAN_MODE_SET:
                    ZWaveResponse.processZwaveThermostatFanMode(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_THERMOSTAT_SETPOINT_SET:
                case ZWAVE_THERMOSTAT_SETPOINT_GET:
                    ZWaveResponse.processZwaveThermostatSetpoint(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_THERMOSTAT_STATE_GET_STATE:
                    ZWaveResponse.processZwaveThermostatOperatingState(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_THERMOSTAT_MODE_SUPPORTED_GET:
                    ZWaveResponse.processZwaveThermostatModeSupported(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_THERMOSTAT_FAN_STATE_GET_STATE:
                    ZWaveResponse.processZwaveThermostatFanState(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_BATTERY_LEVEL_GET_STATE:
                    ZWaveResponse.processZwaveBatteryLevelState(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_THERMOSTAT_FAN_MODE_SUPPORTED_GET:
                    ZWaveResponse.processZwaveThermostatFanModeSupported(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_COMMAND_CLASSES_GET:
                    ZWaveResponse.processZwaveCommandClasses(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_PROTOCOL_INFO_GET:
                    ZWaveResponse.processZwaveProtocolInfo(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_OPTIMIZE_NETWORK:
                    ZWaveResponse.processZwaveOptimizeNetwork(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_GENERAL_GET:
                case ZWAVE_GENERAL_SET:
                    ZWaveResponse.processZwaveGeneralGet(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_DOOR_LOCK_USER_CODE_GET:
                case ZWAVE_DOOR_LOCK_USER_CODE_SET:
                    ZWaveResponse.processZwaveDoorLockUserCode(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_DOOR_LOCK_USERS_GET:
                    ZWaveResponse.processZwaveDoorLockUserMaxCount(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SCALES_GET:
                    ZWaveResponse.processZwaveSensorMultilevelSupportedScalesGet(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_SENSOR_MULTILEVEL_SUPPORTED_SENSORS_GET:
                    ZWaveResponse.processZwaveSensorMultilevelSupportedSensorGet(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_GARAGE_DOOR_GET_STATE:
                case ZWAVE_GARAGE_DOOR_SET:
                    ZWaveResponse.processZwaveGarageDoorState(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_ADD_DEVICE:
                case ZWAVE_REPLACE_FAILED_NODE:
                    ZWaveResponse.processZwaveAddDevice(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_NODE_LIST_GET:
                    ZWaveResponse.processZwaveNodeList(context, deviceId, workingBuffer, connection);
                    break;
                case ZWAVE_REMOVE_DEVICE:
                    ZWaveResponse.processZwaveRemoveDevice(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_REMOVE_FAILED_NODE:
                    ZWaveResponse.processZwaveRemoveFailedNode(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_LEARN_NETWORK_CLASSIC:
                case ZWAVE_LEARN_NETWORK_INCLUDE:
                    ZWaveResponse.processZwaveLearnNetwork(context, deviceId, workingBuffer, connection);
                    break;
                case ZWAVE_BOARD_HARD_RESET:
                case ZWAVE_BOARD_SOFT_RESET:
                    ZWaveResponse.processZwaveBoardReset(context, deviceId, workingBuffer);
                    break;
                case ZWAVE_DSK_GET:
                    ZWaveResponse.processZwaveDsk(context, deviceId, workingBuffer);
                    break;
                default:
                    break;
            }
        }
    }

    private static void processEventHistory(Context context, ByteBuffer dataBuffer) {}
}
