/*
 * Holds the schema for IP devices: rows are keyed by a unique IP address and optionally linked to
 * a mac_devices row through macAddress_fkey.
 */
package com.telvilix.content;

import android.net.Uri;

public interface IPDevicesTable 
{
	String TABLE_NAME = "ip_devices";

	// COLUMNS
	String ROW_ID = "_id";
	String REACHABLE = "reachable";
	String IP_ADDRESS = "ipAddress";
	String MAC_ADDRESS_FKEY = "macAddress_fkey";
	
	Uri CONTENT_URI = Uri.parse( "content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME );

	/**
	 * A null or already-present ipAddress makes the insert silently skipped. macAddress_fkey may
	 * be null and compares case-insensitively, and deleting the linked mac_devices row removes
	 * these rows.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME + " ("
			+ ROW_ID + " INTEGER PRIMARY KEY, "
			+ IP_ADDRESS + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " 
			+ MAC_ADDRESS_FKEY + " TEXT COLLATE NOCASE, "
			+ REACHABLE + " INTEGER DEFAULT 0, "
			+ "FOREIGN KEY ("+MAC_ADDRESS_FKEY+") REFERENCES mac_devices (macAddress) ON DELETE CASCADE)";
}
