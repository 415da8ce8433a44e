package com.telvilix.content;

import android.net.Uri;

/**
 * This contract defines metadata for the Helix scene trigger data store.
 */
public interface HelixSceneTriggersTable
{
	/** Table name and content URI for the scene trigger data. */
	final String TABLE_NAME = "helix_scene_triggers";
	/**
	 * _id is unique only per device, and repeats within one device are ignored. NOT_TRIGGER,
	 * CONDITIONAL and IGNORE_CONDITIONS default to 0. TRIGGER_DATA defaults to '{}', so it is
	 * never null on insert.
	 */
	final Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

	/** Row ID for the rowed helix scene trigger table data.  */
	public static final String TRIGGER_ID = "_id";
	
	/** Trigger type */
	public static final String TRIGGER_TYPE = "trigger_type";
	
	/** Trigger data */
	public static final String TRIGGER_DATA = "trigger_data";
	
	/** trigger not */
	public static final String NOT_TRIGGER = "not_trigger";
	
	/** trigger conditional */
	public static final String CONDITIONAL = "conditional";
	
	/** trigger ignore conditions */
	public static final String IGNORE_CONDITIONS = "ignore_conditions";
	
	/** Device ID foreign key */
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	
	
	
	
	/** SQL statement for this table creation. */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	+         TRIGGER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE"
	+         ", " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + TRIGGER_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + NOT_TRIGGER + " INTEGER DEFAULT 0"
	+         ", " + CONDITIONAL + " INTEGER DEFAULT 0"
	+         ", " + IGNORE_CONDITIONS + " INTEGER DEFAULT 0"
	+         ", " + TRIGGER_DATA + " TEXT DEFAULT '{}'"
	+         ", FOREIGN KEY " + "(" + DEVICE_ID_FKEY + ")"
	+             " REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ")"
	+             " ON DELETE CASCADE"
	+         ", UNIQUE" + " (" + TRIGGER_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
	+         ")";
}
