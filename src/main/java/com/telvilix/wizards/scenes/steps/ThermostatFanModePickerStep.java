/*
 * Shows a single-choice dialog of the thermostat fan modes that a Z-Wave node reports as
 * supported, and writes the chosen mode key back into the shared wizard JSON under "mode".
 * showStep reads the node id and the current mode from Wizard.getJsonData(), loads that node's
 * stored state JSON through the content resolver, and builds a key list and a label list,
 * preselecting the key that matches the current mode. Every button except cancel saves the choice
 * through updateJsonData before handing control to the wizard listener, and destroyStep dismisses
 * a dialog still open.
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
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatFanModePickerStep extends WizardStep {
	
	private final String mDeviceId;
	/**
	 * Position of the chosen entry; -1 means nothing is chosen, which keeps the positive button
	 * disabled and makes updateJsonData leave the JSON alone.
	 */
	private int mSelectedIndex = -1;
	/**
	 * Raw mode keys in the order they were read, so a dialog position can be turned back into the
	 * value written to the wizard JSON.
	 */
	private ArrayList<String> mKeyList;
	/**
	 * Positive button, captured only once the dialog is showing.
	 */
	private Button mButton;
	private AlertDialog mAlert;
			
	public ThermostatFanModePickerStep(Context context, String deviceId) {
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
		
		// optInt gives 0 when "nodeId" is absent, so without a node no query runs and no dialog
		// appears.
		if (nodeId <= 0) {
			return;
		}
		
		final String mode = jsonData.optString("mode");
		
		mKeyList = new ArrayList<>();
		
		final ArrayList<String> items = new ArrayList<>();
		
		// Filters on both the owning device and the node's row id; only the first matching row is
		// read.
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
						
						// The report maps each mode key to a flag; optBoolean(key, false) skips
						// keys whose value is false or not a boolean.
						final JSONObject supportedObject = jsonObject.optJSONObject("thermostatFanModeSupportedReport");
						if (supportedObject != null) {
							
							int i = -1;
							
							final Iterator<String> iterator = supportedObject.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								if (supportedObject.optBoolean(key, false)) {
									// Index counts only supported modes, matching the shown list
									i++;
									// Case-insensitive, e.g. report off=true, auto=false, low=true
									// with mode "LOW" numbers off 0 and low 1, so mSelectedIndex
									// becomes 1.
									if (key.equalsIgnoreCase(mode)) {
										mSelectedIndex = i;
									}
									
									mKeyList.add(key);
									
									// The key is shown through the enum's localized string
									// resource rather than as raw text.
									final ThermostatFanMode fanMode = ThermostatFanMode.getFromValue(key);
									if (fanMode != null) {
										final String item = mContext.getString(fanMode.getStringResourceId());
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
		
		// No stored data, no report or no supported mode all end here, with nothing shown.
		if (items.size() == 0) {
			return;
		}
		
		final CharSequence[] names = new CharSequence[items.size()];
		items.toArray(names);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Not cancelable, so the dialog can only be left through a button, and each button
		// notifies the listener.
		builder.setCancelable(false);
		builder.setTitle(R.string.set_thermostat_fan_mode);
		// Any pick enables the positive button, which starts disabled when no stored mode matched.
		builder.setSingleChoiceItems(names, mSelectedIndex, (dialog, which) -> {
			
			mSelectedIndex = which;
			mButton.setEnabled(true);
		});
		
		// Previous exists only after an earlier step; it saves the choice first so it is kept when
		// this step is shown again.
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showPreviousWizardStep();
				}
				mAlert = null;
			});
		}
		
		// Cancel does not call updateJsonData, so the wizard JSON keeps its old mode.
		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			mAlert = null;
			if (mListener != null) {
				mListener.cancelWizard();
			}
		});
		
		// On the last step the positive button completes the wizard instead of advancing.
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
		// The positive button is looked up in the show callback, where the dialog's buttons exist,
		// and is enabled only if a mode was preselected.
		mAlert.setOnShowListener(dialog -> {
			mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
			mButton.setEnabled(mSelectedIndex > -1);
		});
		
		if (mContext == null) {
			return;
		}
		
		// The dialog is shown only for an Activity context that is not finishing.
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
		// Without a selection any existing "mode" value stays as it was.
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
