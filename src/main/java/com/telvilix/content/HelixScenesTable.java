package com.telvilix.content;

import android.net.Uri;

/**
 * This contract defines metadata for the Helix scene data store.
 */
public interface HelixScenesTable extends Taggable
{
	/** Table name and content URI for the scene data. */
	final String TABLE_NAME = "helix_scenes";
	/**
	 * Both _id and alt_id identify a scene within one device, and duplicate inserts are ignored.
	 * DESIRED_ACTIVE defaults to -1, so a row with no requested state differs from 0 and 1.
	 * ACTION_IDS and TRIGGER_IDS are text lists defaulting to '[]', not foreign keys, so deleting
	 * an action or trigger leaves its id in place.
	 */
	final Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

	/** Row ID for the rowed helix scene table data. */
	public static final String SCENE_ID = "_id";
	
	/** Alt ID */
	public static final String SCENE_ALT_ID = "alt_id";
	
	/** Name of the scene */
	public static final String SCENE_NAME = "scene_name";
	
	/** Scene active status */
	public static final String ACTIVE = "active";
	
	/** Scene desired status */
	public static final String DESIRED_ACTIVE = "desired_active";
	
	/** Scene's action list */
	public static final String ACTION_IDS = "action_ids";
	
	/** Scene's trigger list */
	public static final String TRIGGER_IDS = "trigger_ids";
	
	/** Foreign key device id */
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	
	/** Update availability flag */
	public static final String UPDATED = "updated";
	
	
	
	
	/** SQL statement for this table creation. */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	+         SCENE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE"
	+         ", " + SCENE_ALT_ID + " INTEGER NOT NULL ON CONFLICT IGNORE"
	+         ", " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + SCENE_NAME + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE"
	+         ", " + ACTIVE + " INTEGER DEFAULT 0"
	+         ", " + DESIRED_ACTIVE + " INTEGER DEFAULT -1"
	+         ", " + ACTION_IDS + " TEXT DEFAULT '[]'"
	+         ", " + TRIGGER_IDS + " TEXT DEFAULT '[]'"
	+			", tags TEXT DEFAULT '[]'"
	+         ", " + UPDATED + " INTEGER DEFAULT 0"
	+         ", FOREIGN KEY " + "(" + DEVICE_ID_FKEY + ")"
	+             " REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ")"
	+             " ON DELETE CASCADE"
	+         ", UNIQUE" + " (" + DEVICE_ID_FKEY + ", " + SCENE_ID + ") ON CONFLICT IGNORE"
	+         " UNIQUE" + " (" + DEVICE_ID_FKEY + ", " + SCENE_ALT_ID + ") ON CONFLICT IGNORE"
	+         ")";
}
