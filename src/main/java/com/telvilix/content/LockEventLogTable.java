/*
 * Defines the column names, content URI and CREATE TABLE statement for a SQLite table of lock
 * event records. Each record is tied to a row in the devices table and to a node row in the
 * zwave_devices table through the (node, device) pair. Every required column uses NOT NULL ON
 * CONFLICT IGNORE, so an insert that lacks any of them is silently dropped instead of failing.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * Database schema for Lock Event Logs.
 *
 */
public interface LockEventLogTable {
    
    String TABLE_NAME = "lock_event_logs";

    Uri CONTENT_URI = 
        Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String ROW_ID = "_id";
    String RECORD_NUMBER = "record_number";
    String DEVICE_ID_FKEY = "device_id_fkey";
    String ZWAVE_NODE_ID_FKEY = "zwave_node_id_fkey";
    String TIMESTAMP = "timestamp";
	String EVENT_DESCRIPTION = "event_desc";
    String TIMESTAMP_SORT = "timestamp_sort";
    String USER_ID = "user_id";
    

    /**
     * The UNIQUE clause skips a repeat of the same record number at the same timestamp for the
     * same node and device. The timestamp is TEXT, so it compares as text, while the INTEGER
     * column beside it defaults to 0 when an insert omits it.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
    	+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        + RECORD_NUMBER + " INTEGER NOT NULL ON CONFLICT IGNORE, " 
        + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " 
        + ZWAVE_NODE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
        + TIMESTAMP + " TEXT NOT NULL ON CONFLICT IGNORE, "
    	+ EVENT_DESCRIPTION + " TEXT NOT NULL ON CONFLICT IGNORE, "
        + TIMESTAMP_SORT + " INTEGER DEFAULT 0, "
        + USER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
		+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES "
		+ "devices (device_id"
		+ ") ON DELETE CASCADE, "
		+ "FOREIGN KEY (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES "
		+ ZWaveDevicesTable.TABLE_NAME + " (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY
		+ ") ON DELETE CASCADE, "
		+ "UNIQUE (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + TIMESTAMP + ", " + RECORD_NUMBER + ") ON CONFLICT IGNORE)";
}
