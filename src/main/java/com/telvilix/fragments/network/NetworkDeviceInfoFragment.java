/*
 * Dialog for viewing, editing and deleting one stored LAN device record, chosen by the row id
 * passed to setRowId before the dialog is shown. onCreateDialog builds an AlertDialog with Save,
 * Cancel and Delete buttons. onViewCreated loads the record, fills the text boxes and attaches the
 * dialog as their TextWatcher, so afterTextChanged enables Save once something changes. Save runs
 * updateDetails and Delete runs deleteDevice after a confirmation; both write through the
 * ContentResolver on background threads. From Android R the record is read from the IP table and
 * written to the MAC table linked to it; before R the MAC table is used alone.
 */
package com.telvilix.fragments.network;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvilix.R;
import com.telvilix.content.IPDevicesTable;
import com.telvilix.content.MACDevicesTable;
import com.telvilix.network.local.lan.NetworkScanner;

import java.util.Date;

public class NetworkDeviceInfoFragment extends DialogFragment implements TextWatcher {
	private static final String TAG = "NetworkDeviceInfoFragment";

	private EditText mNameBox;
	private EditText mDescriptionBox;
	private EditText mIpAddressBox;
	private EditText mMacAddressBox;
	private EditText mManufacturerBox;
	private EditText mLocationBox;

	private String mName;
	private String mDescription;
	private String mIpAddress;
	private String mMacAddress;
	private String mManufacturer;
	private String mLocation;

	private AlertDialog mAlertDialog;
	private Button mSave;

	private long mRowId;
	private ContentResolver mResolver;

	@Override
	public void afterTextChanged(Editable s) {
		// An empty MAC box always disables Save. Otherwise Save is enabled as soon as any box
		// differs from its loaded value. When no box differs, the button keeps its current state.
		if (TextUtils.isEmpty(mMacAddressBox.getText().toString())) {
			mSave.setEnabled(false);
		} else if(!mNameBox.getText().toString().equals(mName)) {
			mSave.setEnabled(true);
		} else if(!mDescriptionBox.getText().toString().equals(mDescription)) {
			mSave.setEnabled(true);
		} else if(!mIpAddressBox.getText().toString().equals(mIpAddress)) {
			mSave.setEnabled(true);
		} else if(!mLocationBox.getText().toString().equals(mLocation)) {
			mSave.setEnabled(true);
		} else if(!mMacAddressBox.getText().toString().equals(mMacAddress)) {
			mSave.setEnabled(true);
		} else if(!mManufacturerBox.getText().toString().equals(mManufacturer)) {
			mSave.setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	/**
	 * Uses the same row id for both tables, and runs off the main thread.
	 */
	private void deleteDevice() {
		new Thread() {
			public void run() {
				mResolver.delete(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, String.valueOf(mRowId)), null, null);
				mResolver.delete(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, String.valueOf(mRowId)), null, null);
			}
		}.start();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mAlertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.device_details)
				.setCancelable(false)
				.setPositiveButton(R.string.contact_save, (dialog, which) -> {
					updateDetails();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(R.string.dialog_delete_device_btn, (dialog, which) -> {
					showConfirmDeleteDialog();
				})
				.create();
		// The positive button exists only once the dialog is shown, so it is fetched here and
		// starts disabled.
		mAlertDialog.setOnShowListener(dialog -> {
			mSave = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			mSave.setEnabled(false);
		});

		return mAlertDialog;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_network_device_info, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		mResolver = getActivity().getContentResolver();

		long lastSeen = 0;
		Cursor cursor = null;
		// From Android R the row id refers to the IP devices table; before R it refers to the MAC
		// devices table.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			cursor = mResolver.query(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, String.valueOf(mRowId)), null, null, null, null);
		} else {
			cursor = mResolver.query(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, String.valueOf(mRowId)), null, null, null, null);
		}
		if (cursor != null) {
			// When no row matches, every field stays null and the boxes open empty.
			if (cursor.moveToFirst()) {
				mName = cursor.getString(cursor.getColumnIndex("name"));
				mDescription = cursor.getString(cursor.getColumnIndex("description"));
				mIpAddress = cursor.getString(cursor.getColumnIndex("ipAddress"));
				mMacAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
				mManufacturer = cursor.getString(cursor.getColumnIndex("manufacturer"));
				mLocation = cursor.getString(cursor.getColumnIndex("location"));
				lastSeen = cursor.getLong(cursor.getColumnIndex("lastSeen"));
			}
			cursor.close();
		}


