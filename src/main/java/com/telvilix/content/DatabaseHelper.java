package com.telvilix.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for the content database: configures the connection and creates the tables.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "content.db";
    /**
     * Stored in the file's user_version. Raising it runs onUpgrade on existing installs instead of
     * onCreate, so a schema change made only in onCreate never reaches them. Lowering it runs
     * onDowngrade, which throws unless overridden.
     */
    private static final int DATABASE_VERSION = 61;

    DatabaseHelper(Context context) {
        // No cursor factory, so queries use the default cursors. The file is opened or created
        // lazily on the first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called on every connection open, before onCreate, onUpgrade or onOpen, so settings here
     * apply to each connection.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = 'ON'");
        // Keeps LIKE matching ASCII letters regardless of case on this connection. Letters outside
        // ASCII still compare by case.
        db.execSQL("PRAGMA case_sensitive_like = 'OFF'");
    }

    /**
     * Runs only when the database file does not exist yet, inside one transaction, so a failing
     * statement rolls back every table. Existing installs skip this method entirely. The shared
     * rules: a NOT NULL or UNIQUE column-level "ON CONFLICT IGNORE" makes a bad or duplicate
     * insert drop silently instead of throwing. A duplicate is not merged into the existing row,
     * so changes to stored rows need an UPDATE. Foreign key failures ignore these clauses and
     * still abort with a constraint exception.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused after deletes. user is unique ignoring
        // ASCII case, so "Bob" after "bob" is dropped. api_id may be NULL and NULLs never collide,
        // so many rows can lack one. Rows without one cannot be referenced by device_users or
        // helix_users.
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

        // device_id is the parent key for almost every other table. SQLite only accepts a parent
        // key that is PRIMARY KEY or UNIQUE, so dropping its UNIQUE breaks every child insert with
        // a foreign key mismatch. Deleting a device row cascades to its rows in all those tables.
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

        // Unlike the other tables, a repeated (device, user) pair replaces the old row rather than
        // being dropped. The old row is deleted and the new row carries the new _id and values.
        // Both sides must already exist or the insert fails on the foreign keys.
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

        // _id is not a key here. A clip is identified by device plus start_time, and a second clip
        // with the same start_time on that device is dropped. A row without a url is dropped.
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

        // At most one status row per device; a second insert for the same device is dropped and
        // the first row keeps its values. The TEXT columns defaulting to '[]' start as empty JSON
        // arrays.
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

        // At most one camera row per device, as with helixes. Note the non-zero defaults:
        // encrypted 1, chime_duration 5, pir_range 3 and video_level 1.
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

        // Identity is (mob_dev_index, device), not _id, so _id may repeat across rows. Reinserting
        // an index already stored for that device is dropped.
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

        // Two separate uniqueness rules. A row matching an existing (_id, device) or an existing
        // (fob_index, device) is dropped, even if the other pair is new.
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

        // One row per pin pad index per device; later duplicates are dropped.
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

        // One row per siren index per device; later duplicates are dropped.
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

        // Belongs to both a device and a users row (matched by api_id). Deleting either one
        // removes it. user_number defaults to -1, which is not NULL, so the second row per device
        // left at -1 collides with the first and is dropped. fob_id_fkey has no FOREIGN KEY clause
        // and is never checked against any table.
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

        // _id is not unique here; uniqueness is zone_index per device. zone_index may be NULL, and
        // NULL rows never collide, so zones stored without an index can repeat. desired_bypassed
        // starts at -1, a value separate from the 0 default of bypassed.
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

        // No foreign key, so branding rows survive device deletion. One row per dealer_id; a
        // repeated dealer is dropped, not refreshed.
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

        // (_id, device_id_fkey) must stay UNIQUE because the user code, multichannel and lock log
        // tables reference this pair as a composite parent key. The same node _id can exist once
        // per device.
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

        // One row per (node, device, user_id); later duplicates are dropped. Deleting the node row
        // in zwave_devices or the device removes its codes.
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

        // _id defaults to 1, so a row inserted without one takes 1. A second such row for the same
        // node and device then collides and is dropped. Deleting the node in zwave_devices
        // cascades here.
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

        // A log entry is deduplicated on node, device, timestamp text and record_number together,
        // so re-fetched history does not pile up. timestamp is TEXT and compares as text.
        // timestamp_sort is the integer column meant for ordering.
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

        // A scene is unique per device on both _id and alt_id. desired_active starts at -1, apart
        // from the 0 default of active. The id lists default to empty JSON arrays.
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

        // One action per _id per device. action_data starts as an empty JSON object.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "action_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "action_data TEXT DEFAULT '{}', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey)"
                + " ON CONFLICT IGNORE)");

        // One trigger per _id per device. trigger_data starts as an empty JSON object.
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

        // device_id_fkey may be NULL. A NULL child key skips the foreign key check, and NULLs
        // never match each other in UNIQUE. So tags without a device are allowed and may repeat a
        // tag_name. Per device, names are unique ignoring ASCII case.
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

        // Duplicates are judged on the event JSON text as stored. The same object written with a
        // different key order or spacing counts as a different row.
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

        // mac_devices is created after this table, which SQLite accepts because parent keys are
        // resolved on write. It must exist before rows referencing a MAC are inserted. Both MAC
        // columns are NOCASE, so a MAC in different case still matches. Deleting a mac_devices row
        // deletes its IP rows. A NULL MAC skips the check.
        db.execSQL("CREATE TABLE IF NOT EXISTS ip_devices ("
                + "_id INTEGER PRIMARY KEY, "
                + "ipAddress TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "macAddress_fkey TEXT COLLATE NOCASE, "
                + "reachable INTEGER DEFAULT 0, "
                + "FOREIGN KEY (macAddress_fkey) REFERENCES "
                + "mac_devices (macAddress) ON DELETE CASCADE)");

        // MAC addresses are unique ignoring ASCII case, so "AA" and "aa" are the same device.
        // Without AUTOINCREMENT, _id is the plain rowid and may be reused after the highest row is
        // deleted.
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

}
