/*
 * Fixes the column names, content URI and SQLite schema of the cameras table, where each row
 * describes one camera linked to a row of the devices table. Code that builds queries or
 * ContentValues should use these constants, because some column names differ from their constant
 * names, such as the camelCase "accountId". CREATE_TABLE sets the defaults that new rows receive
 * and ties each camera to DevicesTable.DEVICE_ID through device_id_fkey. The column allows at most
 * one camera row per device id, and deleting that device row removes its camera.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This contract defines metadata for the cameras data store.
 */
public interface CamerasTable
{
    /** Table name and content URI for the cameras data. */
    final String TABLE_NAME = "cameras";
    /**
     * The path segment is TABLE_NAME, so the URI and the table name stay in step if either
     * changes.
     */
    final Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);
    
    /**
     * Uses the "_id" name from BaseColumns, which Android cursor adapters require as the row key.
     */
    public static final String ROW_ID = BaseColumns._ID;
    
    /**
     * Holds a DevicesTable.DEVICE_ID value; the CREATE_TABLE constraints make it required and
     * unique.
     */
    public static final String DEVICE_ID_FKEY = "device_id_fkey";
    
    public static final String ACCOUNT_ID = "accountId";
    
    public static final String BRAND = "brand";
    
    public static final String CHANNEL_NUMBER = "channel_number";
    
    /**
     * Defaults to 1 in the schema, unlike most other flag columns here, which default to 0.
     */
    public static final String ENCRYPTED = "encrypted";
    
    public static final String FIRMWARE_VERSION = "firmware_version";
    
    public static final String HARDWARE_ID = "hardware_id";
    
    public static final String KEY_CODE = "key_code";
    
    public static final String MANUF = "manuf";
    
    public static final String MICROPHONE = "microphone";
    
    public static final String MODEL = "model";
    
    public static final String NAME = "name";
    
    public static final String ONLINE = "online";
    
    public static final String AUTO_UPDATE = "auto_update";
    
    public static final String ALARM_SOUND_MODE = "alarm_sound_mode";
    
    /**
     * A new row gets 5 here unless the insert supplies a value.
     */
    public static final String CHIME_DURATION = "chime_duration";
    
    public static final String CHIME_MODE = "chime_mode";
    
    public static final String DETECT_ENABLED = "detect_enabled";
    
    public static final String DETECT_SENSITIVITY = "detect_sensitivity";
    
    /**
     * Text column whose default is the empty list literal '[]' rather than null.
     */
    public static final String DETECT_AREA = "detect_area";
    
    public static final String SERIAL_NUMBER = "serial_number";
    
    public static final String IR_LIGHT = "ir_light";
    
    public static final String IP_ADDRESS = "ip_address";
    
    /**
     * A new row gets 3 unless the insert supplies a value.
     */
    public static final String PIR_RANGE = "pir_range";
    
    /**
     * Text with no default, so it stays null until written.
     */
    public static final String RECORD_MODE = "record_mode";
    
    public static final String SLEEP_MODE = "sleep_mode";
    
    public static final String SDCARD_STATUS = "sdcard_status";
    
    public static final String STATUS_LIGHT = "status_light";
    
    public static final String SUPPORTS_LISTEN = "supports_listen";
    
    public static final String SUPPORTS_MIRROR = "supports_mirror";
    
    public static final String SUPPORTS_PTZ = "supports_ptz";
    
    public static final String SUPPORTS_UPGRADE = "supports_upgrade";
    
    public static final String SUPPORTS_ZOOM = "supports_zoom";
    
    public static final String TALK_CAPABILITY = "talk_capability";
    
    public static final String TIMEZONE_DST = "timezone_dst";
    
    /**
     * Stored as text, while the DST flag next to it is an integer.
     */
    public static final String TIMEZONE_OFFSET = "timezone_offset";
    
    public static final String TIMEZONE_ID = "timezone_id";
    
    public static final String TIME_FORMAT = "time_format";
    
    public static final String UPDATE_AVAILABLE = "update_available";
    
    public static final String VIDEO_CAPABILITY = "video_capability";
    
    /**
     * Defaults to 1, as does ENCRYPTED.
     */
    public static final String VIDEO_LEVEL = "video_level";
    
    /**
     * IF NOT EXISTS lets the statement run on every database open. For device_id_fkey, ON CONFLICT
     * IGNORE drops offending inserts silently: a row without it is skipped, and a second insert
     * for device "A" keeps the first row, so changes need UPDATE. The cascade takes effect only
     * while SQLite foreign-key enforcement is on.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
    		TABLE_NAME + " (" +
    		ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
    		", " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE" +
    		", " + ACCOUNT_ID + " TEXT COLLATE NOCASE" +
    		", " + BRAND + " TEXT COLLATE NOCASE" +
    		", " + CHANNEL_NUMBER + " INTEGER DEFAULT 0" +
    		", " + ENCRYPTED + " INTEGER DEFAULT 1" +
    		", " + FIRMWARE_VERSION + " TEXT" +
    		", " + HARDWARE_ID + " TEXT" +
    		", " + KEY_CODE + " TEXT" +
    		", " + MANUF + " TEXT COLLATE NOCASE" +
    		", " + MICROPHONE + " INTEGER DEFAULT 0" +
    		", " + MODEL + " TEXT COLLATE NOCASE" +
    		", " + NAME + " TEXT COLLATE NOCASE" +
    		", " + ONLINE + " INTEGER DEFAULT 0" +
    		", " + AUTO_UPDATE + " INTEGER DEFAULT 0" +
    		", " + ALARM_SOUND_MODE + " INTEGER DEFAULT 0" +
    		", " + CHIME_DURATION + " INTEGER DEFAULT 5" +
    		", " + CHIME_MODE + " INTEGER DEFAULT 0" +
    		", " + DETECT_ENABLED + " INTEGER DEFAULT 0" +
    		", " + DETECT_SENSITIVITY + " INTEGER DEFAULT 0" +
    		", " + DETECT_AREA + " TEXT DEFAULT '[]'" +
    		", " + SERIAL_NUMBER + " TEXT COLLATE NOCASE" +
    		", " + IR_LIGHT + " INTEGER DEFAULT 0" +
    		", " + IP_ADDRESS + " TEXT" +
    		", " + PIR_RANGE + " INTEGER DEFAULT 3" +
    		", " + RECORD_MODE + " TEXT" +
    		", " + SLEEP_MODE + " INTEGER DEFAULT 0" +
    		", " + SDCARD_STATUS + " INTEGER DEFAULT 0" +
    		", " + STATUS_LIGHT + " INTEGER DEFAULT 0" +
    		", " + SUPPORTS_LISTEN + " INTEGER DEFAULT 0" +
    		", " + SUPPORTS_MIRROR + " INTEGER DEFAULT 0" +
    		", " + SUPPORTS_PTZ + " INTEGER DEFAULT 0" +
    		", " + SUPPORTS_UPGRADE + " INTEGER DEFAULT 0" +
    		", " + SUPPORTS_ZOOM + " INTEGER DEFAULT 0" +
    		", " + TALK_CAPABILITY + " INTEGER DEFAULT 0" +
    		", " + TIMEZONE_DST + " INTEGER DEFAULT 0" +
    		", " + TIMEZONE_OFFSET + " TEXT" +
    		", " + TIMEZONE_ID + " TEXT" +
    		", " + TIME_FORMAT + " INTEGER DEFAULT 0" +
    		", " + UPDATE_AVAILABLE + " INTEGER DEFAULT 0" +
    		", " + VIDEO_CAPABILITY + " TEXT DEFAULT '[]'" +
    		", " + VIDEO_LEVEL + " INTEGER DEFAULT 1" +
    		", FOREIGN KEY " + "(" + DEVICE_ID_FKEY + ")" +
    		" REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ")" +
    		" ON DELETE CASCADE)";
}
