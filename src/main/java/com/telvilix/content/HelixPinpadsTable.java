package com.telvilix.content;

import android.net.Uri;

/**
 * This contract defines metadata for the Helix pin pad data store.
 */
public interface HelixPinpadsTable
{
	/** Table name and content URI for the pin pad data. */
	String TABLE_NAME = "helix_pin_pads";
	/**
	 * Only (pin_pad_index, device_id_fkey) is unique, with ON CONFLICT IGNORE, so _id may repeat.
	 * SEQ_SYNC maps to "pin_pad_seq_sync" and is separate from PANEL_SEQ_SYNC. A null in a
	 * required column drops the insert silently.
	 */
	Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

	/** Device Identifier */
	String PIN_PAD_ID = "_id";
	
	/** Index */
	String PIN_PAD_INDEX = "pin_pad_index";
	
	/** Type */
	String PIN_PAD_TYPE = "pin_pad_type";
	
	/** Pin Pad AC Fail */
	String AC_FAIL = "ac_fail";
	
	/** Low Battery */
	String LOW_BATT = "low_batt";
	
	/** Panel Sequence Sync Value */
	String PANEL_SEQ_SYNC = "panel_seq_sync";
	
	/** Power State */
	String POWER_UP = "power_up";
	
	/** Receiver Supervisory Failure */
	String REC_SUP_FAIL = "receiver_sup_fail";
	
	/** Signal Level Value */
	String SIGNAL_LEVEL = "signal_level";
	
	/** Tamper State */
	String TAMPER = "tamper";
	
	/** Pin Pad Sequence Sync Value */
	String SEQ_SYNC = "pin_pad_seq_sync";
	
	/** Device ID Foreign Key */
	String DEVICE_ID_FKEY = "device_id_fkey";
	
	/** Supervisory Failure State */
	String SUPERV_FAIL = "superv_fail";
	
	
	
	
	/** SQL statement for this table creation. */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	+         PIN_PAD_INDEX + " INTEGER NOT NULL ON CONFLICT IGNORE"
	+         ", " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + PIN_PAD_ID + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + PIN_PAD_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE"
	+         ", " + AC_FAIL + " INTEGER DEFAULT 0"
	+         ", " + LOW_BATT + " INTEGER DEFAULT 0"
	+         ", " + PANEL_SEQ_SYNC + " INTEGER DEFAULT 0"
	+         ", " + POWER_UP + " INTEGER DEFAULT 0"
	+         ", " + REC_SUP_FAIL + " INTEGER DEFAULT 0"
	+         ", " + SIGNAL_LEVEL + " NUMBER"
	+         ", " + SEQ_SYNC + " INTEGER DEFAULT 0"
	+         ", " + SUPERV_FAIL + " INTEGER DEFAULT 0"
	+         ", " + TAMPER + " INTEGER DEFAULT 0"
	+         ", FOREIGN KEY " + "(" + DEVICE_ID_FKEY + ")"
	+             " REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ")"
	+             " ON DELETE CASCADE"
	+         ", UNIQUE" + " (" + PIN_PAD_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
	+         ")";
}
