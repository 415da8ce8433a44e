/*
 * Holds the schema for per-device siren rows: the table name, the provider URI built from it, the
 * column names and the CREATE TABLE text. Code that reads or writes sirens pairs CONTENT_URI with
 * these column constants, and the SQL links each row to a devices row.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixSirensTable
{
	String TABLE_NAME = "helix_sirens";

	Uri CONTENT_URI = Uri.parse( "content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME );

	// COLUMNS
	String SIREN_TYPE = "siren_type";
	String SIREN_INDEX = "siren_index";
	String SIGNAL_LEVEL = "signal_level";
	String DEVICE_ID_FKEY = "device_id_fkey";
	String SIREN_ID = "_id";

	String TAMPER = "tamper";
	String PANEL_SUP_FAIL = "receiver_sup_fail";
	String SUPERV_FAIL = "superv_fail";
	String AC_FAIL = "ac_fail";
	String LOW_BATT = "low_batt";
	String PANEL_SEQ_SYNC = "panel_seq_sync";
	String SEQ_SYNC = "siren_seq_sync";

	String POWER_UP = "power_up";

	/**
	 * A row is identified by the pair (siren_index, device_id_fkey): a second insert with the same
	 * pair, or one missing any NOT NULL column, is skipped without error. Deleting the parent
	 * devices row removes its sirens when foreign keys are enforced.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME + " ("
			+ SIREN_INDEX + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ SIREN_ID + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ SIREN_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE, "

			+ AC_FAIL + " INTEGER DEFAULT 0, "
			+ LOW_BATT + " INTEGER DEFAULT 0, "
			+ PANEL_SEQ_SYNC + " INTEGER DEFAULT 0, "
			+ POWER_UP + " INTEGER DEFAULT 0, "
			+ PANEL_SUP_FAIL + " INTEGER DEFAULT 0, "
			+ SIGNAL_LEVEL + " NUMBER, "
			+ SEQ_SYNC + " INTEGER DEFAULT 0, "
			+ SUPERV_FAIL + " INTEGER DEFAULT 0, "
			+ TAMPER + " INTEGER DEFAULT 0, "

			+ "FOREIGN KEY ("+DEVICE_ID_FKEY+") REFERENCES devices (device_id) ON DELETE CASCADE, "
			+ "UNIQUE ("+SIREN_INDEX+", "+DEVICE_ID_FKEY+") ON CONFLICT IGNORE)";
}
