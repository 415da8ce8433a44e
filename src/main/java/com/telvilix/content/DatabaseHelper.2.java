package com.telvilix.content;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema steps for the app database. Most steps drop a table and create it again, so rows in a
 * rebuilt table do not survive the upgrade.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    // Applies each schema step in turn, from the stored version up to the current one.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These are plain ifs, not else-ifs. Each step bumps oldVersion so the next test matches,
        // and the steps run in order. A database stored at 58 runs 58→59, 59→60 and 60→61 in one
        // call. newVersion is never read, so the chain always stops after the 60→61 step. A stored
        // version below 1 or above 60 runs nothing. SQLiteOpenHelper calls this inside a
        // transaction, so if any step throws, every step of this call rolls back and the stored
        // version stays.
        if(oldVersion == 1) { upgradeFrom1to2(db); ++oldVersion; }
        if(oldVersion == 2) { upgradeFrom2to3(db); ++oldVersion; }
        if(oldVersion == 3) { upgradeFrom3to4(db); ++oldVersion; }
        if(oldVersion == 4) { upgradeFrom4to5(db); ++oldVersion; }
        if(oldVersion == 5) { upgradeFrom5to6(db); ++oldVersion; }
        if(oldVersion == 6) { upgradeFrom6to7(db); ++oldVersion; }
        if(oldVersion == 7) { upgradeFrom7to8(db); ++oldVersion; }
        if(oldVersion == 8) { upgradeFrom8to9(db); ++oldVersion; }
        if(oldVersion == 9) { upgradeFrom9to10(db); ++oldVersion; }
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
        if(oldVersion == 59) { upgradeFrom59to60(db); ++oldVersion; }
        // The last step does not bump oldVersion because nothing follows it. A step added after it
        // needs ++oldVersion here too.
        if(oldVersion == 60) { upgradeFrom60to61(db); }

    }

    private void upgradeFrom10to11(SQLiteDatabase db) {
        // Without this DROP, CREATE ... IF NOT EXISTS would keep an older helix_zones definition
        // unchanged. Existing zone rows are lost.
        db.execSQL("DROP TABLE IF EXISTS helix_zones");

        // _id is not a key here. A second row with the same zone_index and device is skipped, not
        // updated. NOT NULL ON CONFLICT IGNORE likewise skips a row with a null _id or
        // device_id_fkey instead of raising. zone_index may be NULL, and SQLite treats NULLs in a
        // UNIQUE as distinct, so such rows never collide. ON DELETE CASCADE acts only while
        // foreign key enforcement is on for the connection.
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

        // Unlike the drop-and-create statements around it, ADD COLUMN fails if mac already exists,
        // so this step can run only once per database. The devices table must already exist when
        // it runs.
        db.execSQL("ALTER TABLE devices ADD COLUMN mac TEXT");

        // users is rebuilt before device_users and helix_users, whose foreign keys point at
        // users(api_id).
        db.execSQL("DROP TABLE IF EXISTS users");

        // user is compared without case, so "Alice" and "alice" collide and the later insert is
        // skipped. api_id may be NULL on many rows, since NULLs count as distinct in a UNIQUE
        // column.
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

        db.execSQL("DROP TABLE IF EXISTS device_users");

        // Unlike the other tables, a repeated (device, user) pair uses REPLACE. The old row is
        // deleted and the new one, with its own _id, takes its place.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "

                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (user_id_fkey) REFERENCES users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE)");

        db.execSQL("DROP TABLE IF EXISTS helix_users");

        // user_number defaults to -1. For one device, only the first row inserted without a
        // user_number is kept, and later ones hit the UNIQUE and are skipped.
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
     * This is the same helix_users definition as in the 10→11 step. A database coming from 10
     * drops and creates it twice within one upgrade and ends with an empty table either way.
     */
    private void upgradeFrom11to12(SQLiteDatabase db) {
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

        db.execSQL("DROP TABLE IF EXISTS helix_key_fobs");

        // There are two separate UNIQUE pairs, so a row is skipped if either its _id or its
        // fob_index already exists for that device. signal_level is declared NUMBER, which SQLite
        // maps to NUMERIC affinity, so text that reads as a number is stored as a number.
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

    private void upgradeFrom12to13(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helixes");

        // device_id_fkey is UNIQUE ON CONFLICT IGNORE, so there is at most one row per device. A
        // second INSERT for the same device is skipped, and changes to an existing row need
        // UPDATE.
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
     * This step only creates. With no DROP first, an existing table named zwave_multichannel_info
     * keeps whatever definition it already has.
     */
    private void upgradeFrom13to14(SQLiteDatabase db) {
        // Rows inserted without _id get 1, so a second such row for the same node and device is
        // skipped by the UNIQUE. The composite foreign key needs (_id, device_id_fkey) to be the
        // primary key or a unique index of zwave_devices. Otherwise SQLite rejects writes to this
        // table while foreign key enforcement is on.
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
}
