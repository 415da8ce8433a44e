package com.telvilix.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashSet;

// This class helps open, create, and upgrade the database file
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Drops and recreates helixes, so every stored panel row is lost and comes back only when it
     * is written again. Every other column is added through its DEFAULT, so readers see 0, or 1
     * for arming_level, until real values arrive.
     */
    private void upgradeFrom7to8(SQLiteDatabase db) {
        // The drop must come first. CREATE TABLE IF NOT EXISTS would otherwise keep the old table
        // and its old columns unchanged.
        db.execSQL("DROP TABLE IF EXISTS helixes");

        // device_id_fkey is NOT NULL and UNIQUE, both ON CONFLICT IGNORE. A row with no device id,
        // or a second row for the same device id, is silently skipped rather than raising an
        // error. Deleting the devices row removes its helixes row through the cascade.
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
     * Rebuilds helixes again with the same schema as the 7 to 8 step, so panel rows are wiped a
     * second time. It then rebuilds users keeping only the user names, and adds the per-device
     * tables and the device_users link table. In device_users a repeated (device, user) pair
     * replaces the earlier row, while the other new tables ignore duplicates. helix_key_fobs
     * enforces two unique pairs, so a fob is skipped if either its _id or its fob_index is already
     * used on that device.
     */
    private void upgradeFrom8to9(SQLiteDatabase db) {
        // Same reason as above: without the drop the CREATE below would be a no-op on an existing
        // table.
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
        // Only the user column is read. api_id, names, phones, address and last_login are not
        // carried across the rebuild.
        Cursor userCursor = db.query("users", new String[] { "_id", "user"},
                null, null, null, null, null);


        // A null cursor leaves the set empty, so users is recreated with no rows.
        if (userCursor != null) {
            // moveToFirst is false on an empty table, and then nothing is restored.
            if (userCursor.moveToFirst()) {
                do {
                    String user = userCursor.getString(userCursor.getColumnIndex("user"));
                    // Null and empty names are dropped. A null name would be ignored by the NOT
                    // NULL ON CONFLICT IGNORE column in any case.
                    if (!TextUtils.isEmpty(user)) {
                        // Names are trimmed and lowercased before going into a HashSet, so
                        // variants collapse to one row. For example, "Admin " and "admin" both
                        // become "admin" and are inserted once.
                        listOfLocalUsers.add(user.trim().toLowerCase());
                    }
                } while (userCursor.moveToNext());
            }
            // The cursor is closed before the table it reads from is dropped below.
            userCursor.close();
        }
        // Turn off foreign key checks so dropping the table isn't blocked by a constraint
        db.execSQL("PRAGMA foreign_keys = 'OFF'");

        // Whack table
        db.execSQL("DROP TABLE IF EXISTS users");
        // user is unique ignoring case (COLLATE NOCASE) with ON CONFLICT IGNORE, so a later insert
        // of "ADMIN" next to "admin" is skipped. api_id is unique too, but SQLite allows many
        // NULLs in a unique column, so restored rows with no api_id do not collide.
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
        // HashSet order is unspecified, so restored users get new _id values in no fixed order.
        // Old _id values are not kept, and anything that stored them no longer matches.
        for (String userName: listOfLocalUsers) {
            // Restored rows carry only the name. api_id stays NULL and updated takes its default
            // of 1.
            valuesToAdd.put("user", userName);
            db.insert("users", null, valuesToAdd);
            // One ContentValues is reused for every row and cleared after each insert, so a row
            // never picks up fields from the one before.
            valuesToAdd.clear();
        }
        // Checks come back on only after the reinserts, and before the tables below that reference
        // users(api_id) are created.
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
     * Unlike the 8 to 9 step, nothing is saved first, so every user row is lost. If foreign key
     * enforcement is on, SQLite runs an implicit delete before the drop. That cascades to
     * helix_users and device_users rows pointing at users(api_id).
     */
    private void upgradeFrom9to10(SQLiteDatabase db) {

        // Whack table
        db.execSQL("DROP TABLE IF EXISTS users");
        // Same users schema as in the 8 to 9 step. It is recreated empty and filled again only by
        // later writes.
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
     * Makes no schema or data change. The version still moves to 29, with the tables left as they
     * are.
     */
    private void upgradeFrom28to29(SQLiteDatabase db) {

    }
}
