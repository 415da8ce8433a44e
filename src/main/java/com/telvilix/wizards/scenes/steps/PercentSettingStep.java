/*
 * Shows a number picker for a percentage in a dialog that cannot be dismissed by tapping outside,
 * starting from the value stored under mKey or from mDefaultValue. Previous, Next and Finish each
 * write the picked value back through updateJsonData before the listener changes step, while
 * Cancel writes nothing. updateJsonData reads mPicker, so it depends on showStep having run first.
 * destroyStep dismisses any dialog still open.
 */
package com.telvilix.wizards.scenes.steps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step that sets a percentage, 0 to 100, with a number picker. It is written into the shared
 * wizard JSON under the key its subclass gives.
 */
abstract class PercentSettingStep extends WizardStep {

    /**
     * Key read in showStep and written in updateJsonData, so the step reads back what it stored.
     */
    private final String mKey;
    /**
     * Start value when the key is missing or cannot be read as an int.
     */
    private final int mDefaultValue;
    private final int mTitleId;
    /**
     * Cleared by every button handler and by destroyStep, so a later destroyStep finds nothing to
     * dismiss.
     */
    private AlertDialog mAlert;
    private NumberPicker mPicker;

    PercentSettingStep(Context context, String key, int defaultValue, int titleId) {
        super(context);
        mKey = key;
        mDefaultValue = defaultValue;
        mTitleId = titleId;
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
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_number_picker_input, null, false);
        JSONObject json = Wizard.getJsonData();

        // The picker value is the percentage itself, so index i shows i %.
        String[] values = new String[101];
        for (int i = 0; i < values.length; i++) {
            values[i] = mContext.getString(R.string.percent_value, i);
        }

        mPicker = view.findViewById(R.id.number_picker);
        mPicker.setMinValue(0);
        // Displayed values are set before the max so that the array covers every index.
        mPicker.setDisplayedValues(values);
        mPicker.setMaxValue(values.length - 1);
        // Set before the value, so a stored value out of range is clamped instead of wrapped.
        mPicker.setWrapSelectorWheel(false);
        // optInt falls back to mDefaultValue, so with a default of 50 and no stored key the picker
        // opens on 50 %.
        mPicker.setValue(json.optInt(mKey, mDefaultValue));

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(mTitleId);
        builder.setView(view);

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                // Saved before moving back, so the value is still there when this step is shown
                // again.
                updateJsonData();
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }

        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            // Cancel leaves the JSON as it was.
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
        JSONObject json = Wizard.getJsonData();
        try {
            // Stored as a plain int from 0 to 100, not as the label text.
            json.put(mKey, mPicker.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
