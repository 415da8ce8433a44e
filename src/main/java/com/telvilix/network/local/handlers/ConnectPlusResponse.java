/*
 * Decodes binary panel replies and stores their fields in the content provider under the panel's
 * row, addressed by deviceId. Each static handler skips a two-byte header, slices the rest so
 * payload offsets start at zero, and updates the HelixesTable row. processPanelStatuses unpacks
 * status bitfields and, when the panel's 16-bit config version differs from the last one kept for
 * that device in a static map, asks the connection for the highest used indices.
 * processPanelIndices compares per-category counts with the stored row, then either deletes that
 * category's rows or re-requests them in fixed-size batches. processExpansionSlot3Info writes one
 * flag.
 */
package com.telvilix.network.local.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.commands.HelixRequest;
import com.telvilix.network.local.protocols.HelixProtocol;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Has only static handlers, so no instance state is involved; the only shared state is the static
 * version map below.
 */
public class ConnectPlusResponse extends HelixResponse {

    /**
     * Last config_data_version seen for each deviceId, shared by every call for the life of the
     * process. When a device has no entry, as after a restart, its next status request re-reads
     * the indices.
     */
    private static ConcurrentHashMap<String, Integer> sConfigMap = new ConcurrentHashMap<>();

    ConnectPlusResponse() {
        super();
    }

