/*
 * Holds the column names, content URIs and CREATE TABLE statement for video clip rows, kept to one
 * per device and start time.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * Database schema for video clips.
 *
 */
public interface VideoClipsTable {
    
    String TABLE_NAME = "video_clips";

    Uri CONTENT_URI = 
            Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /**
     * Appends the literal segment "deviceId", giving .../video_clips/deviceId rather than the id
     * of any particular device.
     */
    Uri CONTENT_URI_CAMERA_CLIPS =
        Uri.withAppendedPath(CONTENT_URI, "deviceId");
    
	String CLIP_ID = "_id";
	String DEVICE_ID_FKEY = "device_id_fkey";
	String START_TIME = "start_time";
	String END_TIME = "end_time";
	String EVENT_TYPE = "event_type";
	String LENGTH = "length";
	String MEDIUM_URL = "mediumUrl";
	String RESOLUTION = "resolution";
	String SIZE = "size";
	String URL = "url";
	String GIF = "gif";
	String THUMB = "thumb";
    
    /**
     * The clip id is neither a key nor unique; rows are deduplicated on device and start time
     * instead. If two clips from one device are both inserted without a start time, both default
     * to 0 and only the first is kept. A clip without a URL is dropped.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
    		+ CLIP_ID + " TEXT NOT NULL ON CONFLICT IGNORE, "
    		+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
    		+ START_TIME + " INTEGER DEFAULT 0, "
    		+ END_TIME + " INTEGER DEFAULT 0, "
    		+ EVENT_TYPE + " TEXT, "
    		+ LENGTH + " INTEGER DEFAULT 0, "
    		+ MEDIUM_URL + " TEXT, "
    		+ RESOLUTION + " TEXT, "
    		+ SIZE + " INTEGER DEFAULT 0, "
    		+ URL + " TEXT NOT NULL ON CONFLICT IGNORE, "
    		+ GIF + " TEXT, "
    		+ THUMB + " TEXT, "
    		+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES "
    		+ "devices (device_id"
    		+ ") ON DELETE CASCADE, "
			+ "UNIQUE (" + DEVICE_ID_FKEY + ", " + START_TIME + ") ON CONFLICT IGNORE)";

}
