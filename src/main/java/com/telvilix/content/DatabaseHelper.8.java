package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema migration steps for the local SQLite store. Each upgradeFromXtoY method runs its
 * statements in order against the given database, and a statement that fails throws out of the
 * step.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Rebuilds cameras from scratch. The old table and all of its rows are discarded, not migrated
     * column by column.
     */
    private void upgradeFrom53to54(SQLiteDatabase db) {
        // Dropping first makes the following CREATE IF NOT EXISTS always build this column list.
        // Without the drop, an older cameras table would be kept as it is.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        // Because device_id_fkey is UNIQUE ON CONFLICT IGNORE, there is at most one camera row per
        // device. A second insert for the same device is silently skipped and leaves the first row
        // unchanged, so changes must go through UPDATE. A null device_id_fkey also makes the
        // insert a silent no-op. The cascade removes the camera when its devices row is deleted,
        // but only while SQLite foreign-key enforcement is switched on for the connection.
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
     * Recreates helix_scene_triggers with the same definition that upgradeFrom5to6 uses. Existing
     * trigger rows are lost.
     */
    private void upgradeFrom54to55(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helix_scene_triggers");

        // _id is not a rowid alias here. It is unique only together with device_id_fkey, so two
        // devices can each have a trigger with the same _id. Inserting a pair that already exists
        // is ignored rather than replacing the row.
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
     * Adds two tables without dropping anything. If either table already exists, its old
     * definition and rows are kept as they are.
     */
    private void upgradeFrom55to56(SQLiteDatabase db) {
        // ip_devices refers to mac_devices before that table is created. SQLite accepts this
        // because foreign keys are only checked on row changes, not at CREATE time. Deleting a
        // mac_devices row cascades to its IP rows only when foreign-key enforcement is on. A
        // duplicate or null ipAddress makes the insert a silent no-op.
        db.execSQL("CREATE TABLE IF NOT EXISTS ip_devices ("
                + "_id INTEGER PRIMARY KEY, "
                + "ipAddress TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "macAddress_fkey TEXT COLLATE NOCASE, "
                + "reachable INTEGER DEFAULT 0, "
                + "FOREIGN KEY (macAddress_fkey) REFERENCES "
                + "mac_devices (macAddress) ON DELETE CASCADE"
                + ")");

        // macAddress is UNIQUE, so it can serve as the parent key for ip_devices. NOCASE makes
        // addresses that differ only in letter case count as duplicates, so the second one is
        // ignored.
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
     * Rebuilds helix_zones. Existing zone rows are discarded.
     */
    private void upgradeFrom56to57(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helix_zones");

        // Uniqueness is on (zone_index, device_id_fkey), not on _id. zone_index has no NOT NULL,
        // and SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with a null
        // zone_index never collide with each other. A repeated non-null pair for the same device
        // is dropped silently.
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
     * timezone has no default, so rows already in devices get NULL in it.
     */
    private void upgradeFrom57to58(SQLiteDatabase db) {
        // ADD COLUMN fails if the column already exists, so this step cannot run twice on the same
        // database.
        db.execSQL("ALTER TABLE devices"
                + " ADD COLUMN timezone TEXT");
    }


    /**
     * Rows already in devices get 1 for both new columns, because ALTER TABLE fills added columns
     * with their DEFAULT.
     */
    private void upgradeFrom58to59(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE devices"
                + " ADD COLUMN home_automation INTEGER DEFAULT 1");
        db.execSQL("ALTER TABLE devices"
                + " ADD COLUMN interactive INTEGER DEFAULT 1");

        // The cameras schema below is the same column list as in upgradeFrom53to54. The drop still
        // throws away every stored camera row.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        // As in upgradeFrom53to54, there is one row per device, duplicate inserts are ignored, and
        // the row is removed by cascade when its device is deleted.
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
     * Existing notifications get NULL in desired_event and 0 in is_new.
     */
    private void upgradeFrom59to60(SQLiteDatabase db) {
        // Each ADD COLUMN is a separate statement because SQLite's ALTER TABLE adds only one
        // column at a time.
        db.execSQL("ALTER TABLE notifications"
                + " ADD COLUMN desired_event TEXT");
        db.execSQL("ALTER TABLE notifications"
                + " ADD COLUMN is_new INTEGER DEFAULT 0");
    }


    /**
     * Existing users get NULL in user_type_alt. NOCASE applies to later comparisons and sorting on
     * this column.
     */
    private void upgradeFrom60to61(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE users"
                + " ADD COLUMN user_type_alt TEXT COLLATE NOCASE");
    }


    /**
     * Drops and recreates all three scene tables and zwave_devices, so every scene, action,
     * trigger and Z-Wave row is lost.
     */
    private void upgradeFrom5to6(SQLiteDatabase db) {
        // The drops come before the creates so that every CREATE IF NOT EXISTS below builds the
        // new definition instead of keeping an older table.
        db.execSQL("DROP TABLE IF EXISTS helix_scenes");
        db.execSQL("DROP TABLE IF EXISTS helix_scene_actions");
        db.execSQL("DROP TABLE IF EXISTS helix_scene_triggers");

        // A scene must be unique per device on both _id and alt_id. An insert that clashes on
        // either pair is silently ignored. A null _id, alt_id, device_id_fkey or scene_name also
        // makes the insert a no-op instead of raising an error. NOCASE on scene_name affects
        // comparisons and sorting, not uniqueness, because the name is not part of either key.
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

        // _id counts per device, since it is unique only together with device_id_fkey. action_data
        // defaults to the text '{}' and never to NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "action_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "action_data TEXT DEFAULT '{}', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES "
                + "devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE"
                + ")");

        // Same definition as in upgradeFrom54to55. trigger_data defaults to the text '{}'.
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

        // zwave_devices is rebuilt as well, keyed per device on (_id, device_id_fkey) like the
        // scene tables.
        db.execSQL("DROP TABLE IF EXISTS zwave_devices");

        // Every state column here is plain TEXT without a default, so it stays NULL until it is
        // written. tags starts as the text '[]'.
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
     * Rebuilds helixes. Existing panel rows are discarded.
     */
    private void upgradeFrom6to7(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helixes");

        // UNIQUE ON CONFLICT IGNORE on device_id_fkey allows exactly one helixes row per device. A
        // later insert for that device is skipped, so status changes must be written with UPDATE.
        // Because of AUTOINCREMENT, the rowid of a deleted row is never handed out again.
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

}
