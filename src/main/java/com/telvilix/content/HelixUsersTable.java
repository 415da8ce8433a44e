/*
 * Holds the schema for panel user rows: the table name, provider URI, column names and CREATE
 * TABLE text. Each row points at a devices row through device_id_fkey and at a users row through
 * api_user_id. The CAN_* and IS_* permission columns are integer flags that start at 0 until
 * written.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixUsersTable
{
	String TABLE_NAME = "helix_users";

	// COLUMNS
	String HELIX_USER_ID = "_id";
	String API_USER_ID = "api_user_id";
	String USERNAME = "username";
	String API_FIRST_NAME = "first_name";
	String API_LAST_NAME = "last_name";
	String DEVICE_ID_FKEY = "device_id_fkey";
	String USER_NUMBER = "user_number";
	String FOB_ID_FKEY = "fob_id_fkey";
	String CAN_ARM_LEVEL_1 = "can_arm_level_1";
	String CAN_ARM_LEVEL_2 = "can_arm_level_2";
	String CAN_ARM_LEVEL_3 = "can_arm_level_3";
	String CAN_ARM_LEVEL_4 = "can_arm_level_4";
	String CAN_ARM_LEVEL_5 = "can_arm_level_5";
	String CAN_ARM_LEVEL_6 = "can_arm_level_6";
	String CAN_ARM_LEVEL_7 = "can_arm_level_7";
	String CAN_ARM_LEVEL_8 = "can_arm_level_8";
	String CAN_BYPASS_ZONES = "can_bypass_zones";
	String IS_DEALER = "is_dealer";
	String IS_INSTALLER = "is_installer";
	String CAN_EDIT_USER_CREDS = "can_edit_user_creds";
	String IS_MASTER = "is_master";
	String IS_SYSTEM = "is_system";

	/**
	 * PASSWORD and PIN are TEXT columns with no default, so a row reads back null for them until
	 * they are written.
	 */
	String PASSWORD = "password";
	String PIN = "pin";
	
	/**
	 * Built the same way as the other tables' URIs: the provider authority followed by TABLE_NAME.
	 */
	Uri CONTENT_URI = Uri.parse( "content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME );

	/**
	 * _id is the TEXT primary key, so a duplicate _id, a null in any NOT NULL column, or a
	 * repeated (user_number, device_id_fkey) pair causes the insert to be skipped. Because
	 * user_number defaults to -1 rather than null, only one row inserted without a user number
	 * survives per device: a second one repeats the pair (-1, device). Deleting either the
	 * referenced device or the referenced users row cascades to these rows.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME + " ("
			+ HELIX_USER_ID + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
			+ API_USER_ID + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ USERNAME + " TEXT COLLATE NOCASE, "
			+ API_FIRST_NAME + " TEXT COLLATE NOCASE, "
			+ API_LAST_NAME + " TEXT COLLATE NOCASE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ USER_NUMBER + " INTEGER DEFAULT -1, "
			+ FOB_ID_FKEY + " INTEGER DEFAULT -1, "

			+ CAN_ARM_LEVEL_1 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_2 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_3 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_4 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_5 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_6 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_7 + " INTEGER DEFAULT 0, "
			+ CAN_ARM_LEVEL_8 + " INTEGER DEFAULT 0, "
			+ CAN_BYPASS_ZONES + " INTEGER DEFAULT 0, "
			+ CAN_EDIT_USER_CREDS + " INTEGER DEFAULT 0, "

			+ IS_DEALER + " INTEGER DEFAULT 0, "
			+ IS_INSTALLER + " INTEGER DEFAULT 0, "
			+ IS_MASTER + " INTEGER DEFAULT 0, "
			+ IS_SYSTEM + " INTEGER DEFAULT 0, "

			+ PASSWORD + " TEXT, "
			+ PIN + " TEXT, "
			
			+ "FOREIGN KEY ("+DEVICE_ID_FKEY+") REFERENCES devices (device_id) ON DELETE CASCADE, "
			+ "FOREIGN KEY ("+API_USER_ID+") REFERENCES users (api_id) ON DELETE CASCADE, "
			+ "UNIQUE ("+USER_NUMBER+", "+DEVICE_ID_FKEY+") ON CONFLICT IGNORE)";
}
