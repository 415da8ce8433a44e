/*
 * Holds the schema for a per-device status row: the table name, two provider URIs, a large set of
 * column names and the CREATE TABLE text. Most columns are integer flags, counters or indices that
 * default to 0, plus a few TEXT and REAL columns. The constants are listed in a different order
 * from the SQL columns, which does not matter because both SQL and ContentValues address columns
 * by name.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixesTable 
{
	String TABLE_NAME = "helixes";

	// COLUMNS
	String ROW_ID = "_id";
	/**
	 * The SQL makes this column both NOT NULL and UNIQUE with ON CONFLICT IGNORE, so each device
	 * has at most one row. Inserting for a device that already has a row leaves the old values in
	 * place, so changes must be made with an update.
	 */
	String DEVICE_ID_FKEY = "device_id_fkey";

	String CS_COMM_FAIL = "cs_comm_fail";
	String MENU_MODE = "menu_mode";
	String ONBOARD_ETHERNET_TROUBLE = "onboard_ethernet_trouble";
	String AC_FAILURE = "ac_failure";

	String PINPAD_TROUBLE = "pinpad_trouble";
	String READY_TO_ARM = "ready_to_arm";
	String ALARM = "alarm";
	String HIGHEST_INDEX_SIREN = "highest_index_siren";
	String TROUBLE_BEEPS_ACTIVE = "trouble_beeps_active";

	String STATUS_VERSION = "status_version";
	String LOW_BATTERY = "low_battery";
	String FIRMWARE_VERSION = "firmware_version";
	String PROGRAM_MODE = "program_mode";
	String ZONE_ALARM = "zone_alarm";

	String TIMEZONE_OFFSET = "timezone_offset";
	String BYPASSED_ZONES = "bypassed_zones";
	/**
	 * Several constants differ from their column strings (for example SYSTEM_MASTER_CODE is
	 * sys_master_code, KEYSTROKE_TAMPER is keypad_tamper, and PROVISIONAL_ALARM is prov_alarm).
	 * SQL and ContentValues see only the string, so always refer to columns through the constants.
	 */
	String SYSTEM_MASTER_CODE = "sys_master_code";
	String EXPANSION_SLOT_1_TROUBLE = "expansion_slot_1_trouble";
	String ALARM_TYPE_MEMORY = "alarm_type_memory";

	String SIREN_TROUBLE = "siren_trouble";
	String ALARM_PANEL_COVER_TAMPER = "alarm_panel_cover_tamper";
	/**
	 * LATITUDE and LONGITUDE are the only REAL columns, both defaulting to 0.
	 */
	String LONGITUDE = "longitude";
	String LATITUDE = "latitude";
	/**
	 * ARMING_LEVEL_NAMES, ARMING_LEVEL_OPTIONS and ZWAVE_S2_DSK default to the text '[]', so a new
	 * row reads back that string rather than null.
	 */
	String ARMING_LEVEL_NAMES = "arming_level_names";

	String MAX_CODE_LENGTH = "max_code_length";
	String HIGHEST_INDEX_SCENE_TRIGGER = "highest_index_scene_trigger";
	String RECEIVER_JAM = "receiver_jam";
	String STATUS_PENDING = "status_pending";
	String DELAY_TIMER = "delay_timer";

	String MAX_ZONES = "max_zones";
	String BATTERY_MISSING = "battery_missing";
	String ARMING_SILENT = "arming_silent";
	String ENROLL_MODE_ACTIVE = "enroll_mode_active";
	String KEYPAD_LOCKOUT = "keypad_lockout";

	String FIRMWARE_UPDATING = "firmware_updating";
	/**
	 * The HIGHEST_INDEX_* and MAX_* columns are integers defaulting to 0, so a row whose counters
	 * have not been written reports 0 for each.
	 */
	String HIGHEST_INDEX_ZONE = "highest_index_zone";
	String HIGHEST_INDEX_SCENE_ACTION = "highest_index_scene_action";
	String HIGHEST_INDEX_FOB = "highest_index_fob";
	String ARMING_PROTEST = "arming_protest";

	String HIGHEST_INDEX_SCENE = "highest_index_scene";
	String ZWAVE_NODE_ID = "zwave_node_id";
	String TROUBLE_ZONES = "trouble_zones";
	String ALARM_REPORT_ABORTED = "alarm_report_aborted";
	String ARM_FAIL_REASON = "arm_fail_reason";

	/**
	 * The *_ZONES columns (open, tamper, bypassed, low battery, supervisory, trouble) are stored
	 * as single integers defaulting to 0, not as lists of zones.
	 */
	String OPEN_ZONES = "open_zones";
	String TAMPER_ZONES = "tamper_zones";
	/**
	 * The stored strings "zwave_seondary" and "zwave_other_work" are what the table actually
	 * contains. Queries built from anything other than these constants will not match.
	 */
	String ZWAVE_SECONDARY = "zwave_seondary";
	String ZWAVE_PRIMARY = "zwave_primary";
	String SUB_PANEL_TYPE = "sub_panel_type";

	String HIGHEST_INDEX_MOB_DEV = "highest_index_mob_dev";
	String DURESS_PIN = "duress_pin";
	String ALARM_PANEL_WALL_TAMPER = "alarm_panel_wall_tamper";
	String LOW_BATT_ZONES = "low_battery_zones";

	String HIGHEST_INDEX_PINGER = "highest_index_pinger";
	String LOCAL_SECURITY_APP_DEVICE_TROUBLE = "local_security_app_device_trouble";
	String EXPANSION_SLOT_2_TROUBLE = "expansion_slot_2_trouble";
	String ZWAVE_SUC = "zwave_suc";
	String IN_COMM_DELAY = "in_comm_delay";

	String ZWAVE_OTHER_NETWORK = "zwave_other_work";
	String ARMING_NO_DELAY = "arming_no_delay";
	String IN_EXIT_DELAY = "in_exit_delay";
	String KEYFOB_TROUBLE = "keyfob_trouble";
	String HIGHEST_INDEX_USER = "highest_index_user";

	String ZWAVE_SUC_PRESENT = "zwave_suc_present";
	String KEYSTROKE_TAMPER = "keypad_tamper";
	String BLE_ENROLL_ENABLED = "ble_enroll_enabled";
	String ZWAVE_S2_DSK = "s2_dsk";
	/**
	 * ARMING_LEVEL is the only column in this table that defaults to 1 rather than 0.
	 */
	String ARMING_LEVEL = "arming_level";

	String CONFIG_DATA_VERSION = "config_data_version";
	String HELIPAD_TROUBLE = "helipad_trouble";
	String ALARM_REPORT_CANCELED = "alarm_report_canceled";
	String SERVER_COMM_FAIL = "server_comm_fail";
	String FIRE_TROUBLE = "fire_trouble";

	String IN_ENTRY_DELAY = "in_entry_delay";
	String HIGHEST_INDEX_ZWAVE_NAME = "highest_index_zwave_name";
	String MAX_USERS = "max_users";
	String ZWAVE_SUC_ID = "zwave_suc_id";
	String DST_ENABLED = "dst_enabled";

	String PROVISIONAL_ALARM = "prov_alarm";
	/**
	 * ALARM_TYPE, ALARM_TYPE_MEMORY, ARM_FAIL_REASON, BUSS_TYPE, SUB_PANEL_TYPE, FIRMWARE_VERSION
	 * and DURESS_PIN are TEXT with no default, so they read back null until written.
	 */
	String ALARM_TYPE = "alarm_type";
	String ZWAVE_NO_NODES = "zwave_no_nodes";
	String CHIME_MODE_ENABLED = "chime_mode_enabled";
	String ARMING_LEVEL_OPTIONS = "arming_level_options";

	String BUSS_TYPE = "buss_type";
	String EXPANSION_SLOT_3_TROUBLE = "expansion_slot_3_trouble";
	String HIGHEST_INDEX_PINPAD = "highest_index_pinpad";
	String SUPERVISORY_ZONES = "supervisory_zones";
	String ZWAVE_INSTALLED = "zwave_installed";

	Uri CONTENT_URI = Uri.parse( "content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME );
	Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");

	/**
	 * Deleting the devices row removes its status row when foreign keys are enforced.
	 * TROUBLE_ZONES is followed by two spaces in the SQL, which SQLite ignores.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME + " ("
			+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "

			+ AC_FAILURE + " INTEGER DEFAULT 0, "
			+ LOW_BATTERY + " INTEGER DEFAULT 0, "
			+ IN_COMM_DELAY + " INTEGER DEFAULT 0, "
			+ SERVER_COMM_FAIL + " INTEGER DEFAULT 0, "
			+ CS_COMM_FAIL + " INTEGER DEFAULT 0, "

			+ ONBOARD_ETHERNET_TROUBLE + " INTEGER DEFAULT 0, "
			+ EXPANSION_SLOT_1_TROUBLE + " INTEGER DEFAULT 0, "
			+ EXPANSION_SLOT_2_TROUBLE + " INTEGER DEFAULT 0, "
			+ EXPANSION_SLOT_3_TROUBLE + " INTEGER DEFAULT 0, "
			+ LOCAL_SECURITY_APP_DEVICE_TROUBLE + " INTEGER DEFAULT 0, "

			+ IN_ENTRY_DELAY + " INTEGER DEFAULT 0, "
			+ IN_EXIT_DELAY + " INTEGER DEFAULT 0, "
			+ ALARM_TYPE + " TEXT, "
			+ ALARM_TYPE_MEMORY + " TEXT, "
			+ FIRE_TROUBLE + " INTEGER DEFAULT 0, "

			+ FIRMWARE_VERSION + " TEXT, "
			+ FIRMWARE_UPDATING + " INTEGER DEFAULT 0, "
			+ ALARM_PANEL_COVER_TAMPER + " INTEGER DEFAULT 0, "
			+ ALARM_PANEL_WALL_TAMPER + " INTEGER DEFAULT 0, "
			+ OPEN_ZONES + " INTEGER DEFAULT 0, "

			+ BYPASSED_ZONES + " INTEGER DEFAULT 0, "
			+ LOW_BATT_ZONES + " INTEGER DEFAULT 0, "
			+ SUPERVISORY_ZONES + " INTEGER DEFAULT 0, "
			+ TAMPER_ZONES + " INTEGER DEFAULT 0, "
			+ ARMING_PROTEST + " INTEGER DEFAULT 0, "

			+ ENROLL_MODE_ACTIVE + " INTEGER DEFAULT 0, "
			+ DELAY_TIMER + " INTEGER DEFAULT 0, "
			+ ARMING_LEVEL + " INTEGER DEFAULT 1, "
			+ ARMING_LEVEL_NAMES + " TEXT DEFAULT '[]', "
			+ ARMING_LEVEL_OPTIONS + " TEXT DEFAULT '[]', "
			+ SIREN_TROUBLE + " INTEGER DEFAULT 0, "
			+ TROUBLE_BEEPS_ACTIVE + " INTEGER DEFAULT 0, "
			+ CHIME_MODE_ENABLED + " INTEGER DEFAULT 0, "
			+ ARMING_SILENT + " INTEGER DEFAULT 0, "

			+ ARMING_NO_DELAY + " INTEGER DEFAULT 0, "
			+ BLE_ENROLL_ENABLED + " INTEGER DEFAULT 0, "
			+ KEYFOB_TROUBLE + " INTEGER DEFAULT 0, "
			+ PINPAD_TROUBLE + " INTEGER DEFAULT 0, "
			+ KEYSTROKE_TAMPER + " INTEGER DEFAULT 0, "
			+ KEYPAD_LOCKOUT + " INTEGER DEFAULT 0, "
			+ HELIPAD_TROUBLE + " INTEGER DEFAULT 0, "
			+ TROUBLE_ZONES + "  INTEGER DEFAULT 0, "

			+ ALARM_REPORT_ABORTED + " INTEGER DEFAULT 0, "
			+ ALARM_REPORT_CANCELED + " INTEGER DEFAULT 0, "
			+ RECEIVER_JAM + " INTEGER DEFAULT 0, "
			+ BATTERY_MISSING + " INTEGER DEFAULT 0, "
			+ BUSS_TYPE + " TEXT, "
			+ CONFIG_DATA_VERSION + " INTEGER DEFAULT 0, "
			+ STATUS_VERSION + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_FOB + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_SCENE + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_SCENE_ACTION + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_SCENE_TRIGGER + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_MOB_DEV + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_PINGER + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_PINPAD + " INTEGER DEFAULT 0, "

			+ HIGHEST_INDEX_USER + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_ZONE + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_ZWAVE_NAME + " INTEGER DEFAULT 0, "
			+ HIGHEST_INDEX_SIREN + " INTEGER DEFAULT 0, "
			+ MAX_CODE_LENGTH + " INTEGER DEFAULT 0, "

			+ MAX_USERS + " INTEGER DEFAULT 0, "
			+ MAX_ZONES + " INTEGER DEFAULT 0, "
			+ ZONE_ALARM + " INTEGER DEFAULT 0, "
			+ ZWAVE_INSTALLED + " INTEGER DEFAULT 0, "
			+ LATITUDE + " REAL DEFAULT 0, "

			+ LONGITUDE + " REAL DEFAULT 0, "
			+ TIMEZONE_OFFSET + " INTEGER DEFAULT 0, "
			+ DST_ENABLED + " INTEGER DEFAULT 0, "
			+ ZWAVE_NODE_ID + " INTEGER DEFAULT 0, "
			+ ZWAVE_NO_NODES + " INTEGER DEFAULT 0, "

			+ ZWAVE_OTHER_NETWORK + " INTEGER DEFAULT 0, "
			+ ZWAVE_PRIMARY + " INTEGER DEFAULT 0, "
			+ ZWAVE_S2_DSK + " TEXT DEFAULT '[]', "
			+ ZWAVE_SECONDARY + " INTEGER DEFAULT 0, "
			+ ZWAVE_SUC + " INTEGER DEFAULT 0, "

			+ ZWAVE_SUC_ID + " INTEGER DEFAULT 0, "
			+ ZWAVE_SUC_PRESENT + " INTEGER DEFAULT 0, "
			+ ALARM + " INTEGER DEFAULT 0, "
			+ ARM_FAIL_REASON + " TEXT, "
			+ MENU_MODE + " INTEGER DEFAULT 0, "

			+ PROGRAM_MODE + " INTEGER DEFAULT 0, "
			+ PROVISIONAL_ALARM + " INTEGER DEFAULT 0, "
			+ READY_TO_ARM + " INTEGER DEFAULT 0, "
			+ STATUS_PENDING + " INTEGER DEFAULT 0, "
			+ SUB_PANEL_TYPE + " TEXT, "
			+ DURESS_PIN + " TEXT, "
			+ SYSTEM_MASTER_CODE + " INTEGER DEFAULT 0, "

			+ "FOREIGN KEY ("+DEVICE_ID_FKEY+") REFERENCES devices (device_id) ON DELETE CASCADE)";
}