		mNameBox = view.findViewById(R.id.device_name);
		// Each box gets its text before its watcher is attached, so the loaded values are not
		// counted as edits.
		mNameBox.setText(mName);
		mNameBox.addTextChangedListener(this);

		mDescriptionBox = view.findViewById(R.id.device_description);
		mDescriptionBox.setText(mDescription);
		mDescriptionBox.addTextChangedListener(this);

		mIpAddressBox = view.findViewById(R.id.device_ip_address);
		mIpAddressBox.setText(mIpAddress);
		mIpAddressBox.addTextChangedListener(this);

		mMacAddressBox = view.findViewById(R.id.device_mac_address);
		mMacAddressBox.setText(mMacAddress);
		mMacAddressBox.addTextChangedListener(this);

		mManufacturerBox = view.findViewById(R.id.device_manufacturer);
		mManufacturerBox.setText(mManufacturer);
		mManufacturerBox.addTextChangedListener(this);

		mLocationBox = view.findViewById(R.id.device_location);
		mLocationBox.setText(mLocation);
		mLocationBox.addTextChangedListener(this);

		EditText box = view.findViewById(R.id.last_seen);
		// A lastSeen of 0, which is also the value when no row was found, hides the box. Any
		// positive value is shown as a Date string.
		if (lastSeen > 0) {
			box.setText(new Date(lastSeen).toString());
			box.setVisibility(View.VISIBLE);
		} else {
			box.setVisibility(View.GONE);
		}

		// The IP and MAC boxes can be edited only while their stored value is empty.
		mIpAddressBox.setEnabled(TextUtils.isEmpty(mIpAddress));
		mMacAddressBox.setEnabled(TextUtils.isEmpty(mMacAddress));

		if (mAlertDialog == null) return;
		// Attaches the inflated layout to the dialog built in onCreateDialog.
		mAlertDialog.setView(view);
	}

	public void setRowId(long rowId) {
		mRowId = rowId;
	}

	private void showConfirmDeleteDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_delete_device_confirm_title)
				.setMessage(R.string.dialog_delete_device_confirm_msg)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.dialog_delete_device_btn, (dialog, which) -> {
					deleteDevice();
				})
				.show();
	}

	private void updateDetails() {
		new Thread() {
			public void run() {
				ContentValues values = new ContentValues();

				// Each empty box is stored as null rather than as an empty string.
				String name = mNameBox.getText().toString();
				if(TextUtils.isEmpty(name)) {
					values.putNull("name");
				} else {
					values.put("name", name);
				}

				String mac = mMacAddressBox.getText().toString();
				if(TextUtils.isEmpty(mac)) {
					values.putNull("macAddress");
				} else {
					values.put("macAddress", mac);
				}

				String location = mLocationBox.getText().toString();
				if(TextUtils.isEmpty(location)) {
					values.putNull("location");
				} else {
					values.put("location", location);
				}

				String description = mDescriptionBox.getText().toString();
				if(TextUtils.isEmpty(description)) {
					values.putNull("description");
				} else {
					values.put("description", description);
				}

				String manufacturer = mManufacturerBox.getText().toString();
				// When no manufacturer was entered but a MAC is present, the value returned by
				// NetworkScanner.makeAPICall(mac) is used instead.
				if(TextUtils.isEmpty(manufacturer) && !TextUtils.isEmpty(mac)) {
					manufacturer = NetworkScanner.makeAPICall(mac);
				}
				if(TextUtils.isEmpty(manufacturer)) {
					values.putNull("manufacturer");
				} else {
					values.put("manufacturer", manufacturer);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// The MAC row is looked up by the MAC text. When no row is updated, a new one
					// is inserted.
					if (mResolver.update(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, mac), values, null, null) == 0) {
						// The MAC address in hex doubles as the row id
						long macId;
						// For example, 00:00:00:00:01:0A becomes the hex string 00000000010A,
						// which is 266. A MAC that does not parse as hex, including an empty one,
						// ends the thread without any insert and without updating the IP row.
						try {
							macId = Long.parseLong(mac.replace(":", ""), 16);
						} catch (NumberFormatException e) {
							return;
						}
						values.put("_id", macId);
						mResolver.insert(MACDevicesTable.CONTENT_URI, values);
					}
					// The values are cleared so the IP row receives only the link to the MAC row.
					values.clear();
					values.put("macAddress_fkey", mac);
					mResolver.update(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, String.valueOf(mRowId)), values, null, null);
				} else {
					// Before Android R the edited fields go straight to the MAC row named by
					// mRowId.
					mResolver.update(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, String.valueOf(mRowId)), values, null, null);
				}
			}
		}.start();
	}
}
