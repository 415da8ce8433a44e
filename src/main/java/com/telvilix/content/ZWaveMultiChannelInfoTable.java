/*
 * Holds the column names, content URI and CREATE TABLE statement for per-channel rows of a
 * zwave_devices node, one for each (node, device, channel).
 */
package com.telvilix.content;

import android.net.Uri;

public interface ZWaveMultiChannelInfoTable {

    String TABLE_NAME = "zwave_multichannel_info";
    
    Uri CONTENT_URI =
        Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String NODE_ID_FKEY = "node_id_fkey";
    String DEVICE_ID_FKEY = "device_id_fkey";
    String FRIENDLY_NAME = "friendly_name";
    String GENERIC_TYPE = "generic_type";
    String SPECIFIC_TYPE = "specific_type";
    String STATE_DATA = "state_data";
    String DESIRED_STATE_DATA = "desired_state_data";
    String STATIC_STATE_DATA = "static_state_data";
    String COMMAND_DATA = "command_data";
    String ERROR_DATA = "error_data";
    
    /**
     * The channel number is stored under the column name "_id" rather than as a row id, and it
     * defaults to 1 when an insert omits it.
     */
    String CHANNEL_NUMBER = "_id";

    /**
     * Unlike the other required columns, the channel has no IGNORE clause, so an explicit NULL
     * fails the insert with an error instead of skipping it. Channels 1 and 2 of node 7 on one
     * device are both stored, while a repeat of either is ignored.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
        + NODE_ID_FKEY + " INTEGER NOT NULL ON CONFLICT IGNORE, " 
        + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " 
        + CHANNEL_NUMBER + " INTEGER NOT NULL DEFAULT 1, "
        + FRIENDLY_NAME + " TEXT COLLATE NOCASE, "
        + GENERIC_TYPE + " TEXT, "
        + SPECIFIC_TYPE + " TEXT, "
        + STATE_DATA + " TEXT, "
        + DESIRED_STATE_DATA + " TEXT, "
        + STATIC_STATE_DATA + " TEXT, "
        + COMMAND_DATA + " TEXT, "
        + ERROR_DATA + " TEXT, "
		+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES "
		+ "devices (device_id"
		+ ") ON DELETE CASCADE, "
		+ "FOREIGN KEY (" + NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES "
		+ ZWaveDevicesTable.TABLE_NAME + " (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY
		+ ") ON DELETE CASCADE, "
		+ "UNIQUE (" + NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + CHANNEL_NUMBER + ") ON CONFLICT IGNORE)";
}
