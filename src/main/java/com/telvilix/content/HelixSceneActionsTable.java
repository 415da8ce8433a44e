package com.telvilix.content;

import android.net.Uri;

/**
 * This contract defines metadata for the Helix scene action data store.
 */
public interface HelixSceneActionsTable
{
	/** Table name and content URI for the scene action data. */
	final String TABLE_NAME = "helix_scene_actions";
	/**
	 * _id is an INTEGER but not a primary key. It is unique only within a device, so the same
	 * action id can appear under different devices. A repeat within one device is ignored.
	 * ACTION_DATA defaults to '{}'.
	 */
	final Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

	/** Row ID for the rowed helix scene actions table data.  */
	public static final String ACTION_ID = "_id";
	
	/** Action type */
	public static final String ACTION_TYPE = "action_type";
	
	/** Action data */
	public static final String ACTION_DATA = "action_data";
	
	/** Foreign key device id */
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	
	
	
	
	/** SQL statement for this table creation. */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	+         ACTION_ID + " INTEGER NOT NULL ON CONFLICT IGNORE"
	+         ", " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + ACTION_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + ACTION_DATA + " TEXT DEFAULT '{}'"
	+         ", FOREIGN KEY " + "(" + DEVICE_ID_FKEY + ")"
	+             " REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ")"
	+             " ON DELETE CASCADE"
	+         ", UNIQUE" + " (" + ACTION_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
	+         ")";
}
