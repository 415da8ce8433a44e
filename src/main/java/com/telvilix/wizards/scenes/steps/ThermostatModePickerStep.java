/*
 * Offers the thermostat operating modes a Z-Wave node reports as supported in a single-choice
 * dialog and stores the chosen key in the shared wizard JSON under "mode". showStep takes the node
 * id and current mode from Wizard.getJsonData(), reads the node's stored state JSON through the
 * content resolver, and fills a key list and a matching label list, preselecting the current mode.
 * The previous, next and finish buttons call updateJsonData and then the wizard listener; cancel
 * only notifies the listener. destroyStep dismisses an open dialog.
 */
package com.telvilix.wizards.scenes.steps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatModePickerStep extends WizardStep {
	
	private final String mDeviceId;
	/**
	 * Chosen position, or -1 for none; -1 keeps the positive button disabled and stops
	 * updateJsonData from writing.
	 */
	private int mSelectedIndex = -1;
	/**
	 * Mode keys kept in read order so a dialog position maps back to the value saved in the JSON.
	 */
	private ArrayList<String> mKeyList;
	/**
	 * Positive button, available only after the dialog is shown.
	 */
	private Button mButton;
	private AlertDialog mAlert;
	
	public ThermostatModePickerStep(Context context, String deviceId) {
		super(context);
		mDeviceId = deviceId;
	}
	
	@Override
	public void destroyStep() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}
	
	@Override
	public void showStep() {
		final JSONObject jsonData = Wizard.getJsonData();
		final int nodeId = jsonData.optInt("nodeId");
		
		// A missing "nodeId" reads as 0, so the step returns before querying and shows nothing.
		if (nodeId <= 0) {
			return;
		}
		
		final String mode = jsonData.optString("mode");
		
		mKeyList = new ArrayList<>();
		
		final ArrayList<String> items = new ArrayList<>();
		
		// Matches the row by owning device and node row id; only the first row's state data is
		// used.
		final Cursor c = mContext.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI,
				new String[]{"static_state_data"},
				"device_id_fkey = ? AND _id = ?",
				new String[] {mDeviceId, String.valueOf(nodeId)},
				null);
		
		if (c != null) {
			if (c.moveToFirst()) {
				final String data = c.getString(c.getColumnIndex("static_state_data"));
				if (!TextUtils.isEmpty(data)) {
					try {
						final JSONObject jsonObject = new JSONObject(data);
						
						// Each key in this report maps to a flag; optBoolean(key, false) drops
						// keys that are false or not booleans.
						final JSONObject supportedObject = jsonObject.optJSONObject("thermostatModeSupportedReport");
						if (supportedObject != null) {
							
							int i = -1;
							
							final Iterator<String> iterator = supportedObject.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								if (supportedObject.optBoolean(key, false)) {
									// Index counts only supported modes, matching the shown list
									i++;
									// Compared ignoring case, e.g. heat=true, cool=false,
									// auto=true with mode "Auto" gives heat 0 and auto 1, so
									// mSelectedIndex is 1.
									if (key.equalsIgnoreCase(mode)) {
										mSelectedIndex = i;
									}
									
									mKeyList.add(key);
									
									// The enum supplies a localized string resource for the key's
									// label.
									final ThermostatMode thermostatMode = ThermostatMode.getFromValue(key);
									if (thermostatMode != null) {
										final String item = mContext.getString(thermostatMode.getStringResourceId());
										if (!TextUtils.isEmpty(item)) {
											items.add(item);
										}
									}
								}
							}
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			c.close();
		}
		
		// With no labels there is nothing to choose, so no dialog is built.
		if (items.size() == 0) {
			return;
		}
		
		final CharSequence[] names = new CharSequence[items.size()];
		items.toArray(names);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Not cancelable: the user must leave through a button so the listener always hears of it.
		builder.setCancelable(false);
		builder.setTitle(R.string.set_thermostat_mode);
		// Choosing an entry enables the positive button, which is disabled while nothing is
		// selected.
		builder.setSingleChoiceItems(names, mSelectedIndex, (dialog, which) -> {
			
			mSelectedIndex = which;
			mButton.setEnabled(true);
		});
		
		// Only steps after the first get a previous button; it saves the current choice before
		// going back.
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showPreviousWizardStep();
				}
				mAlert = null;
			});
		}
		
		// Cancel skips updateJsonData, leaving the stored mode untouched.
		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			mAlert = null;
			if (mListener != null) {
				mListener.cancelWizard();
			}
		});
		
		// The last step finishes the wizard; other steps advance to the next one.
		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.wizardComplete();
				}
				mAlert = null;
			});
		}
		else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showNextWizardStep();
				}
				mAlert = null;
			});
		}
		
		mAlert = builder.create();
		// Buttons are looked up in the show callback, where they exist; the positive one starts
		// enabled only with a preselection.
		mAlert.setOnShowListener(dialog -> {
			mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
			mButton.setEnabled(mSelectedIndex > -1);
		});
		
		if (mContext == null) {
			return;
		}
		
		// Shown only when the context is an Activity that is not finishing.
		if (mContext instanceof Activity) {
			
			if (((Activity) mContext).isFinishing()) {
				return;
			}
			
			mAlert.show();
		}
	}
	
	@Override
	protected void updateJsonData() {
		final JSONObject jsonData = Wizard.getJsonData();
		// With nothing selected the existing "mode" stays unchanged.
		if (mSelectedIndex > -1) {
			final String selection = mKeyList.get(mSelectedIndex);
			try {
				jsonData.put("mode", selection);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
