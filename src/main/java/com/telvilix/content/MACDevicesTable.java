/*
 * Holds the column names, content URI and CREATE TABLE statement for a table of devices keyed by
 * MAC address, with text columns compared case-insensitively.
 */
package com.telvilix.content;

import android.net.Uri;

public interface MACDevicesTable {

	String TABLE_NAME = "mac_devices";
    Uri CONTENT_URI = 
        Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);
    String ROW_ID = "_id";
    String MAC_ADDRESS = "macAddress";
    String NAME = "name";
    String DESCRIPTION = "description";
    String LAST_SEEN = "lastSeen";
    String LOCATION = "location";
    String MANUFACTURER = "manufacturer";
    String SERVICES = "services";

    /**
     * Because the unique MAC column uses NOCASE, "AA:BB" and "aa:bb" are the same key, so a second
     * insert with either spelling is ignored. The services column defaults to the text '[]'.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
        + ROW_ID + " INTEGER PRIMARY KEY, " 
        + MAC_ADDRESS + " TEXT COLLATE NOCASE NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
        + NAME + " TEXT COLLATE NOCASE, "
        + DESCRIPTION + " TEXT COLLATE NOCASE, "
        + LAST_SEEN + " INTEGER DEFAULT 0, "
        + LOCATION + " TEXT COLLATE NOCASE, "
        + MANUFACTURER + " TEXT COLLATE NOCASE, "
        + SERVICES + " TEXT DEFAULT '[]')";
}
