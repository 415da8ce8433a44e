package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This contract defines metadata for the devices data store.
 */
public interface DevicesTable extends Taggable
{
    /**
     * The path segment is written out by hand instead of built from TABLE_NAME, so the two must be
     * kept equal manually.
     */
    final Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/devices");
    /**
     * A separate path under CONTENT_URI, so the provider can match these requests apart from plain
     * CONTENT_URI ones.
     */
    final Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");
    
    /**
     * Every child table's foreign key names this table and DEVICE_ID, so renaming either breaks
     * their CREATE statements. SQLite requires the parent key to be unique, and the UNIQUE on
     * DEVICE_ID provides that. Deleting a device cascades to its cameras, users and helix rows,
     * but only while foreign key enforcement is on for the connection.
     */
    final String TABLE_NAME = "devices";
    
    // Keys //
    
    /** Row ID for the rowed Device data. */
    public static final String ROW_ID = BaseColumns._ID;
    
    /** Overall keypad auto-config status. */
    public static final String AUTO_CFG = "auto_cfg";
    
    /** Controller program ID. */
    public static final String PROGRAM_ID = "program_id";
    
    /** Keypad version ID. */
    public static final String VERSION_ID = "versionId";
    
    /** Control panel Device ID. */
    public static final String DEVICE_ID = "device_id";
    
    /** Keypad timezone. */
    public static final String TIMEZONE = "timezone";
    
    /** Device online status. */
    public static final String ONLINE = "online";
    
    /** Device suspended status. */
    public static final String SUSPENDED = "suspended";
    
    /** Network MAC address. */
    public static final String MAC = "mac";
    
    /** Bluetooth MAC address. */
    public static final String BT_ADDRESS = "bt_address";
    
    /** Device name. */
    public static final String NAME = "name";
    
    /** Enable/Disable home automation functionality with keypad. */
    public static final String HOME_AUTOMATION = "home_automation";
    
    /** Enable/Disable interactive screen layout with keypad. */
    public static final String INTERACTIVE = "interactive";
    
    /** Keypad IP address. */
    public static final String IP_ADDRESS = "ip_address";
    
    /**
     * Integer column that defaults to 0. It sits just before the literal tags column, which
     * defaults to '[]'.
     */
    public static final String ACCESSED = "accessed";
    
    // LCD items //
    
    /** Top LCD label. */
    public static final String LCD_TOP = "lcd_top";
    
    /** Bottom LCD label. */
    public static final String LCD_BOTTOM = "lcd_bottom";
    
    // LED items //
    
    /** LED Stay status */
    public static final String LED_STAY = "led_stay";
    
    /** LED Armed status */
    public static final String LED_ARMED = "led_armed";
    
    /** LED Bypass status */
    public static final String LED_BYPASS = "led_bypass";
    
    /** LED Chime status */
    public static final String LED_CHIME = "led_chime";
    
    /** LED Cancel status */
    public static final String LED_CANCEL = "led_cancel";
    
    /** LED Exit status */
    public static final String LED_EXIT = "led_exit";
    
    /** LED Fire status */
    public static final String LED_FIRE = "led_fire";
    
    /** LED Power status */
    public static final String LED_POWER = "led_power";
    
    /** LED Ready status */
    public static final String LED_READY = "led_ready";
    
    /** LED Trouble status */
    public static final String LED_TROUBLE = "led_trouble";
    
    
    /** SQL statement for this table creation. */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
        +   ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
        +   ", " + DEVICE_ID + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE"
        +   ", " + AUTO_CFG + " INTEGER DEFAULT 0"
        +   ", " + PROGRAM_ID + " INTEGER DEFAULT 0"
        +   ", " + VERSION_ID + " INTEGER DEFAULT 0"
        +   ", " + ONLINE + " INTEGER DEFAULT 0"
        +   ", " + SUSPENDED + " INTEGER DEFAULT 0"
        +   ", " + TIMEZONE + " TEXT"
        +   ", " + MAC + " TEXT"
        +   ", " + BT_ADDRESS + " TEXT"
        +   ", " + HOME_AUTOMATION + " INTEGER DEFAULT 1"
        +   ", " + INTERACTIVE + " INTEGER DEFAULT 1"
        +   ", " + IP_ADDRESS + " TEXT"
        +   ", " + NAME + " TEXT COLLATE NOCASE"
        +   ", " + LCD_TOP + " TEXT"
        +   ", " + LCD_BOTTOM + " TEXT"
        +   ", " + LED_ARMED + " INTEGER DEFAULT 0"
        +   ", " + LED_BYPASS + " INTEGER DEFAULT 0"
        +   ", " + LED_CHIME + " INTEGER DEFAULT 0"
        +   ", " + LED_CANCEL + " INTEGER DEFAULT 0"
        +   ", " + LED_EXIT + " INTEGER DEFAULT 0"
        +   ", " + LED_FIRE + " INTEGER DEFAULT 0"
        +   ", " + LED_POWER + " INTEGER DEFAULT 0"
        +   ", " + LED_READY + " INTEGER DEFAULT 0"
        +   ", " + LED_STAY + " INTEGER DEFAULT 0"
        +   ", " + LED_TROUBLE + " INTEGER DEFAULT 0"
        +   ", " + ACCESSED + " INTEGER DEFAULT 0"
        +   ", tags TEXT DEFAULT '[]'"
        +   ")";
}
