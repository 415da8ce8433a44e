package com.telvilix.wizards.scenes.steps;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ArmingOptions;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for the options of an arming action, shown after ArmingLevelPickerStep. Each option
 * is stored in the wizard JSON as a boolean under its JSON string ("armSilent", "noEntryDelay").
 */
public class ArmingOptionsPickerStep extends WizardStep {

    private AlertDialog mAlert;
    /**
     * The options offered, in row order; mSelectedItems holds their check state.
     */
    private ArmingOptions[] mOptions;
    private boolean[] mSelectedItems;

    public ArmingOptionsPickerStep(Context context) {
        super(context);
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
        JSONObject jsonObject = Wizard.getJsonData();

        // Disarming (level 1) has no entry delay, so only the silent option is offered for it.
        ArmingLevel level = ArmingLevel.getFromValue(jsonObject.optInt("armingLevelValue"));
        if (level == ArmingLevel.LEVEL_1) {
            mOptions = new ArmingOptions[] {ArmingOptions.ARM_SILENT};
        } else {
            mOptions = new ArmingOptions[] {ArmingOptions.ARM_SILENT, ArmingOptions.NO_ENTRY_DELAY};
        }

        // Both default to off, which gives an audible arming with the entry delay.
        mSelectedItems = new boolean[mOptions.length];
        CharSequence[] names = new CharSequence[mOptions.length];
        for (int i = 0; i < mOptions.length; i++) {
            mSelectedItems[i] = jsonObject.optBoolean(mOptions[i].getJsonString(), false);
            names[i] = mContext.getString(mOptions[i].getStringResourceId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMultiChoiceItems(names, mSelectedItems, (dialogInterface, which, isChecked) -> {
            mSelectedItems[which] = isChecked;
        });
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_arming_options_title);
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                // Going back still saves the choices, so they are restored when this step is shown
                // again.
                updateJsonData();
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
                updateJsonData();
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        } else {
            builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
            });
        }
        mAlert = builder.create();
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        JSONObject jsonObject = Wizard.getJsonData();
        try {
            // An option not offered is stored as off.
            jsonObject.put(ArmingOptions.ARM_SILENT.getJsonString(), false);
            jsonObject.put(ArmingOptions.NO_ENTRY_DELAY.getJsonString(), false);
            for (int i = 0; i < mOptions.length; i++) {
                jsonObject.put(mOptions[i].getJsonString(), mSelectedItems[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
