package com.telvilix.content;

import android.net.Uri;

/**
 * This contract defines metadata for the Device-User join table.
 */
public interface DeviceUsersTable
{
    /** Table name and content URI for the device_users data. */
    String TABLE_NAME = "device_users";
    /**
     * The (device, user) pair is unique with ON CONFLICT REPLACE, so inserting an existing pair
     * deletes the old row and keeps the new one. A null in any key column drops the insert. Join
     * rows disappear when either their device or their user is deleted.
     */
    Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);
    
    /** Row ID for the rowed device-user data. */
    public static final String API_ID = "_id";

    /** Device ID foreign key. */
    public static final String DEVICE_ID_FKEY = "device_id_fkey";
    
    /** User ID foreign key. */
    public static final String USER_ID_FKEY = "user_id_fkey";
      
    /** SQL statement for this table creation. */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
        +   API_ID + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE"
        +   ", " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE"
        +   ", " + USER_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE"
        +   ", FOREIGN KEY " + "(" + DEVICE_ID_FKEY + ")"
        +       " REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ")"
        +       " ON DELETE CASCADE"
        +   ", FOREIGN KEY " + "(" + USER_ID_FKEY + ")"
        +       " REFERENCES users (api_id)"
        +       " ON DELETE CASCADE"
        +   ", UNIQUE" + " (" + DEVICE_ID_FKEY + ", " + USER_ID_FKEY + ") ON CONFLICT REPLACE"
        +   ")";
}
