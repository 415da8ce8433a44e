package com.telvilix.content;

import android.net.Uri;

/**
 * This contract defines metadata for the Helix key fob data store.
 */
public interface HelixKeyFobsTable
{
	/** Table name and content URI for the key fob data. */
	final String TABLE_NAME = "helix_key_fobs";
	/**
	 * There is no primary key column here, only SQLite's rowid. A fob is unique per device both by
	 * _id and by fob_index, each with ON CONFLICT IGNORE, so an insert clashing on either is
	 * dropped and the stored row stays. A null in any NOT NULL column also drops the insert.
	 * SIGNAL_LEVEL has numeric affinity, no default, and is null until written.
	 */
	final Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

	/** System assigned fob ID */
	public static final String FOB_ID = "_id";
	
	/** System assigned fob index */
	public static final String FOB_INDEX = "fob_index";
	
	/** System assigned fob type */
	public static final String FOB_TYPE = "fob_type";
	
	/** A/C power state */
	public static final String AC_FAIL = "ac_fail";
	
	/** Device id foreign key */
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	
	/** Low battery state */
	public static final String LOW_BATT = "low_batt";
	
	/** Panel sequence sync status */
	public static final String PANEL_SEQ_SYNC = "panel_seq_sync";
	
	/** Power up status */
	public static final String POWER_UP = "power_up";
	
	/** Receiver supervisory fail */
	public static final String REC_SUP_FAIL = "receiver_sup_fail";
	
	/** Signal Level */
	public static final String SIGNAL_LEVEL = "signal_level";
	
	/** Fob sequence sync */
	public static final String SEQ_SYNC = "fob_seq_sync";
	
	/** Supervisory fail status */
	public static final String SUPERV_FAIL = "superv_fail";
	
	/** Tamper state */
	public static final String TAMPER = "tamper";
	////////////////////////////////////////////////////////////////////////////

	/** SQL statement for this table creation. */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	+         FOB_INDEX + " INTEGER NOT NULL ON CONFLICT IGNORE"
	+         ", " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + FOB_ID + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + FOB_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + AC_FAIL + " INTEGER DEFAULT 0"
	+         ", " + LOW_BATT + " INTEGER DEFAULT 0"
	+         ", " + PANEL_SEQ_SYNC + " INTEGER DEFAULT 0"
	+         ", " + POWER_UP + " INTEGER DEFAULT 0"
	+         ", " + REC_SUP_FAIL+ " INTEGER DEFAULT 0"
	+         ", " + SIGNAL_LEVEL + " NUMBER"
	+         ", " + SEQ_SYNC + " INTEGER DEFAULT 0"
	+         ", " + SUPERV_FAIL + " INTEGER DEFAULT 0"
	+         ", " + TAMPER + " INTEGER DEFAULT 0"
	+         ", FOREIGN KEY " + "(" + DEVICE_ID_FKEY + ")"
	+             " REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ")"
	+             " ON DELETE CASCADE"
	+         ", UNIQUE" + " (" + FOB_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
	+         ", UNIQUE" + " (" + FOB_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
	+         ")";
}
