/*
 * Holds the column names, a base content URI with four sub-URIs formed by appending one path
 * segment each, and the CREATE TABLE statement for node rows under a device.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * Database schema for ZWave devices.
 *
 */
public interface ZWaveDevicesTable extends Taggable {

    String TABLE_NAME = "zwave_devices";

    Uri CONTENT_URI = 
        Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

    Uri CONTENT_URI_OTHER =
        Uri.withAppendedPath(CONTENT_URI, "other");
    
    Uri CONTENT_URI_LIGHTS =
            Uri.withAppendedPath(CONTENT_URI, "lights");

    Uri CONTENT_URI_LOCKS =
        Uri.withAppendedPath(CONTENT_URI, "locks");
    
    Uri CONTENT_URI_THERMOSTATS =
        Uri.withAppendedPath(CONTENT_URI, "thermostats");

    /** Node Id **/
    String NODE_ID = "_id";
    String DEVICE_ID_FKEY = "device_id_fkey";
    String FRIENDLY_NAME = "friendly_name";
    String BASIC_TYPE = "basic_type";
    String STATE_DATA = "state_data";
    String DESIRED_STATE_DATA = "desired_state_data";
    String STATIC_STATE_DATA = "static_state_data";
    String COMMAND_DATA = "command_data";
    String ERROR_DATA = "error_data";
    String GENERIC_TYPE = "generic_type";
    String SPECIFIC_TYPE = "specific_type";

    /**
     * The node column alone is not unique; the (node, device) pair is unique instead. For example,
     * node 5 under devices "A" and "B" are both stored, while a second (5, "A") is ignored. The
     * lock log, user code and multichannel tables reference this unique pair with composite
     * foreign keys, which SQLite accepts only against a unique or primary key.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
        + NODE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, " 
        + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " 
        + FRIENDLY_NAME + " TEXT COLLATE NOCASE, " 
        + BASIC_TYPE + " TEXT, "
        + GENERIC_TYPE + " TEXT, "
        + SPECIFIC_TYPE + " TEXT, "
        + STATE_DATA + " TEXT, "
        + DESIRED_STATE_DATA + " TEXT, "
        + STATIC_STATE_DATA + " TEXT, "
        + COMMAND_DATA + " TEXT, "
        + ERROR_DATA + " TEXT, "
        + "tags TEXT DEFAULT '[]', "
		+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES "
		+ "devices (device_id"
		+ ") ON DELETE CASCADE, "
		+ "UNIQUE (" + NODE_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE)";
}
