/*
 * Decodes binary response frames from one Helix device, identified by deviceId, and writes the
 * decoded fields through the Android ContentResolver into the matching Helix tables. Each public
 * handler is static, takes the whole frame and ignores its first two bytes; the list handlers also
 * read a first record index from byte 2 and a last index from byte 3, then walk one record per
 * index from first to last inclusive, starting at byte 4. Handlers share no state and can run in
 * any order, but the handlers that only call update change nothing until another handler or other
 * code has created the rows they match. Rows are matched by deviceId plus a record index (or the
 * scene alt_id). Six handlers insert a row when that update touches none.
 */
package com.telvilix.network.local.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.DelayType;
import com.telvilix.enums.helix.MobDevType;
import com.telvilix.enums.helix.RelayMomentary;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.SirenSoundType;
import com.telvilix.enums.helix.SoundType;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.Weekday;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.protocols.HelixProtocol;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.RawDataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static decoders and keeps no state between calls, so the same instance-free calls can
 * be made from any thread that owns its ByteBuffer; each handler moves the position of the buffer
 * it is given.
 */
public class HelixResponse {

    private static final String TAG = "HelixResponse";

    /**
     * Builds a JSON array of {"level", "name"} objects from length-prefixed name records and
     * stores it as one string in the device row. Each record is one length byte followed by that
     * many name bytes, so the loop always consumes exactly len + 1 bytes per index.
     */
    public static void processArmingLevelNames(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        // Byte 2 is the first record index and byte 3 the last; both ends are included, so first 0
        // and last 3 means four records with indices 0, 1, 2 and 3.
        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        // Setting the position to 4 before slice() makes the slice begin at the first record with
        // its own position 0, so startPos below is an offset inside the record area rather than
        // inside the whole frame.
        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        JSONArray armingLevelNames = new JSONArray();
        for (; index <= count; index++) {

            // startPos marks the length byte, so startPos + len + 1 is the first byte of the next
            // record whatever was read in between.
            int startPos = dataBuffer.position();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            byte[] levelNameByteArr = new byte[len];
            dataBuffer.get(levelNameByteArr, 0, levelNameByteArr.length);
            // trim() drops every leading and trailing char at or below a space, so a name padded
            // only with spaces or zero bytes becomes empty and the record is skipped.
            String levelName = new String(levelNameByteArr).trim();

            if (TextUtils.isEmpty(levelName)) {
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            // Whitespace-separated words are joined in camel case: "night mode" splits into
            // "night" and "mode", the second word becomes "Mode" and the result is "nightMode". A
            // single word is kept as it is.
            String[] components = levelName.split("\\s+");
            if (components.length > 1) {
                for (int componentIndex = 1; componentIndex < components.length; ++componentIndex) {
                    components[componentIndex] = components[componentIndex].substring(0, 1).toUpperCase() + components[componentIndex].substring(1);
                }
                levelName = TextUtils.join("", components);
            }
            // A name equal to the default label for its level is left out of the array; with index
            // 0 the label "level 1" becomes "level1", which matches "level" + 1, so it is skipped
            // and the position is already at the next record.
            if (("level" + (index + 1)).equals(levelName)) {
                continue;
            }

            JSONObject levelObj = new JSONObject();

            try {

                levelObj.put("level", index + 1); // add 1 to index so the 0-based index matches levels starting at 1
                levelObj.put("name", levelName);

                armingLevelNames.put(levelObj);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The whole array replaces the column, so levels missing from this frame are dropped from
        // the stored list; a frame whose names are all empty or default stores "[]".
        ContentValues deviceValues = new ContentValues();
        deviceValues.put("arming_level_names", armingLevelNames.toString());
        // Appending deviceId to the Helixes content URI addresses the single row for this device,
        // so the selection arguments are left null.
        context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), deviceValues, null, null);
    }

    public static void processConfigVersions(Context context, String deviceId, ByteBuffer response, Connection localCon) {

        response.position(2);
        response.slice();

    }

    /**
     * Reads four version bytes right after the two-byte header and stores them as a dotted string
     * in the device row.
     */
    public static void processGatewayVersions(Context context, String deviceId, ByteBuffer response) {

        response.position(2);

        ByteBuffer dataBuffer = response.slice();

        String firmwareVersion = dataBuffer.get() + "." + dataBuffer.get() + "." + dataBuffer.get() + "." + dataBuffer.get();

        ContentValues deviceValues = new ContentValues();
        deviceValues.put("firmware_version", firmwareVersion);
        context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), deviceValues, null, null);
    }

    /**
     * Assigns the hardware ID to existing key fob rows matched by device and fob_index; no row is
     * inserted, so a fob with no row yet is not stored.
     */
    public static void processKeyfobIds(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {
            int startPos = dataBuffer.position();
            // The length byte is read first so a zero ID can be skipped by jumping to startPos +
            // len + 1.
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            ByteBuffer fobIdBuffer = ByteBuffer.allocate(4);
            fobIdBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The slice reads the four ID bytes as a big-endian int and putInt writes them
            // little-endian, so the array holds the wire bytes reversed: wire 01 02 03 04 becomes
            // array 04 03 02 01.
            fobIdBuffer.putInt(dataBuffer.getInt());
            fobIdBuffer.rewind();

            // An all-zero ID marks an empty fob slot; the record is skipped without touching its
            // row. Reading the int back in little-endian order only serves this zero test.
            if (fobIdBuffer.getInt() == 0) {
                dataBuffer.position(startPos + len + 1);
                continue;
            }
            // The hex string is built from the reversed array, so the stored _id lists the wire
            // bytes last to first.
            String id = RawDataUtils.toHexString(fobIdBuffer.array());

            ContentValues existingValues = new ContentValues();
            existingValues.put("_id", id);
            // The row's _id is rewritten with the hardware ID while the row is found by fob_index,
            // so the index, not the old _id, identifies which fob is updated.
            contentResolver.update(HelixKeyFobsTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND fob_index = ?", new String[]{deviceId, String.valueOf(index)});
        }

    }

    /**
     * Each status record is a fixed four bytes: an unused byte, a flag byte, another unused byte
     * and a signal level. There is no length prefix, so the records must be exactly this size for
     * later indices to line up.
     */
    public static void processKeyfobStatuses(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {

            dataBuffer.get(); // unknown 0

            byte byte1 = dataBuffer.get();// low_batt is lsb 1

            ContentValues existingValues = new ContentValues();
            // Each flag is one bit of byte1 tested with a mask; byte1 = 0x05 sets low_batt (bit
            // value 1) and receiver_sup_fail (bit value 4) to true and all other flags to false.
            existingValues.put("low_batt", (byte1 & 1) == 1);
            existingValues.put("tamper", (byte1 & 2) == 2); // tamper is lsb 2
            existingValues.put("receiver_sup_fail", (byte1 & 4) == 4); //receiver_sup_fail is lsb 3
            existingValues.put("ac_fail", (byte1 & 8) == 8); //ac_fail is lsb 4
            existingValues.put("superv_fail", (byte1 & 16) == 16); //supervision_fail is lsb 5
            existingValues.put("panel_seq_sync", (byte1 & 32) == 32); //panel_sequence_sync is lsb 6
            existingValues.put("power_up", (byte1 & 64) == 64); //power_up is lsb 7
            existingValues.put("fob_seq_sync", (byte1 & 128) == 128); //fob_sequence_sync is lsb 8

            // unknown
            dataBuffer.get();

            // Signal level is the fourth byte of the record, passed through
            // HelixProtocol.ensurePositiveByte before it is stored.
            existingValues.put("signal_level", HelixProtocol.ensurePositiveByte(dataBuffer.get()));

            // Only rows that already exist for this device and fob_index are changed; an index
            // with no row is ignored.
            contentResolver.update(HelixKeyFobsTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND fob_index = ?", new String[]{deviceId, String.valueOf(index)});
        }

    }

    /**
     * Decodes scene action records, each a length byte, an action code and up to three data bytes,
     * into action_type and a JSON action_data string, then updates or inserts the action row whose
     * _id is the record index.
     */
    public static void processLocalSceneActions(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        for (; index <= count; index++) {

            int startPos = dataBuffer.position();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            ContentValues existingValues = new ContentValues();

            SceneAction action = null;

            // A record of length 0 has no action code, so action stays null and the record is
            // skipped; a code for which SceneAction.getFromValue returns null is skipped the same
            // way.
            if (len >= 1) {
                action = SceneAction.getFromValue(HelixProtocol.ensurePositiveByte(dataBuffer.get()));
            }

            if (action == null) {
                // Jumping to startPos + len + 1 skips the rest of this record, including any data
                // bytes after an unrecognised code.
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            existingValues.put("action_type", action.getJsonString());

            JSONObject dataObj = new JSONObject();

            try {

                // The second byte is read for every action once len is at least 2, even for
                // actions not listed below, so the third byte is always read from the right place.
                if (len >= 2) {

                    short dataByte = HelixProtocol.ensurePositiveByte(dataBuffer.get());

                    switch (action) {

                        // For an arm-level action the byte is the arming level; for sound actions
                        // it is looked up in SoundType; for all listed Z-Wave actions it is the
                        // node ID.
                        case SYS_ARM_LEVEL:
                            dataObj.put("armingLevelValue", dataByte);
                            break;
                        case SYS_SOUND:
                            dataObj.put("soundType", SoundType.getFromValue(dataByte).getJsonString());
                            break;
                        case ZW_BARRIER_CLOSE:
                        case ZW_BARRIER_OPEN:
                        case ZW_LOCK_LOCK:
                        case ZW_LOCK_UNLOCK:
                        case ZW_SWITCH_LEVEL:
                        case ZW_SWITCH_MOM:
                        case ZW_SWITCH_OFF:
                        case ZW_SWITCH_ON:
                        case ZW_SWITCH_TOGGLE:
                        case ZW_TSTAT_FAN_MODE:
                        case ZW_TSTAT_MODE:
                        case ZW_TSTAT_SET_COOL:
                        case ZW_TSTAT_SET_HEAT:
                            dataObj.put("nodeId", dataByte);
                            break;
                    }
                }

                if (len >= 3) {

                    // The third byte is kept as a signed byte here, so it is stored as-is for
                    // endpoints and tested bit by bit for arming flags.
                    byte dataByte = dataBuffer.get();

                    switch (action) {

                        case SYS_ARM_LEVEL:
                            // Arming flags are bits 0 to 2: a byte of 0x03 gives armSilent true,
                            // noEntryDelay true and silentProtest false.
                            dataObj.put("armSilent", (dataByte & 1) == 1);
                            dataObj.put("noEntryDelay", (dataByte & 2) == 2);
                            dataObj.put("silentProtest", (dataByte & 4) == 4);
                            break;
                        case ZW_BARRIER_CLOSE:
                        case ZW_BARRIER_OPEN:
                        case ZW_LOCK_LOCK:
                        case ZW_LOCK_UNLOCK:
                        case ZW_SWITCH_LEVEL:
                        case ZW_SWITCH_MOM:
                        case ZW_SWITCH_OFF:
                        case ZW_SWITCH_ON:
                        case ZW_SWITCH_TOGGLE:
                        case ZW_TSTAT_FAN_MODE:
                        case ZW_TSTAT_MODE:
                        case ZW_TSTAT_SET_COOL:
                        case ZW_TSTAT_SET_HEAT:
                            dataObj.put("endpoint", dataByte);
                            break;
                    }
                }

                if (len >= 4) {

                    // The numeric cases below match action.ordinal(), which is the position of the
                    // constant in the SceneAction declaration, so adding or reordering constants
                    // there changes which action stores level, type, mode or temperature.
                    short dataByte = HelixProtocol.ensurePositiveByte(dataBuffer.get());

                    // cases are SceneAction ordinals
                    switch (action.ordinal()) {

                        case 9:
                            dataObj.put("level", dataByte);
                            break;
                        case 11:
                            dataObj.put("type", RelayMomentary.getFromValue(dataByte).getJsonString());
                            break;
                        case 15:
                            dataObj.put("mode", ThermostatFanMode.getFromValue(dataByte).getJsonString());
                            break;
                        case 16:
                            dataObj.put("mode", ThermostatMode.getFromValue(dataByte).getJsonString());
                            break;
                        case 17:
                        case 18:
                            dataObj.put("temperature", dataByte);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For example a record with len 3, an arm-level action code, level 2 and flag byte
            // 0x01 stores
            // {"armingLevelValue":2,"armSilent":true,"noEntryDelay":false,"silentProtest":false}.
            existingValues.put("action_data", dataObj.toString());

            ContentResolver cr = context.getContentResolver();

            // The row is found by device and _id equal to the record index; when the update
            // matches nothing, the same values plus the key columns are inserted, so each index
            // ends up with one row.
            int updatedCount = cr.update(HelixSceneActionsTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(index)});

            if (updatedCount == 0) {
                // The panel's action index becomes the row _id, which lets scene rows refer to
                // actions by the same numbers the panel uses.
                existingValues.put("_id", index);
                existingValues.put("device_id_fkey", deviceId);
                cr.insert(HelixSceneActionsTable.CONTENT_URI, existingValues);
            }
        }

    }

    /**
     * Decodes scene trigger records, each a length byte, a trigger code and up to five data bytes,
     * into trigger_type and a JSON trigger_data string, then updates or inserts the trigger row
     * whose _id is the record index.
     */
    public static void processLocalSceneTriggers(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        for (; index <= count; index++) {

            int startPos = dataBuffer.position();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            ContentValues existingValues = new ContentValues();

            SceneTrigger trigger = null;

            // A zero-length record or a code that SceneTrigger.getFromValue maps to null leaves
            // trigger null, and the record is skipped through its length prefix.
            if (len >= 1) {
                trigger = SceneTrigger.getFromValue(HelixProtocol.ensurePositiveByte(dataBuffer.get()));
            }

            if (trigger == null) {
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            existingValues.put("trigger_type", trigger.getJsonString());

            JSONObject dataObj = new JSONObject();
            try {

                if (len >= 2) {

                    // The second byte is always consumed when len is at least 2; its meaning
                    // depends on the trigger: user number, alarm type, fob number, arming level,
                    // zone number, minute for time triggers or node ID for Z-Wave triggers.
                    short data = HelixProtocol.ensurePositiveByte(dataBuffer.get());

                    switch (trigger) {

                        case ACCESS_CODE:
                            dataObj.put("userNumber", data);
                            break;
                        case ALARM:
                            dataObj.put("alarmType", AlarmType.getFromValue(data).getJsonString());
                            break;
                        case KEYFOB:
                            dataObj.put("number", data);
                            break;
                        case SYS_ARM_LVL:
                            dataObj.put("armingLevelValue", data);
                            break;
                        case ZONE_ALARM:
                        case ZONE_BATT_LO:
                        case ZONE_CLOSE:
                        case ZONE_INACT_ELAPSED_TIME:
                        case ZONE_MOTION:
                        case ZONE_OPEN:
                        case ZONE_SUPER_FAIL:
                        case ZONE_TAMPER:
                        case ZONE_TEMP_HI:
                        case ZONE_TEMP_LO:
                            dataObj.put("zoneNumber", data);
                            break;
                        case TIME_DAILY:
                        case TIME_MONTHLY:
                        case TIME_SUNRISE:
                        case TIME_SUNSET:
                        case TIME_WEEKLY:
                        case TIME_YEARLY:
                            dataObj.put("minute", data);
                            break;
                        case ZW_BARRIER_OPEN:
                        case ZW_BARRIER_CLOSE:
                        case ZW_BATT_LO:
                        case ZW_HUMID_LO:
                        case ZW_HUMID_HI:
                        case ZW_LOCK_LOCK:
                        case ZW_LOCK_UNLOCK:
                        case ZW_OUT_OF_RANGE:
                        case ZW_SWITCH_LEVEL_ABOVE:
                        case ZW_SWITCH_LEVEL_ABOVE_TIMED:
                        case ZW_SWITCH_LEVEL_BELOW:
                        case ZW_SWITCH_LEVEL_BELOW_TIMED:
                        case ZW_SWITCH_OFF:
                        case ZW_SWITCH_OFF_TIMED:
                        case ZW_SWITCH_ON:
                        case ZW_SWITCH_ON_TIMED:
                        case ZW_SWITCH_TOGGLE:
                        case ZW_TEMP_LO:
                        case ZW_TEMP_HI:
                            dataObj.put("nodeId", data);
                            break;
                    }
                }

                if (len >= 3) {

                    // The third byte is looked up by ordinal, so its meaning (button, minute,
                    // hour, temperature or endpoint) depends on the declaration order of
                    // SceneTrigger; reordering that enum changes which key is written.
                    short data = HelixProtocol.ensurePositiveByte(dataBuffer.get());

                    // cases are SceneTrigger ordinals
                    switch (trigger.ordinal()) {

                        case 2:
                            dataObj.put("button", data);
                            break;
                        case 29:
                            dataObj.put("minute", data);
                            break;
                        case 14:
                        case 18:
                        case 19:
                        case 22:
                        case 25:
                        case 26:
                            dataObj.put("hour", data);
                            break;
                        case 35:
                        case 36:
                            dataObj.put("temperature", data);
                            break;
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                            dataObj.put("endpoint", data);
                            break;
                        default:
                            break;
                    }
                }

                if (len >= 4) {

                    // The fourth byte also switches on ordinals, here giving hour, temperature,
                    // day of month, an offset direction, a weekday, humidity or level.
                    short data = HelixProtocol.ensurePositiveByte(dataBuffer.get());

                    // cases are SceneTrigger ordinals
                    switch (trigger.ordinal()) {

                        case 29:
                            dataObj.put("hour", data);
                            break;
                        case 54:
                        case 55:
                            dataObj.put("temperature", data);
                            break;
                        case 18:
                        case 26:
                            dataObj.put("dayOfMonth", data);
                            break;
                        case 19:
                        case 22:
                            // The offset direction is a single byte: 0 stores "after" and any
                            // other value stores "before".
                            dataObj.put("offset", data == 0 ? "after" : "before");
                            break;
                        case 25:
                            // The weekday byte is looked up in Weekday and stored by its JSON
                            // string.
                            dataObj.put("dayOfWeek", Weekday.getFromValue(data).getJsonString());
                            break;
                        case 40:
                        case 41:
                            dataObj.put("humidity", data);
                            break;
                        case 39:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                            dataObj.put("level", data);
                            break;
                        default:
                            break;
                    }
                }

                if (len >= 5) {
                    // The fifth byte switches on constant names rather than ordinals: timed
                    // switch-level triggers take a minute and yearly time triggers take a month.
                    short data = HelixProtocol.ensurePositiveByte(dataBuffer.get());

                    switch (trigger) {

                        case ZW_SWITCH_LEVEL_ABOVE_TIMED:
                        case ZW_SWITCH_LEVEL_BELOW_TIMED:
                            dataObj.put("minute", data);
                            break;
                        case TIME_YEARLY:
                            dataObj.put("month", data);
                            break;
                    }
                }

                if (len >= 6) {
                    // The sixth byte is used only by the two timed switch-level triggers, as the
                    // hour paired with the minute from the fifth byte.
                    short data = HelixProtocol.ensurePositiveByte(dataBuffer.get());

                    switch (trigger) {

                        case ZW_SWITCH_LEVEL_ABOVE_TIMED:
                        case ZW_SWITCH_LEVEL_BELOW_TIMED:
                            dataObj.put("hour", data);
                            break;
                    }
                }

            } catch (Exception e) {
                // A failure here keeps the keys written before it, and the row is still saved with
                // partial trigger_data.
                e.printStackTrace();

            }

            existingValues.put("trigger_data", dataObj.toString());

            ContentResolver cr = context.getContentResolver();

            // Same update-then-insert pattern as scene actions, keyed by device and _id equal to
            // the trigger index.
            int updatedCount = cr.update(HelixSceneTriggersTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(index)});

            if (updatedCount == 0) {
                existingValues.put("_id", index);
                existingValues.put("device_id_fkey", deviceId);
                cr.insert(HelixSceneTriggersTable.CONTENT_URI, existingValues);
            }
        }

    }

    /**
     * Syncs the full scene list for a device: every existing scene is first marked not updated,
     * each scene in the frame is updated or inserted with updated set to true, and any row still
     * not updated is deleted afterwards.
     */
    public static void processLocalScenes(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentValues existingValues = new ContentValues();
        // Clearing the updated flag for every scene of this device before the loop is what lets
        // the delete after the loop remove scenes the panel no longer reports; skipping this step
        // would keep stale scenes forever.
        existingValues.put("updated", false);

        ContentResolver cr = context.getContentResolver();

        cr.update(HelixScenesTable.CONTENT_URI, existingValues, "device_id_fkey = ?", new String[]{deviceId});

        for (; index <= count; index++) {

            // Each scene record starts with six fixed bytes: one unused byte, a flag byte, alt_id,
            // name length, trigger ID count and action ID count, followed by the name, the trigger
            // IDs and the action IDs.
            dataBuffer.get(); // byte1
            byte byte0 = dataBuffer.get(); // byte2

            // The same ContentValues object is reused, so it is cleared at the start of each
            // record to avoid carrying columns from the previous scene.
            existingValues.clear();

            // Only bit 0 of the flag byte is used: 0x01 marks the scene active and 0x00 inactive.
            existingValues.put("active", (byte0 & 1) == 1); // active is LSB 1
            // alt_id, not the loop index, is the key used to match existing scene rows below.
            short altId = HelixProtocol.ensurePositiveByte(dataBuffer.get());
            short sceneNameLen = HelixProtocol.ensurePositiveByte(dataBuffer.get());
            short triggerIdCount = HelixProtocol.ensurePositiveByte(dataBuffer.get());
            short actionIdCount = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            // When the name length is 0 no scene_name value is put, so an update keeps the stored
            // name; a name of only spaces or zero bytes stores null instead.
            if (sceneNameLen > 0) {
                byte[] nameArr = new byte[sceneNameLen];

                dataBuffer.get(nameArr, 0, nameArr.length);

                String sceneName = new String(nameArr).trim();

                if (TextUtils.isEmpty(sceneName)) {
                    existingValues.putNull("scene_name");
                } else {
                    existingValues.put("scene_name", sceneName);
                }
            }

            // Trigger IDs are copied one byte each into a JSON array: two bytes 1 and 4 store
            // "[1,4]". With a count of 0 the column is left unchanged.
            if (triggerIdCount > 0) {

                JSONArray triggerIds = new JSONArray();
                byte[] triggerIdArr = new byte[triggerIdCount];
                dataBuffer.get(triggerIdArr, 0, triggerIdArr.length);
                for (int ti = 0; ti < triggerIdCount; ++ti) {
                    triggerIds.put(triggerIdArr[ti]);
                }

                existingValues.put("trigger_ids", triggerIds.toString());
            }

            // Action IDs follow the trigger IDs and are stored the same way in action_ids.
            if (actionIdCount > 0) {

                JSONArray actionIds = new JSONArray();
                byte[] actionIdArr = new byte[actionIdCount];
                dataBuffer.get(actionIdArr, 0, actionIdArr.length);
                for (int ti = 0; ti < actionIdCount; ++ti) {
                    actionIds.put(actionIdArr[ti]);
                }

                existingValues.put("action_ids", actionIds.toString());
            }

            // Setting updated to true marks this scene as still present, protecting it from the
            // delete that follows the loop.
            existingValues.put("updated", true);

            // Scenes are matched by device and alt_id; when none matches, the row is inserted with
            // the loop index as _id and alt_id stored alongside.
            int updatedCount = cr.update(HelixScenesTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND alt_id = ?", new String[]{deviceId, String.valueOf(altId)});

            if (updatedCount == 0) {
                existingValues.put("_id", index);
                existingValues.put("alt_id", altId);
                existingValues.put("device_id_fkey", deviceId);
                cr.insert(HelixScenesTable.CONTENT_URI, existingValues);
            }
        }

        // any scenes NOT updated should be deleted as they do not exist anymore
        cr.delete(HelixScenesTable.CONTENT_URI, "device_id_fkey = ? AND updated = 0", new String[]{deviceId});
    }

    /**
     * Reads latitude and longitude as two four-byte floats after the header, cuts each to six
     * decimal places and stores both in the device row.
     */
    public static void processLocationInfo(Context context, String deviceId, ByteBuffer response) {
        response.position(2);

        ByteBuffer dataBuffer = response.slice();

        ByteBuffer latBuffer = ByteBuffer.allocate(8);
        latBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Each float is read big-endian from the slice and written little-endian, then read back
        // big-endian, which reverses its four bytes; the effect is that each wire float is read in
        // little-endian order.
        latBuffer.putFloat(dataBuffer.getFloat());
        latBuffer.putFloat(dataBuffer.getFloat());
        latBuffer.rewind();
        latBuffer.order(ByteOrder.BIG_ENDIAN);

        float lat = latBuffer.getFloat();
        // Multiplying by one million, flooring and dividing again keeps six decimals by rounding
        // toward negative infinity: 45.1234567 becomes 45.123456 and -73.9876543 becomes
        // -73.987655, within float precision.
        lat *= 1000000; // shift to keep 6 decimals
        lat = (float) Math.floor(lat);
        lat /= 1000000; // shift back

        float lng = latBuffer.getFloat();
        lng *= 1000000; // shift to keep 6 decimals
        lng = (float) Math.floor(lng);
        lng /= 1000000; // shift back

        ContentValues deviceValues = new ContentValues();
        deviceValues.put("latitude", lat);
        deviceValues.put("longitude", lng);
        context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), deviceValues, null, null);
    }

    /**
     * Decodes mobile device records, each a length byte, a 16-byte ID, a two-byte value, an unused
     * byte and a type byte, and updates or inserts the row keyed by device and mob_dev_index.
     */
    public static void processMobDeviceIds(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {
            int startPos = dataBuffer.position();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            ByteBuffer mobDevIdBuffer = ByteBuffer.allocate(16);
            mobDevIdBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Each 8-byte half is read big-endian and written little-endian, so the array holds
            // the wire ID with each half's bytes reversed.
            mobDevIdBuffer.putLong(dataBuffer.getLong());
            mobDevIdBuffer.putLong(dataBuffer.getLong());
            mobDevIdBuffer.rewind();

            // An ID of all zero bytes marks an empty slot and is skipped through the length
            // prefix; the second getLong runs only when the first half is zero.
            if (mobDevIdBuffer.getLong() == 0 && mobDevIdBuffer.getLong() == 0) {
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            String id = RawDataUtils.toHexString(mobDevIdBuffer.array());

            // Leading "00" pairs are removed two characters at a time, so a hex string starting
            // "0000ab" continues from "ab".
            while (id.startsWith("00")) {
                id = id.substring(2);
            }

            // Only the first 15 hex characters after the leading zeros are kept as the stored _id.
            id = id.substring(0, 15);

            ByteBuffer mobVendBuffer = ByteBuffer.allocate(2);
            mobVendBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The same reverse-and-reread trick reads the two bytes as a little-endian short: wire
            // bytes 0x34 0x12 give 0x1234.
            mobVendBuffer.putShort(dataBuffer.getShort());
            mobVendBuffer.rewind();
            mobVendBuffer.order(ByteOrder.BIG_ENDIAN);

            // unknown byte
            dataBuffer.get();

            // The type byte follows one unused byte and is mapped through MobDevType to its JSON
            // string.
            short mobDevType = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            ContentValues existingValues = new ContentValues();
            existingValues.put("_id", id);
            existingValues.put("mob_dev_type", MobDevType.getFromValue(mobDevType).getJsonString());
            existingValues.put("mob_device_id", HelixProtocol.ensurePositiveShort(mobVendBuffer.getShort()));

            // The row is found by mob_dev_index and the new _id is written into it; if none
            // exists, the index and device key are added and the row is inserted.
            int updatedCount = contentResolver.update(HelixMobileDevicesTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND mob_dev_index = ?", new String[]{deviceId, String.valueOf(index)});

            if (updatedCount == 0) {
                existingValues.put("mob_dev_index", index);
                existingValues.put("device_id_fkey", deviceId);
                contentResolver.insert(HelixMobileDevicesTable.CONTENT_URI, existingValues);
            }
        }

    }

    /**
     * Stores a trimmed label for each mobile device index in mob_dev_name; blank labels are
     * skipped and only existing rows are updated.
     */
    public static void processMobDeviceNames(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {
            int startPos = dataBuffer.position();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            byte[] labelBytes = new byte[len];
            dataBuffer.get(labelBytes, 0, labelBytes.length);
            String label = new String(labelBytes).trim();

            if (TextUtils.isEmpty(label)) {
                // The position already sits after the label, so this jump lands at the same next
                // record the normal path reaches.
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            ContentValues existingValues = new ContentValues();
            existingValues.put("mob_dev_name", label);

            contentResolver.update(HelixMobileDevicesTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND mob_dev_index = ?", new String[]{deviceId, String.valueOf(index)});
        }

    }

    /**
     * Each mobile device status record is a fixed five bytes: an unused byte, a flag byte, a
     * second flag byte of which only bit 0 is read, and a signal level.
     */
    public static void processMobDeviceStatuses(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {

            dataBuffer.get(); // unknown 0

            byte byte0 = dataBuffer.get();// low_batt is lsb 1
            byte byte1 = dataBuffer.get();// ac_fail is lsb 1

            ContentValues existingValues = new ContentValues();
            // Bits of byte0 map to eight flags in order from value 1 to 128; byte0 = 0x81 sets
            // low_batt and offsite_up and clears the others.
            existingValues.put("low_batt", (byte0 & 1) == 1);
            existingValues.put("tamper", (byte0 & 2) == 2);
            existingValues.put("seq_sync", (byte0 & 4) == 4);
            existingValues.put("power_up", (byte0 & 8) == 8);
            existingValues.put("superv_fail", (byte0 & 16) == 16);
            existingValues.put("key_tamper", (byte0 & 32) == 32);
            existingValues.put("read_sw_open", (byte0 & 64) == 64);
            existingValues.put("offsite_up", (byte0 & 128) == 128);
            // Only bit 0 of the second flag byte is read, giving ac_fail; its other bits are
            // ignored.
            existingValues.put("ac_fail", (byte1 & 1) == 1);
            existingValues.put("signal_level", HelixProtocol.ensurePositiveByte(dataBuffer.get()));

            // Only existing rows for this device and mob_dev_index are changed.
            contentResolver.update(HelixMobileDevicesTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND mob_dev_index = ?", new String[]{deviceId, String.valueOf(index)});
        }
    }

    /**
     * Each version record is a fixed ten bytes: two unused bytes, a four-byte firmware version, a
     * two-byte hardware version, one byte stored as seq_sync and a signal level. The multi-byte
     * values are read big-endian because the slice uses big-endian order.
     */
    public static void processMobDeviceVersions(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {

            dataBuffer.getShort(); // unknown 0

            ContentValues existingValues = new ContentValues();
            existingValues.put("mob_dev_fw_version", dataBuffer.getInt());
            existingValues.put("mob_dev_hw_version", dataBuffer.getShort());
            // seq_sync is stored as the raw signed byte, unlike signal_level, which goes through
            // ensurePositiveByte.
            existingValues.put("seq_sync", dataBuffer.get());
            existingValues.put("signal_level", HelixProtocol.ensurePositiveByte(dataBuffer.get()));

            contentResolver.update(HelixMobileDevicesTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND mob_dev_index = ?", new String[]{deviceId, String.valueOf(index)});
        }
    }

    /**
     * Reads four single-byte limits right after the header by absolute index and writes them to
     * the device row.
     */
    public static void processPanelDefinition(Context context, String deviceId, ByteBuffer response) {

        response.position(2);
        ByteBuffer dataBuffer = response.slice();

        ContentValues deviceValues = new ContentValues();
        // Byte 0 is the sub-panel type, byte 1 max zones, byte 2 max users and byte 3 max code
        // length; the puts are listed in a different order than the bytes, so check the index, not
        // the line order, when changing them.
        deviceValues.put("sub_panel_type", SubPanelType.getFromValue(HelixProtocol.ensurePositiveByte(dataBuffer.get(0))).getJsonString());
        deviceValues.put("max_code_length", HelixProtocol.ensurePositiveByte(dataBuffer.get(3)));
        deviceValues.put("max_users", HelixProtocol.ensurePositiveByte(dataBuffer.get(2)));
        deviceValues.put("max_zones", HelixProtocol.ensurePositiveByte(dataBuffer.get(1)));

        context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), deviceValues, null, null);

    }

    /**
     * Same decoding as processKeyfobIds, writing each four-byte pinpad ID, with its bytes
     * reversed, into the existing row for its pin_pad_index.
     */
    public static void processPinpadIds(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {
            int startPos = dataBuffer.position();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            ByteBuffer pinPadIdBuffer = ByteBuffer.allocate(4);
            pinPadIdBuffer.order(ByteOrder.LITTLE_ENDIAN);
            pinPadIdBuffer.putInt(dataBuffer.getInt());
            pinPadIdBuffer.rewind();

            // A zero ID means no pinpad at this index, so the record is skipped and its row left
            // as it is.
            if (pinPadIdBuffer.getInt() == 0) {
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            String id = RawDataUtils.toHexString(pinPadIdBuffer.array());

            ContentValues existingValues = new ContentValues();
            existingValues.put("_id", id);

            contentResolver.update(HelixPinpadsTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND pin_pad_index = ?", new String[]{deviceId, String.valueOf(index)});
        }

    }

    /**
     * Pinpad status records use the same fixed four-byte layout and bit order as key fob statuses,
     * with the top bit stored as pin_pad_seq_sync.
     */
    public static void processPinpadStatuses(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {

            dataBuffer.get(); // unknown 0

            byte byte0 = dataBuffer.get();// low_batt is lsb 1

            ContentValues existingValues = new ContentValues();
            existingValues.put("low_batt", (byte0 & 1) == 1);
            existingValues.put("tamper", (byte0 & 2) == 2);
            existingValues.put("receiver_sup_fail", (byte0 & 4) == 4);
            existingValues.put("ac_fail", (byte0 & 8) == 8);
            existingValues.put("superv_fail", (byte0 & 16) == 16);
            existingValues.put("panel_seq_sync", (byte0 & 32) == 32);
            existingValues.put("power_up", (byte0 & 64) == 64);
            existingValues.put("pin_pad_seq_sync", (byte0 & 128) == 128);

            dataBuffer.get(); // unknown

            existingValues.put("signal_level", HelixProtocol.ensurePositiveByte(dataBuffer.get()));

            // Update only; indices without a pinpad row are ignored.
            contentResolver.update(HelixPinpadsTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND pin_pad_index = ?", new String[]{deviceId, String.valueOf(index)});
        }

    }

    /**
     * Same decoding as processKeyfobIds for sirens, keyed by siren_index; zero IDs are skipped.
     */
    public static void processSirenIds(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {
            int startPos = dataBuffer.position();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            ByteBuffer sirenIdBuffer = ByteBuffer.allocate(4);
            sirenIdBuffer.order(ByteOrder.LITTLE_ENDIAN);
            sirenIdBuffer.putInt(dataBuffer.getInt());
            sirenIdBuffer.rewind();

            if (sirenIdBuffer.getInt() == 0) {
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            String id = RawDataUtils.toHexString(sirenIdBuffer.array());

            ContentValues existingValues = new ContentValues();
            existingValues.put("_id", id);

            contentResolver.update(HelixSirensTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND siren_index = ?", new String[]{deviceId, String.valueOf(index)});
        }

    }

    /**
     * Siren status records use the same fixed four-byte layout and bit order as key fob statuses,
     * with the top bit stored as siren_seq_sync.
     */
    public static void processSirenStatuses(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {

            dataBuffer.get(); // unknown 0

            byte byte0 = dataBuffer.get();// low_batt is lsb 1

            ContentValues existingValues = new ContentValues();
            existingValues.put("low_batt", (byte0 & 1) == 1);
            existingValues.put("tamper", (byte0 & 2) == 2);
            existingValues.put("receiver_sup_fail", (byte0 & 4) == 4);
            existingValues.put("ac_fail", (byte0 & 8) == 8);
            existingValues.put("superv_fail", (byte0 & 16) == 16);
            existingValues.put("panel_seq_sync", (byte0 & 32) == 32);
            existingValues.put("power_up", (byte0 & 64) == 64);
            existingValues.put("siren_seq_sync", (byte0 & 128) == 128);

            dataBuffer.get(); // unknown

            existingValues.put("signal_level", HelixProtocol.ensurePositiveByte(dataBuffer.get()));

            contentResolver.update(HelixSirensTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND siren_index = ?", new String[]{deviceId, String.valueOf(index)});
        }

    }

    /**
     * Reads one byte after the header as the time zone offset and stores it together with
     * dst_enabled set to false.
     */
    public static void processTimeOptions(Context context, String deviceId, ByteBuffer response) {

        response.position(2);

        ByteBuffer dataBuffer = response.slice();

        // The offset is kept as a signed byte, so 0xFB is stored as -5.
        byte offset = dataBuffer.get();

        ContentValues deviceValues = new ContentValues();
        deviceValues.put("timezone_offset", offset);
        deviceValues.put("dst_enabled", false);
        context.getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), deviceValues, null, null);
    }

    /**
     * Decodes user records into name, encrypted PIN, fob link and per-level arming permissions,
     * updating the existing row for each user_number. Each record is a length byte followed by a
     * name field, two further length-prefixed fields, a PIN field and five fixed bytes.
     */
    public static void processUserConfigurations(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {

            int startPos = dataBuffer.position();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            ContentValues existingValues = new ContentValues();

            // The name field is its own length byte followed by that many bytes, inside the outer
            // record length.
            short nameLen = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            byte[] nameBytes = new byte[nameLen];
            dataBuffer.get(nameBytes, 0, nameBytes.length);
            String name = new String(nameBytes).trim();

            if (!TextUtils.isEmpty(name)) {
                // Only the first two whitespace-separated words are used: "Ann Lee" stores
                // first_name "Ann" and last_name "Lee", a single word stores a null last_name, and
                // any third word is dropped.
                String[] nameComponents = name.split("\\s+");
                if (nameComponents.length > 0) {
                    existingValues.put("first_name", nameComponents[0]);
                } else {
                    existingValues.putNull("first_name");
                }
                if (nameComponents.length > 1) {
                    existingValues.put("last_name", nameComponents[1]);
                } else {
                    existingValues.putNull("last_name");
                }
            }

            // Each length-prefixed field must be consumed in full so the following fields are read
            // from the right offset.
            short emailNameLen = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            byte[] emailNameBytes = new byte[emailNameLen];
            dataBuffer.get(emailNameBytes, 0, emailNameBytes.length);
            new String(emailNameBytes).trim();

            // A user with a blank name is skipped without updating its row, jumping over the rest
            // of the record by its outer length.
            if (TextUtils.isEmpty(name)) {
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            // unknown value
            short unknownValLen = HelixProtocol.ensurePositiveByte(dataBuffer.get());
            // This field is read only to advance the position past it.
            dataBuffer.get(new byte[unknownValLen], 0, unknownValLen);

            short pinLen = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            if (pinLen > 0) {
                byte[] pinBytes = new byte[pinLen];
                dataBuffer.get(pinBytes, 0, pinBytes.length);

                StringBuilder pinBuilder = new StringBuilder();
                // Each PIN byte is appended as its decimal number and the loop stops at the first
                // byte whose value is 255, so bytes 1, 2, 3, 4, 255 give "1234".
                for (int pi = 0; pi < pinLen; ++pi) {
                    byte pinByte = pinBytes[pi];
                    if (HelixProtocol.ensurePositiveByte(pinByte) == 255)
                        break;
                    pinBuilder.append(pinByte);
                }

                String pin = pinBuilder.toString().trim();

                // The PIN string is passed through EncryptionManager.encrypt before storing; a
                // zero-length PIN field stores null.
                existingValues.put("pin", EncryptionManager.encrypt(pin));
            } else {
                existingValues.putNull("pin");
            }

            // unknown byte
            dataBuffer.get();

            // unknown byte
            dataBuffer.get();

            // unknown byte
            dataBuffer.get();

            // The fob byte is stored minus one: a byte of 3 stores fob_id_fkey 2, and a byte of 0
            // stores -1.
            existingValues.put("fob_id_fkey", HelixProtocol.ensurePositiveByte(dataBuffer.get()) - 1);

            // unknown byte
            dataBuffer.get();

            byte byte0 = dataBuffer.get();

            // Bit n of this byte allows arming level n + 1: 0x05 allows levels 1 and 3 only.
            existingValues.put("can_arm_level_1", (byte0 & 1) == 1);
            existingValues.put("can_arm_level_2", (byte0 & 2) == 2);
            existingValues.put("can_arm_level_3", (byte0 & 4) == 4);
            existingValues.put("can_arm_level_4", (byte0 & 8) == 8);
            existingValues.put("can_arm_level_5", (byte0 & 16) == 16);
            existingValues.put("can_arm_level_6", (byte0 & 32) == 32);
            existingValues.put("can_arm_level_7", (byte0 & 64) == 64);
            existingValues.put("can_arm_level_8", (byte0 & 128) == 128);

            // Matched by user_number equal to the record index; users without a row are not
            // inserted.
            contentResolver.update(HelixUsersTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND user_number = ?", new String[]{deviceId, String.valueOf(index)});

        }


    }

    /**
     * Decodes zone configuration records into zone rows, deleting the row when a zone ID is zero
     * and otherwise updating or inserting it by zone index. After the length byte each record has
     * 14 fixed bytes: source, four-byte ID, input index, report code, active levels, two type
     * bytes and two flag bytes, then an optional name.
     */
    public static void processZoneConfigurations(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {

            int startPos = dataBuffer.position();
            // The record length is kept as an int because it is used in arithmetic for the skip
            // position and the name length.
            int len = (HelixProtocol.ensurePositiveByte(dataBuffer.get()));

            ContentValues existingValues = new ContentValues();

            existingValues.put("zone_source", HelixProtocol.ensurePositiveByte(dataBuffer.get()));

            ByteBuffer zoneIdBuffer = ByteBuffer.allocate(4);
            zoneIdBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The four ID bytes are reversed into the little-endian buffer and read back
            // big-endian, which reads the wire ID as a little-endian int: bytes 01 00 00 00 give
            // 1.
            zoneIdBuffer.putInt(dataBuffer.getInt());
            zoneIdBuffer.rewind();
            zoneIdBuffer.order(ByteOrder.BIG_ENDIAN);

            long id = HelixProtocol.ensurePositiveInt(zoneIdBuffer.getInt());

            if (id == 0) { // if id is 0 then zone was removed, so we should also remove it from local db
                // The delete URI is CONTENT_URI_DEVICE_ZONES/deviceId/zoneIndex/index, the same
                // path used for updates below, so it targets only the zone at this index for this
                // device.
                contentResolver.delete(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId), "zoneIndex"), String.valueOf(index)), null, null);
                dataBuffer.position(startPos + len + 1);
                continue;
            }

            ByteBuffer inputIndexBuffer = ByteBuffer.allocate(2);
            inputIndexBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Input index and report code are two-byte values read little-endian with the same
            // reverse-and-reread trick, so wire bytes 0x10 0x00 give 16.
            inputIndexBuffer.putShort(dataBuffer.getShort());
            inputIndexBuffer.rewind();
            inputIndexBuffer.order(ByteOrder.BIG_ENDIAN);

            existingValues.put("input_index", HelixProtocol.ensurePositiveShort(inputIndexBuffer.getShort()));

            ByteBuffer reportCodeBuffer = ByteBuffer.allocate(2);
            reportCodeBuffer.order(ByteOrder.LITTLE_ENDIAN);
            reportCodeBuffer.putShort(dataBuffer.getShort());
            reportCodeBuffer.rewind();
            reportCodeBuffer.order(ByteOrder.BIG_ENDIAN);

            existingValues.put("report_code", HelixProtocol.ensurePositiveShort(reportCodeBuffer.getShort()));

            byte byte0 = dataBuffer.get(); // there can be any level from 1 to 8 in "Active Level" so we will use a bitwise approach

            // Bit n maps to active_level_n: 0x81 marks active_level_0 and active_level_7 only.
            existingValues.put("active_level_0", (byte0 & 1) == 1);
            existingValues.put("active_level_1", (byte0 & 2) == 2);
            existingValues.put("active_level_2", (byte0 & 4) == 4);
            existingValues.put("active_level_3", (byte0 & 8) == 8);
            existingValues.put("active_level_4", (byte0 & 16) == 16);
            existingValues.put("active_level_5", (byte0 & 32) == 32);
            existingValues.put("active_level_6", (byte0 & 64) == 64);
            existingValues.put("active_level_7", (byte0 & 128) == 128);

            // two bytes read as one big-endian short: bits 0-10 are sound/alarm/delay types, bits 11-15 are flags
            short typeBits = dataBuffer.getShort();

            // typeBits is read big-endian. Bits 0 to 2 give the siren sound, bits 3 to 6 the alarm
            // type and bits 7 to 8 the entry delay type: 0x0A13 gives siren value 3, alarm value 2
            // and delay value 0.
            existingValues.put("siren_type", SirenSoundType.getFromValue((byte) (typeBits & 7)).getJsonString());
            existingValues.put("alarm_type", AlarmType.getFromValue((byte) ((typeBits >>> 3) & 15)).getJsonString());
            existingValues.put("entry_delay_type", DelayType.getFromValue((byte) ((typeBits >>> 7) & 3)).getJsonString());

            // Shifting by 11 and masking with 31 keeps bits 11 to 15; the mask also removes sign
            // bits carried in when typeBits is negative. For 0x0A13 this is 1, so only
            // restoral_report_needed is true.
            byte byte1 = (byte) ((typeBits >>> 11) & 31);

            existingValues.put("restoral_report_needed", (byte1 & 1) == 1);
            existingValues.put("alarm_report_delay_enabled", (byte1 & 2) == 2);
            existingValues.put("bypass_allowed", (byte1 & 4) == 4);
            existingValues.put("chime_open", (byte1 & 8) == 8);
            existingValues.put("chime_close", (byte1 & 16) == 16);

            byte0 = dataBuffer.get();

            existingValues.put("low_battery_detect_enabled", (byte0 & 1) == 1);
            existingValues.put("tamper_detection_enabled", (byte0 & 2) == 2);
            existingValues.put("follower_zone", (byte0 & 4) == 4);
            existingValues.put("auto_bypass_enabled", (byte0 & 8) == 8);
            existingValues.put("zone_inactive", (byte0 & 16) == 16);
            // The top three bits of this byte form a number from 0 to 7 for the swinger threshold;
            // the mask removes sign extension, so 0xA0 gives 5.
            existingValues.put("swinger_bypass_threshold", (byte) ((byte0 >>> 5) & 7));

            // Only bits 0 to 3 of the last fixed byte are read; its upper bits are ignored.
            byte0 = dataBuffer.get();

            existingValues.put("tamper_alarm", (byte0 & 1) == 1);
            existingValues.put("cross_zoning_enabled", (byte0 & 2) == 2);
            existingValues.put("fire_alarm_verify", (byte0 & 4) == 4);
            existingValues.put("normally_open", (byte0 & 8) == 8);

            // Any bytes beyond the 14 fixed ones are the zone name: len 22 leaves an 8-byte name.
            // A record of 14 bytes or fewer leaves the stored name unchanged.
            if (len > 14) {
                int nameLen = len - 14;
                byte[] nameBuff = new byte[nameLen];
                dataBuffer.get(nameBuff, 0, nameLen);
                String name = new String(nameBuff).trim();
                if (TextUtils.isEmpty(name)) {
                    existingValues.putNull("name");
                } else {
                    existingValues.put("name", name);
                }
            }

            // The zone is addressed by device and zone index through the URI path, with no
            // separate selection.
            int numUpdated = contentResolver.update(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId), "zoneIndex"), String.valueOf(index)), existingValues, null, null);
            if (numUpdated == 0) { // if no rows were updated then the zone probably isn't added, so add it
                // On insert the decoded zone ID becomes _id, while zone_index keeps the panel's
                // slot number.
                existingValues.put("_id", id);
                existingValues.put("zone_index", index);
                existingValues.put("device_id_fkey", deviceId);
                contentResolver.insert(HelixZonesTable.CONTENT_URI, existingValues);
            }
        }

    }

    /**
     * Stores a trimmed name for each zone index, inserting a zone row keyed by the index when none
     * exists.
     */
    public static void processZoneNames(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {
            ContentValues existingValues = new ContentValues();
            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());
            // When a length byte claims more bytes than remain, the loop stops, leaving this and
            // any later indices unchanged instead of reading past the buffer.
            if (len > dataBuffer.remaining()) {
                break;
            }
            byte[] nameBuff = new byte[len];
            dataBuffer.get(nameBuff, 0, nameBuff.length);
            String name = new String(nameBuff).trim();
            if (TextUtils.isEmpty(name)) {
                // A blank name clears the stored name by writing null.
                existingValues.putNull("name");
            } else {
                existingValues.put("name", name);
            }

            int numUpdated = contentResolver.update(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId), "zoneIndex"), String.valueOf(index)), existingValues, null, null);
            if (numUpdated == 0) {
                // Rows created here use the zone index as _id, unlike processZoneConfigurations,
                // which uses the decoded zone ID.
                existingValues.put("_id", index);
                existingValues.put("zone_index", index);
                existingValues.put("device_id_fkey", deviceId);
                contentResolver.insert(HelixZonesTable.CONTENT_URI, existingValues);
            }
        }

    }

    /**
     * Each zone status record is a fixed seven bytes: an unused byte, three flag bytes, another
     * unused byte, the signal level and a device-type byte. Only existing zone rows are updated.
     */
    public static void processZoneStatuses(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver contentResolver = context.getContentResolver();
        for (; index <= count; index++) {

            dataBuffer.get(); // unknown 0

            byte byte1 = dataBuffer.get();

            ContentValues existingValues = new ContentValues();

            // Only bits 3 to 7 of the first flag byte are mapped; 0x40 sets supervisory_received
            // alone.
            existingValues.put("sensor_malfunction_trouble", (byte1 & 8) == 8);
            existingValues.put("sensor_eol_trouble", (byte1 & 16) == 16);
            existingValues.put("general_trouble", (byte1 & 32) == 32);
            existingValues.put("supervisory_received", (byte1 & 64) == 64);
            existingValues.put("momentary_open", (byte1 & 128) == 128);

            byte byte2 = dataBuffer.get();

            // The second flag byte maps all eight bits: 0x22 sets alarm and open.
            existingValues.put("alarm_memory", (byte2 & 1) == 1);
            existingValues.put("alarm", (byte2 & 2) == 2);
            existingValues.put("entry_delay", (byte2 & 4) == 4);
            existingValues.put("tamper", (byte2 & 8) == 8);
            existingValues.put("bypassed", (byte2 & 16) == 16);
            existingValues.put("open", (byte2 & 32) == 32);
            existingValues.put("supervisory_trouble", (byte2 & 64) == 64);
            existingValues.put("low_battery_trouble", (byte2 & 128) == 128);

            byte byte3 = dataBuffer.get();

            // Bits 0, 1, 2 and 4 of the third flag byte are mapped; bit 3 and bits 5 to 7 are
            // ignored.
            existingValues.put("seq_num_out_of_sync", (byte3 & 1) == 1);
            existingValues.put("protesting", (byte3 & 2) == 2);
            existingValues.put("test_button", (byte3 & 4) == 4);
            existingValues.put("nano_low_temp", (byte3 & 16) == 16);

            // unknown byte 4
            dataBuffer.get();

            existingValues.put("signal_level", HelixProtocol.ensurePositiveByte(dataBuffer.get()));

            // The device-type byte is stored as the raw signed byte.
            existingValues.put("device_type_data", dataBuffer.get());

            contentResolver.update(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId), "zoneIndex"), String.valueOf(index)), existingValues, null, null);
        }

    }

    /**
     * Writes a trimmed friendly_name to the Z-Wave device row whose _id equals the record index;
     * blank names and missing rows are left unchanged.
     */
    public static void processZwaveDeviceNames(Context context, String deviceId, ByteBuffer response) {

        response.rewind();

        int index = HelixProtocol.ensurePositiveByte(response.get(2));
        short count = HelixProtocol.ensurePositiveByte(response.get(3));

        response.position(4);
        ByteBuffer dataBuffer = response.slice();

        ContentResolver cr = context.getContentResolver();
        for (; index <= count; index++) {

            short len = HelixProtocol.ensurePositiveByte(dataBuffer.get());

            byte[] nameArr = new byte[len];
            dataBuffer.get(nameArr, 0, nameArr.length);

            String name = new String(nameArr).trim();

            if (TextUtils.isEmpty(name)) {
                // The name bytes have already been consumed, so skipping here keeps the next
                // record aligned without a jump.
                continue;
            }

            ContentValues existingValues = new ContentValues();
            existingValues.put("friendly_name", name);

            cr.update(ZWaveDevicesTable.CONTENT_URI, existingValues, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(index)});
        }
    }

    /**
     * Package-private no-argument constructor; every handler is static, so callers use the class
     * without creating an instance.
     */
    HelixResponse() {}

}
