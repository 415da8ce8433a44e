/*
 * Holds the schema for zones: the table name, three provider URIs, the column names and the CREATE
 * TABLE text. Each row belongs to one device and is identified by its zone index on that device.
 * Most columns are 0/1 integer flags defaulting to 0, while a few text columns hold names, types
 * or structured data. The SQL also adds a tags column, written literally rather than through a
 * constant here, that defaults to the text '[]'.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixZonesTable extends Taggable
{
	String TABLE_NAME = "helix_zones";

	Uri CONTENT_URI = Uri.parse( "content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME );
	Uri CONTENT_URI_DEVICE_ZONES = Uri.withAppendedPath(CONTENT_URI, "deviceId");
	Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");
	
	// COLUMNS
	String ROW_ID = "_id";
	/**
	 * The active flags are numbered 0 through 7, one column per level. By contrast, the user
	 * table's arm permissions run from 1 through 8.
	 */
	String ACTIVE_LEVEL_0 = "active_level_0";
	String ACTIVE_LEVEL_1 = "active_level_1";
	String ACTIVE_LEVEL_2 = "active_level_2";
	String ACTIVE_LEVEL_3 = "active_level_3";
	String ACTIVE_LEVEL_4 = "active_level_4";
	String ACTIVE_LEVEL_5 = "active_level_5";
	String ACTIVE_LEVEL_6 = "active_level_6";
	String ACTIVE_LEVEL_7 = "active_level_7";

	String ALARM_MEMORY = "alarm_memory";
	String ALARM = "alarm";
	String ALARM_TYPE = "alarm_type";
	String AUTO_BYPASS_ENABLED = "auto_bypass_enabled";
	String ALARM_REPORT_DELAY_ENABLED = "alarm_report_delay_enabled";
	String BYPASSED = "bypassed";
	String BYPASS_ALLOWED = "bypass_allowed";

	/**
	 * DESIRED_BYPASSED defaults to -1 while BYPASSED defaults to 0, so a freshly inserted row can
	 * be told apart from one where 0 was written.
	 */
	String DESIRED_BYPASSED = "desired_bypassed";
	String LOW_BATTERY_TROUBLE = "low_battery_trouble";
	String SENSOR_EOL_TROUBLE = "sensor_eol_trouble";
	String SENSOR_MALFUNCTION_TROUBLE = "sensor_malfunction_trouble";
	String GENERAL_TROUBLE = "general_trouble";
	String TEST_BUTTON = "test_button";
	String INPUT_INDEX = "input_index";

	String SUPERVISORY_TROUBLE = "supervisory_trouble";
	String TAMPER = "tamper";
	String OPEN = "open";
	String TAMPER_ALARM = "tamper_alarm";
	String AC_FAIL = "ac_fail";
	String CHIME_CLOSE = "chime_close";
	String CHIME_OPEN = "chime_open";

	String NORMALLY_OPEN = "normally_open";
	String MOMENTARY_OPEN = "momentary_open";
	String SEQ_NUM_OUT_OF_SYNC = "seq_num_out_of_sync";
	String HIGH_TEMP = "high_temp";
	String LOW_TEMP = "low_temp";
	String NANO_LOW_TEMP = "nano_low_temp";
	String ZONE_INACTIVE = "zone_inactive";
	String SUPERVISORY_RECEIVED = "supervisory_received";
	String RESTORAL_REPORT_NEEDED = "restoral_report_needed";
	String PROTESTING = "protesting";
	String FIRE_ALARM_VERIFY = "fire_alarm_verify";
	String FOLLOWER_ZONE = "follower_zone";
	String ENTRY_DELAY = "entry_delay";
	String ENTRY_DELAY_TYPE = "entry_delay_type";
	String SWINGER_BYPASS_THRESHOLD = "swinger_bypass_threshold";
	String CROSS_ZONING_ENABLED = "cross_zoning_enabled";
	String DEVICE_TYPE_DATA = "device_type_data";
	String REPORT_CODE = "report_code";
	/**
	 * The constant is ZONE_NAME but the stored column is "name". It is declared COLLATE NOCASE, so
	 * equality tests and ORDER BY on it ignore ASCII letter case.
	 */
	String ZONE_NAME = "name";

	String DEVICE_TYPE = "device_type";
	String SIGNAL_LEVEL = "signal_level";
	String SIREN_TYPE = "siren_type";
	/**
	 * DEVICE_DATA defaults to the text '{}', so a new row reads back that string rather than null.
	 */
	String DEVICE_DATA = "device_data";
	String ZONE_INDEX = "zone_index";
	String SUPERVISION_TYPE = "supervision_type";
	String ZONE_SOURCE = "zone_source";
	String DEVICE_ID_FKEY = "device_id_fkey";
	String TAMPER_DETECTION_ENABLED = "tamper_detection_enabled";
	String LOW_BATTERY_DETECT_ENABLED = "low_battery_detect_enabled";

	/**
	 * Rows missing _id or device_id_fkey are skipped, and a repeated (zone_index, device_id_fkey)
	 * pair is dropped silently. zone_index itself may be null, and SQLite treats nulls as distinct
	 * under UNIQUE, so such rows are never deduplicated. BYPASS_ALLOWED,
	 * LOW_BATTERY_DETECT_ENABLED and TAMPER_DETECTION_ENABLED start at 1; the other flags start at
	 * 0. Deleting the device cascades to its zones.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME + " ("
			+ ROW_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "

			+ ACTIVE_LEVEL_0 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_1 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_2 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_3 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_4 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_5 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_6 + " INTEGER DEFAULT 0, "
			+ ACTIVE_LEVEL_7 + " INTEGER DEFAULT 0, "

			+ AC_FAIL + " INTEGER DEFAULT 0, "
			+ ALARM + " INTEGER DEFAULT 0, "
			+ ALARM_MEMORY + " INTEGER DEFAULT 0, "
			+ ALARM_REPORT_DELAY_ENABLED + " INTEGER DEFAULT 0, "

			+ ALARM_TYPE + " TEXT, "
			+ AUTO_BYPASS_ENABLED + " INTEGER DEFAULT 0, "
			+ BYPASS_ALLOWED + " INTEGER DEFAULT 1, "
			+ BYPASSED + " INTEGER DEFAULT 0, "
			+ CHIME_CLOSE + " INTEGER DEFAULT 0, "
			+ CHIME_OPEN + " INTEGER DEFAULT 0, "
			+ CROSS_ZONING_ENABLED + " INTEGER DEFAULT 0, "
			+ DESIRED_BYPASSED + " INTEGER DEFAULT -1, "
			+ DEVICE_TYPE + " TEXT, "
			+ DEVICE_TYPE_DATA + " INTEGER DEFAULT 0, "
			+ DEVICE_DATA + " TEXT DEFAULT '{}', "
			+ ENTRY_DELAY + " INTEGER DEFAULT 0, "
			+ ENTRY_DELAY_TYPE + " TEXT, "

			+ FIRE_ALARM_VERIFY + " INTEGER DEFAULT 0, "
			+ FOLLOWER_ZONE + " INTEGER DEFAULT 0, "
			+ GENERAL_TROUBLE + " INTEGER DEFAULT 0, "
			+ HIGH_TEMP + " INTEGER DEFAULT 0, "
			+ INPUT_INDEX + " INTEGER DEFAULT 0, "
			+ LOW_BATTERY_DETECT_ENABLED + " INTEGER DEFAULT 1, "
			+ LOW_BATTERY_TROUBLE + " INTEGER DEFAULT 0, "
			+ LOW_TEMP + " INTEGER DEFAULT 0, "
			+ MOMENTARY_OPEN + " INTEGER DEFAULT 0, "
			+ ZONE_NAME + " TEXT COLLATE NOCASE, "

			+ NANO_LOW_TEMP + " INTEGER DEFAULT 0, "
			+ NORMALLY_OPEN + " INTEGER DEFAULT 0, "
			+ OPEN + " INTEGER DEFAULT 0, "
			+ PROTESTING + " INTEGER DEFAULT 0, "
			+ REPORT_CODE + " INTEGER DEFAULT 0, "
			+ RESTORAL_REPORT_NEEDED + " INTEGER DEFAULT 0, "
			+ SENSOR_EOL_TROUBLE + " INTEGER DEFAULT 0, "
			+ SENSOR_MALFUNCTION_TROUBLE + " INTEGER DEFAULT 0, "
			+ SUPERVISORY_TROUBLE + " INTEGER DEFAULT 0, "

			+ SEQ_NUM_OUT_OF_SYNC + " INTEGER DEFAULT 0, "
			+ SIREN_TYPE + " TEXT, "
			+ SUPERVISION_TYPE + " TEXT, "
			+ SIGNAL_LEVEL + " INTEGER DEFAULT 0, "

			+ SUPERVISORY_RECEIVED + " INTEGER DEFAULT 0, "
			+ SWINGER_BYPASS_THRESHOLD + " INTEGER DEFAULT 0, "
			+ "tags TEXT DEFAULT '[]', "
			+ TAMPER + " INTEGER DEFAULT 0, "
			+ TAMPER_ALARM + " INTEGER DEFAULT 0, "
			+ TAMPER_DETECTION_ENABLED + " INTEGER DEFAULT 1, "
			+ TEST_BUTTON + " INTEGER DEFAULT 0, "
			+ ZONE_INACTIVE + " INTEGER DEFAULT 0, "
			+ ZONE_SOURCE + " INTEGER DEFAULT 0, "
			+ ZONE_INDEX + " INTEGER, "

			+ "FOREIGN KEY ("+DEVICE_ID_FKEY+") REFERENCES devices (device_id) ON DELETE CASCADE, "
			+ "UNIQUE ("+ZONE_INDEX+", "+DEVICE_ID_FKEY+") ON CONFLICT IGNORE)";
}
