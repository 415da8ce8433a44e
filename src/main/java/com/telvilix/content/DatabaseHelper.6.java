package com.telvilix.content;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the per-version schema steps for the SQLite database. Most steps drop a table and recreate
 * it, so data in that table does not survive the step. upgradeFrom3to4 edits rows in place, and
 * upgradeFrom41to42 creates a table only where none exists.
 */
class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Folds user names to lower case in users, locations and device_names. Rows are deleted before
	 * the names are lowered, so lowering cannot turn two case variants into the same name. A row
	 * is deleted when another row matches it under LIKE, which ignores ASCII case, yet differs
	 * from it and is not the lower-case form of it. Of "bob", "Bob" and "BOB" only "bob" stays. Of
	 * "Bob" and "BOB" neither stays, since neither is all lower case.
	 */
	private void upgradeFrom3to4(SQLiteDatabase db)
	{
		// Temporarily disable referential integrity checks
		db.execSQL("PRAGMA foreign_keys = 'OFF'");

		// Find users which differ only in capitalization
		Cursor nameCursor = db.query("users AS A LEFT JOIN users AS B ON A.user LIKE B.user",
				new String[]{"DISTINCT A.user AS user"}, "A.user != B.user AND LOWER (B.user) != A.user",
				null, null, null, null);
		if (nameCursor != null)
		{
			if (nameCursor.moveToFirst())
			{
				do
				{
					// Deletes every row holding exactly this spelling. DISTINCT in the query keeps
					// each spelling to one delete.
					db.delete("users", "user = ?", new String[]{nameCursor.getString(nameCursor
							.getColumnIndex("user"))});
				} while (nameCursor.moveToNext());
			}
			nameCursor.close();
		}

		// Find locations which differ only in capitalization
		nameCursor = db.query("locations AS A LEFT JOIN locations AS B ON A.user_fkey LIKE B.user_fkey", new String[]{"DISTINCT A.user_fkey AS user_fkey"},
				"A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey", null, null, null, null);
		if (nameCursor != null)
		{
			if (nameCursor.moveToFirst())
			{
				do
				{
					// Same rule as for users. Every locations row whose user_fkey is a case
					// variant that is not all lower case is removed, and nothing from it is
					// carried over to the kept spelling.
					db.delete("locations", "user_fkey = ?", new String[]{nameCursor.getString(nameCursor
							.getColumnIndex("user_fkey"))});
				} while (nameCursor.moveToNext());
			}
			nameCursor.close();
		}

		// Find device names which differ only in capitalization
		nameCursor = db.query("device_names AS A LEFT JOIN device_names AS B ON A.user_fkey LIKE B.user_fkey", new String[]{"DISTINCT A.user_fkey AS user_fkey"},
				"A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey", null, null, null, null);
		if (nameCursor != null)
		{
			if (nameCursor.moveToFirst())
			{
				do
				{
					// Same rule again for device_names rows keyed by user_fkey.
					db.delete("device_names", "user_fkey = ?", new String[]{nameCursor.getString
							(nameCursor.getColumnIndex("user_fkey"))});
				} while (nameCursor.moveToNext());
			}
			nameCursor.close();
		}

		// Convert case of names in 'device_names', 'locations' and 'users' tables
		try
		{
			// If any UPDATE throws, the exception is swallowed and the statements after it are
			// skipped. Tables later in this list then keep mixed-case names while earlier ones are
			// already lowered.
			db.execSQL("UPDATE device_names SET user_fkey = LOWER(user_fkey)");
			db.execSQL("UPDATE locations SET user_fkey = LOWER(user_fkey)");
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
	 * Dropping first discards any existing helix_mobile_devices rows, so IF NOT EXISTS always
	 * creates the table fresh. NOT NULL ON CONFLICT IGNORE makes an insert with a null in those
	 * columns skip the row silently instead of failing. The UNIQUE pair keeps the first row per
	 * (mob_dev_index, device_id_fkey) and drops later inserts rather than replacing it. Deleting a
	 * devices row removes its rows here while foreign keys are enforced.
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
	 * Creates notifications without dropping, so a table already present keeps its rows and shape.
	 * A row repeating device_id_fkey, event_type, event and device_type_id is ignored. Since event
	 * defaults to '{}', two inserts that omit event for the same device, event type and device
	 * type id collapse into one.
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
	 * Same definition as upgradeFrom41to42. The drop makes this step empty the notifications
	 * table.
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
	 * Drops and recreates notifications with the same definition again, so all stored
	 * notifications are discarded once more at this step.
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
	 * Starts cameras empty. UNIQUE ON CONFLICT IGNORE on device_id_fkey allows one camera row per
	 * device. A second insert for the same device is dropped, not merged, so changes to an
	 * existing camera need an UPDATE. Defaults that are not 0: encrypted 1, chime_duration 5,
	 * pir_range 3, video_level 1.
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
	 * Starts helixes empty, with one row per device_id_fkey. A repeat insert for a device is
	 * ignored, so state changes go through UPDATE. arming_level defaults to 1, unlike the 0 of the
	 * other counters and flags.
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
	 * Same definition as upgradeFrom45to46. Dropping first means every stored helixes row is lost
	 * at this step.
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
	 * Starts helix_users empty. Rows go when their devices row is deleted, or the users row with
	 * the matching api_id, while foreign keys are enforced. user_number and fob_id_fkey default to
	 * -1, and the UNIQUE pair covers user_number. So a device keeps only the first of its rows
	 * inserted without a user_number: a second such row for device "D" is also (-1, "D") and is
	 * ignored.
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

}