    public static void processExpansionSlot3Info(Context context, String deviceId, ByteBuffer byteBuffer) {
        // slice() starts at the current position, so slice index 0 is byte 2 of the reply. The
        // absolute get(i) calls that follow do not move either buffer's position.
        byteBuffer.position(2);
        ByteBuffer dataByteBuffer = byteBuffer.slice();
        ContentValues contentValues = new ContentValues();
        Byte expansionSlot3Type = dataByteBuffer.get(0);
        // Only type bytes 0x41 and 0x43 store true; any other value stores false. The boxed Byte
        // is unboxed for the int comparison.
        contentValues.put("zwave_installed", expansionSlot3Type == 0x41 ||
                                             expansionSlot3Type == 0x43);
        ContentResolver contentResolver = context.getContentResolver();
        // Only an existing row is updated. If the panel has no row yet, nothing is written and the
        // zero result is ignored.
        contentResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), contentValues,
                null, null);
    }

    public static void processPanelIndices(Context context, String deviceId, ByteBuffer byteBuffer, Connection connection) {
        byteBuffer.position(2);
        ByteBuffer dataByteBuffer = byteBuffer.slice();
        // Payload offsets 0 to 7, 9 and 10 each hold one category's highest used index. Offset 8
        // is not read.
        short highestUsedZoneIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(0));
        short highestUsedUserIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(1));
        short highestUsedKeyFobIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(2));
        short highestUsedMobDeviceIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(3));
        short highestUsedSceneTriggerIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(4));
        short highestUsedSceneActionIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(5));
        short highestUsedSceneIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(6));
        short highestUsedPingerIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(7));
        short highestUsedSirenIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(9));
        short highestUsedPinpadIndex = HelixProtocol.ensurePositiveByte(dataByteBuffer.get(10));
        boolean zoneIndexChanged = false;
        boolean userIndexChanged = false;
        boolean keyFobChanged = false;
        boolean mobDeviceChanged = false;
        boolean sceneTriggerIndexChanged = false;
        boolean sceneActionIndexChanged = false;
        boolean sceneIndexChanged = false;
        boolean sirenIndexChanged = false;
        boolean pinpadIndexChanged = false;

        ContentResolver contentResolver = context.getContentResolver();
        // If the cursor is null or empty, every changed flag stays false. In that case no category
        // with a nonzero count is requested, and only the zero-count deletes below take effect.
        Cursor cursor = contentResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                keyFobChanged = cursor.getInt(cursor.getColumnIndex("highest_index_fob")) != highestUsedKeyFobIndex;
                mobDeviceChanged = cursor.getInt(cursor.getColumnIndex("highest_index_mob_dev")) != highestUsedMobDeviceIndex;
                sceneActionIndexChanged = cursor.getInt(cursor.getColumnIndex("highest_index_scene_action")) != highestUsedSceneActionIndex;
                sceneTriggerIndexChanged = cursor.getInt(cursor.getColumnIndex("highest_index_scene_trigger")) != highestUsedSceneTriggerIndex;
                userIndexChanged = cursor.getInt(cursor.getColumnIndex("highest_index_user")) != highestUsedUserIndex;
                zoneIndexChanged = cursor.getInt(cursor.getColumnIndex("highest_index_zone")) != highestUsedZoneIndex;
                pinpadIndexChanged = cursor.getInt(cursor.getColumnIndex("highest_index_pinpad")) != highestUsedPinpadIndex;
                cursor.getInt(cursor.getColumnIndex("highest_index_pinger"));
                sirenIndexChanged = cursor.getInt(cursor.getColumnIndex("highest_index_siren")) != highestUsedSirenIndex;
                // Scenes count as changed when their own index moved or when triggers or actions
                // moved, so any trigger or action change also reloads the scenes.
                sceneIndexChanged = cursor.getInt(cursor.getColumnIndex("highest_index_scene")) != highestUsedSceneIndex
                        || sceneTriggerIndexChanged || sceneActionIndexChanged;
            }

            cursor.close();
        }

        // The new counts are stored before any request goes out, whatever the comparison found.
        // The next indices reply is therefore compared against these values.
        ContentValues contentValues = new ContentValues();
        contentValues.put("highest_index_fob", highestUsedKeyFobIndex);
        contentValues.put("highest_index_mob_dev", highestUsedMobDeviceIndex);
        contentValues.put("highest_index_pinger", highestUsedPingerIndex);
        contentValues.put("highest_index_pinpad", highestUsedPinpadIndex);
        contentValues.put("highest_index_scene", highestUsedSceneIndex);
        contentValues.put("highest_index_scene_action", highestUsedSceneActionIndex);
        contentValues.put("highest_index_scene_trigger", highestUsedSceneTriggerIndex);
        contentValues.put("highest_index_user", highestUsedUserIndex);
        contentValues.put("highest_index_zone", highestUsedZoneIndex);
        contentValues.put("highest_index_siren", highestUsedSirenIndex);

        contentResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), contentValues,
                null, null);

        // A count of zero means the category is empty, so all of its rows for this device are
        // deleted. Otherwise a change re-requests the category in batches.
        if (highestUsedKeyFobIndex == 0) {
            contentResolver.delete(HelixKeyFobsTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (keyFobChanged) {
            // Batches of 6 with an inclusive end index capped at count - 1. For a count of 14 the
            // batches are 0-5, 6-11 and 12-13. IDs and statuses are requested for the same range.
            int count = 0;
            int keyFobCount = highestUsedKeyFobIndex;
            while (count < keyFobCount) {
                HelixRequest.requestKeyfobIds(connection, count, Math.min(count + 6 - 1, keyFobCount - 1));
                HelixRequest.requestKeyfobStatuses(connection, count, Math.min(count + 6 - 1, keyFobCount - 1));
                count += 6;
            }
        }

        if (highestUsedMobDeviceIndex == 0) {
            contentResolver.delete(HelixMobileDevicesTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (mobDeviceChanged) {
            // Same 6-wide batching. Each range gets three requests: configs, statuses and names. A
            // count of 7 gives 0-5 and 6-6.
            int mobDeviceCount = 0;
            int mobDeviceMax = highestUsedMobDeviceIndex;
            while (mobDeviceCount < mobDeviceMax) {
                HelixRequest.requestMobDeviceConfigs(connection, mobDeviceCount, Math.min(mobDeviceCount + 6 - 1, mobDeviceMax - 1));
                HelixRequest.requestMobDeviceStatuses(connection, mobDeviceCount, Math.min(mobDeviceCount + 6 - 1, mobDeviceMax - 1));
                HelixRequest.requestMobDeviceNames(connection, mobDeviceCount, Math.min(mobDeviceCount + 6 - 1, mobDeviceMax - 1));
                mobDeviceCount += 6;
            }
        }

        if (highestUsedPinpadIndex == 0) {
            contentResolver.delete(HelixPinpadsTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (pinpadIndexChanged) {
            // Pinpads are batched 8 at a time. A count of 10 gives 0-7 and 8-9.
            int pinpadCount = 0;
            int pinpadMax = highestUsedPinpadIndex;
            while (pinpadCount < pinpadMax) {
                HelixRequest.requestPinpadIds(connection, pinpadCount, Math.min(pinpadCount + 8 - 1, pinpadMax - 1));
                HelixRequest.requestPinpadStatuses(connection, pinpadCount, Math.min(pinpadCount + 8 - 1, pinpadMax - 1));
                pinpadCount += 8;
            }
        }

        if (highestUsedSirenIndex == 0) {
            contentResolver.delete(HelixSirensTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (sirenIndexChanged) {
            // Sirens use the same 8-wide batching as pinpads, with an ID request and a status
            // request per range.
            int sirenCount = 0;
            int sirenMax = highestUsedSirenIndex;
            while (sirenCount < sirenMax) {
                HelixRequest.requestSirenIds(connection, sirenCount, Math.min(sirenCount + 8 - 1, sirenMax - 1));
                HelixRequest.requestSirenStatuses(connection, sirenCount, Math.min(sirenCount + 8 - 1, sirenMax - 1));
                sirenCount += 8;
            }
        }

        if (highestUsedZoneIndex == 0) {
            contentResolver.delete(HelixZonesTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (zoneIndexChanged) {
            // Zones are batched 3 at a time. A count of 7 gives 0-2, 3-5 and 6-6, each range
            // requesting configurations and then statuses.
            int zoneCount = 0;
            int zoneCountMax = highestUsedZoneIndex;
            while (zoneCount < zoneCountMax) {
                HelixRequest.requestZoneConfigurations(connection, zoneCount, Math.min(zoneCount + 3 - 1, zoneCountMax - 1));
                HelixRequest.requestZoneStatuses(connection, zoneCount, Math.min(zoneCount + 3 - 1, zoneCountMax - 1));
                zoneCount += 3;
            }
        }

        if (highestUsedSceneActionIndex == 0) {
            contentResolver.delete(HelixSceneActionsTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (sceneActionIndexChanged) {
            // Unlike the earlier categories, existing scene actions for this device are deleted
            // through the "no_notice" path before the re-request, so the stored list is rebuilt
            // from the replies.
            contentResolver.delete(Uri.withAppendedPath(HelixSceneActionsTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId});
            int count = 0;
            int countMax = highestUsedSceneActionIndex;
            while (count < countMax) {
                HelixRequest.requestLocalSceneActions(connection, count, Math.min(count + 6 - 1, countMax - 1));
                count += 6;
            }
        }

        if (highestUsedSceneTriggerIndex == 0) {
            contentResolver.delete(HelixSceneTriggersTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (sceneTriggerIndexChanged) {
            // Scene triggers are cleared the same way before being re-requested in 6-wide batches.
            contentResolver.delete(Uri.withAppendedPath(HelixSceneTriggersTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId});
            int count = 0;
            int countMax = highestUsedSceneTriggerIndex;
            while (count < countMax) {
                HelixRequest.requestLocalSceneTriggers(connection, count, Math.min(count + 6 - 1, countMax - 1));
                count += 6;
            }
        }

        if (highestUsedUserIndex == 0) {
            contentResolver.delete(HelixUsersTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (userIndexChanged) {
            // Users are batched 3 at a time with one request per range. A count of 5 gives 0-2 and
            // 3-4.
            int userCount = 0;
            int userCountMax = highestUsedUserIndex;
            while (userCount < userCountMax) {
                HelixRequest.requestUsers(connection, userCount, Math.min(userCount + 3 - 1, userCountMax - 1));
                userCount += 3;
            }
        }

        if (highestUsedSceneIndex == 0) {
            contentResolver.delete(HelixScenesTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
        else if (sceneIndexChanged) {
            // The ContentValues object still holds the index columns written to the panel row
            // above. It must be cleared so that only "updated" reaches the scenes table.
            contentValues.clear();
            contentValues.put("updated", 0);
            // Mark existing scenes as not updated before requesting them again
            contentResolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"), contentValues,
                    "device_id_fkey = ?",
                    new String[]{deviceId});

            int sceneCount = 0;
            int sceneCountMax = highestUsedSceneIndex;
            while (sceneCount < sceneCountMax) {
                HelixRequest.requestLocalScenes(connection, sceneCount, Math.min(sceneCount + 6 - 1, sceneCountMax - 1));
                sceneCount += 6;
            }
            if (highestUsedSceneIndex <= 0) {
                Intent sceneLoadingIntent = new Intent("ACTION_SCENE_LOADING_COMPLETE");
                sceneLoadingIntent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sceneLoadingIntent);
            }
        }
    }

    /**
     * The payload is fixed-layout. Bytes 0 to 8 are flag bytes, byte 9 is not read, bytes 10-11
     * hold the config version and bytes 12-13 hold the status version.
     */
    public static void processPanelStatuses(Context context, String deviceId, ByteBuffer byteBuffer, Connection connection) {
        byteBuffer.position(2);
        ByteBuffer dataByteBuffer = byteBuffer.slice();
        ContentValues contentValues = new ContentValues();
        // Each boolean below tests one bit of the current byte. For example, status 0x05 sets
        // ac_failure and in_comm_delay and clears the other six flags.
        Byte status = dataByteBuffer.get(0);
        contentValues.put("ac_failure", (status & 0x01) == 0x01);
        contentValues.put("low_battery", (status & 0x02) == 0x02);
        contentValues.put("in_comm_delay", (status & 0x04) == 0x04);
        contentValues.put("server_comm_fail", (status & 0x08) == 0x08);
        contentValues.put("cs_comm_fail", (status & 0x10) == 0x10);
        contentValues.put("onboard_ethernet_trouble", (status & 0x20) == 0x20);
        contentValues.put("expansion_slot_1_trouble", (status & 0x40) == 0x40);
        contentValues.put("expansion_slot_2_trouble", (status & 0x80) == 0x80);

        status = dataByteBuffer.get(1);
        contentValues.put("local_security_app_device_trouble", (status & 0x01) == 0x01);
        contentValues.put("in_entry_delay", (status & 0x02) == 0x02);
        contentValues.put("in_exit_delay", (status & 0x04) == 0x04);
        // Bits 3 to 7 of byte 1 select the alarm type. Masking with 0xff before the unsigned shift
        // keeps a negative byte from sign-extending: 0xC8 becomes 200, which shifts to 25.
        contentValues.put("alarm_type", AlarmType.getFromValue((byte) ((status & 0xff) >>> 3)).getJsonString());

        status = dataByteBuffer.get(2);
        // The low five bits of byte 2 select the remembered alarm type. The two bits above them
        // are tamper flags.
        contentValues.put("alarm_type_memory", AlarmType.getFromValue((byte) (status & 0x1f)).getJsonString());
        contentValues.put("alarm_panel_cover_tamper", (status & 0x20) == 0x20);
        contentValues.put("alarm_panel_wall_tamper", (status & 0x40) == 0x40);

        status = dataByteBuffer.get(3);
        contentValues.put("open_zones", (status & 0x01) == 0x01);
        contentValues.put("bypassed_zones", (status & 0x02) == 0x02);
        contentValues.put("low_battery_zones", (status & 0x04) == 0x04);
        contentValues.put("supervisory_zones", (status & 0x08) == 0x08);
        contentValues.put("tamper_zones", (status & 0x10) == 0x10);
        contentValues.put("zone_alarm", (status & 0x20) == 0x20);
        // This bit is not stored on its own. It is held so it can be OR-ed into arming_protest
        // together with bit 2 of byte 7.
        boolean protestWarning = (status & 0x40) == 0x40;
        contentValues.put("enroll_mode_active", (status & 0x80) == 0x80);

        status = dataByteBuffer.get(4);
        // The whole byte is the delay timer value, passed through HelixProtocol.ensurePositiveByte
        // rather than stored as the signed Java byte.
        contentValues.put("delay_timer", HelixProtocol.ensurePositiveByte(status));

        status = dataByteBuffer.get(5);
        // The low nibble is the arming level and the high four bits are flags. For example, 0x93
        // stores level 3 with siren_trouble and arming_silent set.
        contentValues.put("arming_level", (byte) (status & 0x0f));
        contentValues.put("siren_trouble", (status & 0x10) == 0x10);
        contentValues.put("trouble_beeps_active", (status & 0x20) == 0x20);
        contentValues.put("chime_mode_enabled", (status & 0x40) == 0x40);
        contentValues.put("arming_silent", (status & 0x80) == 0x80);

        status = dataByteBuffer.get(6);
        contentValues.put("arming_no_delay", (status & 0x01) == 0x01);
        contentValues.put("expansion_slot_3_trouble", (status & 0x02) == 0x02);
        contentValues.put("ble_enroll_enabled", (status & 0x04) == 0x04);
        contentValues.put("pinpad_trouble", (status & 0x08) == 0x08);
        contentValues.put("helipad_trouble", (status & 0x10) == 0x10);
        contentValues.put("trouble_zones", (status & 0x20) == 0x20);
        contentValues.put("alarm_report_aborted", (status & 0x40) == 0x40);
        contentValues.put("alarm_report_canceled", (status & 0x80) == 0x80);

        status = dataByteBuffer.get(7);
        contentValues.put("receiver_jam", (status & 0x01) == 0x01);
        contentValues.put("battery_missing", (status & 0x02) == 0x02);
        contentValues.put("arming_protest", ((status & 0x04) == 0x04) || protestWarning);
        contentValues.put("firmware_updating", (status & 0x20) == 0x20);
        contentValues.put("keyfob_trouble", (status & 0x80) == 0x80);

        status = dataByteBuffer.get(8);
        contentValues.put("keypad_lockout", (status & 0x01) == 0x01);
        contentValues.put("keypad_tamper", (status & 0x02) == 0x02);

        // Relative getShort reads bytes 10-11 and advances to 12, so the status_version read
        // further down takes bytes 12-13. A slice reads big-endian.
        dataByteBuffer.position(10);
        int currentVersion = HelixProtocol.ensurePositiveShort(dataByteBuffer.getShort());
        Integer lastKnownConfigVersion = sConfigMap.get(deviceId);
        if (lastKnownConfigVersion == null) {
            // Out of the 16-bit range, so the first status always requests the indices
            lastKnownConfigVersion = 16777215;
        }
        // Any difference from the remembered version triggers a request and stores the new
        // version. For example, the first status with version 5 misses the sentinel, requests the
        // indices and stores 5; a later status still at 5 requests nothing, and one at 6 requests
        // again.
        if (currentVersion != lastKnownConfigVersion) {
            HelixRequest.requestHighestUsedIndices(connection);
            sConfigMap.put(deviceId, currentVersion);
        }
        // The version is stored in the row whether or not it changed.
        contentValues.put("config_data_version", currentVersion);

        contentValues.put("status_version", HelixProtocol.ensurePositiveShort(dataByteBuffer.getShort()));

        ContentResolver contentResolver = context.getContentResolver();
        int updatedRows = contentResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), contentValues,
                null, null);

        // An update that matched no row means this panel has no row yet. The same values are
        // inserted with device_id_fkey added, so the first status creates the row that later
        // updates and the other handlers rely on.
        if (updatedRows == 0) {
            contentValues.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixesTable.CONTENT_URI, contentValues);
        }
    }
}
