package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Each upgradeFromXtoY step is a fixed snapshot of the schema at that version. Databases already
 * past a version never run its step again, so a schema change belongs in a new step rather than an
 * edit to an old one.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /*
     * Upgrades databases from version 2 to version 3
     */
    private void upgradeFrom2to3(SQLiteDatabase db) {
        // Without this drop, the CREATE TABLE IF NOT EXISTS below would leave an older helix_zones
        // table in place with its old columns, so the new schema would never apply. The cost is
        // that every stored zone row is discarded.
        db.execSQL("DROP TABLE IF EXISTS helix_zones");

        // A row with a null _id or device_id_fkey is skipped without an error. A second row with
        // the same zone_index and device_id_fkey is also skipped, and the existing row is kept
        // rather than replaced. SQLite treats NULLs as distinct in UNIQUE, so rows with a null
        // zone_index are never deduplicated. ON DELETE CASCADE only runs when foreign key
        // enforcement is on for the connection, which SQLite leaves off by default.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones (_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, active_level_0 INTEGER DEFAULT 0, active_level_1 INTEGER DEFAULT 0, active_level_2 INTEGER DEFAULT 0, active_level_3 INTEGER DEFAULT 0, active_level_4 INTEGER DEFAULT 0, active_level_5 INTEGER DEFAULT 0, active_level_6 INTEGER DEFAULT 0, active_level_7 INTEGER DEFAULT 0, ac_fail INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, alarm_memory INTEGER DEFAULT 0, alarm_report_delay_enabled INTEGER DEFAULT 0, alarm_type TEXT, auto_bypass_enabled INTEGER DEFAULT 0, bypass_allowed INTEGER DEFAULT 1, bypassed INTEGER DEFAULT 0, chime_close INTEGER DEFAULT 0, chime_open INTEGER DEFAULT 0, cross_zoning_enabled INTEGER DEFAULT 0, desired_bypassed INTEGER DEFAULT -1, device_type TEXT, device_type_data INTEGER DEFAULT 0, device_data TEXT DEFAULT '{}', entry_delay INTEGER DEFAULT 0, entry_delay_type TEXT, fire_alarm_verify INTEGER DEFAULT 0, follower_zone INTEGER DEFAULT 0, general_trouble INTEGER DEFAULT 0, high_temp INTEGER DEFAULT 0, input_index INTEGER DEFAULT 0, low_battery_detect_enabled INTEGER DEFAULT 1, low_battery_trouble INTEGER DEFAULT 0, low_temp INTEGER DEFAULT 0, momentary_open INTEGER DEFAULT 0, name TEXT COLLATE NOCASE, nano_low_temp INTEGER DEFAULT 0, normally_open INTEGER DEFAULT 0, open INTEGER DEFAULT 0, protesting INTEGER DEFAULT 0, report_code INTEGER DEFAULT 0, restoral_report_needed INTEGER DEFAULT 0, sensor_eol_trouble INTEGER DEFAULT 0, sensor_malfunction_trouble INTEGER DEFAULT 0, supervisory_trouble INTEGER DEFAULT 0, seq_num_out_of_sync INTEGER DEFAULT 0, siren_type TEXT, supervision_type TEXT, signal_level INTEGER DEFAULT 0, supervisory_received INTEGER DEFAULT 0, swinger_bypass_threshold INTEGER DEFAULT 0, tags TEXT DEFAULT '[]', tamper INTEGER DEFAULT 0, tamper_alarm INTEGER DEFAULT 0, tamper_detection_enabled INTEGER DEFAULT 1, test_button INTEGER DEFAULT 0, zone_inactive INTEGER DEFAULT 0, zone_source INTEGER DEFAULT 0, zone_index INTEGER, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (zone_index, device_id_fkey) ON CONFLICT IGNORE)");
    }

    /*
     * Upgrades databases from version 23 to version 24
     */
    private void upgradeFrom23to24(SQLiteDatabase db) {
        // Dropping first discards all camera rows. The same drop-and-create recurs in later steps,
        // so a database upgraded across several of them rebuilds cameras each time and ends with
        // an empty table.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        // The UNIQUE ON CONFLICT IGNORE on device_id_fkey allows one camera row per device. A
        // second insert for the same device is dropped, not merged, so changes to an existing
        // camera need an UPDATE. Columns marked COLLATE NOCASE ignore case only for ASCII letters
        // when comparing and sorting.
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 24 to version 25
     */
    private void upgradeFrom24to25(SQLiteDatabase db) {
        // This is the same statement as the previous step, and it still empties cameras for
        // databases that were at version 24.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 25 to version 26
     */
    private void upgradeFrom25to26(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS video_clips");
        // Clips are unique per device and start_time, not per _id, so two clips from one device
        // with the same start_time keep only the first. A clip with a null url is skipped
        // silently.
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (_id TEXT NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, start_time INTEGER DEFAULT 0, end_time INTEGER DEFAULT 0, event_type TEXT, length INTEGER DEFAULT 0, mediumUrl TEXT, resolution TEXT, size INTEGER DEFAULT 0, url TEXT NOT NULL ON CONFLICT IGNORE, gif TEXT, thumb TEXT, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");

        // The two tables reference only devices, not each other, so their rebuild order here does
        // not matter.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 26 to version 27
     */
    private void upgradeFrom26to27(SQLiteDatabase db) {
        // This rebuilds video_clips and cameras as the previous step did, so both tables start
        // empty at version 27.
        db.execSQL("DROP TABLE IF EXISTS video_clips");
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (_id TEXT NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, start_time INTEGER DEFAULT 0, end_time INTEGER DEFAULT 0, event_type TEXT, length INTEGER DEFAULT 0, mediumUrl TEXT, resolution TEXT, size INTEGER DEFAULT 0, url TEXT NOT NULL ON CONFLICT IGNORE, gif TEXT, thumb TEXT, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");

        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 27 to version 28
     */
    private void upgradeFrom27to28(SQLiteDatabase db) {
        // Unlike the other steps, this keeps existing device rows, which read program_id as 0. ADD
        // COLUMN has no IF NOT EXISTS form, so running this step on a table that already has
        // program_id throws.
        db.execSQL("ALTER TABLE devices ADD COLUMN program_id INTEGER DEFAULT 0");
    }

    /*
     * Upgrades databases from version 29 to version 30
     */
    private void upgradeFrom29to30(SQLiteDatabase db) {
        // This empties video_clips again, so clip rows stored before version 30 do not survive
        // this step.
        db.execSQL("DROP TABLE IF EXISTS video_clips");
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (_id TEXT NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, start_time INTEGER DEFAULT 0, end_time INTEGER DEFAULT 0, event_type TEXT, length INTEGER DEFAULT 0, mediumUrl TEXT, resolution TEXT, size INTEGER DEFAULT 0, url TEXT NOT NULL ON CONFLICT IGNORE, gif TEXT, thumb TEXT, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");
    }

    /*
     * Upgrades databases from version 30 to version 31
     */
    private void upgradeFrom30to31(SQLiteDatabase db) {
        // igms is only dropped here and never recreated, so any query on it after version 31 fails
        // with no such table.
        db.execSQL("DROP TABLE IF EXISTS igms");
        db.execSQL("DROP TABLE IF EXISTS helixes");
        // The UNIQUE ON CONFLICT IGNORE on device_id_fkey keeps one helix row per device, and a
        // later insert for the same device is dropped. arming_level starts at 1, while the other
        // counters and flags start at 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, onboard_ethernet_trouble INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, arming_protest INTEGER DEFAULT 0, enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', siren_trouble INTEGER DEFAULT 0, trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, buss_type TEXT, config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, status_pending INTEGER DEFAULT 0, sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /*
     * Upgrades databases from version 31 to version 32
     */
    private void upgradeFrom31to32(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS cameras");
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 0, alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, pir_range INTEGER DEFAULT 3, record_mode TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, talk_capability INTEGER DEFAULT 0, timezone_dst INTEGER DEFAULT 0, timezone_offset TEXT, timezone_id TEXT, time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT [], video_level INTEGER DEFAULT 1, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");

        // Remove unneeded tables.
        db.execSQL("DROP TABLE IF EXISTS device_names");
        // Like device_names, locations is not recreated, so after version 32 neither table exists.
        db.execSQL("DROP TABLE IF EXISTS locations");
    }
}
