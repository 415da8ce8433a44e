package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema upgrade steps that drop and recreate tables for a given database version.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Rebuilds zwave_devices from scratch; any rows held there before are discarded.
     */
    private void upgradeFrom1to2(SQLiteDatabase database) {
        String zwaveDeviceTableSql;

        // DROP TABLE IF EXISTS lets this step run even when the table was never created. The
        // CREATE that follows therefore always builds a fresh, empty table.
        database.execSQL("DROP TABLE IF EXISTS zwave_devices");
        // NOT NULL ON CONFLICT IGNORE makes SQLite skip a row whose _id or device_id_fkey is null
        // instead of raising an error. The table-level UNIQUE ... ON CONFLICT IGNORE keeps the
        // first row for a pair and silently drops later ones. _id is unique only per device, so
        // two devices may each hold a row with _id 5, but a second row (5, same device) is skipped
        // rather than replacing the first. Rows are removed with their devices row only while
        // SQLite foreign key enforcement is on for the connection.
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
        database.execSQL(zwaveDeviceTableSql);
    }

    /**
     * Rebuilds helixes as one wide status row per device. Any existing helix rows are discarded.
     */
    private void upgradeFrom17to18(SQLiteDatabase database) {
        String helixTableSql;

        database.execSQL("DROP TABLE IF EXISTS helixes");
        // device_id_fkey is UNIQUE, so there is at most one helix row per device. A second insert
        // for the same device is ignored rather than overwriting, so changes must go through
        // UPDATE. _id uses AUTOINCREMENT, so ids of deleted rows are not reused.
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
     * Rebuilds helix_scenes and discards the scenes stored there.
     */
    private void upgradeFrom18to19(SQLiteDatabase database) {
        String helixSceneTableSql;

        database.execSQL("DROP TABLE IF EXISTS helix_scenes");
        // A scene is identified within its device in two ways: a row that repeats either
        // (device_id_fkey, _id) or (device_id_fkey, alt_id) is skipped. A row with a null
        // scene_name is also skipped. desired_active defaults to -1, while active defaults to 0.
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
     * The four tables are rebuilt independently and share one layout: a per-device index column
     * plus device_id_fkey identifies a row. Each row carries the same set of trouble flags,
     * defaulting to 0.
     */
    private void upgradeFrom19to20(SQLiteDatabase database) {
        String helixKeyfobTableSql;
        String helixMobileDeviceTableSql;
        String helixPinPadTableSql;
        String helixSirenTableSql;

        database.execSQL("DROP TABLE IF EXISTS helix_key_fobs");
        // A fob row is skipped if it repeats either its _id or its fob_index for the same device.
        // Here _id is TEXT, whereas zwave_devices and helix_scenes use INTEGER for _id.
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

        database.execSQL("DROP TABLE IF EXISTS helix_mobile_devices");
        // Only (mob_dev_index, device_id_fkey) is unique here. Unlike helix_key_fobs, two rows for
        // one device may share the same _id text. raw_data and signal_level are declared NUMBER,
        // which gives them NUMERIC affinity in SQLite, so numeric text is stored as a number.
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

        database.execSQL("DROP TABLE IF EXISTS helix_pin_pads");
        // Rows are keyed only by pin_pad_index within a device. A repeat of that pair is skipped,
        // even if it carries a different _id.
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

        database.execSQL("DROP TABLE IF EXISTS helix_sirens");
        // As with pin pads, siren_index within a device is the only uniqueness rule, and rows that
        // repeat it are ignored.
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
     * Repeats the helixes rebuild from upgradeFrom17to18 with an identical column list.
     */
    private void upgradeFrom20to21(SQLiteDatabase database) {
        String helixTableSql;

        // This drops the helixes table built by upgradeFrom17to18 and recreates it with the same
        // columns. An upgrade that runs both steps therefore discards every helix row stored in
        // between.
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
     * Repeats the helix_scenes rebuild from upgradeFrom18to19.
     */
    private void upgradeFrom21to22(SQLiteDatabase database) {
        String helixSceneTableSql;

        // This rebuilds helix_scenes with the same schema that upgradeFrom18to19 used, so any
        // scene rows stored before this step are lost.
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
     * Rebuilds video_clips and cameras. Both reference only devices, so the order of the two
     * rebuilds does not matter.
     */
    private void upgradeFrom22to23(SQLiteDatabase database) {
        String cameraTableSql;
        String videoClipTableSql;

        // Existing clip rows are discarded here.
        database.execSQL("DROP TABLE IF EXISTS video_clips");
        // Only one clip per device per start_time is kept. A second clip for the same device
        // starting at 1000 is dropped even if its url differs. A clip without a url is skipped
        // entirely.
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

        // Existing camera rows are discarded here, one row per device as with helixes.
        database.execSQL("DROP TABLE IF EXISTS cameras");
        // Most flags default to 0, but encrypted, chime_duration, pir_range and video_level start
        // at 1, 5, 3 and 1. timezone_offset is TEXT here, while helixes stores a column of the
        // same name as INTEGER. Columns with COLLATE NOCASE compare and sort without regard to
        // ASCII case.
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

}
