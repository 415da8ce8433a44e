/*
 * Lists the arming levels that are not hidden in a single-choice dialog and stores the chosen
 * level's byte code under "armingLevelValue" in the shared wizard JSON. Level 3 is left out for
 * DSC sub-panels on BAT_CONNECT devices. A level whose byte code is already in the JSON is
 * preselected. The trigger flag picks between the level names and their action wording, and in
 * non-trigger mode a change of level also resets armSilent and noEntryDelay to false. Navigation
 * buttons report to the listener, and the positive button stays disabled until a level is checked.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArmingLevelPickerStep extends WizardStep {

	private AlertDialog mAlert;
	private Button mButton;
	/**
	 * Index into armingLevelsArray of the checked level, or -1 when none; it is updated on each
	 * tap, so later taps compare against the latest pick.
	 */
	private int mSelectedItem = -1;
	private final boolean mIsTrigger;
	private final String mDeviceId;

	public ArmingLevelPickerStep(Context context, String deviceId, boolean isTrigger) {
		super(context);
		mDeviceId = deviceId;
		mIsTrigger = isTrigger;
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
		final JSONObject json = Wizard.getJsonData();

		final List<ArmingLevel> armingLevels = new ArrayList<>();
		for (ArmingLevel level : ArmingLevel.values()) {
			if (!level.shouldHide()) {
				armingLevels.add(level);
			}
		}

		// remove level 3 from DSC panels
		if (DeviceType.determineDeviceType(mContext, mDeviceId) == DeviceType.BAT_CONNECT &&
				SubPanelType.determineSubPanelType(mContext, mDeviceId) == SubPanelType.DSC) {
			armingLevels.remove(ArmingLevel.LEVEL_3);
		}

		final int levelsCount = armingLevels.size();
		final ArmingLevel[] armingLevelsArray = new ArmingLevel[levelsCount];
		// The array fixes one order shared by the dialog entries and the click handler, so a
		// tapped index maps straight to its level.
		armingLevels.toArray(armingLevelsArray);

		final CharSequence[] armingNames = new CharSequence[levelsCount];
		for (int i = 0; i < levelsCount; i++) {
			final int value = armingLevelsArray[i].getByteCode();
			// The -1 default leaves the selection unset when no level was stored.
			if (json.optInt("armingLevelValue", -1) == value) {
				mSelectedItem = i;
			}
			if (mIsTrigger) {
				armingNames[i] = mContext.getString(armingLevelsArray[i].getStringResourceId());
			} else {
				armingNames[i] = mContext.getString(armingLevelsArray[i].getActionStringResourceId());
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_arming_levels_title);

		builder.setSingleChoiceItems(armingNames, mSelectedItem, (dialog, which) -> {
			try {
				// Reset arming settings to their defaults if we're working on a regular arm/disarm
				// scene and we changed arming levels.
				if (which != mSelectedItem && !mIsTrigger) {
					json.put("armSilent", false);
					json.put("noEntryDelay", false);
				}
				json.put("armingLevelValue", armingLevelsArray[which].getByteCode());
				mSelectedItem = which;
				// mButton was set by the show listener, which runs before any tap is possible.
				mButton.setEnabled(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});

		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				if (mListener != null) {
					mListener.showPreviousWizardStep();
				}
				mAlert = null;
			});
		}

		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			mAlert = null;
			if (mListener != null) {
				mListener.cancelWizard();
			}
		});

		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
				if (mListener != null) {
					mListener.wizardComplete();
				}
				mAlert = null;
			});
		} else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				if (mListener != null) {
					mListener.showNextWizardStep();
				}
				mAlert = null;
			});
		}

		mAlert = builder.create();
		// The positive button can only be fetched after the dialog shows, so its initial enabled
		// state is applied here.
		mAlert.setOnShowListener(dialog -> {
			mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
			mButton.setEnabled(mSelectedItem != -1);
		});
		mAlert.show();
	}

}
