/*
 * Holds the column names, content URI and CREATE TABLE statement for user code slots on a
 * zwave_devices node, linked both to the device row and to the (node, device) pair.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * Database schema for ZWave device users and user codes.
 *
 */
public interface ZWaveDeviceUserCodesTable {
    
    String TABLE_NAME = "zwave_device_user_codes";

    Uri CONTENT_URI = 
        Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String ROW_ID = "_id";
    String DEVICE_ID_FKEY = "device_id_fkey";
    String ZWAVE_NODE_ID_FKEY = "zwave_node_id_fkey";
    String USER_ID = "user_id";
    String USER_CODE = "user_code";
    String USER_STATUS = "user_status";

    /**
     * There is one row per user id per node and device, and a later insert for the same slot is
     * ignored, so changing a stored code takes an update. The code itself may be NULL, but the
     * status may not.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
        + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " 
        + ZWAVE_NODE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " 
        + USER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, " 
        + USER_CODE + " TEXT, "
        + USER_STATUS + " TEXT NOT NULL ON CONFLICT IGNORE, "
		+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES "
		+ "devices (device_id"
		+ ") ON DELETE CASCADE, "
		+ "FOREIGN KEY (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES "
		+ ZWaveDevicesTable.TABLE_NAME + " (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY
		+ ") ON DELETE CASCADE, "
		+ "UNIQUE (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + USER_ID + ") ON CONFLICT IGNORE)";
}
