/*
 * Holds the column names, content URI and CREATE TABLE statement for notification rows keyed by a
 * text id. When foreign keys are enforced on the connection, these rows are deleted along with
 * their device row.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * Database schema for notifications.
 *
 */
public interface NotificationsTable {

    String TABLE_NAME = "notifications";

    Uri CONTENT_URI = 
    		Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String NOTIF_ID = "_id";
    
    /** device fkey joined to notification */
    String DEVICE_ID_FKEY = "device_id_fkey";
    
    /** boolean **/
    String PUSH_ENABLED = "push_enabled";

    /** notification event json object **/
    String EVENT = "event";
    
    String DESIRED_EVENT = "desired_event";
    
    /** event type **/
    String EVENT_TYPE = "event_type";
    
    /** device type id **/
    String DEVICE_TYPE_ID = "device_type_id";
    
    /** notification action json object **/
    String ACTION = "action";
    
    /** new notification **/
    String IS_NEW = "is_new";

    /**
     * Duplicates are judged on device, event type, device type and the exact event text, so two
     * events with the same JSON fields in a different order count as distinct. A row missing its
     * device, event type or device type is dropped. A conflict clause given on the insert
     * statement itself overrides these IGNORE clauses.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
        + NOTIF_ID + " TEXT PRIMARY KEY, " 
        + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
        + PUSH_ENABLED + " INTEGER DEFAULT 0, "
        + EVENT + " TEXT DEFAULT '{}', "
        + DESIRED_EVENT + " TEXT, "
        + EVENT_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE, "
        + DEVICE_TYPE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
        + ACTION + " TEXT DEFAULT '{}', "
        + IS_NEW + " INTEGER DEFAULT 0, "
		+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES "
		+ "devices (device_id"
		+ ") ON DELETE CASCADE "
        + "UNIQUE (" + DEVICE_ID_FKEY + ", " + EVENT_TYPE + ", " + EVENT + ", " + DEVICE_TYPE_ID + ") ON CONFLICT IGNORE)";
}
