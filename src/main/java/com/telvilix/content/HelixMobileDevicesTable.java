package com.telvilix.content;

import android.net.Uri;

/**
 * This contract defines metadata for the Helix mobile device data store.
 */
public interface HelixMobileDevicesTable
{
	/** Table name and content URI for the mobile device data. */
	final String TABLE_NAME = "helix_mobile_devices";
	/**
	 * Only (mob_dev_index, device_id_fkey) is unique, with ON CONFLICT IGNORE. The _id column,
	 * MOB_DEV_HW_ID, is not unique and may repeat. It is TEXT while mob_device_id is INTEGER.
	 * Column names differ from their constants: OFFSITE is "offsite_up" and REED_SW_OPEN is
	 * "read_sw_open". Queries should always use the constants. RAW_DATA and SIGNAL_LEVEL have
	 * numeric affinity, no default, and are null until written. A null in any NOT NULL column
	 * drops the insert.
	 */
	final Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

	/** Mobile device index. */
	public static final String MOB_DEV_INDEX = "mob_dev_index";
	
	/** The device id value for the mobile device id */
	public static final String MOB_DEV_ID = "mob_device_id";
	
	/** Device Identifier */
	public static final String MOB_DEV_HW_ID = "_id";
	
	/** type of supported mobile device */
	public static final String MOB_DEV_TYPE = "mob_dev_type";
	
	/** mobile device name */
	public static final String MOB_DEV_NAME = "mob_dev_name";
	
	/** mobile device firmware version ID */
	public static final String MOB_DEV_FW_VER = "mob_dev_fw_version";
	
	/** mobile device hardware version ID */
	public static final String MOB_DEV_HW_VER = "mob_dev_hw_version";
	
	/** mobile device variant ID */
	public static final String MOB_DEV_VAR = "mob_dev_variant";
	
	/** mobile devices AC Fail state */
	public static final String AC_FAIL = "ac_fail";
	
	/** mobile devices key tamper state */
	public static final String KEY_TAMPER = "key_tamper";
	
	/** mobile devices low battery state */
	public static final String LOW_BATT = "low_batt";
	
	/** mobile devices offsite state */
	public static final String OFFSITE = "offsite_up";
	
	/** mobile devices power up state */
	public static final String POWER_UP = "power_up";
	
	/** mobile devices raw data byte */
	public static final String RAW_DATA = "raw_data";
	
	/** mobile devices supervisory fail state */
	public static final String SUPERV_FAIL = "superv_fail";
	
	/** mobile devices reed switch open state */
	public static final String REED_SW_OPEN = "read_sw_open";
	
	/** mobile devices sequence sync state */
	public static final String SEQ_SYNC = "seq_sync";
	
	/** mobile devices signal level */
	public static final String SIGNAL_LEVEL = "signal_level";
	
	/** mobile devices tamper state */
	public static final String TAMPER = "tamper";
	
	/** mobile devices device id foreign key*/
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	
	
	
	
	/** SQL statement for this table creation. */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	+         MOB_DEV_INDEX + " INTEGER NOT NULL ON CONFLICT IGNORE"
	+         ", " + MOB_DEV_ID + " INTEGER NOT NULL ON CONFLICT IGNORE"
	+         ", " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + MOB_DEV_HW_ID + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + MOB_DEV_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + MOB_DEV_NAME + " TEXT COLLATE NOCASE"
	+         ", " + MOB_DEV_FW_VER + " INTEGER DEFAULT 0"
	+         ", " + MOB_DEV_HW_VER + " INTEGER DEFAULT 0"
	+         ", " + MOB_DEV_VAR + " INTEGER DEFAULT 0"
	+         ", " + AC_FAIL + " INTEGER DEFAULT 0"
	+         ", " + KEY_TAMPER + " INTEGER DEFAULT 0"
	+         ", " + LOW_BATT + " INTEGER DEFAULT 0"
	+         ", " + OFFSITE + " INTEGER DEFAULT 0"
	+         ", " + POWER_UP + " INTEGER DEFAULT 0"
	+         ", " + RAW_DATA + " NUMBER"
	+         ", " + REED_SW_OPEN + " INTEGER DEFAULT 0"
	+         ", " + SEQ_SYNC + " INTEGER DEFAULT 0"
	+         ", " + SIGNAL_LEVEL + " NUMBER"
	+         ", " + SUPERV_FAIL + " INTEGER DEFAULT 0"
	+         ", " + TAMPER + " INTEGER DEFAULT 0"
	+         ", FOREIGN KEY " + "(" + DEVICE_ID_FKEY + ")"
	+             " REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ")"
	+             " ON DELETE CASCADE"
	+         ", UNIQUE" + " (" + MOB_DEV_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
	+         ")";
}
