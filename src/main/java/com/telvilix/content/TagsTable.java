/*
 * Holds the column names, content URI and CREATE TABLE statement for tag rows, each naming a tag
 * for an optional device.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * Database schema for Tags.
 *
 */
public interface TagsTable extends Taggable {

	String TABLE_NAME = "tags";
    Uri CONTENT_URI = 
        Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);
    String ROW_ID = "_id";
    String DEVICE_ID_FKEY = "device_id_fkey";
    String TAG_NAME = "tag_name";
    String SORT_ORDER = "sort";

    /**
     * Tag names compare case-insensitively, so "Kitchen" and "kitchen" on one device collide and
     * the second is ignored. When the device is NULL, each NULL counts as distinct, so those tag
     * names can repeat.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
        + ROW_ID + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " 
        + TAG_NAME + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
        + DEVICE_ID_FKEY + " TEXT, "
        + "tags TEXT DEFAULT '[]', "
        + SORT_ORDER + " INTEGER DEFAULT 1, "
		+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES "
		+ "devices (device_id"
		+ ") ON DELETE CASCADE, "
		+ "UNIQUE (" + ROW_ID + ") ON CONFLICT IGNORE, "
        + "UNIQUE (" + DEVICE_ID_FKEY + ", " + TAG_NAME  + ") ON CONFLICT IGNORE)";

}
