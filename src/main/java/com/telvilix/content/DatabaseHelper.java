/*
 * Builds and migrates the app's SQLite store content.db through SQLiteOpenHelper. onConfigure
 * turns on foreign-key enforcement and case-insensitive LIKE for every connection. onCreate writes
 * the whole version-61 schema when the file has no version yet, and onUpgrade runs the
 * upgradeFromXtoY steps in order from the stored version up to 61. Nineteen tables point at
 * devices.device_id with ON DELETE CASCADE, and others also hang off users.api_id or
 * zwave_devices, so removing a parent row clears its dependents. Because a new install runs only
 * onCreate, onCreate and the chain of steps have to arrive at the same tables.
 */
package com.telvilix.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashSet;

// This class helps open, create, and upgrade the database file
/**
 * SQLite helper for the content database: configures the connection and creates the tables.
 *
 * Schema steps for the app database. Most steps drop a table and create it again, so rows in a
 * rebuilt table do not survive the upgrade.
 *
 * Schema upgrade steps that run SQL statements to move the database from one version to the next.
 *
 * Schema upgrade steps that drop and recreate tables for a given database version.
 *
 * Each upgradeFromXtoY step is a fixed snapshot of the schema at that version. Databases already
 * past a version never run its step again, so a schema change belongs in a new step rather than an
 * edit to an old one.
 *
 * Holds the per-version schema steps for the SQLite database. Most steps drop a table and recreate
 * it, so data in that table does not survive the step. upgradeFrom3to4 edits rows in place, and
 * upgradeFrom41to42 creates a table only where none exists.
 *
 * Holds the schema upgrade steps. Each upgradeFromAtoB method moves the database from version A to
 * version B and changes only the tables it names.
 *
 * Schema migration steps for the local SQLite store. Each upgradeFromXtoY method runs its
 * statements in order against the given database, and a statement that fails throws out of the
 * step.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper. With a plain name and no path, the helper keeps the
     * file in the app's private databases directory. Renaming it makes the helper open a new,
     * empty file and call onCreate, and the old file is never read again.
     */
    private static final String DATABASE_NAME = "content.db";
    /**
     * Target schema version, compared with the version stored in the file. A stored 0 leads to
     * onCreate and a lower number to onUpgrade from that number. A higher number goes to
     * onDowngrade, which this class does not override, so SQLiteOpenHelper's default throws.
     * Raising this to 62 needs a new upgradeFrom61to62, a ++oldVersion on the version-60 branch of
     * onUpgrade, and the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 61;

    /**
     * Package-private, so only code in this package can build the helper. Construction only
     * records the name and version. The file is opened, and onConfigure, onCreate or onUpgrade
     * run, on the first getWritableDatabase or getReadableDatabase call.
     */
    DatabaseHelper(Context context) {
        // A null CursorFactory makes queries return the framework's standard cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs every time a connection is opened, before onCreate, onUpgrade or onOpen, and outside
     * the helper's schema transaction. SQLite keeps the foreign_keys setting per connection and
     * starts with it off. Without this call, none of the ON DELETE CASCADE clauses below would
     * fire, and child rows could point at devices that no longer exist.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // With enforcement on, inserting a child row whose device_id_fkey, api_user_id or node key
        // has no matching parent fails with a constraint error. ON CONFLICT clauses do not cover
        // foreign keys, so devices and users rows must be written before their children. Deleting
        // or dropping a parent cascades: removing a devices row removes its cameras, zones,
        // scenes, helix_users, device_users links and other dependents.
        db.execSQL("PRAGMA foreign_keys = 'ON'");
        db.execSQL("PRAGMA case_sensitive_like = 'OFF'");
    }

    /**
     * Called once, inside the helper's transaction, when the file has no schema version. It builds
     * the version-61 tables directly, so no upgrade step runs on a fresh install. Every statement
     * uses CREATE TABLE IF NOT EXISTS, so a table that already exists keeps its old columns. A
     * table added or changed in a new upgrade step must also be changed here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per account name. user is NOCASE and UNIQUE ON CONFLICT IGNORE, so inserting
        // 'Bob' when 'bob' exists adds nothing and keeps the old row; a null user is also skipped
        // without an error. api_id is the key that helix_users and device_users reference. It is
        // nullable and unique, so many rows may lack an api_id but no two rows can share one.
        // AUTOINCREMENT keeps _id values from being reused after deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
                + "api_id TEXT UNIQUE ON CONFLICT IGNORE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "email TEXT, "
                + "last_login TEXT, "
                + "user_type INTEGER DEFAULT 0, "
                + "user_type_alt TEXT COLLATE NOCASE, "
                + "parent_id TEXT, "
                + "cell_phone TEXT, "
                + "prime_phone TEXT, "
                + "second_phone TEXT, "
                + "street_number TEXT COLLATE NOCASE, "
                + "addr_line_1 TEXT COLLATE NOCASE, "
                + "addr_line_2 TEXT COLLATE NOCASE, "
                + "city TEXT COLLATE NOCASE, "
                + "state TEXT COLLATE NOCASE, "
                + "zip_code TEXT COLLATE NOCASE, "
                + "updated INTEGER DEFAULT 1)");

        // Parent of nineteen other tables through device_id. device_id is NOT NULL and UNIQUE with
        // IGNORE, so a second insert of the same id is dropped instead of updating the row;
        // refreshing a device needs an UPDATE. Upgrade steps add mac, name, accessed, program_id,
        // versionId, timezone, home_automation and interactive with ALTER TABLE. In an upgraded
        // file those columns sit at the end of the table rather than in this order, so code should
        // read columns by name, not by position.
        db.execSQL("CREATE TABLE IF NOT EXISTS devices ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "auto_cfg INTEGER DEFAULT 0, "
                + "program_id INTEGER DEFAULT 0, "
                + "versionId INTEGER DEFAULT 0, "
                + "online INTEGER DEFAULT 0, "
                + "suspended INTEGER DEFAULT 0, "
                + "timezone TEXT, "
                + "mac TEXT, "
                + "bt_address TEXT, "
                + "home_automation INTEGER DEFAULT 1, "
                + "interactive INTEGER DEFAULT 1, "
                + "ip_address TEXT, "
                + "name TEXT COLLATE NOCASE, "
                + "lcd_top TEXT, "
                + "lcd_bottom TEXT, "
                + "led_armed INTEGER DEFAULT 0, "
                + "led_bypass INTEGER DEFAULT 0, "
                + "led_chime INTEGER DEFAULT 0, "
                + "led_cancel INTEGER DEFAULT 0, "
                + "led_exit INTEGER DEFAULT 0, "
                + "led_fire INTEGER DEFAULT 0, "
                + "led_power INTEGER DEFAULT 0, "
                + "led_ready INTEGER DEFAULT 0, "
                + "led_stay INTEGER DEFAULT 0, "
                + "led_trouble INTEGER DEFAULT 0, "
                + "accessed INTEGER DEFAULT 0, "
                + "tags TEXT DEFAULT '[]')");

        // Link table between devices and users. The user side references users.api_id, not
        // users._id, so a users row needs an api_id before it can be linked. UNIQUE (device, user)
        // uses REPLACE rather than IGNORE: inserting a pair that already exists deletes the old
        // link row and stores the new one, with its new _id. A repeated _id with a different pair
        // is not covered by the IGNORE clause, which applies only to NOT NULL, so it aborts the
        // statement.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (user_id_fkey) REFERENCES "
                + "users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, user_id_fkey)"
                + " ON CONFLICT REPLACE)");

        // Has no primary key, and _id is not unique; rows are told apart only by (device_id_fkey,
        // start_time) with IGNORE. Because start_time defaults to 0, a device's second clip
        // inserted without a start_time collides with the first and is dropped without an error. A
        // null url or device key also makes the insert a silent no-op.
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips ("
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "start_time INTEGER DEFAULT 0, "
                + "end_time INTEGER DEFAULT 0, "
                + "event_type TEXT, "
                + "length INTEGER DEFAULT 0, "
                + "mediumUrl TEXT, "
                + "resolution TEXT, "
                + "size INTEGER DEFAULT 0, "
                + "url TEXT NOT NULL ON CONFLICT IGNORE, "
                + "gif TEXT, "
                + "thumb TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, start_time) "
                + "ON CONFLICT IGNORE)");

        // One status row per device: device_id_fkey is UNIQUE ON CONFLICT IGNORE, so a second
        // insert for the same device leaves the first row as it was, and changes must go through
        // UPDATE. Columns not supplied take their defaults, mostly 0, with arming_level starting
        // at 1 and the list-like text columns at '[]'. No table references helixes, so the many
        // steps that rebuild it affect only its own rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE)");

        // One camera row per device, with the same unique-with-IGNORE device key as helixes. Some
        // defaults are not 0: encrypted is 1, chime_duration 5, pir_range 3 and video_level 1.
        // timezone_offset is TEXT here but INTEGER in helixes. No table references cameras, so
        // dropping it cascades nowhere.
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "accountId TEXT COLLATE NOCASE, "
                + "brand TEXT COLLATE NOCASE, "
                + "channel_number INTEGER DEFAULT 0, "
                + "encrypted INTEGER DEFAULT 1, "
                + "firmware_version TEXT, "
                + "hardware_id TEXT, "
                + "key_code TEXT, "
                + "manuf TEXT COLLATE NOCASE, "
                + "microphone INTEGER DEFAULT 0, "
                + "model TEXT COLLATE NOCASE, "
                + "name TEXT COLLATE NOCASE, "
                + "online INTEGER DEFAULT 0, "
                + "auto_update INTEGER DEFAULT 0, "
                + "alarm_sound_mode INTEGER DEFAULT 0, "
                + "chime_duration INTEGER DEFAULT 5, "
                + "chime_mode INTEGER DEFAULT 0, "
                + "detect_enabled INTEGER DEFAULT 0, "
                + "detect_sensitivity INTEGER DEFAULT 0, "
                + "detect_area TEXT DEFAULT '[]', "
                + "serial_number TEXT COLLATE NOCASE, "
                + "ir_light INTEGER DEFAULT 0, "
                + "ip_address TEXT, "
                + "pir_range INTEGER DEFAULT 3, "
                + "record_mode TEXT, "
                + "sleep_mode INTEGER DEFAULT 0, "
                + "sdcard_status INTEGER DEFAULT 0, "
                + "status_light INTEGER DEFAULT 0, "
                + "supports_listen INTEGER DEFAULT 0, "
                + "supports_mirror INTEGER DEFAULT 0, "
                + "supports_ptz INTEGER DEFAULT 0, "
                + "supports_upgrade INTEGER DEFAULT 0, "
                + "supports_zoom INTEGER DEFAULT 0, "
                + "talk_capability INTEGER DEFAULT 0, "
                + "timezone_dst INTEGER DEFAULT 0, "
                + "timezone_offset TEXT, "
                + "timezone_id TEXT, "
                + "time_format INTEGER DEFAULT 0, "
                + "update_available INTEGER DEFAULT 0, "
                + "video_capability TEXT DEFAULT [], "
                + "video_level INTEGER DEFAULT 1, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE)");

        // Rows are keyed per device by (mob_dev_index, device_id_fkey); a second row with the same
        // index on the same device is ignored. The five identity columns mob_dev_index,
        // mob_device_id, device_id_fkey, _id and mob_dev_type are NOT NULL ON CONFLICT IGNORE, so
        // a row missing any of them is silently dropped. raw_data and signal_level are declared
        // NUMBER, which gives them NUMERIC affinity, so numeric-looking text is stored as a
        // number.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_mobile_devices ("
                + "mob_dev_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "mob_dev_name TEXT COLLATE NOCASE, "
                + "mob_dev_fw_version INTEGER DEFAULT 0, "
                + "mob_dev_hw_version INTEGER DEFAULT 0, "
                + "mob_dev_variant INTEGER DEFAULT 0, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "key_tamper INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "offsite_up INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "raw_data NUMBER, "
                + "read_sw_open INTEGER DEFAULT 0, "
                + "seq_sync INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (mob_dev_index, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // Has two unique keys, (_id, device) and (fob_index, device), both with IGNORE. An insert
        // that repeats either the fob's _id or its index on the same device is skipped, even when
        // the other value is new.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs ("
                + "fob_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "fob_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "fob_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey)"
                + " ON CONFLICT IGNORE, "
                + "UNIQUE (fob_index, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // Same layout as helix_key_fobs, with pin_pad_index, pin_pad_type and pin_pad_seq_sync in
        // place of the fob columns. Only (pin_pad_index, device) is unique, so two pads on one
        // device may share an _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_pin_pads ("
                + "pin_pad_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "pin_pad_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "pin_pad_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (pin_pad_index, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // Same shape as helix_pin_pads with siren_ column names. Uniqueness is only (siren_index,
        // device), so sending a siren again under an index already stored leaves the first row in
        // place.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_sirens ("
                + "siren_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "siren_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "siren_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (siren_index, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // Panel user records. A row needs both a devices row for device_id_fkey and a users row
        // whose api_id equals api_user_id, and deleting either parent cascades here. UNIQUE
        // (user_number, device_id_fkey) with IGNORE meets the -1 default: two rows for one device
        // both left at user_number -1 collide, and the second is skipped. fob_id_fkey has no
        // FOREIGN KEY clause, so nothing checks it against helix_key_fobs.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "api_user_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "username TEXT COLLATE NOCASE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_number INTEGER DEFAULT -1, "
                + "fob_id_fkey INTEGER DEFAULT -1, "
                + "can_arm_level_1 INTEGER DEFAULT 0, "
                + "can_arm_level_2 INTEGER DEFAULT 0, "
                + "can_arm_level_3 INTEGER DEFAULT 0, "
                + "can_arm_level_4 INTEGER DEFAULT 0, "
                + "can_arm_level_5 INTEGER DEFAULT 0, "
                + "can_arm_level_6 INTEGER DEFAULT 0, "
                + "can_arm_level_7 INTEGER DEFAULT 0, "
                + "can_arm_level_8 INTEGER DEFAULT 0, "
                + "can_bypass_zones INTEGER DEFAULT 0, "
                + "can_edit_user_creds INTEGER DEFAULT 0, "
                + "is_dealer INTEGER DEFAULT 0, "
                + "is_installer INTEGER DEFAULT 0, "
                + "is_master INTEGER DEFAULT 0, "
                + "is_system INTEGER DEFAULT 0, "
                + "password TEXT, "
                + "pin TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (api_user_id) REFERENCES "
                + "users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (user_number, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // _id is NOT NULL but not unique; rows are deduplicated by (zone_index, device_id_fkey).
        // zone_index has no default and may be NULL, and SQLite treats NULLs as distinct in a
        // UNIQUE key, so zones inserted without zone_index never collide. desired_bypassed
        // defaults to -1 while bypassed defaults to 0, so a new row never starts with the two
        // equal. device_data defaults to '{}' and tags to '[]'.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "active_level_0 INTEGER DEFAULT 0, "
                + "active_level_1 INTEGER DEFAULT 0, "
                + "active_level_2 INTEGER DEFAULT 0, "
                + "active_level_3 INTEGER DEFAULT 0, "
                + "active_level_4 INTEGER DEFAULT 0, "
                + "active_level_5 INTEGER DEFAULT 0, "
                + "active_level_6 INTEGER DEFAULT 0, "
                + "active_level_7 INTEGER DEFAULT 0, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "alarm_memory INTEGER DEFAULT 0, "
                + "alarm_report_delay_enabled INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "auto_bypass_enabled INTEGER DEFAULT 0, "
                + "bypass_allowed INTEGER DEFAULT 1, "
                + "bypassed INTEGER DEFAULT 0, "
                + "chime_close INTEGER DEFAULT 0, "
                + "chime_open INTEGER DEFAULT 0, "
                + "cross_zoning_enabled INTEGER DEFAULT 0, "
                + "desired_bypassed INTEGER DEFAULT -1, "
                + "device_type TEXT, "
                + "device_type_data INTEGER DEFAULT 0, "
                + "device_data TEXT DEFAULT '{}', "
                + "entry_delay INTEGER DEFAULT 0, "
                + "entry_delay_type TEXT, "
                + "fire_alarm_verify INTEGER DEFAULT 0, "
                + "follower_zone INTEGER DEFAULT 0, "
                + "general_trouble INTEGER DEFAULT 0, "
                + "high_temp INTEGER DEFAULT 0, "
                + "input_index INTEGER DEFAULT 0, "
                + "low_battery_detect_enabled INTEGER DEFAULT 1, "
                + "low_battery_trouble INTEGER DEFAULT 0, "
                + "low_temp INTEGER DEFAULT 0, "
                + "momentary_open INTEGER DEFAULT 0, "
                + "name TEXT COLLATE NOCASE, "
                + "nano_low_temp INTEGER DEFAULT 0, "
                + "normally_open INTEGER DEFAULT 0, "
                + "open INTEGER DEFAULT 0, "
                + "protesting INTEGER DEFAULT 0, "
                + "report_code INTEGER DEFAULT 0, "
                + "restoral_report_needed INTEGER DEFAULT 0, "
                + "sensor_eol_trouble INTEGER DEFAULT 0, "
                + "sensor_malfunction_trouble INTEGER DEFAULT 0, "
                + "supervisory_trouble INTEGER DEFAULT 0, "
                + "seq_num_out_of_sync INTEGER DEFAULT 0, "
                + "siren_type TEXT, "
                + "supervision_type TEXT, "
                + "signal_level INTEGER DEFAULT 0, "
                + "supervisory_received INTEGER DEFAULT 0, "
                + "swinger_bypass_threshold INTEGER DEFAULT 0, "
                + "tags TEXT DEFAULT '[]', "
                + "tamper INTEGER DEFAULT 0, "
                + "tamper_alarm INTEGER DEFAULT 0, "
                + "tamper_detection_enabled INTEGER DEFAULT 1, "
                + "test_button INTEGER DEFAULT 0, "
                + "zone_inactive INTEGER DEFAULT 0, "
                + "zone_source INTEGER DEFAULT 0, "
                + "zone_index INTEGER, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (zone_index, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // Has no foreign keys and is keyed by dealer_id. Inserting a dealer_id that is already
        // stored, or a null one, is skipped without an error, so refreshing a dealer's branding
        // needs an UPDATE or a delete first.
        db.execSQL("CREATE TABLE IF NOT EXISTS branding ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dealer_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "short_name TEXT COLLATE NOCASE, "
                + "long_name TEXT COLLATE NOCASE, "
                + "phone TEXT, "
                + "contact_name TEXT COLLATE NOCASE, "
                + "contact_email TEXT, "
                + "support_url TEXT, "
                + "enabled INTEGER DEFAULT 0, "
                + "splash_enabled INTEGER DEFAULT 0, "
                + "splash_bg TEXT, "
                + "image_splash INTEGER DEFAULT 0, "
                + "image_url TEXT, "
                + "logo_border TEXT, "
                + "logo_url TEXT, "
                + "keypad_logo_enabled INTEGER DEFAULT 0)");

        // Z-Wave nodes per device, unique on (_id, device_id_fkey), so the same node number may
        // appear under different devices. This composite unique key lets zwave_device_user_codes,
        // zwave_multichannel_info and lock_event_logs declare foreign keys on the pair. Without
        // it, SQLite rejects inserts into those tables with a foreign key mismatch error. Deleting
        // a node cascades to all three tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_devices ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "friendly_name TEXT COLLATE NOCASE, "
                + "basic_type TEXT, "
                + "generic_type TEXT, "
                + "specific_type TEXT, "
                + "state_data TEXT, "
                + "desired_state_data TEXT, "
                + "static_state_data TEXT, "
                + "command_data TEXT, "
                + "error_data TEXT, "
                + "tags TEXT DEFAULT '[]', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // Each code belongs both to a device and to one of its Z-Wave nodes. The second foreign
        // key pairs zwave_node_id_fkey with device_id_fkey, so the node must exist under that same
        // device. There is one row per (node, device, user_id), and a repeat is ignored, so a
        // changed code or status must be written with UPDATE. user_code may be NULL while
        // user_status may not.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_device_user_codes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "user_code TEXT, "
                + "user_status TEXT NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey)"
                + " REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (zwave_node_id_fkey, device_id_fkey, user_id)"
                + " ON CONFLICT IGNORE)");

        // Sub-entries of a Z-Wave node: (node_id_fkey, device_id_fkey) must match an existing
        // zwave_devices row. _id defaults to 1, so two entries for the same node inserted without
        // _id collide and the second is ignored. _id's NOT NULL has no IGNORE clause, so an
        // explicit NULL there aborts the statement instead of being skipped.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_multichannel_info ("
                + "node_id_fkey INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id INTEGER NOT NULL DEFAULT 1, "
                + "friendly_name TEXT COLLATE NOCASE, "
                + "generic_type TEXT, "
                + "specific_type TEXT, "
                + "state_data TEXT, "
                + "desired_state_data TEXT, "
                + "static_state_data TEXT, "
                + "command_data TEXT, "
                + "error_data TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (node_id_fkey, device_id_fkey)"
                + " REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (node_id_fkey, device_id_fkey, _id)"
                + " ON CONFLICT IGNORE)");

        // The table's own _id is AUTOINCREMENT and separate from record_number. Rows hang off both
        // devices and a zwave_devices node, so deleting either removes the node's log. Every
        // column except _id and timestamp_sort is NOT NULL ON CONFLICT IGNORE, so a record missing
        // any of them is skipped without an error.
        db.execSQL("CREATE TABLE IF NOT EXISTS lock_event_logs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "record_number INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "timestamp TEXT NOT NULL ON CONFLICT IGNORE, "
                + "event_desc TEXT NOT NULL ON CONFLICT IGNORE, "
                + "timestamp_sort INTEGER DEFAULT 0, "
                + "user_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey)"
                + " REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (zwave_node_id_fkey, device_id_fkey, timestamp, record_number)"
                + " ON CONFLICT IGNORE)");

        // Unique per device on both _id and alt_id, each with IGNORE, so a scene is skipped if
        // either number is already taken on that device. scene_name is NOCASE and NOT NULL with
        // IGNORE, so a nameless scene is dropped without an error. action_ids and trigger_ids are
        // text defaulting to '[]'; no foreign key ties them to the action and trigger tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "alt_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
                + "active INTEGER DEFAULT 0, "
                + "desired_active INTEGER DEFAULT -1, "
                + "action_ids TEXT DEFAULT '[]', "
                + "trigger_ids TEXT DEFAULT '[]', "
                + "tags TEXT DEFAULT '[]', "
                + "updated INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, _id) "
                + "ON CONFLICT IGNORE "
                + "UNIQUE (device_id_fkey, alt_id) "
                + "ON CONFLICT IGNORE)");

        // Actions are keyed by (_id, device); action_type is required and action_data defaults to
        // '{}'. They reference devices only, so deleting a scene leaves its actions in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "action_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "action_data TEXT DEFAULT '{}', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // Same keying as the actions table, plus three flags that default to 0. Triggers outlive
        // the scenes whose trigger_ids list them and are removed only when their device is
        // deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "trigger_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "not_trigger INTEGER DEFAULT 0, "
                + "conditional INTEGER DEFAULT 0, "
                + "ignore_conditions INTEGER DEFAULT 0, "
                + "trigger_data TEXT DEFAULT '{}', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // device_id_fkey is nullable, and a NULL foreign key needs no parent, so a tag may exist
        // without a device and is untouched by device deletes. Names are unique per device
        // regardless of case, because tag_name is NOCASE: 'Kitchen' and 'kitchen' on one device
        // collide. NULLs are distinct in UNIQUE, so device-less tags with the same name do not
        // collide. sort defaults to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS tags ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "tag_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
                + "device_id_fkey TEXT, "
                + "tags TEXT DEFAULT '[]', "
                + "sort INTEGER DEFAULT 1, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id) ON CONFLICT IGNORE, "
                + "UNIQUE (device_id_fkey, tag_name)"
                + " ON CONFLICT IGNORE)");

        // One row per (device, event_type, event, device_type_id); a repeat is ignored. event and
        // action default to '{}', so two rows that both omit event compare equal on it. event_type
        // and device_type_id are required, and leaving either out makes the insert a silent no-op.
        // Deleting the device cascades here.
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications ("
                + "_id TEXT PRIMARY_KEY, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "push_enabled INTEGER DEFAULT 0, "
                + "event TEXT DEFAULT '{}', "
                + "desired_event TEXT, "
                + "event_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "action TEXT DEFAULT '{}', "
                + "is_new INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE "
                + "UNIQUE (device_id_fkey, event_type, "
                + "event, device_type_id) ON CONFLICT IGNORE)");

        // Created before mac_devices. SQLite allows this because a foreign key's parent table is
        // only looked up when rows are written. _id INTEGER PRIMARY KEY without AUTOINCREMENT
        // aliases the rowid, so ids of deleted rows can be reused. macAddress_fkey may be NULL;
        // when set, it must match a mac_devices.macAddress, and deleting that MAC deletes its
        // addresses.
        db.execSQL("CREATE TABLE IF NOT EXISTS ip_devices ("
                + "_id INTEGER PRIMARY KEY, "
                + "ipAddress TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "macAddress_fkey TEXT COLLATE NOCASE, "
                + "reachable INTEGER DEFAULT 0, "
                + "FOREIGN KEY (macAddress_fkey) REFERENCES "
                + "mac_devices (macAddress) ON DELETE CASCADE)");

        // Keyed by macAddress, unique and NOCASE, so 'AA:BB' and 'aa:bb' count as the same device
        // and the second insert is ignored. This unique key is also what the ip_devices foreign
        // key needs as its parent. services defaults to '[]' and lastSeen to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS mac_devices ("
                + "_id INTEGER PRIMARY KEY, "
                + "macAddress TEXT COLLATE NOCASE NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "name TEXT COLLATE NOCASE, "
                + "description TEXT COLLATE NOCASE, "
                + "lastSeen INTEGER DEFAULT 0, "
                + "location TEXT COLLATE NOCASE, "
                + "manufacturer TEXT COLLATE NOCASE, "
                + "services TEXT DEFAULT '[]')");
    }

    // Applies each schema step in turn, from the stored version up to the current one.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each if matches at most once and raises oldVersion, so control falls through to the next
        // step. For example, a stored version of 58 runs 58->59, 59->60 and 60->61 in that order.
        // newVersion is never read, because the chain always ends at 61. The steps run inside the
        // helper's transaction, so a step that throws rolls back every step already run and leaves
        // the stored version unchanged for the next open.
        if(oldVersion == 1) { upgradeFrom1to2(db); ++oldVersion; }
        if(oldVersion == 2) { upgradeFrom2to3(db); ++oldVersion; }
        // The 3->4 step edits rows instead of rebuilding tables. Its queries throw if users,
        // locations or device_names is missing, and that aborts the whole upgrade.
        if(oldVersion == 3) { upgradeFrom3to4(db); ++oldVersion; }
        if(oldVersion == 4) { upgradeFrom4to5(db); ++oldVersion; }
        if(oldVersion == 5) { upgradeFrom5to6(db); ++oldVersion; }
        if(oldVersion == 6) { upgradeFrom6to7(db); ++oldVersion; }
        if(oldVersion == 7) { upgradeFrom7to8(db); ++oldVersion; }
        // 8->9 carries user names across its users rebuild, but 9->10 and 10->11 follow straight
        // after and drop users again.
        if(oldVersion == 8) { upgradeFrom8to9(db); ++oldVersion; }
        if(oldVersion == 9) { upgradeFrom9to10(db); ++oldVersion; }
        // 10->11 is the last step that rebuilds users; from then on the table is only altered, by
        // 60->61.
        if(oldVersion == 10) { upgradeFrom10to11(db); ++oldVersion; }
        if(oldVersion == 11) { upgradeFrom11to12(db); ++oldVersion; }
        if(oldVersion == 12) { upgradeFrom12to13(db); ++oldVersion; }
        if(oldVersion == 13) { upgradeFrom13to14(db); ++oldVersion; }
        if(oldVersion == 14) { upgradeFrom14to15(db); ++oldVersion; }
        if(oldVersion == 15) { upgradeFrom15to16(db); ++oldVersion; }
        if(oldVersion == 16) { upgradeFrom16to17(db); ++oldVersion; }
        if(oldVersion == 17) { upgradeFrom17to18(db); ++oldVersion; }
        if(oldVersion == 18) { upgradeFrom18to19(db); ++oldVersion; }
        if(oldVersion == 19) { upgradeFrom19to20(db); ++oldVersion; }
        if(oldVersion == 20) { upgradeFrom20to21(db); ++oldVersion; }
        if(oldVersion == 21) { upgradeFrom21to22(db); ++oldVersion; }
        if(oldVersion == 22) { upgradeFrom22to23(db); ++oldVersion; }
        if(oldVersion == 23) { upgradeFrom23to24(db); ++oldVersion; }
        if(oldVersion == 24) { upgradeFrom24to25(db); ++oldVersion; }
        if(oldVersion == 25) { upgradeFrom25to26(db); ++oldVersion; }
        if(oldVersion == 26) { upgradeFrom26to27(db); ++oldVersion; }
        if(oldVersion == 27) { upgradeFrom27to28(db); ++oldVersion; }
        // 28->29 has no statements; the branch is there so the version still advances past 28.
        if(oldVersion == 28) { upgradeFrom28to29(db); ++oldVersion; }
        if(oldVersion == 29) { upgradeFrom29to30(db); ++oldVersion; }
        if(oldVersion == 30) { upgradeFrom30to31(db); ++oldVersion; }
        if(oldVersion == 31) { upgradeFrom31to32(db); ++oldVersion; }
        if(oldVersion == 32) { upgradeFrom32to33(db); ++oldVersion; }
        if(oldVersion == 33) { upgradeFrom33to34(db); ++oldVersion; }
        if(oldVersion == 34) { upgradeFrom34to35(db); ++oldVersion; }
        if(oldVersion == 35) { upgradeFrom35to36(db); ++oldVersion; }
        if(oldVersion == 36) { upgradeFrom36to37(db); ++oldVersion; }
        if(oldVersion == 37) { upgradeFrom37to38(db); ++oldVersion; }
        if(oldVersion == 38) { upgradeFrom38to39(db); ++oldVersion; }
        if(oldVersion == 39) { upgradeFrom39to40(db); ++oldVersion; }
        if(oldVersion == 40) { upgradeFrom40to41(db); ++oldVersion; }
        // From here through 43->44, notifications is created once and then rebuilt twice.
        if(oldVersion == 41) { upgradeFrom41to42(db); ++oldVersion; }
        if(oldVersion == 42) { upgradeFrom42to43(db); ++oldVersion; }
        if(oldVersion == 43) { upgradeFrom43to44(db); ++oldVersion; }
        if(oldVersion == 44) { upgradeFrom44to45(db); ++oldVersion; }
        if(oldVersion == 45) { upgradeFrom45to46(db); ++oldVersion; }
        if(oldVersion == 46) { upgradeFrom46to47(db); ++oldVersion; }
        if(oldVersion == 47) { upgradeFrom47to48(db); ++oldVersion; }
        if(oldVersion == 48) { upgradeFrom48to49(db); ++oldVersion; }
        if(oldVersion == 49) { upgradeFrom49to50(db); ++oldVersion; }
        if(oldVersion == 50) { upgradeFrom50to51(db); ++oldVersion; }
        if(oldVersion == 51) { upgradeFrom51to52(db); ++oldVersion; }
        if(oldVersion == 52) { upgradeFrom52to53(db); ++oldVersion; }
        if(oldVersion == 53) { upgradeFrom53to54(db); ++oldVersion; }
        if(oldVersion == 54) { upgradeFrom54to55(db); ++oldVersion; }
        if(oldVersion == 55) { upgradeFrom55to56(db); ++oldVersion; }
        if(oldVersion == 56) { upgradeFrom56to57(db); ++oldVersion; }
        if(oldVersion == 57) { upgradeFrom57to58(db); ++oldVersion; }
        if(oldVersion == 58) { upgradeFrom58to59(db); ++oldVersion; }
        // 59->60 and 60->61 check for each column before adding it, so they do not fail on a table
        // that already has the column.
        if(oldVersion == 59) { upgradeFrom59to60(db); ++oldVersion; }
        // No increment after the last step, because nothing below reads oldVersion. A future step
        // needs ++oldVersion here and a new if after this one.
        if(oldVersion == 60) { upgradeFrom60to61(db); }

    }

    /**
     * Replaces zwave_devices wholesale, so every stored Z-Wave node is discarded. With enforcement
     * on, the DROP first deletes the rows, and ON DELETE CASCADE removes matching rows in any
     * table that references zwave_devices before the table itself goes.
     */
    private void upgradeFrom1to2(SQLiteDatabase database) {
        String zwaveDeviceTableSql;

        // IF EXISTS lets the step succeed on a file that never had the table. No rows are copied
        // out, so the table created next starts empty.
        database.execSQL("DROP TABLE IF EXISTS zwave_devices");
        // Declares UNIQUE (_id, device_id_fkey): node numbers may repeat across devices but not
        // within one. This pair is the parent key that the later composite foreign keys from
        // multichannel info, user codes and lock logs point at.
        zwaveDeviceTableSql = "CREATE TABLE IF NOT EXISTS zwave_devices ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "friendly_name TEXT COLLATE NOCASE, "
                + "basic_type TEXT, "
                + "generic_type TEXT, "
                + "specific_type TEXT, "
                + "state_data TEXT, "
                + "desired_state_data TEXT, "
                + "static_state_data TEXT, "
                + "command_data TEXT, "
                + "error_data TEXT, "
                + "tags TEXT DEFAULT '[]', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)";
        // Because the DROP has just run, IF NOT EXISTS always creates the table here from the
        // statement built above.
        database.execSQL(zwaveDeviceTableSql);
    }

    /*
     * Upgrades databases from version 2 to version 3
     */
    private void upgradeFrom2to3(SQLiteDatabase db) {
        // Every stored zone is discarded. No table declares a foreign key to helix_zones, so
        // nothing else cascades.
        db.execSQL("DROP TABLE IF EXISTS helix_zones");

        // Zones are deduplicated on (zone_index, device_id_fkey) with IGNORE. zone_index has no
        // default, and rows whose zone_index is NULL never collide, because SQLite treats NULLs as
        // distinct in a UNIQUE key.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones (_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, active_level_0 INTEGER DEFAULT 0, active_level_1 INTEGER DEFAULT 0, active_level_2 INTEGER DEFAULT 0, active_level_3 INTEGER DEFAULT 0, active_level_4 INTEGER DEFAULT 0, active_level_5 INTEGER DEFAULT 0, active_level_6 INTEGER DEFAULT 0, active_level_7 INTEGER DEFAULT 0, ac_fail INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, alarm_memory INTEGER DEFAULT 0, alarm_report_delay_enabled INTEGER DEFAULT 0, alarm_type TEXT, auto_bypass_enabled INTEGER DEFAULT 0, bypass_allowed INTEGER DEFAULT 1, bypassed INTEGER DEFAULT 0, chime_close INTEGER DEFAULT 0, chime_open INTEGER DEFAULT 0, cross_zoning_enabled INTEGER DEFAULT 0, desired_bypassed INTEGER DEFAULT -1, device_type TEXT, device_type_data INTEGER DEFAULT 0, device_data TEXT DEFAULT '{}', entry_delay INTEGER DEFAULT 0, entry_delay_type TEXT, fire_alarm_verify INTEGER DEFAULT 0, follower_zone INTEGER DEFAULT 0, general_trouble INTEGER DEFAULT 0, high_temp INTEGER DEFAULT 0, input_index INTEGER DEFAULT 0, low_battery_detect_enabled INTEGER DEFAULT 1, low_battery_trouble INTEGER DEFAULT 0, low_temp INTEGER DEFAULT 0, momentary_open INTEGER DEFAULT 0, name TEXT COLLATE NOCASE, nano_low_temp INTEGER DEFAULT 0, normally_open INTEGER DEFAULT 0, open INTEGER DEFAULT 0, protesting INTEGER DEFAULT 0, report_code INTEGER DEFAULT 0, restoral_report_needed INTEGER DEFAULT 0, sensor_eol_trouble INTEGER DEFAULT 0, sensor_malfunction_trouble INTEGER DEFAULT 0, supervisory_trouble INTEGER DEFAULT 0, seq_num_out_of_sync INTEGER DEFAULT 0, siren_type TEXT, supervision_type TEXT, signal_level INTEGER DEFAULT 0, supervisory_received INTEGER DEFAULT 0, swinger_bypass_threshold INTEGER DEFAULT 0, tags TEXT DEFAULT '[]', tamper INTEGER DEFAULT 0, tamper_alarm INTEGER DEFAULT 0, tamper_detection_enabled INTEGER DEFAULT 1, test_button INTEGER DEFAULT 0, zone_inactive INTEGER DEFAULT 0, zone_source INTEGER DEFAULT 0, zone_index INTEGER, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (zone_index, device_id_fkey) ON CONFLICT IGNORE)");
    }

	/**
	 * Keeps rows instead of rebuilding. For users, locations and device_names it finds values that
	 * have a capitalization-only twin, deletes those values, then lowercases every remaining
	 * value. Example for users, when user compares case-sensitively, with rows 'Bob' and 'bob':
	 * A='Bob', B='bob' passes all three tests and 'Bob' is selected. A='bob', B='Bob' fails
	 * LOWER(B) != A, so only 'Bob' is deleted and 'bob' passes through the lowercasing unchanged.
	 */
	private void upgradeFrom3to4(SQLiteDatabase db)
	{
		// Temporarily disable referential integrity checks
		db.execSQL("PRAGMA foreign_keys = 'OFF'");

		// Find users which differ only in capitalization
		Cursor nameCursor = db.query("users AS A LEFT JOIN users AS B ON A.user LIKE B.user",
				new String[]{"DISTINCT A.user AS user"}, "A.user != B.user AND LOWER (B.user) != A.user",
				null, null, null, null);
		// The self-join is passed as the table argument, which SQLiteDatabase.query places after
		// FROM, so the aliases A and B work in the selection. The null check only guards the
		// cursor; an empty result is handled by moveToFirst below.
		if (nameCursor != null)
		{
			// False when no user name has a case-only twin; then nothing is deleted and the cursor
			// is just closed.
			if (nameCursor.moveToFirst())
			{
				// do-while because moveToFirst has already placed the cursor on the first row; a
				// plain while on moveToNext would skip that row.
				do
				{
					// Deletes every users row whose user equals the selected value under the
					// column's own comparison, so all copies of that spelling go at once.
					// getColumnIndex finds the 'user' alias given in the projection.
					db.delete("users", "user = ?", new String[]{nameCursor.getString(nameCursor
							.getColumnIndex("user"))});
				} while (nameCursor.moveToNext());
			}
			// Closed before nameCursor is reassigned to the locations query, so the first cursor
			// is released before the second is opened.
			nameCursor.close();
		}

		// Find locations which differ only in capitalization
		nameCursor = db.query("locations AS A LEFT JOIN locations AS B ON A.user_fkey LIKE B.user_fkey", new String[]{"DISTINCT A.user_fkey AS user_fkey"},
				"A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey", null, null, null, null);
		// Same pattern for locations, keyed on user_fkey. The query collects values that
		// LIKE-match another row but differ from it and from its lowercase form.
		if (nameCursor != null)
		{
			if (nameCursor.moveToFirst())
			{
				do
				{
					// Removes all locations rows with the selected user_fkey spelling. Rows that
					// hold the all-lowercase twin are not selected and stay for the UPDATE below.
					db.delete("locations", "user_fkey = ?", new String[]{nameCursor.getString(nameCursor
							.getColumnIndex("user_fkey"))});
				} while (nameCursor.moveToNext());
			}
			nameCursor.close();
		}

		// Find device names which differ only in capitalization
		nameCursor = db.query("device_names AS A LEFT JOIN device_names AS B ON A.user_fkey LIKE B.user_fkey", new String[]{"DISTINCT A.user_fkey AS user_fkey"},
				"A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey", null, null, null, null);
		// Third pass, over device_names and again on user_fkey, the column the first UPDATE below
		// lowercases.
		if (nameCursor != null)
		{
			if (nameCursor.moveToFirst())
			{
				do
				{
					// Deletes the device_names rows with the non-lowercase spelling, leaving at
					// most the lowercase twin for the UPDATE.
					db.delete("device_names", "user_fkey = ?", new String[]{nameCursor.getString
							(nameCursor.getColumnIndex("user_fkey"))});
				} while (nameCursor.moveToNext());
			}
			nameCursor.close();
		}

		// Convert case of names in 'device_names', 'locations' and 'users' tables
		try
		{
			db.execSQL("UPDATE device_names SET user_fkey = LOWER(user_fkey)");
			// Lowercases locations.user_fkey so its values match the lowercased device_names
			// values above.
			db.execSQL("UPDATE locations SET user_fkey = LOWER(user_fkey)");
			// Lowercases users.user last. In the 'Bob'/'bob' example, the deletes above have
			// already removed 'Bob', so this update does not turn any row into a second copy of
			// another.
			db.execSQL("UPDATE users SET user = LOWER(user)");
		} catch (Exception ex)
		{
			/* Ignore the error */
		} finally
		{
			// Re-enable referential integrity checks
			db.execSQL("PRAGMA foreign_keys = 'ON'");
		}
	}

    /**
     * Only helixes loses rows here. The three scene CREATE statements use IF NOT EXISTS with no
     * DROP, so a table of the same name already present stays as it is.
     */
    private void upgradeFrom4to5(SQLiteDatabase db) {
        // Rebuild the helixes table and add the scene, scene action and scene trigger tables
        db.execSQL("DROP TABLE IF EXISTS helixes");
        // helixes has no dependent tables, so this drop cascades nowhere. Dropping a table also
        // deletes its sqlite_sequence entry, so AUTOINCREMENT _id values in the new table start
        // again from 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, onboard_ethernet_trouble INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, arming_protest INTEGER DEFAULT 0, enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', siren_trouble INTEGER DEFAULT 0, trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, buss_type TEXT, config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, status_pending INTEGER DEFAULT 0, sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
        // The scene tables written here last only one step: upgradeFrom5to6 drops and recreates
        // all three right after. A file coming from version 4 or below ends with 5->6's
        // definitions.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes (_id INTEGER NOT NULL ON CONFLICT IGNORE, alt_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, active INTEGER DEFAULT 0, desired_active INTEGER DEFAULT -1, action_ids TEXT DEFAULT '[]', trigger_ids TEXT DEFAULT '[]', tags TEXT DEFAULT '[]', updated INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions (_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, action_type TEXT NOT NULL ON CONFLICT IGNORE, action_data TEXT DEFAULT '{}', FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers (_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, trigger_type TEXT NOT NULL ON CONFLICT IGNORE, not_trigger INTEGER DEFAULT 0, conditional INTEGER DEFAULT 0, ignore_conditions INTEGER DEFAULT 0, trigger_data TEXT DEFAULT '{}', FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)");
    }

    /**
     * Rebuilds the three scene tables and zwave_devices, discarding their rows. The scene tables
     * reference only devices and nothing references them, so their drops cascade nowhere. The
     * zwave_devices drop cascades into any table that holds a foreign key to it.
     */
    private void upgradeFrom5to6(SQLiteDatabase db) {
        // The three drops can run in any order because none of the scene tables references
        // another; action_ids and trigger_ids are plain text, not foreign keys.
        db.execSQL("DROP TABLE IF EXISTS helix_scenes");
        db.execSQL("DROP TABLE IF EXISTS helix_scene_actions");
        db.execSQL("DROP TABLE IF EXISTS helix_scene_triggers");

        // Recreated with two per-device unique keys, on _id and on alt_id, both with IGNORE. A
        // scene whose number of either kind is already used on that device is skipped without an
        // error.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "alt_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
                + "active INTEGER DEFAULT 0, "
                + "desired_active INTEGER DEFAULT -1, "
                + "action_ids TEXT DEFAULT '[]', "
                + "trigger_ids TEXT DEFAULT '[]', "
                + "tags TEXT DEFAULT '[]', "
                + "updated INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE "
                + "UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "action_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "action_data TEXT DEFAULT '{}', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "trigger_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "not_trigger INTEGER DEFAULT 0, "
                + "conditional INTEGER DEFAULT 0, "
                + "ignore_conditions INTEGER DEFAULT 0, "
                + "trigger_data TEXT DEFAULT '{}', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE"
                + ")");

        // Second rebuild of zwave_devices in the chain after upgradeFrom1to2, so nodes stored at
        // versions 2 through 5 are lost here.
        db.execSQL("DROP TABLE IF EXISTS zwave_devices");

        // The recreated table keeps UNIQUE (_id, device_id_fkey). The composite foreign keys added
        // in upgradeFrom13to14, upgradeFrom33to34 and upgradeFrom34to35 need this pair as their
        // parent key.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_devices ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "friendly_name TEXT COLLATE NOCASE, "
                + "basic_type TEXT, "
                + "generic_type TEXT, "
                + "specific_type TEXT, "
                + "state_data TEXT, "
                + "desired_state_data TEXT, "
                + "static_state_data TEXT, "
                + "command_data TEXT, "
                + "error_data TEXT, "
                + "tags TEXT DEFAULT '[]', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE"
                + ")");
    }

    /**
     * Rebuilds helixes only, discarding the per-device status rows. No table references helixes,
     * so the drop touches nothing else. A file coming from 6 or below rebuilds it again in each of
     * the next two steps.
     */
    private void upgradeFrom6to7(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helixes");

        // device_id_fkey is NOT NULL and UNIQUE, each with IGNORE, which keeps the table at one
        // row per device: a second insert for a device is skipped, not merged.
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE"
                + ")");
    }

    /**
     * Another helixes-only rebuild. The table starts empty after the DROP, so only the column list
     * written here carries forward, not any data.
     */
    private void upgradeFrom7to8(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helixes");

        // The concatenated CREATE has blank lines between its pieces. Java joins the pieces into
        // one string, so the blank lines have no effect on the SQL.
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "ac_failure INTEGER DEFAULT 0, " +
                "low_battery INTEGER DEFAULT 0, " +
                "in_comm_delay INTEGER DEFAULT 0, " +
                "server_comm_fail INTEGER DEFAULT 0, " +
                "cs_comm_fail INTEGER DEFAULT 0, " +
                "onboard_ethernet_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_1_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_2_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_3_trouble INTEGER DEFAULT 0, " +
                "local_security_app_device_trouble INTEGER DEFAULT 0, " +
                "in_entry_delay INTEGER DEFAULT 0, " +
                "in_exit_delay INTEGER DEFAULT 0, " +
                "alarm_type TEXT, " +
                "alarm_type_memory TEXT, " +
                "fire_trouble INTEGER DEFAULT 0, " +
                "firmware_version TEXT, " +
                "firmware_updating INTEGER DEFAULT 0, " +
                "alarm_panel_cover_tamper INTEGER DEFAULT 0, " +
                "alarm_panel_wall_tamper INTEGER DEFAULT 0, " +
                "open_zones INTEGER DEFAULT 0, " +
                "bypassed_zones INTEGER DEFAULT 0, " +
                "low_battery_zones INTEGER DEFAULT 0, " +
                "supervisory_zones INTEGER DEFAULT 0, " +
                "tamper_zones INTEGER DEFAULT 0, " +
                "arming_protest INTEGER DEFAULT 0, " +
                "enroll_mode_active INTEGER DEFAULT 0, " +
                "delay_timer INTEGER DEFAULT 0, " +
                "arming_level INTEGER DEFAULT 1, " +
                "arming_level_names TEXT DEFAULT '[]', " +
                "arming_level_options TEXT DEFAULT '[]', " +
                "siren_trouble INTEGER DEFAULT 0, " +
                "trouble_beeps_active INTEGER DEFAULT 0, " +
                "chime_mode_enabled INTEGER DEFAULT 0, " +
                "arming_silent INTEGER DEFAULT 0, " +
                "arming_no_delay INTEGER DEFAULT 0, " +
                "ble_enroll_enabled INTEGER DEFAULT 0, " +
                "keyfob_trouble INTEGER DEFAULT 0, " +
                "pinpad_trouble INTEGER DEFAULT 0, " +
                "keypad_tamper INTEGER DEFAULT 0, " +
                "keypad_lockout INTEGER DEFAULT 0, " +
                "helipad_trouble INTEGER DEFAULT 0, "+
                "trouble_zones  INTEGER DEFAULT 0, " +
                "alarm_report_aborted INTEGER DEFAULT 0, " +
                "alarm_report_canceled INTEGER DEFAULT 0, " +
                "receiver_jam INTEGER DEFAULT 0, " +
                "battery_missing INTEGER DEFAULT 0, " +
                "buss_type TEXT, " +
                "config_data_version INTEGER DEFAULT 0, " +
                "status_version INTEGER DEFAULT 0, " +

                "highest_index_fob INTEGER DEFAULT 0, " +
                "highest_index_scene INTEGER DEFAULT 0, " +
                "highest_index_scene_action INTEGER DEFAULT 0, " +
                "highest_index_scene_trigger INTEGER DEFAULT 0, " +
                "highest_index_mob_dev INTEGER DEFAULT 0, " +
                "highest_index_pinger INTEGER DEFAULT 0, " +
                "highest_index_pinpad INTEGER DEFAULT 0, " +
                "highest_index_user INTEGER DEFAULT 0, " +
                "highest_index_zone INTEGER DEFAULT 0, " +
                "highest_index_zwave_name INTEGER DEFAULT 0, " +
                "highest_index_siren INTEGER DEFAULT 0, " +
                "max_code_length INTEGER DEFAULT 0, " +
                "max_users INTEGER DEFAULT 0, " +
                "max_zones INTEGER DEFAULT 0, " +
                "zone_alarm INTEGER DEFAULT 0, " +
                "zwave_installed INTEGER DEFAULT 0, " +

                "latitude REAL DEFAULT 0, " +
                "longitude REAL DEFAULT 0, " +
                "timezone_offset INTEGER DEFAULT 0, " +
                "dst_enabled INTEGER DEFAULT 0, " +

                "zwave_node_id INTEGER DEFAULT 0, " +
                "zwave_no_nodes INTEGER DEFAULT 0, " +
                "zwave_other_work INTEGER DEFAULT 0, " +
                "zwave_primary INTEGER DEFAULT 0, " +
                "s2_dsk TEXT DEFAULT '[]', " +
                "zwave_seondary INTEGER DEFAULT 0, " +
                "zwave_suc INTEGER DEFAULT 0, " +
                "zwave_suc_id INTEGER DEFAULT 0, " +
                "zwave_suc_present INTEGER DEFAULT 0, " +


                "alarm INTEGER DEFAULT 0, " +
                "arm_fail_reason TEXT, " +
                "menu_mode INTEGER DEFAULT 0, " +
                "program_mode INTEGER DEFAULT 0, " +
                "prov_alarm INTEGER DEFAULT 0, " +
                "ready_to_arm INTEGER DEFAULT 0, " +
                "status_pending INTEGER DEFAULT 0, " +

                "sub_panel_type TEXT, " +
                "duress_pin TEXT, " +
                "sys_master_code INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /**
     * Does four things in this order. It rebuilds helixes, rebuilds users keeping only trimmed,
     * lowercased names, switches foreign keys back on, and adds five tables (mobile devices, pin
     * pads, key fobs, helix_users, device_users) with CREATE IF NOT EXISTS. The names have to be
     * read before the DROP because nothing else copies the old rows. Every other users column,
     * api_id included, comes back as its default or NULL.
     */
    private void upgradeFrom8to9(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helixes");

        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "ac_failure INTEGER DEFAULT 0, " +
                "low_battery INTEGER DEFAULT 0, " +
                "in_comm_delay INTEGER DEFAULT 0, " +
                "server_comm_fail INTEGER DEFAULT 0, " +
                "cs_comm_fail INTEGER DEFAULT 0, " +
                "onboard_ethernet_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_1_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_2_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_3_trouble INTEGER DEFAULT 0, " +
                "local_security_app_device_trouble INTEGER DEFAULT 0, " +
                "in_entry_delay INTEGER DEFAULT 0, " +
                "in_exit_delay INTEGER DEFAULT 0, " +
                "alarm_type TEXT, " +
                "alarm_type_memory TEXT, " +
                "fire_trouble INTEGER DEFAULT 0, " +
                "firmware_version TEXT, " +
                "firmware_updating INTEGER DEFAULT 0, " +
                "alarm_panel_cover_tamper INTEGER DEFAULT 0, " +
                "alarm_panel_wall_tamper INTEGER DEFAULT 0, " +
                "open_zones INTEGER DEFAULT 0, " +
                "bypassed_zones INTEGER DEFAULT 0, " +
                "low_battery_zones INTEGER DEFAULT 0, " +
                "supervisory_zones INTEGER DEFAULT 0, " +
                "tamper_zones INTEGER DEFAULT 0, " +
                "arming_protest INTEGER DEFAULT 0, " +
                "enroll_mode_active INTEGER DEFAULT 0, " +
                "delay_timer INTEGER DEFAULT 0, " +
                "arming_level INTEGER DEFAULT 1, " +
                "arming_level_names TEXT DEFAULT '[]', " +
                "arming_level_options TEXT DEFAULT '[]', " +
                "siren_trouble INTEGER DEFAULT 0, " +
                "trouble_beeps_active INTEGER DEFAULT 0, " +
                "chime_mode_enabled INTEGER DEFAULT 0, " +
                "arming_silent INTEGER DEFAULT 0, " +
                "arming_no_delay INTEGER DEFAULT 0, " +
                "ble_enroll_enabled INTEGER DEFAULT 0, " +
                "keyfob_trouble INTEGER DEFAULT 0, " +
                "pinpad_trouble INTEGER DEFAULT 0, " +
                "keypad_tamper INTEGER DEFAULT 0, " +
                "keypad_lockout INTEGER DEFAULT 0, " +
                "helipad_trouble INTEGER DEFAULT 0, "+
                "trouble_zones  INTEGER DEFAULT 0, " +
                "alarm_report_aborted INTEGER DEFAULT 0, " +
                "alarm_report_canceled INTEGER DEFAULT 0, " +
                "receiver_jam INTEGER DEFAULT 0, " +
                "battery_missing INTEGER DEFAULT 0, " +
                "buss_type TEXT, " +
                "config_data_version INTEGER DEFAULT 0, " +
                "status_version INTEGER DEFAULT 0, " +

                "highest_index_fob INTEGER DEFAULT 0, " +
                "highest_index_scene INTEGER DEFAULT 0, " +
                "highest_index_scene_action INTEGER DEFAULT 0, " +
                "highest_index_scene_trigger INTEGER DEFAULT 0, " +
                "highest_index_mob_dev INTEGER DEFAULT 0, " +
                "highest_index_pinger INTEGER DEFAULT 0, " +
                "highest_index_pinpad INTEGER DEFAULT 0, " +
                "highest_index_user INTEGER DEFAULT 0, " +
                "highest_index_zone INTEGER DEFAULT 0, " +
                "highest_index_zwave_name INTEGER DEFAULT 0, " +
                "highest_index_siren INTEGER DEFAULT 0, " +
                "max_code_length INTEGER DEFAULT 0, " +
                "max_users INTEGER DEFAULT 0, " +
                "max_zones INTEGER DEFAULT 0, " +
                "zone_alarm INTEGER DEFAULT 0, " +
                "zwave_installed INTEGER DEFAULT 0, " +

                "latitude REAL DEFAULT 0, " +
                "longitude REAL DEFAULT 0, " +
                "timezone_offset INTEGER DEFAULT 0, " +
                "dst_enabled INTEGER DEFAULT 0, " +

                "zwave_node_id INTEGER DEFAULT 0, " +
                "zwave_no_nodes INTEGER DEFAULT 0, " +
                "zwave_other_work INTEGER DEFAULT 0, " +
                "zwave_primary INTEGER DEFAULT 0, " +
                "s2_dsk TEXT DEFAULT '[]', " +
                "zwave_seondary INTEGER DEFAULT 0, " +
                "zwave_suc INTEGER DEFAULT 0, " +
                "zwave_suc_id INTEGER DEFAULT 0, " +
                "zwave_suc_present INTEGER DEFAULT 0, " +


                "alarm INTEGER DEFAULT 0, " +
                "arm_fail_reason TEXT, " +
                "menu_mode INTEGER DEFAULT 0, " +
                "program_mode INTEGER DEFAULT 0, " +
                "prov_alarm INTEGER DEFAULT 0, " +
                "ready_to_arm INTEGER DEFAULT 0, " +
                "status_pending INTEGER DEFAULT 0, " +

                "sub_panel_type TEXT, " +
                "duress_pin TEXT, " +
                "sys_master_code INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");


        // Save all the usernames before table drop to repopulate
        HashSet<String> listOfLocalUsers = new HashSet<>();
        // Reads _id and user from every users row. Collecting the names into a HashSet merges
        // names that differ only by case or surrounding spaces: ' Bob', 'BOB' and 'bob' all become
        // the single entry 'bob'.
        Cursor userCursor = db.query("users", new String[] { "_id", "user"},
                null, null, null, null, null);


        // A null cursor skips the copy; the table is still dropped and recreated, but empty.
        if (userCursor != null) {
            // An empty users table leaves the set empty, so the rebuilt table also starts with no
            // rows.
            if (userCursor.moveToFirst()) {
                do {
                    String user = userCursor.getString(userCursor.getColumnIndex("user"));
                    // TextUtils.isEmpty is true for null and for a zero-length name, so neither is
                    // carried over. A name made only of spaces passes this check and becomes an
                    // empty string after trim.
                    if (!TextUtils.isEmpty(user)) {
                        // trim runs before toLowerCase, so '  Bob ' is stored as 'bob'.
                        listOfLocalUsers.add(user.trim().toLowerCase());
                    }
                } while (userCursor.moveToNext());
            }
            // Closed once the names are held in memory, before the DROP removes the rows the
            // cursor was reading.
            userCursor.close();
        }
        // Turn off foreign key checks so dropping the table isn't blocked by a constraint
        db.execSQL("PRAGMA foreign_keys = 'OFF'");

        // Whack table
        db.execSQL("DROP TABLE IF EXISTS users");
        // The set holds distinct strings that are already lowercased. NOCASE folds only ASCII
        // letters, which toLowerCase has already lowered, so no two reinserted names collide on
        // the user key and none are dropped by its IGNORE clause.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, " +
                "api_id TEXT UNIQUE ON CONFLICT IGNORE, " +
                "first_name TEXT COLLATE NOCASE, " +
                "last_name TEXT COLLATE NOCASE, " +
                "email TEXT, " +
                "last_login TEXT, " +
                "user_type INTEGER DEFAULT 0, " +
                "user_type_alt TEXT COLLATE NOCASE, " +
                "parent_id TEXT, " +
                "cell_phone TEXT, " +
                "prime_phone TEXT, " +
                "second_phone TEXT, " +
                "street_number TEXT COLLATE NOCASE, " +
                "addr_line_1 TEXT COLLATE NOCASE, " +
                "addr_line_2 TEXT COLLATE NOCASE, " +
                "city TEXT COLLATE NOCASE, " +
                "state TEXT COLLATE NOCASE, " +
                "zip_code TEXT COLLATE NOCASE, " +
                "updated INTEGER DEFAULT 1)");

        // Put everything back
        ContentValues valuesToAdd = new ContentValues();
        // HashSet iteration order is unspecified, so the new AUTOINCREMENT _id values follow no
        // order of the old rows, and the old _id values are not kept.
        for (String userName: listOfLocalUsers) {
            valuesToAdd.put("user", userName);
            // db.insert returns -1 instead of throwing when SQLite rejects a row, so one failed
            // name stops neither the loop nor the step.
            db.insert("users", null, valuesToAdd);
            // Clears the reused ContentValues so each insert carries only the current name.
            valuesToAdd.clear();
        }
        // Turned back on before the new child tables are created, so the rest of this step and
        // every later step run with the setting that onConfigure establishes.
        db.execSQL("PRAGMA foreign_keys = 'ON'");


        //table for helix_mobile_devices
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_mobile_devices (" +
                "mob_dev_index INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, " +

                "mob_dev_name TEXT COLLATE NOCASE, " +
                "mob_dev_fw_version INTEGER DEFAULT 0, " +
                "mob_dev_hw_version INTEGER DEFAULT 0, " +
                "mob_dev_variant INTEGER DEFAULT 0, " +

                "ac_fail INTEGER DEFAULT 0, " +
                "key_tamper INTEGER DEFAULT 0, " +
                "low_batt INTEGER DEFAULT 0, " +
                "offsite_up INTEGER DEFAULT 0, " +
                "power_up INTEGER DEFAULT 0, " +
                "raw_data NUMBER, " +
                "read_sw_open INTEGER DEFAULT 0, " +
                "seq_sync INTEGER DEFAULT 0, " +
                "signal_level NUMBER, " +
                "superv_fail INTEGER DEFAULT 0, " +
                "tamper INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (mob_dev_index, device_id_fkey) ON CONFLICT IGNORE)");

        //table for helix_pin_pads
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_pin_pads (" +
                "pin_pad_index INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "pin_pad_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "ac_fail INTEGER DEFAULT 0, " +
                "low_batt INTEGER DEFAULT 0, " +
                "panel_seq_sync INTEGER DEFAULT 0, " +
                "power_up INTEGER DEFAULT 0, " +
                "receiver_sup_fail INTEGER DEFAULT 0, " +
                "signal_level NUMBER, " +
                "pin_pad_seq_sync INTEGER DEFAULT 0, " +
                "superv_fail INTEGER DEFAULT 0, " +
                "tamper INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (pin_pad_index, device_id_fkey) ON CONFLICT IGNORE)");

        //table for helix_key_fobs
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs (" +
                "fob_index INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "fob_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "ac_fail INTEGER DEFAULT 0, " +
                "low_batt INTEGER DEFAULT 0, " +
                "panel_seq_sync INTEGER DEFAULT 0, " +
                "power_up INTEGER DEFAULT 0, " +
                "receiver_sup_fail INTEGER DEFAULT 0, " +
                "signal_level NUMBER, " +
                "fob_seq_sync INTEGER DEFAULT 0, " +
                "superv_fail INTEGER DEFAULT 0, " +
                "tamper INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE, "+
                "UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE)");

        //table for helix_users
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users (" +
                "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " +
                "api_user_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "username TEXT COLLATE NOCASE, " +
                "first_name TEXT COLLATE NOCASE, " +
                "last_name TEXT COLLATE NOCASE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_number INTEGER DEFAULT -1, " +
                "fob_id_fkey INTEGER DEFAULT -1, " +
                "can_arm_level_1 INTEGER DEFAULT 0, " +
                "can_arm_level_2 INTEGER DEFAULT 0, " +
                "can_arm_level_3 INTEGER DEFAULT 0, " +
                "can_arm_level_4 INTEGER DEFAULT 0, " +
                "can_arm_level_5 INTEGER DEFAULT 0, " +
                "can_arm_level_6 INTEGER DEFAULT 0, " +
                "can_arm_level_7 INTEGER DEFAULT 0, " +
                "can_arm_level_8 INTEGER DEFAULT 0, " +
                "can_bypass_zones INTEGER DEFAULT 0, " +
                "can_edit_user_creds INTEGER DEFAULT 0, " +
                "is_dealer INTEGER DEFAULT 0, " +
                "is_installer INTEGER DEFAULT 0, " +
                "is_master INTEGER DEFAULT 0, " +
                "is_system INTEGER DEFAULT 0, " +
                "password TEXT, " +
                "pin TEXT, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, " +
                "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE)");
        //This table bridges the relationships of many users to many helixes


        db.execSQL("CREATE TABLE IF NOT EXISTS device_users (" +
                "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (user_id_fkey) REFERENCES users (api_id) ON DELETE CASCADE, " +
                "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE)");

    }

    /**
     * Drops and recreates users with nothing saved first. A file coming from version 8 or below
     * reaches this right after upgradeFrom8to9, so the names it reinserted are discarded here.
     * With foreign keys on, the DROP's implicit delete also cascades into helix_users and
     * device_users rows that reference users.api_id.
     */
    private void upgradeFrom9to10(SQLiteDatabase db) {

        // Whack table
        db.execSQL("DROP TABLE IF EXISTS users");
        // Recreated with user as NOCASE UNIQUE and api_id as UNIQUE, both with IGNORE, the same
        // pair of keys that onCreate declares.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, " +
                "api_id TEXT UNIQUE ON CONFLICT IGNORE, " +
                "first_name TEXT COLLATE NOCASE, " +
                "last_name TEXT COLLATE NOCASE, " +
                "email TEXT, " +
                "last_login TEXT, " +
                "user_type INTEGER DEFAULT 0, " +
                "user_type_alt TEXT COLLATE NOCASE, " +
                "parent_id TEXT, " +
                "cell_phone TEXT, " +
                "prime_phone TEXT, " +
                "second_phone TEXT, " +
                "street_number TEXT COLLATE NOCASE, " +
                "addr_line_1 TEXT COLLATE NOCASE, " +
                "addr_line_2 TEXT COLLATE NOCASE, " +
                "city TEXT COLLATE NOCASE, " +
                "state TEXT COLLATE NOCASE, " +
                "zip_code TEXT COLLATE NOCASE, " +
                "updated INTEGER DEFAULT 1)");

    }

    /**
     * Rebuilds helix_zones, users, device_users and helix_users, and appends devices.mac. users is
     * dropped before its two child tables, so the users DROP cascades their rows away first. The
     * child DROPs that follow then remove the tables themselves, which are recreated empty.
     */
    private void upgradeFrom10to11(SQLiteDatabase db) {
        // Second helix_zones rebuild, after upgradeFrom2to3. Stored zones are lost, and nothing
        // cascades because no table references zones.
        db.execSQL("DROP TABLE IF EXISTS helix_zones");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "active_level_0 INTEGER DEFAULT 0, "
                + "active_level_1 INTEGER DEFAULT 0, "
                + "active_level_2 INTEGER DEFAULT 0, "
                + "active_level_3 INTEGER DEFAULT 0, "
                + "active_level_4 INTEGER DEFAULT 0, "
                + "active_level_5 INTEGER DEFAULT 0, "
                + "active_level_6 INTEGER DEFAULT 0, "
                + "active_level_7 INTEGER DEFAULT 0, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "alarm_memory INTEGER DEFAULT 0, "
                + "alarm_report_delay_enabled INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "auto_bypass_enabled INTEGER DEFAULT 0, "
                + "bypass_allowed INTEGER DEFAULT 1, "
                + "bypassed INTEGER DEFAULT 0, "
                + "chime_close INTEGER DEFAULT 0, "
                + "chime_open INTEGER DEFAULT 0, "
                + "cross_zoning_enabled INTEGER DEFAULT 0, "
                + "desired_bypassed INTEGER DEFAULT -1, "
                + "device_type TEXT, "
                + "device_type_data INTEGER DEFAULT 0, "
                + "device_data TEXT DEFAULT '{}', "

                + "entry_delay INTEGER DEFAULT 0, "
                + "entry_delay_type TEXT, "
                + "fire_alarm_verify INTEGER DEFAULT 0, "
                + "follower_zone INTEGER DEFAULT 0, "
                + "general_trouble INTEGER DEFAULT 0, "
                + "high_temp INTEGER DEFAULT 0, "
                + "input_index INTEGER DEFAULT 0, "
                + "low_battery_detect_enabled INTEGER DEFAULT 1, "
                + "low_battery_trouble INTEGER DEFAULT 0, "
                + "low_temp INTEGER DEFAULT 0, "
                + "momentary_open INTEGER DEFAULT 0, "
                + "name TEXT COLLATE NOCASE, "
                + "nano_low_temp INTEGER DEFAULT 0, "
                + "normally_open INTEGER DEFAULT 0, "
                + "open INTEGER DEFAULT 0, "
                + "protesting INTEGER DEFAULT 0, "
                + "report_code INTEGER DEFAULT 0, "
                + "restoral_report_needed INTEGER DEFAULT 0, "
                + "sensor_eol_trouble INTEGER DEFAULT 0, "
                + "sensor_malfunction_trouble INTEGER DEFAULT 0, "
                + "supervisory_trouble INTEGER DEFAULT 0, "
                + "seq_num_out_of_sync INTEGER DEFAULT 0, "
                + "siren_type TEXT, "
                + "supervision_type TEXT, "
                + "signal_level INTEGER DEFAULT 0, "
                + "supervisory_received INTEGER DEFAULT 0, "
                + "swinger_bypass_threshold INTEGER DEFAULT 0, "
                + "tags TEXT DEFAULT '[]', "
                + "tamper INTEGER DEFAULT 0, "
                + "tamper_alarm INTEGER DEFAULT 0, "
                + "tamper_detection_enabled INTEGER DEFAULT 1, "
                + "test_button INTEGER DEFAULT 0, "
                + "zone_inactive INTEGER DEFAULT 0, "
                + "zone_source INTEGER DEFAULT 0, "
                + "zone_index INTEGER, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (zone_index, device_id_fkey) ON CONFLICT IGNORE)");

        // ADD COLUMN appends mac after the existing columns and sets it to NULL in every current
        // row. SQLite has no ADD COLUMN IF NOT EXISTS, so a devices table that already had mac
        // would make this throw and roll back the whole upgrade.
        db.execSQL("ALTER TABLE devices ADD COLUMN mac TEXT");

        // Third drop of users for a file coming from 8 or below; account rows written at version
        // 10 are discarded.
        db.execSQL("DROP TABLE IF EXISTS users");

        db.execSQL("CREATE TABLE IF NOT EXISTS users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
                + "api_id TEXT UNIQUE ON CONFLICT IGNORE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "email TEXT, "
                + "last_login TEXT, "
                + "user_type INTEGER DEFAULT 0, "
                + "user_type_alt TEXT COLLATE NOCASE, "
                + "parent_id TEXT, "
                + "cell_phone TEXT, "
                + "prime_phone TEXT, "
                + "second_phone TEXT, "
                + "street_number TEXT COLLATE NOCASE, "
                + "addr_line_1 TEXT COLLATE NOCASE, "
                + "addr_line_2 TEXT COLLATE NOCASE, "
                + "city TEXT COLLATE NOCASE, "
                + "state TEXT COLLATE NOCASE, "
                + "zip_code TEXT COLLATE NOCASE, "
                + "updated INTEGER DEFAULT 1)");

        // By the time this drop runs, the users drop above has already cascaded away every
        // device_users row that pointed at a users.api_id. The recreated table restores ON
        // CONFLICT REPLACE on (device_id_fkey, user_id_fkey).
        db.execSQL("DROP TABLE IF EXISTS device_users");

        db.execSQL("CREATE TABLE IF NOT EXISTS device_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "

                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (user_id_fkey) REFERENCES users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE)");

        // As with device_users, rows tied to a user are already gone through the cascade, and this
        // drop removes any that remain.
        db.execSQL("DROP TABLE IF EXISTS helix_users");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "api_user_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "username TEXT COLLATE NOCASE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_number INTEGER DEFAULT -1, "
                + "fob_id_fkey INTEGER DEFAULT -1, "
                + "can_arm_level_1 INTEGER DEFAULT 0, "
                + "can_arm_level_2 INTEGER DEFAULT 0, "
                + "can_arm_level_3 INTEGER DEFAULT 0, "
                + "can_arm_level_4 INTEGER DEFAULT 0, "
                + "can_arm_level_5 INTEGER DEFAULT 0, "
                + "can_arm_level_6 INTEGER DEFAULT 0, "
                + "can_arm_level_7 INTEGER DEFAULT 0, "
                + "can_arm_level_8 INTEGER DEFAULT 0, "
                + "can_bypass_zones INTEGER DEFAULT 0, "
                + "can_edit_user_creds INTEGER DEFAULT 0, "
                + "is_dealer INTEGER DEFAULT 0, "
                + "is_installer INTEGER DEFAULT 0, "
                + "is_master INTEGER DEFAULT 0, "
                + "is_system INTEGER DEFAULT 0, "
                + "password TEXT, "
                + "pin TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE)");
    }

    /**
     * Rebuilds helix_users and helix_key_fobs. Neither is named in another table's FOREIGN KEY
     * clause (helix_users.fob_id_fkey is a plain column), so both drops cascade nowhere.
     */
    private void upgradeFrom11to12(SQLiteDatabase db) {
        // Second helix_users rebuild in a row after upgradeFrom10to11; the table is recreated
        // empty again.
        db.execSQL("DROP TABLE IF EXISTS helix_users");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "api_user_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "username TEXT COLLATE NOCASE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_number INTEGER DEFAULT -1, "
                + "fob_id_fkey INTEGER DEFAULT -1, "
                + "can_arm_level_1 INTEGER DEFAULT 0, "
                + "can_arm_level_2 INTEGER DEFAULT 0, "
                + "can_arm_level_3 INTEGER DEFAULT 0, "
                + "can_arm_level_4 INTEGER DEFAULT 0, "
                + "can_arm_level_5 INTEGER DEFAULT 0, "
                + "can_arm_level_6 INTEGER DEFAULT 0, "
                + "can_arm_level_7 INTEGER DEFAULT 0, "
                + "can_arm_level_8 INTEGER DEFAULT 0, "
                + "can_bypass_zones INTEGER DEFAULT 0, "
                + "can_edit_user_creds INTEGER DEFAULT 0, "
                + "is_dealer INTEGER DEFAULT 0, "
                + "is_installer INTEGER DEFAULT 0, "
                + "is_master INTEGER DEFAULT 0, "
                + "is_system INTEGER DEFAULT 0, "
                + "password TEXT, "
                + "pin TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE)");

        // helix_key_fobs comes back with both per-device unique keys, on _id and on fob_index,
        // each with IGNORE.
        db.execSQL("DROP TABLE IF EXISTS helix_key_fobs");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs ("
                + "fob_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "fob_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "fob_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "

                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE, "
                + "UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE)");

    }

    /**
     * helixes rebuild. Like the other copies, the column list ends with sub_panel_type, duress_pin
     * and sys_master_code before the devices foreign key.
     */
    private void upgradeFrom12to13(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helixes");

        db.execSQL("CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "

                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "

                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "

                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)"
        );
    }

    /**
     * Adds zwave_multichannel_info without dropping anything. Its composite foreign key is checked
     * when rows are written, so inserts need a zwave_devices row with the same (_id,
     * device_id_fkey). zwave_devices has that unique pair from upgradeFrom1to2 and
     * upgradeFrom5to6.
     */
    private void upgradeFrom13to14(SQLiteDatabase db) {
        // _id defaults to 1 and is part of the unique key together with node and device, so each
        // node can hold at most one entry left at the default number.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_multichannel_info ("
                + "node_id_fkey INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id INTEGER NOT NULL DEFAULT 1, "
                + "friendly_name TEXT COLLATE NOCASE, "
                + "generic_type TEXT, "
                + "specific_type TEXT, "
                + "state_data TEXT, "
                + "desired_state_data TEXT, "
                + "static_state_data TEXT, "
                + "command_data TEXT, "
                + "error_data TEXT, "

                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (node_id_fkey, device_id_fkey) REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (node_id_fkey, device_id_fkey, _id) ON CONFLICT IGNORE)"
        );
    }

    /**
     * The broadest step. It appends devices.name and devices.accessed, rebuilds helixes,
     * helix_zones, helix_scenes and zwave_devices, adds helix_sirens and tags, and drops
     * device_names and locations. Rebuilding zwave_devices with foreign keys on cascades into
     * zwave_multichannel_info, created one step earlier, so that table is emptied even though it
     * is not dropped. An ADD COLUMN for a column devices already has would throw and roll back the
     * whole upgrade.
     */
    private void upgradeFrom14to15(SQLiteDatabase db) {
		// name is appended with no collation, so in an upgraded devices table it compares with
		// BINARY, while onCreate declares devices.name COLLATE NOCASE. An ADD COLUMN declaration
		// cannot be altered afterwards.
		db.execSQL( "ALTER TABLE devices ADD COLUMN name TEXT" );
		// Every existing device gets accessed = 0 from the DEFAULT.
		db.execSQL( "ALTER TABLE devices ADD COLUMN accessed INTEGER DEFAULT 0" );

		// helixes is rebuilt again, after upgradeFrom12to13. It has no dependents, so only status
		// rows are lost.
		db.execSQL( "DROP TABLE IF EXISTS helixes" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS helixes ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
				+ "ac_failure INTEGER DEFAULT 0, "
				+ "low_battery INTEGER DEFAULT 0, "
				+ "in_comm_delay INTEGER DEFAULT 0, "
				+ "server_comm_fail INTEGER DEFAULT 0, "
				+ "cs_comm_fail INTEGER DEFAULT 0, "
				+ "onboard_ethernet_trouble INTEGER DEFAULT 0, "
				+ "expansion_slot_1_trouble INTEGER DEFAULT 0, "
				+ "expansion_slot_2_trouble INTEGER DEFAULT 0, "
				+ "expansion_slot_3_trouble INTEGER DEFAULT 0, "
				+ "local_security_app_device_trouble INTEGER DEFAULT 0, "
				+ "in_entry_delay INTEGER DEFAULT 0, "
				+ "in_exit_delay INTEGER DEFAULT 0, "
				+ "alarm_type TEXT, "
				+ "alarm_type_memory TEXT, "
				+ "fire_trouble INTEGER DEFAULT 0, "
				+ "firmware_version TEXT, "
				+ "firmware_updating INTEGER DEFAULT 0, "
				+ "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
				+ "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
				+ "open_zones INTEGER DEFAULT 0, "
				+ "bypassed_zones INTEGER DEFAULT 0, "
				+ "low_battery_zones INTEGER DEFAULT 0, "
				+ "supervisory_zones INTEGER DEFAULT 0, "
				+ "tamper_zones INTEGER DEFAULT 0, "
				+ "arming_protest INTEGER DEFAULT 0, "
				+ "enroll_mode_active INTEGER DEFAULT 0, "
				+ "delay_timer INTEGER DEFAULT 0, "
				+ "arming_level INTEGER DEFAULT 1, "
				+ "arming_level_names TEXT DEFAULT '[]', "
				+ "arming_level_options TEXT DEFAULT '[]', "
				+ "siren_trouble INTEGER DEFAULT 0, "
				+ "trouble_beeps_active INTEGER DEFAULT 0, "
				+ "chime_mode_enabled INTEGER DEFAULT 0, "
				+ "arming_silent INTEGER DEFAULT 0, "
				+ "arming_no_delay INTEGER DEFAULT 0, "
				+ "ble_enroll_enabled INTEGER DEFAULT 0, "
				+ "keyfob_trouble INTEGER DEFAULT 0, "
				+ "pinpad_trouble INTEGER DEFAULT 0, "
				+ "keypad_tamper INTEGER DEFAULT 0, "
				+ "keypad_lockout INTEGER DEFAULT 0, "
				+ "helipad_trouble INTEGER DEFAULT 0, "
				+ "trouble_zones  INTEGER DEFAULT 0, "
				+ "alarm_report_aborted INTEGER DEFAULT 0, "
				+ "alarm_report_canceled INTEGER DEFAULT 0, "
				+ "receiver_jam INTEGER DEFAULT 0, "
				+ "battery_missing INTEGER DEFAULT 0, "
				+ "buss_type TEXT, "
				+ "config_data_version INTEGER DEFAULT 0, "
				+ "status_version INTEGER DEFAULT 0, "
				+ "highest_index_fob INTEGER DEFAULT 0, "
				+ "highest_index_scene INTEGER DEFAULT 0, "
				+ "highest_index_scene_action INTEGER DEFAULT 0, "
				+ "highest_index_scene_trigger INTEGER DEFAULT 0, "
				+ "highest_index_mob_dev INTEGER DEFAULT 0, "
				+ "highest_index_pinger INTEGER DEFAULT 0, "
				+ "highest_index_pinpad INTEGER DEFAULT 0, "
				+ "highest_index_user INTEGER DEFAULT 0, "
				+ "highest_index_zone INTEGER DEFAULT 0, "
				+ "highest_index_zwave_name INTEGER DEFAULT 0, "
				+ "highest_index_siren INTEGER DEFAULT 0, "
				+ "max_code_length INTEGER DEFAULT 0, "
				+ "max_users INTEGER DEFAULT 0, "
				+ "max_zones INTEGER DEFAULT 0, "
				+ "zone_alarm INTEGER DEFAULT 0, "
				+ "zwave_installed INTEGER DEFAULT 0, "
				+ "latitude REAL DEFAULT 0, "
				+ "longitude REAL DEFAULT 0, "
				+ "timezone_offset INTEGER DEFAULT 0, "
				+ "dst_enabled INTEGER DEFAULT 0, "
				+ "zwave_node_id INTEGER DEFAULT 0, "
				+ "zwave_no_nodes INTEGER DEFAULT 0, "
				+ "zwave_other_work INTEGER DEFAULT 0, "
				+ "zwave_primary INTEGER DEFAULT 0, "
				+ "s2_dsk TEXT DEFAULT '[]', "
				+ "zwave_seondary INTEGER DEFAULT 0, "
				+ "zwave_suc INTEGER DEFAULT 0, "
				+ "zwave_suc_id INTEGER DEFAULT 0, "
				+ "zwave_suc_present INTEGER DEFAULT 0, "
				+ "alarm INTEGER DEFAULT 0, "
				+ "arm_fail_reason TEXT, "
				+ "menu_mode INTEGER DEFAULT 0, "
				+ "program_mode INTEGER DEFAULT 0, "
				+ "prov_alarm INTEGER DEFAULT 0, "
				+ "ready_to_arm INTEGER DEFAULT 0, "
				+ "status_pending INTEGER DEFAULT 0, "
				+ "sub_panel_type TEXT, "
				+ "duress_pin TEXT, "
				+ "sys_master_code INTEGER DEFAULT 0, "
				+ "FOREIGN KEY (device_id_fkey) "
				+ "REFERENCES devices (device_id) "
				+ "ON DELETE CASCADE"
				+ ")" );

		// Third zone rebuild in the chain, after 2->3 and 10->11. The zone_index key is unchanged.
		db.execSQL( "DROP TABLE IF EXISTS helix_zones" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS helix_zones ("
				+ "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
				+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "active_level_0 INTEGER DEFAULT 0, "
				+ "active_level_1 INTEGER DEFAULT 0, "
				+ "active_level_2 INTEGER DEFAULT 0, "
				+ "active_level_3 INTEGER DEFAULT 0, "
				+ "active_level_4 INTEGER DEFAULT 0, "
				+ "active_level_5 INTEGER DEFAULT 0, "
				+ "active_level_6 INTEGER DEFAULT 0, "
				+ "active_level_7 INTEGER DEFAULT 0, "
				+ "ac_fail INTEGER DEFAULT 0, "
				+ "alarm INTEGER DEFAULT 0, "
				+ "alarm_memory INTEGER DEFAULT 0, "
				+ "alarm_report_delay_enabled INTEGER DEFAULT 0, "
				+ "alarm_type TEXT, "
				+ "auto_bypass_enabled INTEGER DEFAULT 0, "
				+ "bypass_allowed INTEGER DEFAULT 1, "
				+ "bypassed INTEGER DEFAULT 0, "
				+ "chime_close INTEGER DEFAULT 0, "
				+ "chime_open INTEGER DEFAULT 0, "
				+ "cross_zoning_enabled INTEGER DEFAULT 0, "
				+ "desired_bypassed INTEGER DEFAULT -1, "
				+ "device_type TEXT, "
				+ "device_type_data INTEGER DEFAULT 0, "
				+ "device_data TEXT DEFAULT '{}', "
				+ "entry_delay INTEGER DEFAULT 0, "
				+ "entry_delay_type TEXT, "
				+ "fire_alarm_verify INTEGER DEFAULT 0, "
				+ "follower_zone INTEGER DEFAULT 0, "
				+ "general_trouble INTEGER DEFAULT 0, "
				+ "high_temp INTEGER DEFAULT 0, "
				+ "input_index INTEGER DEFAULT 0, "
				+ "low_battery_detect_enabled INTEGER DEFAULT 1, "
				+ "low_battery_trouble INTEGER DEFAULT 0, "
				+ "low_temp INTEGER DEFAULT 0, "
				+ "momentary_open INTEGER DEFAULT 0, "
				+ "name TEXT COLLATE NOCASE, "
				+ "nano_low_temp INTEGER DEFAULT 0, "
				+ "normally_open INTEGER DEFAULT 0, "
				+ "open INTEGER DEFAULT 0, "
				+ "protesting INTEGER DEFAULT 0, "
				+ "report_code INTEGER DEFAULT 0, "
				+ "restoral_report_needed INTEGER DEFAULT 0, "
				+ "sensor_eol_trouble INTEGER DEFAULT 0, "
				+ "sensor_malfunction_trouble INTEGER DEFAULT 0, "
				+ "supervisory_trouble INTEGER DEFAULT 0, "
				+ "seq_num_out_of_sync INTEGER DEFAULT 0, "
				+ "siren_type TEXT, "
				+ "supervision_type TEXT, "
				+ "signal_level INTEGER DEFAULT 0, "
				+ "supervisory_received INTEGER DEFAULT 0, "
				+ "swinger_bypass_threshold INTEGER DEFAULT 0, "
				+ "tags TEXT DEFAULT '[]', "
				+ "tamper INTEGER DEFAULT 0, "
				+ "tamper_alarm INTEGER DEFAULT 0, "
				+ "tamper_detection_enabled INTEGER DEFAULT 1, "
				+ "test_button INTEGER DEFAULT 0, "
				+ "zone_inactive INTEGER DEFAULT 0, "
				+ "zone_source INTEGER DEFAULT 0, "
				+ "zone_index INTEGER, "
				+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) "
				+ "ON DELETE CASCADE, "
				+ "UNIQUE (zone_index, device_id_fkey) ON CONFLICT IGNORE"
				+ ")" );

		// Scenes are rebuilt again after 5->6, keeping the per-device keys on _id and alt_id.
		db.execSQL( "DROP TABLE IF EXISTS helix_scenes" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS helix_scenes ("
				+ "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
				+ "alt_id INTEGER NOT NULL ON CONFLICT IGNORE, "
				+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
				+ "active INTEGER DEFAULT 0, "
				+ "desired_active INTEGER DEFAULT -1, "
				+ "action_ids TEXT DEFAULT '[]', "
				+ "trigger_ids TEXT DEFAULT '[]', "
				+ "tags TEXT DEFAULT '[]', "
				+ "updated INTEGER DEFAULT 0, "
				+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) "
				+ "ON DELETE CASCADE, "
				+ "UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE "
				+ "UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE"
				+ ")" );

		// Dropping zwave_devices with enforcement on deletes its rows first, and the cascade
		// empties zwave_multichannel_info. The new table restores the (_id, device_id_fkey) key
		// that the multichannel foreign key needs.
		db.execSQL( "DROP TABLE IF EXISTS zwave_devices" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS zwave_devices ("
				+ "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
				+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "friendly_name TEXT COLLATE NOCASE, "
				+ "basic_type TEXT, "
				+ "generic_type TEXT, "
				+ "specific_type TEXT, "
				+ "state_data TEXT, "
				+ "desired_state_data TEXT, "
				+ "static_state_data TEXT, "
				+ "command_data TEXT, "
				+ "error_data TEXT, "
				+ "tags TEXT DEFAULT '[]', "
				+ "FOREIGN KEY (device_id_fkey) "
				+ "REFERENCES devices (device_id) "
				+ "ON DELETE CASCADE, "
				+ "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE"
				+ ")" );

		// helix_sirens is added without a DROP, so a table of that name already present would keep
		// its rows. upgradeFrom19to20 later drops and rebuilds it.
		db.execSQL( "CREATE TABLE IF NOT EXISTS helix_sirens ("
				+ "siren_index INTEGER NOT NULL ON CONFLICT IGNORE, "
				+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "_id TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "siren_type TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "ac_fail INTEGER DEFAULT 0, "
				+ "low_batt INTEGER DEFAULT 0, "
				+ "panel_seq_sync INTEGER DEFAULT 0, "
				+ "power_up INTEGER DEFAULT 0, "
				+ "receiver_sup_fail INTEGER DEFAULT 0, "
				+ "signal_level NUMBER, "
				+ "siren_seq_sync INTEGER DEFAULT 0, "
				+ "superv_fail INTEGER DEFAULT 0, "
				+ "tamper INTEGER DEFAULT 0, "
				+ "FOREIGN KEY (device_id_fkey) "
				+ "REFERENCES devices (device_id) "
				+ "ON DELETE CASCADE, "
				+ "UNIQUE (siren_index, device_id_fkey) ON CONFLICT IGNORE"
				+ ")" );

		// tags is added here. device_id_fkey is nullable and the foreign key does not check NULLs,
		// so a tag need not belong to a device.
		db.execSQL( "CREATE TABLE IF NOT EXISTS tags ("
				+ "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
				+ "tag_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
				+ "device_id_fkey TEXT, "
				+ "tags TEXT DEFAULT '[]', "
				+ "sort INTEGER DEFAULT 1, "
				+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
				+ "UNIQUE (_id) ON CONFLICT IGNORE, "
				+ "UNIQUE (device_id_fkey, tag_name) ON CONFLICT IGNORE"
				+ ")" );

		// Delete no longer valid tables
		db.execSQL( "DROP TABLE IF EXISTS device_names" );
		// device_names and locations are the two tables upgradeFrom3to4 cleaned. They are dropped
		// only after the new tables exist, and no table created in this class references them.
		db.execSQL( "DROP TABLE IF EXISTS locations" );
	}

	/**
	 * Rebuilds helixes right after 14->15 did, so a file coming from 14 or below empties it twice
	 * in a row.
	 */
	private void upgradeFrom15to16(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS helixes");
		db.execSQL( "CREATE TABLE IF NOT EXISTS helixes ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
				+ "ac_failure INTEGER DEFAULT 0, "
				+ "low_battery INTEGER DEFAULT 0, "
				+ "in_comm_delay INTEGER DEFAULT 0, "
				+ "server_comm_fail INTEGER DEFAULT 0, "
				+ "cs_comm_fail INTEGER DEFAULT 0, "
				+ "onboard_ethernet_trouble INTEGER DEFAULT 0, "
				+ "expansion_slot_1_trouble INTEGER DEFAULT 0, "
				+ "expansion_slot_2_trouble INTEGER DEFAULT 0, "
				+ "expansion_slot_3_trouble INTEGER DEFAULT 0, "
				+ "local_security_app_device_trouble INTEGER DEFAULT 0, "
				+ "in_entry_delay INTEGER DEFAULT 0, "
				+ "in_exit_delay INTEGER DEFAULT 0, "
				+ "alarm_type TEXT, "
				+ "alarm_type_memory TEXT, "
				+ "fire_trouble INTEGER DEFAULT 0, "
				+ "firmware_version TEXT, "
				+ "firmware_updating INTEGER DEFAULT 0, "
				+ "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
				+ "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
				+ "open_zones INTEGER DEFAULT 0, "
				+ "bypassed_zones INTEGER DEFAULT 0, "
				+ "low_battery_zones INTEGER DEFAULT 0, "
				+ "supervisory_zones INTEGER DEFAULT 0, "
				+ "tamper_zones INTEGER DEFAULT 0, "
				+ "arming_protest INTEGER DEFAULT 0, "
				+ "enroll_mode_active INTEGER DEFAULT 0, "
				+ "delay_timer INTEGER DEFAULT 0, "
				+ "arming_level INTEGER DEFAULT 1, "
				+ "arming_level_names TEXT DEFAULT '[]', "
				+ "arming_level_options TEXT DEFAULT '[]', "
				+ "siren_trouble INTEGER DEFAULT 0, "
				+ "trouble_beeps_active INTEGER DEFAULT 0, "
				+ "chime_mode_enabled INTEGER DEFAULT 0, "
				+ "arming_silent INTEGER DEFAULT 0, "
				+ "arming_no_delay INTEGER DEFAULT 0, "
				+ "ble_enroll_enabled INTEGER DEFAULT 0, "
				+ "keyfob_trouble INTEGER DEFAULT 0, "
				+ "pinpad_trouble INTEGER DEFAULT 0, "
				+ "keypad_tamper INTEGER DEFAULT 0, "
				+ "keypad_lockout INTEGER DEFAULT 0, "
				+ "helipad_trouble INTEGER DEFAULT 0, "
				+ "trouble_zones  INTEGER DEFAULT 0, "
				+ "alarm_report_aborted INTEGER DEFAULT 0, "
				+ "alarm_report_canceled INTEGER DEFAULT 0, "
				+ "receiver_jam INTEGER DEFAULT 0, "
				+ "battery_missing INTEGER DEFAULT 0, "
				+ "buss_type TEXT, "
				+ "config_data_version INTEGER DEFAULT 0, "
				+ "status_version INTEGER DEFAULT 0, "
				+ "highest_index_fob INTEGER DEFAULT 0, "
				+ "highest_index_scene INTEGER DEFAULT 0, "
				+ "highest_index_scene_action INTEGER DEFAULT 0, "
				+ "highest_index_scene_trigger INTEGER DEFAULT 0, "
				+ "highest_index_mob_dev INTEGER DEFAULT 0, "
				+ "highest_index_pinger INTEGER DEFAULT 0, "
				+ "highest_index_pinpad INTEGER DEFAULT 0, "
				+ "highest_index_user INTEGER DEFAULT 0, "
				+ "highest_index_zone INTEGER DEFAULT 0, "
				+ "highest_index_zwave_name INTEGER DEFAULT 0, "
				+ "highest_index_siren INTEGER DEFAULT 0, "
				+ "max_code_length INTEGER DEFAULT 0, "
				+ "max_users INTEGER DEFAULT 0, "
				+ "max_zones INTEGER DEFAULT 0, "
				+ "zone_alarm INTEGER DEFAULT 0, "
				+ "zwave_installed INTEGER DEFAULT 0, "
				+ "latitude REAL DEFAULT 0, "
				+ "longitude REAL DEFAULT 0, "
				+ "timezone_offset INTEGER DEFAULT 0, "
				+ "dst_enabled INTEGER DEFAULT 0, "
				+ "zwave_node_id INTEGER DEFAULT 0, "
				+ "zwave_no_nodes INTEGER DEFAULT 0, "
				+ "zwave_other_work INTEGER DEFAULT 0, "
				+ "zwave_primary INTEGER DEFAULT 0, "
				+ "s2_dsk TEXT DEFAULT '[]', "
				+ "zwave_seondary INTEGER DEFAULT 0, "
				+ "zwave_suc INTEGER DEFAULT 0, "
				+ "zwave_suc_id INTEGER DEFAULT 0, "
				+ "zwave_suc_present INTEGER DEFAULT 0, "
				+ "alarm INTEGER DEFAULT 0, "
				+ "arm_fail_reason TEXT, "
				+ "menu_mode INTEGER DEFAULT 0, "
				+ "program_mode INTEGER DEFAULT 0, "
				+ "prov_alarm INTEGER DEFAULT 0, "
				+ "ready_to_arm INTEGER DEFAULT 0, "
				+ "status_pending INTEGER DEFAULT 0, "
				+ "sub_panel_type TEXT, "
				+ "duress_pin TEXT, "
				+ "sys_master_code INTEGER DEFAULT 0, "
				+ "FOREIGN KEY (device_id_fkey) "
				+ "REFERENCES devices (device_id) "
				+ "ON DELETE CASCADE"
				+ ")" );
	}

	/**
	 * Another helixes-only rebuild. The table keeps its one-row-per-device key and is empty
	 * afterwards.
	 */
	private void upgradeFrom16to17( SQLiteDatabase db ) {
		db.execSQL( "DROP TABLE IF EXISTS helixes" );
        db.execSQL( "CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) "
                + "REFERENCES devices (device_id) "
                + "ON DELETE CASCADE"
                + ")" );
	}

    /**
     * helixes rebuild with the statement held in a local String first. Only the finished text
     * reaches SQLite, so this form behaves the same as an inline CREATE.
     */
    private void upgradeFrom17to18(SQLiteDatabase database) {
        String helixTableSql;

        database.execSQL("DROP TABLE IF EXISTS helixes");
        helixTableSql = "CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        database.execSQL(helixTableSql);
    }

    /**
     * Rebuilds helix_scenes alone. helix_scene_actions and helix_scene_triggers keep their rows,
     * but the scene rows that listed them in action_ids and trigger_ids are gone.
     */
    private void upgradeFrom18to19(SQLiteDatabase database) {
        String helixSceneTableSql;

        database.execSQL("DROP TABLE IF EXISTS helix_scenes");
        helixSceneTableSql = "CREATE TABLE IF NOT EXISTS helix_scenes ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "alt_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
                + "active INTEGER DEFAULT 0, "
                + "desired_active INTEGER DEFAULT -1, "
                + "action_ids TEXT DEFAULT '[]', "
                + "trigger_ids TEXT DEFAULT '[]', "
                + "tags TEXT DEFAULT '[]', "
                + "updated INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE"
                + " UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE)";
        database.execSQL(helixSceneTableSql);
    }

    /**
     * Rebuilds key fobs, mobile devices, pin pads and sirens, in that order. None of the four is
     * referenced by another table, so each drop loses only its own rows. Each table comes back
     * keyed by its per-device index with IGNORE.
     */
    private void upgradeFrom19to20(SQLiteDatabase database) {
        String helixKeyfobTableSql;
        String helixMobileDeviceTableSql;
        String helixPinPadTableSql;
        String helixSirenTableSql;

        // helix_key_fobs is rebuilt for the second time, after upgradeFrom11to12.
        database.execSQL("DROP TABLE IF EXISTS helix_key_fobs");
        helixKeyfobTableSql = "CREATE TABLE IF NOT EXISTS helix_key_fobs ("
                + "fob_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "fob_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "fob_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE, "
                + "UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE)";
        database.execSQL(helixKeyfobTableSql);

        // First rebuild of helix_mobile_devices since 8->9 added it; upgradeFrom40to41 rebuilds it
        // again later.
        database.execSQL("DROP TABLE IF EXISTS helix_mobile_devices");
        helixMobileDeviceTableSql = "CREATE TABLE IF NOT EXISTS helix_mobile_devices ("
                + "mob_dev_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "mob_dev_name TEXT COLLATE NOCASE, "
                + "mob_dev_fw_version INTEGER DEFAULT 0, "
                + "mob_dev_hw_version INTEGER DEFAULT 0, "
                + "mob_dev_variant INTEGER DEFAULT 0, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "key_tamper INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "offsite_up INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "raw_data NUMBER, "
                + "read_sw_open INTEGER DEFAULT 0, "
                + "seq_sync INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (mob_dev_index, device_id_fkey) ON CONFLICT IGNORE)";
        database.execSQL(helixMobileDeviceTableSql);

        // helix_pin_pads, added in 8->9, is rebuilt here and nowhere else in the chain.
        database.execSQL("DROP TABLE IF EXISTS helix_pin_pads");
        helixPinPadTableSql = "CREATE TABLE IF NOT EXISTS helix_pin_pads ("
                + "pin_pad_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "pin_pad_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "pin_pad_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (pin_pad_index, device_id_fkey) ON CONFLICT IGNORE)";
        database.execSQL(helixPinPadTableSql);

        // helix_sirens, added in 14->15, is rebuilt here; rows written since then are discarded.
        database.execSQL("DROP TABLE IF EXISTS helix_sirens");
        helixSirenTableSql = "CREATE TABLE IF NOT EXISTS helix_sirens ("
                + "siren_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "siren_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "siren_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (siren_index, device_id_fkey) ON CONFLICT IGNORE)";
        database.execSQL(helixSirenTableSql);
    }

    /**
     * helixes rebuild. Inserts into the new table fail the foreign key check unless a devices row
     * with that device_id exists.
     */
    private void upgradeFrom20to21(SQLiteDatabase database) {
        String helixTableSql;

        database.execSQL("DROP TABLE IF EXISTS helixes");
        helixTableSql = "CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        database.execSQL(helixTableSql);
    }

    /**
     * Rebuilds helix_scenes only, for the last time in the chain, so upgraded files keep this
     * version-22 definition from here on.
     */
    private void upgradeFrom21to22(SQLiteDatabase database) {
        String helixSceneTableSql;

        database.execSQL("DROP TABLE IF EXISTS helix_scenes");
        helixSceneTableSql = "CREATE TABLE IF NOT EXISTS helix_scenes ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "alt_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
                + "active INTEGER DEFAULT 0, "
                + "desired_active INTEGER DEFAULT -1, "
                + "action_ids TEXT DEFAULT '[]', "
                + "trigger_ids TEXT DEFAULT '[]', "
                + "tags TEXT DEFAULT '[]', "
                + "updated INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE"
                + " UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE)";
        database.execSQL(helixSceneTableSql);
    }

    /**
     * Rebuilds video_clips and cameras. Neither references the other, and nothing references
     * either, so the order of the two drops does not matter and only clip and camera rows are
     * lost.
     */
    private void upgradeFrom22to23(SQLiteDatabase database) {
        String cameraTableSql;
        String videoClipTableSql;

        // video_clips has no primary key. Its only key is (device_id_fkey, start_time) with
        // IGNORE, and start_time defaults to 0.
        database.execSQL("DROP TABLE IF EXISTS video_clips");
        videoClipTableSql = "CREATE TABLE IF NOT EXISTS video_clips ("
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "start_time INTEGER DEFAULT 0, "
                + "end_time INTEGER DEFAULT 0, "
                + "event_type TEXT, "
                + "length INTEGER DEFAULT 0, "
                + "mediumUrl TEXT, "
                + "resolution TEXT, "
                + "size INTEGER DEFAULT 0, "
                + "url TEXT NOT NULL ON CONFLICT IGNORE, "
                + "gif TEXT, "
                + "thumb TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)";
        database.execSQL(videoClipTableSql);

        // First of eleven cameras rebuilds in the chain; each one leaves the table empty.
        database.execSQL("DROP TABLE IF EXISTS cameras");
        cameraTableSql = "CREATE TABLE IF NOT EXISTS cameras ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "accountId TEXT COLLATE NOCASE, "
                + "brand TEXT COLLATE NOCASE, "
                + "channel_number INTEGER DEFAULT 0, "
                + "encrypted INTEGER DEFAULT 1, "
                + "firmware_version TEXT, "
                + "hardware_id TEXT, "
                + "key_code TEXT, "
                + "manuf TEXT COLLATE NOCASE, "
                + "microphone INTEGER DEFAULT 0, "
                + "model TEXT COLLATE NOCASE, "
                + "name TEXT COLLATE NOCASE, "
                + "online INTEGER DEFAULT 0, "
                + "auto_update INTEGER DEFAULT 0, "
                + "alarm_sound_mode INTEGER DEFAULT 0, "
                + "chime_duration INTEGER DEFAULT 5, "
                + "chime_mode INTEGER DEFAULT 0, "
                + "detect_enabled INTEGER DEFAULT 0, "
                + "detect_sensitivity INTEGER DEFAULT 0, "
                + "detect_area TEXT DEFAULT '[]', "
                + "serial_number TEXT COLLATE NOCASE, "
                + "ir_light INTEGER DEFAULT 0, "
                + "ip_address TEXT, "
                + "pir_range INTEGER DEFAULT 3, "
                + "record_mode TEXT, "
                + "sleep_mode INTEGER DEFAULT 0, "
                + "sdcard_status INTEGER DEFAULT 0, "
                + "status_light INTEGER DEFAULT 0, "
                + "supports_listen INTEGER DEFAULT 0, "
                + "supports_mirror INTEGER DEFAULT 0, "
                + "supports_ptz INTEGER DEFAULT 0, "
                + "supports_upgrade INTEGER DEFAULT 0, "
                + "supports_zoom INTEGER DEFAULT 0, "
                + "talk_capability INTEGER DEFAULT 0, "
                + "timezone_dst INTEGER DEFAULT 0, "
                + "timezone_offset TEXT, "
                + "timezone_id TEXT, "
                + "time_format INTEGER DEFAULT 0, "
                + "update_available INTEGER DEFAULT 0, "
                + "video_capability TEXT DEFAULT [], "
                + "video_level INTEGER DEFAULT 1, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        database.execSQL(cameraTableSql);
    }

    /*
     * Upgrades databases from version 23 to version 24
     */
    private void upgradeFrom23to24(SQLiteDatabase db) {
        // Second cameras rebuild. Camera rows written at version 23 are discarded, while
        // video_clips, which does not reference cameras, keeps its rows.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 24 to version 25
     */
    private void upgradeFrom24to25(SQLiteDatabase db) {
        // Third cameras rebuild, one step after the second, so a file coming from 22 or below runs
        // three in a row.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 25 to version 26
     */
    private void upgradeFrom25to26(SQLiteDatabase db) {
        // Rebuilds video_clips again, after 22->23; clips are stored from an empty table keyed by
        // device and start_time.
        db.execSQL("DROP TABLE IF EXISTS video_clips");
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (_id TEXT NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, start_time INTEGER DEFAULT 0, end_time INTEGER DEFAULT 0, event_type TEXT, length INTEGER DEFAULT 0, mediumUrl TEXT, resolution TEXT, size INTEGER DEFAULT 0, url TEXT NOT NULL ON CONFLICT IGNORE, gif TEXT, thumb TEXT, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");

        // Fourth cameras rebuild; nothing references cameras, so the drop cascades nowhere.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 26 to version 27
     */
    private void upgradeFrom26to27(SQLiteDatabase db) {
        // video_clips rebuild. A row inserted without start_time still collides with any other row
        // left at start_time 0 for the same device.
        db.execSQL("DROP TABLE IF EXISTS video_clips");
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (_id TEXT NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, start_time INTEGER DEFAULT 0, end_time INTEGER DEFAULT 0, event_type TEXT, length INTEGER DEFAULT 0, mediumUrl TEXT, resolution TEXT, size INTEGER DEFAULT 0, url TEXT NOT NULL ON CONFLICT IGNORE, gif TEXT, thumb TEXT, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");

        // Fifth cameras rebuild. Rows that omit them again get encrypted = 1 and chime_duration =
        // 5.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 27 to version 28
     */
    private void upgradeFrom27to28(SQLiteDatabase db) {
        // Existing devices get program_id 0 from the DEFAULT, the same default onCreate declares.
        // In an upgraded table the column sits after the columns already present rather than where
        // onCreate lists it.
        db.execSQL("ALTER TABLE devices ADD COLUMN program_id INTEGER DEFAULT 0");
    }

    /**
     * Has no statements. onUpgrade still calls it and moves a file at 28 on to 29 without touching
     * any table.
     */
    private void upgradeFrom28to29(SQLiteDatabase db) {

    }

    /*
     * Upgrades databases from version 29 to version 30
     */
    private void upgradeFrom29to30(SQLiteDatabase db) {
        // Fourth and last video_clips rebuild in the chain; no later step touches clips.
        db.execSQL("DROP TABLE IF EXISTS video_clips");
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (_id TEXT NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, start_time INTEGER DEFAULT 0, end_time INTEGER DEFAULT 0, event_type TEXT, length INTEGER DEFAULT 0, mediumUrl TEXT, resolution TEXT, size INTEGER DEFAULT 0, url TEXT NOT NULL ON CONFLICT IGNORE, gif TEXT, thumb TEXT, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");
    }

    /*
     * Upgrades databases from version 30 to version 31
     */
    private void upgradeFrom30to31(SQLiteDatabase db) {
        // Neither onCreate nor any step here creates igms. IF EXISTS makes this drop a no-op where
        // the table is absent and removes it where it is present.
        db.execSQL("DROP TABLE IF EXISTS igms");
        // helixes rebuild. The single-line CREATE keeps the same one-row-per-device key on
        // device_id_fkey.
        db.execSQL("DROP TABLE IF EXISTS helixes");
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, onboard_ethernet_trouble INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, arming_protest INTEGER DEFAULT 0, enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', siren_trouble INTEGER DEFAULT 0, trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, buss_type TEXT, config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, status_pending INTEGER DEFAULT 0, sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 31 to version 32
     */
    private void upgradeFrom31to32(SQLiteDatabase db) {
        // Sixth cameras rebuild, done in the same step that removes two tables.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");

        // Remove unneeded tables.
        db.execSQL("DROP TABLE IF EXISTS device_names");
        // Both tables were already dropped by upgradeFrom14to15. IF EXISTS keeps this second drop
        // harmless on files that no longer have them.
        db.execSQL("DROP TABLE IF EXISTS locations");
    }

    /**
     * Adds the branding table. Nothing is dropped first, so a branding table that already exists
     * keeps its rows and its columns.
     */
    private void upgradeFrom32to33(SQLiteDatabase db) {
        // dealer_id is NOT NULL and UNIQUE with IGNORE. Inserting branding for a dealer already
        // stored leaves the old row as it is, so changes have to be written with UPDATE.
        db.execSQL("CREATE TABLE IF NOT EXISTS branding ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dealer_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "short_name TEXT COLLATE NOCASE, "
                + "long_name TEXT COLLATE NOCASE, "
                + "phone TEXT, "
                + "contact_name TEXT COLLATE NOCASE, "
                + "contact_email TEXT, "
                + "support_url TEXT, "
                + "enabled INTEGER DEFAULT 0, "
                + "splash_enabled INTEGER DEFAULT 0, "
                + "splash_bg TEXT, "
                + "image_splash INTEGER DEFAULT 0, "
                + "image_url TEXT, "
                + "logo_border TEXT, "
                + "logo_url TEXT, "
                + "keypad_logo_enabled INTEGER DEFAULT 0)");
    }

    /**
     * Adds zwave_device_user_codes without dropping anything. Its composite foreign key relies on
     * the UNIQUE (_id, device_id_fkey) that zwave_devices already has at this version.
     */
    private void upgradeFrom33to34(SQLiteDatabase db) {
        // One row per (node, device, user_id); a repeated insert is ignored. The code first stored
        // for a slot stays until it is updated or its node or device is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_device_user_codes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "user_code TEXT, "
                + "user_status TEXT NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey)"
                + " REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (zwave_node_id_fkey, device_id_fkey, user_id)"
                + " ON CONFLICT IGNORE)");
    }

    /**
     * Adds lock_event_logs without dropping anything. Like zwave_device_user_codes, it hangs off
     * both devices and a zwave_devices node.
     */
    private void upgradeFrom34to35(SQLiteDatabase db) {
        // A log entry is deduplicated on node, device, timestamp text and record_number together,
        // so re-fetched history does not pile up. timestamp_sort is the integer column meant for
        // ordering.
        db.execSQL("CREATE TABLE IF NOT EXISTS lock_event_logs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "record_number INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "timestamp TEXT NOT NULL ON CONFLICT IGNORE, "
                + "event_desc TEXT NOT NULL ON CONFLICT IGNORE, "
                + "timestamp_sort INTEGER DEFAULT 0, "
                + "user_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey)"
                + " REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (zwave_node_id_fkey, device_id_fkey, timestamp, record_number)"
                + " ON CONFLICT IGNORE)");
    }

    /**
     * Makes no schema or data change. The version still moves to 36.
     */
    private void upgradeFrom35to36(SQLiteDatabase db) {
        // Nothing to do: the tables stay as they are.
    }

    /**
     * Makes no schema or data change. The version still moves to 37.
     */
    private void upgradeFrom36to37(SQLiteDatabase db) {
        // Nothing to do: the tables stay as they are.
    }

    /**
     * Makes no schema or data change. The version still moves to 38.
     */
    private void upgradeFrom37to38(SQLiteDatabase db) {
        // Nothing to do: the tables stay as they are.
    }

    /**
     * Makes no schema or data change. The version still moves to 39.
     */
    private void upgradeFrom38to39(SQLiteDatabase db) {
        // Nothing to do: the tables stay as they are.
    }

    /**
     * Makes no schema or data change. The version still moves to 40, where upgradeFrom40to41
     * rebuilds helix_mobile_devices.
     */
    private void upgradeFrom39to40(SQLiteDatabase db) {
        // Nothing to do: the tables stay as they are.
    }

	/**
	 * Rebuilds helix_mobile_devices a second time, after upgradeFrom19to20. No table references
	 * it, so only its own rows are lost.
	 */
	private void upgradeFrom40to41(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS helix_mobile_devices");

		// Create helix_mobile_devices table
		db.execSQL
				("CREATE TABLE IF NOT EXISTS helix_mobile_devices "
				 + "(mob_dev_index INTEGER NOT NULL ON CONFLICT IGNORE, "
				 + "mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, "
				 + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "mob_dev_name TEXT COLLATE NOCASE, "
				 + "mob_dev_fw_version INTEGER DEFAULT 0, "
				 + "mob_dev_hw_version INTEGER DEFAULT 0, "
				 + "mob_dev_variant INTEGER DEFAULT 0, "
				 + "ac_fail INTEGER DEFAULT 0, "
				 + "key_tamper INTEGER DEFAULT 0, "
				 + "low_batt INTEGER DEFAULT 0, "
				 + "offsite_up INTEGER DEFAULT 0, "
				 + "power_up INTEGER DEFAULT 0, "
				 + "raw_data NUMBER, "
				 + "read_sw_open INTEGER DEFAULT 0, "
				 + "seq_sync INTEGER DEFAULT 0, "
				 + "signal_level NUMBER, "
				 + "superv_fail INTEGER DEFAULT 0, "
				 + "tamper INTEGER DEFAULT 0, "
				 + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
				 + "UNIQUE (mob_dev_index, device_id_fkey) ON CONFLICT IGNORE)");
	}

	/**
	 * Adds notifications without a DROP, so a file that already has the table keeps it here; the
	 * next step drops whatever is present.
	 */
	private void upgradeFrom41to42(SQLiteDatabase db)
	{

		// Create notifications table
		db.execSQL
				("CREATE TABLE IF NOT EXISTS notifications "
				 + "(_id TEXT PRIMARY_KEY, "
				 + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "push_enabled INTEGER DEFAULT 0, "
				 + "event TEXT DEFAULT '{}', "
				 + "desired_event TEXT, "
				 + "event_type TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, "
				 + "action TEXT DEFAULT '{}', "
				 + "is_new INTEGER DEFAULT 0, "
				 + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE "
				 + "UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE)");
	}

	/**
	 * Rebuilds notifications right after it was added, so rows written at version 42 are
	 * discarded.
	 */
	private void upgradeFrom42to43(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS notifications");

		// Create notifications table
		db.execSQL
				("CREATE TABLE IF NOT EXISTS notifications "
				 + "(_id TEXT PRIMARY_KEY, "
				 + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "push_enabled INTEGER DEFAULT 0, "
				 + "event TEXT DEFAULT '{}', "
				 + "desired_event TEXT, "
				 + "event_type TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, "
				 + "action TEXT DEFAULT '{}', "
				 + "is_new INTEGER DEFAULT 0, "
				 + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE "
				 + "UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE)");

		return;
	}

	/**
	 * Rebuilds notifications again with the same statement as the previous step; rows stored at
	 * version 43 are lost.
	 */
	private void upgradeFrom43to44(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS notifications");

		// Create notifications table
		db.execSQL
				("CREATE TABLE IF NOT EXISTS notifications "
				 + "(_id TEXT PRIMARY_KEY, "
				 + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "push_enabled INTEGER DEFAULT 0, "
				 + "event TEXT DEFAULT '{}', "
				 + "desired_event TEXT, "
				 + "event_type TEXT NOT NULL ON CONFLICT IGNORE, "
				 + "device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, "
				 + "action TEXT DEFAULT '{}', "
				 + "is_new INTEGER DEFAULT 0, "
				 + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE "
				 + "UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE)");

		return;
	}

	/**
	 * Seventh cameras rebuild; camera rows from versions 32 to 44 are discarded.
	 */
	private void upgradeFrom44to45(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS cameras");

		// Create cameras table
		db.execSQL
				("CREATE TABLE IF NOT EXISTS cameras "
				 + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				 + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
				 + "accountId TEXT COLLATE NOCASE, "
				 + "brand TEXT COLLATE NOCASE, "
				 + "channel_number INTEGER DEFAULT 0, "
				 + "encrypted INTEGER DEFAULT 1, "
				 + "firmware_version TEXT, "
				 + "hardware_id TEXT, "
				 + "key_code TEXT, "
				 + "manuf TEXT COLLATE NOCASE, "
				 + "microphone INTEGER DEFAULT 0, "
				 + "model TEXT COLLATE NOCASE, "
				 + "name TEXT COLLATE NOCASE, "
				 + "online INTEGER DEFAULT 0, "
				 + "auto_update INTEGER DEFAULT 0, "
				 + "alarm_sound_mode INTEGER DEFAULT 0, "
				 + "chime_duration INTEGER DEFAULT 5, "
				 + "chime_mode INTEGER DEFAULT 0, "
				 + "detect_enabled INTEGER DEFAULT 0, "
				 + "detect_sensitivity INTEGER DEFAULT 0, "
				 + "detect_area TEXT DEFAULT '[]', "
				 + "serial_number TEXT COLLATE NOCASE, "
				 + "ir_light INTEGER DEFAULT 0, "
				 + "ip_address TEXT, "
				 + "pir_range INTEGER DEFAULT 3, "
				 + "record_mode TEXT, "
				 + "sleep_mode INTEGER DEFAULT 0, "
				 + "sdcard_status INTEGER DEFAULT 0, "
				 + "status_light INTEGER DEFAULT 0, "
				 + "supports_listen INTEGER DEFAULT 0, "
				 + "supports_mirror INTEGER DEFAULT 0, "
				 + "supports_ptz INTEGER DEFAULT 0, "
				 + "supports_upgrade INTEGER DEFAULT 0, "
				 + "supports_zoom INTEGER DEFAULT 0, "
				 + "talk_capability INTEGER DEFAULT 0, "
				 + "timezone_dst INTEGER DEFAULT 0, "
				 + "timezone_offset TEXT, "
				 + "timezone_id TEXT, "
				 + "time_format INTEGER DEFAULT 0, "
				 + "update_available INTEGER DEFAULT 0, "
				 + "video_capability TEXT DEFAULT [], "
				 + "video_level INTEGER DEFAULT 1, "
				 + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

	/**
	 * helixes rebuild. The tabs and plus signs only lay out the string; the SQL is one statement
	 * with the full status column list.
	 */
	private void upgradeFrom45to46(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS helixes");

		// Create Helixes table
		db.execSQL
				("CREATE TABLE IF NOT EXISTS helixes "
				 +	"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				 + 	"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
				 + 	"ac_failure INTEGER DEFAULT 0, "
 				 +	"low_battery INTEGER DEFAULT 0, "
				 + 	"in_comm_delay INTEGER DEFAULT 0, "
				 + 	"server_comm_fail INTEGER DEFAULT 0, "
				 + 	"cs_comm_fail INTEGER DEFAULT 0, "
				 + 	"onboard_ethernet_trouble INTEGER DEFAULT 0, "
				 + 	"expansion_slot_1_trouble INTEGER DEFAULT 0, "
				 + 	"expansion_slot_2_trouble INTEGER DEFAULT 0, "
				 + 	"expansion_slot_3_trouble INTEGER DEFAULT 0, "
				 + 	"local_security_app_device_trouble INTEGER DEFAULT 0, "
				 + 	"in_entry_delay INTEGER DEFAULT 0, "
				 + 	"in_exit_delay INTEGER DEFAULT 0, "
				 +  "alarm_type TEXT, "
				 +  "alarm_type_memory TEXT, "
				 + 	"fire_trouble INTEGER DEFAULT 0, "
				 +  "firmware_version TEXT, "
				 +  "firmware_updating INTEGER DEFAULT 0, "
				 + 	"alarm_panel_cover_tamper INTEGER DEFAULT 0, "
				 +	"alarm_panel_wall_tamper INTEGER DEFAULT 0, "
				 + 	"open_zones INTEGER DEFAULT 0, "
				 + 	"bypassed_zones INTEGER DEFAULT 0, "
				 + 	"low_battery_zones INTEGER DEFAULT 0, "
				 + 	"supervisory_zones INTEGER DEFAULT 0, "
				 + 	"tamper_zones INTEGER DEFAULT 0, "
				 + 	"arming_protest INTEGER DEFAULT 0, "
				 + 	"enroll_mode_active INTEGER DEFAULT 0, "
				 + 	"delay_timer INTEGER DEFAULT 0, "
				 + 	"arming_level INTEGER DEFAULT 1, "
				 + 	"arming_level_names TEXT DEFAULT '[]', "
				 + 	"arming_level_options TEXT DEFAULT '[]', "
				 + 	"siren_trouble INTEGER DEFAULT 0, "
				 + 	"trouble_beeps_active INTEGER DEFAULT 0, "
				 + 	"chime_mode_enabled INTEGER DEFAULT 0, "
				 + 	"arming_silent INTEGER DEFAULT 0, "
				 + 	"arming_no_delay INTEGER DEFAULT 0, "
				 + 	"ble_enroll_enabled INTEGER DEFAULT 0, "
				 + 	"keyfob_trouble INTEGER DEFAULT 0, "
				 + 	"pinpad_trouble INTEGER DEFAULT 0, "
				 + 	"keypad_tamper INTEGER DEFAULT 0, "
				 + 	"keypad_lockout INTEGER DEFAULT 0, "
				 + 	"helipad_trouble INTEGER DEFAULT 0, "
				 + 	"trouble_zones  INTEGER DEFAULT 0, "
				 + 	"alarm_report_aborted INTEGER DEFAULT 0, "
				 + 	"alarm_report_canceled INTEGER DEFAULT 0, "
				 + 	"receiver_jam INTEGER DEFAULT 0, "
				 + 	"battery_missing INTEGER DEFAULT 0, "
				 +  "buss_type TEXT, "
				 + 	"config_data_version INTEGER DEFAULT 0, "
				 + 	"status_version INTEGER DEFAULT 0, "
				 + 	"highest_index_fob INTEGER DEFAULT 0, "
				 + 	"highest_index_scene INTEGER DEFAULT 0, "
				 + 	"highest_index_scene_action INTEGER DEFAULT 0, "
				 + 	"highest_index_scene_trigger INTEGER DEFAULT 0, "
				 + 	"highest_index_mob_dev INTEGER DEFAULT 0, "
				 + 	"highest_index_pinger INTEGER DEFAULT 0, "
				 + 	"highest_index_pinpad INTEGER DEFAULT 0, "
				 + 	"highest_index_user INTEGER DEFAULT 0, "
				 + 	"highest_index_zone INTEGER DEFAULT 0, "
				 + 	"highest_index_zwave_name INTEGER DEFAULT 0, "
				 + 	"highest_index_siren INTEGER DEFAULT 0, "
				 + 	"max_code_length INTEGER DEFAULT 0, "
				 + 	"max_users INTEGER DEFAULT 0, "
				 + 	"max_zones INTEGER DEFAULT 0, "
				 + 	"zone_alarm INTEGER DEFAULT 0, "
				 + 	"zwave_installed INTEGER DEFAULT 0, "
				 + 	"latitude REAL DEFAULT 0, "
				 + 	"longitude REAL DEFAULT 0, "
				 + 	"timezone_offset INTEGER DEFAULT 0, "
				 + 	"dst_enabled INTEGER DEFAULT 0, "
				 + 	"zwave_node_id INTEGER DEFAULT 0, "
				 + 	"zwave_no_nodes INTEGER DEFAULT 0, "
				 + 	"zwave_other_work INTEGER DEFAULT 0, "
				 + 	"zwave_primary INTEGER DEFAULT 0, "
				 + 	"s2_dsk TEXT DEFAULT '[]', "
				 + 	"zwave_seondary INTEGER DEFAULT 0, "
				 + 	"zwave_suc INTEGER DEFAULT 0, "
				 + 	"zwave_suc_id INTEGER DEFAULT 0, "
				 + 	"zwave_suc_present INTEGER DEFAULT 0, "
				 + 	"alarm INTEGER DEFAULT 0, "
				 +  "arm_fail_reason TEXT, "
				 + 	"menu_mode INTEGER DEFAULT 0, "
				 + 	"program_mode INTEGER DEFAULT 0, "
				 +  "prov_alarm INTEGER DEFAULT 0, "
				 +  "ready_to_arm INTEGER DEFAULT 0, "
				 +  "status_pending INTEGER DEFAULT 0, "
				 +  "sub_panel_type TEXT, "
				 +  "duress_pin TEXT, "
				 +  "sys_master_code INTEGER DEFAULT 0, "
				 + 	"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

	/**
	 * Rebuilds helixes right after 45->46, so a file coming from 45 or below empties it twice in a
	 * row.
	 */
	private void upgradeFrom46to47(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// Recreate the helixes table
		db.execSQL
				("CREATE TABLE IF NOT EXISTS helixes "
						+	"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ 	"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
						+ 	"ac_failure INTEGER DEFAULT 0, "
						+	"low_battery INTEGER DEFAULT 0, "
						+ 	"in_comm_delay INTEGER DEFAULT 0, "
						+ 	"server_comm_fail INTEGER DEFAULT 0, "
						+ 	"cs_comm_fail INTEGER DEFAULT 0, "
						+ 	"onboard_ethernet_trouble INTEGER DEFAULT 0, "
						+ 	"expansion_slot_1_trouble INTEGER DEFAULT 0, "
						+ 	"expansion_slot_2_trouble INTEGER DEFAULT 0, "
						+ 	"expansion_slot_3_trouble INTEGER DEFAULT 0, "
						+ 	"local_security_app_device_trouble INTEGER DEFAULT 0, "
						+ 	"in_entry_delay INTEGER DEFAULT 0, "
						+ 	"in_exit_delay INTEGER DEFAULT 0, "
						+  "alarm_type TEXT, "
						+  "alarm_type_memory TEXT, "
						+ 	"fire_trouble INTEGER DEFAULT 0, "
						+  "firmware_version TEXT, "
						+  "firmware_updating INTEGER DEFAULT 0, "
						+ 	"alarm_panel_cover_tamper INTEGER DEFAULT 0, "
						+	"alarm_panel_wall_tamper INTEGER DEFAULT 0, "
						+ 	"open_zones INTEGER DEFAULT 0, "
						+ 	"bypassed_zones INTEGER DEFAULT 0, "
						+ 	"low_battery_zones INTEGER DEFAULT 0, "
						+ 	"supervisory_zones INTEGER DEFAULT 0, "
						+ 	"tamper_zones INTEGER DEFAULT 0, "
						+ 	"arming_protest INTEGER DEFAULT 0, "
						+ 	"enroll_mode_active INTEGER DEFAULT 0, "
						+ 	"delay_timer INTEGER DEFAULT 0, "
						+ 	"arming_level INTEGER DEFAULT 1, "
						+ 	"arming_level_names TEXT DEFAULT '[]', "
						+ 	"arming_level_options TEXT DEFAULT '[]', "
						+ 	"siren_trouble INTEGER DEFAULT 0, "
						+ 	"trouble_beeps_active INTEGER DEFAULT 0, "
						+ 	"chime_mode_enabled INTEGER DEFAULT 0, "
						+ 	"arming_silent INTEGER DEFAULT 0, "
						+ 	"arming_no_delay INTEGER DEFAULT 0, "
						+ 	"ble_enroll_enabled INTEGER DEFAULT 0, "
						+ 	"keyfob_trouble INTEGER DEFAULT 0, "
						+ 	"pinpad_trouble INTEGER DEFAULT 0, "
						+ 	"keypad_tamper INTEGER DEFAULT 0, "
						+ 	"keypad_lockout INTEGER DEFAULT 0, "
						+ 	"helipad_trouble INTEGER DEFAULT 0, "
						+ 	"trouble_zones  INTEGER DEFAULT 0, "
						+ 	"alarm_report_aborted INTEGER DEFAULT 0, "
						+ 	"alarm_report_canceled INTEGER DEFAULT 0, "
						+ 	"receiver_jam INTEGER DEFAULT 0, "
						+ 	"battery_missing INTEGER DEFAULT 0, "
						+  "buss_type TEXT, "
						+ 	"config_data_version INTEGER DEFAULT 0, "
						+ 	"status_version INTEGER DEFAULT 0, "
						+ 	"highest_index_fob INTEGER DEFAULT 0, "
						+ 	"highest_index_scene INTEGER DEFAULT 0, "
						+ 	"highest_index_scene_action INTEGER DEFAULT 0, "
						+ 	"highest_index_scene_trigger INTEGER DEFAULT 0, "
						+ 	"highest_index_mob_dev INTEGER DEFAULT 0, "
						+ 	"highest_index_pinger INTEGER DEFAULT 0, "
						+ 	"highest_index_pinpad INTEGER DEFAULT 0, "
						+ 	"highest_index_user INTEGER DEFAULT 0, "
						+ 	"highest_index_zone INTEGER DEFAULT 0, "
						+ 	"highest_index_zwave_name INTEGER DEFAULT 0, "
						+ 	"highest_index_siren INTEGER DEFAULT 0, "
						+ 	"max_code_length INTEGER DEFAULT 0, "
						+ 	"max_users INTEGER DEFAULT 0, "
						+ 	"max_zones INTEGER DEFAULT 0, "
						+ 	"zone_alarm INTEGER DEFAULT 0, "
						+ 	"zwave_installed INTEGER DEFAULT 0, "
						+ 	"latitude REAL DEFAULT 0, "
						+ 	"longitude REAL DEFAULT 0, "
						+ 	"timezone_offset INTEGER DEFAULT 0, "
						+ 	"dst_enabled INTEGER DEFAULT 0, "
						+ 	"zwave_node_id INTEGER DEFAULT 0, "
						+ 	"zwave_no_nodes INTEGER DEFAULT 0, "
						+ 	"zwave_other_work INTEGER DEFAULT 0, "
						+ 	"zwave_primary INTEGER DEFAULT 0, "
						+ 	"s2_dsk TEXT DEFAULT '[]', "
						+ 	"zwave_seondary INTEGER DEFAULT 0, "
						+ 	"zwave_suc INTEGER DEFAULT 0, "
						+ 	"zwave_suc_id INTEGER DEFAULT 0, "
						+ 	"zwave_suc_present INTEGER DEFAULT 0, "
						+ 	"alarm INTEGER DEFAULT 0, "
						+  "arm_fail_reason TEXT, "
						+ 	"menu_mode INTEGER DEFAULT 0, "
						+ 	"program_mode INTEGER DEFAULT 0, "
						+  "prov_alarm INTEGER DEFAULT 0, "
						+  "ready_to_arm INTEGER DEFAULT 0, "
						+  "status_pending INTEGER DEFAULT 0, "
						+  "sub_panel_type TEXT, "
						+  "duress_pin TEXT, "
						+  "sys_master_code INTEGER DEFAULT 0, "
						+ 	"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");

		return;
	}

	/**
	 * Last helix_users rebuild in the chain, after 10->11 and 11->12. New rows need a users row
	 * whose api_id equals api_user_id, or the foreign key check fails the insert.
	 */
	private void upgradeFrom47to48(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS helix_users");

		db.execSQL(

				"CREATE TABLE IF NOT EXISTS helix_users "
				+ "(_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
				+ "api_user_id TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "username TEXT COLLATE NOCASE, "
				+ "first_name TEXT COLLATE NOCASE, "
				+ "last_name TEXT COLLATE NOCASE, "
				+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "user_number INTEGER DEFAULT -1, "
				+ "fob_id_fkey INTEGER DEFAULT -1, "
				+ "can_arm_level_1 INTEGER DEFAULT 0, "
				+ "can_arm_level_2 INTEGER DEFAULT 0, "
				+ "can_arm_level_3 INTEGER DEFAULT 0, "
				+ "can_arm_level_4 INTEGER DEFAULT 0, "
				+ "can_arm_level_5 INTEGER DEFAULT 0, "
				+ "can_arm_level_6 INTEGER DEFAULT 0, "
				+ "can_arm_level_7 INTEGER DEFAULT 0, "
				+ "can_arm_level_8 INTEGER DEFAULT 0, "
				+ "can_bypass_zones INTEGER DEFAULT 0, "
				+ "can_edit_user_creds INTEGER DEFAULT 0, "
				+ "is_dealer INTEGER DEFAULT 0, "
				+ "is_installer INTEGER DEFAULT 0, "
				+ "is_master INTEGER DEFAULT 0, "
				+ "is_system INTEGER DEFAULT 0, "
				+ "password TEXT, "
				+ "pin TEXT, "
				+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
				+ "FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, "
				+ "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE)");
	}

    /**
     * helixes rebuild, the second-to-last in the chain; upgradeFrom52to53 does it once more.
     */
    private void upgradeFrom48to49(SQLiteDatabase db) {
        // Rebuild the helixes table; existing rows are discarded
        db.execSQL("DROP TABLE IF EXISTS helixes");
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, onboard_ethernet_trouble INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, arming_protest INTEGER DEFAULT 0, enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', siren_trouble INTEGER DEFAULT 0, trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, buss_type TEXT, config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, status_pending INTEGER DEFAULT 0, sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /**
     * Existing devices get versionId 0. SQLite matches column names regardless of case, so queries
     * may spell the column versionid or versionId.
     */
    private void upgradeFrom49to50(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE devices ADD COLUMN versionId INTEGER DEFAULT 0");
    }

    /**
     * Eighth cameras rebuild; nothing references cameras, so only camera rows are lost.
     */
    private void upgradeFrom50to51(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /**
     * Ninth cameras rebuild, one step after the eighth.
     */
    private void upgradeFrom51to52(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /**
     * Last helixes rebuild in the chain; files at 53 or later keep their status rows through every
     * remaining step.
     */
    private void upgradeFrom52to53(SQLiteDatabase db) {
        // Rebuild the helixes table; existing rows are discarded
        db.execSQL("DROP TABLE IF EXISTS helixes");
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, onboard_ethernet_trouble INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, arming_protest INTEGER DEFAULT 0, enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', siren_trouble INTEGER DEFAULT 0, trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, buss_type TEXT, config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, status_pending INTEGER DEFAULT 0, sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /**
     * Tenth cameras rebuild, with the statement split one column per piece.
     */
    private void upgradeFrom53to54(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS cameras");

        db.execSQL("CREATE TABLE IF NOT EXISTS cameras ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "accountId TEXT COLLATE NOCASE, "
                + "brand TEXT COLLATE NOCASE, "
                + "channel_number INTEGER DEFAULT 0, "
                + "encrypted INTEGER DEFAULT 1, "
                + "firmware_version TEXT, "
                + "hardware_id TEXT, "
                + "key_code TEXT, "
                + "manuf TEXT COLLATE NOCASE, "
                + "microphone INTEGER DEFAULT 0, "
                + "model TEXT COLLATE NOCASE, "
                + "name TEXT COLLATE NOCASE, "
                + "online INTEGER DEFAULT 0, "
                + "auto_update INTEGER DEFAULT 0, "
                + "alarm_sound_mode INTEGER DEFAULT 0, "
                + "chime_duration INTEGER DEFAULT 5, "
                + "chime_mode INTEGER DEFAULT 0, "
                + "detect_enabled INTEGER DEFAULT 0, "
                + "detect_sensitivity INTEGER DEFAULT 0, "
                + "detect_area TEXT DEFAULT '[]', "
                + "serial_number TEXT COLLATE NOCASE, "
                + "ir_light INTEGER DEFAULT 0, "
                + "ip_address TEXT, "
                + "pir_range INTEGER DEFAULT 3, "
                + "record_mode TEXT, "
                + "sleep_mode INTEGER DEFAULT 0, "
                + "sdcard_status INTEGER DEFAULT 0, "
                + "status_light INTEGER DEFAULT 0, "
                + "supports_listen INTEGER DEFAULT 0, "
                + "supports_mirror INTEGER DEFAULT 0, "
                + "supports_ptz INTEGER DEFAULT 0, "
                + "supports_upgrade INTEGER DEFAULT 0, "
                + "supports_zoom INTEGER DEFAULT 0, "
                + "talk_capability INTEGER DEFAULT 0, "
                + "timezone_dst INTEGER DEFAULT 0, "
                + "timezone_offset TEXT, "
                + "timezone_id TEXT, "
                + "time_format INTEGER DEFAULT 0, "
                + "update_available INTEGER DEFAULT 0, "
                + "video_capability TEXT DEFAULT [], "
                + "video_level INTEGER DEFAULT 1, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE"
                + ")");
    }

    /**
     * Rebuilds helix_scene_triggers alone. Scenes and actions keep their rows, while the triggers
     * listed in scenes' trigger_ids are gone until written again.
     */
    private void upgradeFrom54to55(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helix_scene_triggers");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "trigger_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "not_trigger INTEGER DEFAULT 0, "
                + "conditional INTEGER DEFAULT 0, "
                + "ignore_conditions INTEGER DEFAULT 0, "
                + "trigger_data TEXT DEFAULT '{}', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE"
                + ")");
    }

    /**
     * Adds ip_devices and mac_devices without dropping anything. ip_devices is created first,
     * which SQLite allows because a foreign key's parent table is only needed when rows are
     * written.
     */
    private void upgradeFrom55to56(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ip_devices ("
                + "_id INTEGER PRIMARY KEY, "
                + "ipAddress TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "macAddress_fkey TEXT COLLATE NOCASE, "
                + "reachable INTEGER DEFAULT 0, "
                + "FOREIGN KEY (macAddress_fkey) REFERENCES "
                + "mac_devices (macAddress) ON DELETE CASCADE"
                + ")");

        // macAddress is NOCASE and unique. This both merges MACs that differ only in case and
        // serves as the parent key for ip_devices.macAddress_fkey.
        db.execSQL("CREATE TABLE IF NOT EXISTS mac_devices ("
                + "_id INTEGER PRIMARY KEY, "
                + "macAddress TEXT COLLATE NOCASE NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "name TEXT COLLATE NOCASE, "
                + "description TEXT COLLATE NOCASE, "
                + "lastSeen INTEGER DEFAULT 0, "
                + "location TEXT COLLATE NOCASE, "
                + "manufacturer TEXT COLLATE NOCASE, "
                + "services TEXT DEFAULT '[]'"
                + ")");
    }

    /**
     * Fourth and last rebuild of helix_zones; zones stored before version 57 are discarded.
     */
    private void upgradeFrom56to57(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helix_zones");

        db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones ("
            + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
            + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
            + "active_level_0 INTEGER DEFAULT 0, "
            + "active_level_1 INTEGER DEFAULT 0, "
            + "active_level_2 INTEGER DEFAULT 0, "
            + "active_level_3 INTEGER DEFAULT 0, "
            + "active_level_4 INTEGER DEFAULT 0, "
            + "active_level_5 INTEGER DEFAULT 0, "
            + "active_level_6 INTEGER DEFAULT 0, "
            + "active_level_7 INTEGER DEFAULT 0, "
            + "ac_fail INTEGER DEFAULT 0, "
            + "alarm INTEGER DEFAULT 0, "
            + "alarm_memory INTEGER DEFAULT 0, "
            + "alarm_report_delay_enabled INTEGER DEFAULT 0, "
            + "alarm_type TEXT, "
            + "auto_bypass_enabled INTEGER DEFAULT 0, "
            + "bypass_allowed INTEGER DEFAULT 1, "
            + "bypassed INTEGER DEFAULT 0, "
            + "chime_close INTEGER DEFAULT 0, "
            + "chime_open INTEGER DEFAULT 0, "
            + "cross_zoning_enabled INTEGER DEFAULT 0, "
            + "desired_bypassed INTEGER DEFAULT -1, "
            + "device_type TEXT, "
            + "device_type_data INTEGER DEFAULT 0, "
            + "device_data TEXT DEFAULT '{}', "
            + "entry_delay INTEGER DEFAULT 0, "
            + "entry_delay_type TEXT, "
            + "fire_alarm_verify INTEGER DEFAULT 0, "
            + "follower_zone INTEGER DEFAULT 0, "
            + "general_trouble INTEGER DEFAULT 0, "
            + "high_temp INTEGER DEFAULT 0, "
            + "input_index INTEGER DEFAULT 0, "
            + "low_battery_detect_enabled INTEGER DEFAULT 1, "
            + "low_battery_trouble INTEGER DEFAULT 0, "
            + "low_temp INTEGER DEFAULT 0, "
            + "momentary_open INTEGER DEFAULT 0, "
            + "name TEXT COLLATE NOCASE, "
            + "nano_low_temp INTEGER DEFAULT 0, "
            + "normally_open INTEGER DEFAULT 0, "
            + "open INTEGER DEFAULT 0, "
            + "protesting INTEGER DEFAULT 0, "
            + "report_code INTEGER DEFAULT 0, "
            + "restoral_report_needed INTEGER DEFAULT 0, "
            + "sensor_eol_trouble INTEGER DEFAULT 0, "
            + "sensor_malfunction_trouble INTEGER DEFAULT 0, "
            + "supervisory_trouble INTEGER DEFAULT 0, "
            + "seq_num_out_of_sync INTEGER DEFAULT 0, "
            + "siren_type TEXT, "
            + "supervision_type TEXT, "
            + "signal_level INTEGER DEFAULT 0, "
            + "supervisory_received INTEGER DEFAULT 0, "
            + "swinger_bypass_threshold INTEGER DEFAULT 0, "
            + "tags TEXT DEFAULT '[]', "
            + "tamper INTEGER DEFAULT 0, "
            + "tamper_alarm INTEGER DEFAULT 0, "
            + "tamper_detection_enabled INTEGER DEFAULT 1, "
            + "test_button INTEGER DEFAULT 0, "
            + "zone_inactive INTEGER DEFAULT 0, "
            + "zone_source INTEGER DEFAULT 0, "
            + "zone_index INTEGER, "
            + "FOREIGN KEY (device_id_fkey) REFERENCES "
            + "devices (device_id) ON DELETE CASCADE, "
            + "UNIQUE (zone_index, device_id_fkey) ON CONFLICT IGNORE"
            + ")");
    }

    /**
     * Appends devices.timezone as TEXT; existing devices get NULL.
     */
    private void upgradeFrom57to58(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE devices"
                + " ADD COLUMN timezone TEXT");
    }

    /**
     * Appends two devices flags, both defaulting to 1 for existing devices, then rebuilds cameras
     * for the eleventh and last time.
     */
    private void upgradeFrom58to59(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE devices"
                + " ADD COLUMN home_automation INTEGER DEFAULT 1");
        db.execSQL("ALTER TABLE devices"
                + " ADD COLUMN interactive INTEGER DEFAULT 1");

        // Last cameras rebuild; from version 59 on, camera rows are kept through upgrades.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        db.execSQL("CREATE TABLE IF NOT EXISTS cameras ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "accountId TEXT COLLATE NOCASE, "
                + "brand TEXT COLLATE NOCASE, "
                + "channel_number INTEGER DEFAULT 0, "
                + "encrypted INTEGER DEFAULT 1, "
                + "firmware_version TEXT, "
                + "hardware_id TEXT, "
                + "key_code TEXT, "
                + "manuf TEXT COLLATE NOCASE, "
                + "microphone INTEGER DEFAULT 0, "
                + "model TEXT COLLATE NOCASE, "
                + "name TEXT COLLATE NOCASE, "
                + "online INTEGER DEFAULT 0, "
                + "auto_update INTEGER DEFAULT 0, "
                + "alarm_sound_mode INTEGER DEFAULT 0, "
                + "chime_duration INTEGER DEFAULT 5, "
                + "chime_mode INTEGER DEFAULT 0, "
                + "detect_enabled INTEGER DEFAULT 0, "
                + "detect_sensitivity INTEGER DEFAULT 0, "
                + "detect_area TEXT DEFAULT '[]', "
                + "serial_number TEXT COLLATE NOCASE, "
                + "ir_light INTEGER DEFAULT 0, "
                + "ip_address TEXT, "
                + "pir_range INTEGER DEFAULT 3, "
                + "record_mode TEXT, "
                + "sleep_mode INTEGER DEFAULT 0, "
                + "sdcard_status INTEGER DEFAULT 0, "
                + "status_light INTEGER DEFAULT 0, "
                + "supports_listen INTEGER DEFAULT 0, "
                + "supports_mirror INTEGER DEFAULT 0, "
                + "supports_ptz INTEGER DEFAULT 0, "
                + "supports_upgrade INTEGER DEFAULT 0, "
                + "supports_zoom INTEGER DEFAULT 0, "
                + "talk_capability INTEGER DEFAULT 0, "
                + "timezone_dst INTEGER DEFAULT 0, "
                + "timezone_offset TEXT, "
                + "timezone_id TEXT, "
                + "time_format INTEGER DEFAULT 0, "
                + "update_available INTEGER DEFAULT 0, "
                + "video_capability TEXT DEFAULT [], "
                + "video_level INTEGER DEFAULT 1, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE"
                + ")");
    }

    /**
     * Only this step and upgradeFrom60to61 inspect the existing columns first, so each ALTER runs
     * only when needed and never hits a duplicate-column error.
     */
    private void upgradeFrom59to60(SQLiteDatabase db) {
        // Each ADD COLUMN is a separate statement because SQLite's ALTER TABLE adds only one
        // column at a time.
        // Steps 41->42 to 43->44 already create notifications with both columns.
        if (!hasColumn(db, "notifications", "desired_event"))
            db.execSQL("ALTER TABLE notifications"
                    + " ADD COLUMN desired_event TEXT");
        // Checked separately, so a table that has desired_event but not is_new gets only is_new,
        // with 0 in every existing row.
        if (!hasColumn(db, "notifications", "is_new"))
            db.execSQL("ALTER TABLE notifications"
                    + " ADD COLUMN is_new INTEGER DEFAULT 0");
    }

    /**
     * Appends users.user_type_alt with NOCASE, as onCreate declares it, only when hasColumn finds
     * it missing; existing users get NULL.
     */
    private void upgradeFrom60to61(SQLiteDatabase db) {
        // The users tables that steps 8->9 to 10->11 build already have it.
        if (!hasColumn(db, "users", "user_type_alt"))
            db.execSQL("ALTER TABLE users"
                    + " ADD COLUMN user_type_alt TEXT COLLATE NOCASE");
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // try-with-resources closes the cursor on both the early return and the normal exit.
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            // moveToNext on a new cursor moves to the first row, so no moveToFirst is needed; an
            // empty result skips the loop.
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(cursor.getColumnIndexOrThrow("name"))))
                    return true;
            }
        }
        // Reached when no row matched, including when the table does not exist.
        return false;
    }
}
