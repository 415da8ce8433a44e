/*
 * Reads "hour" and "minute" from the shared wizard JSON into a TimePicker shown in a dialog that
 * cannot be dismissed by tapping outside. Previous, Next and Finish write the picker back to those
 * keys through updateJsonData and then tell the listener to move on, while Cancel writes nothing.
 * Both showStep and updateJsonData choose between setHour/getHour on API 23 (M) and later and the
 * older setCurrentHour/getCurrentHour family below it. updateJsonData reads mPicker, so showStep
 * must have run first.
 */
package com.telvilix.wizards.scenes.steps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step that asks for a length of time in hours and minutes: how long a switch or zone must
 * stay as it is, or how far a time lies from sunrise or sunset. It is written into the shared
 * wizard JSON under "hour" and "minute".
 */
public class TimeOffsetPickerStep extends WizardStep {

    /**
     * Set in showStep and read in updateJsonData.
     */
    private TimePicker mPicker;
    private AlertDialog mAlert;

    public TimeOffsetPickerStep(Context context) {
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
        @SuppressLint("InflateParams")
        final View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_time_picker_input, null, false);

        // The same object the other steps write into, so earlier choices are visible here.
        final JSONObject jsonData = Wizard.getJsonData();

        mPicker = v.findViewById(R.id.time_picker);
        // A length of time, not a time of day: 24-hour mode shows 0 to 23 hours with no AM/PM.
        mPicker.setIs24HourView(true);
        // Missing keys start the picker at 0:00.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A stored hour of 1 and minute of 30 opens the picker at 1:30.
            mPicker.setHour(jsonData.optInt("hour", 0));
            mPicker.setMinute(jsonData.optInt("minute", 0));
        } else {
            // Before M only the setCurrentHour and setCurrentMinute setters exist; later releases
            // deprecate them in favour of setHour and setMinute.
            mPicker.setCurrentHour(jsonData.optInt("hour", 0));
            mPicker.setCurrentMinute(jsonData.optInt("minute", 0));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_time_offset_title);
        builder.setView(v);

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                // Saved before moving back, so the chosen time is kept for the next time this step
                // is shown.
                updateJsonData();
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }

        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            // Cancel discards the picker without touching the JSON.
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
        final JSONObject jsonData = Wizard.getJsonData();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both keys are written as ints; 2:05 stores hour 2 and minute 5.
                jsonData.put("hour", mPicker.getHour());
                jsonData.put("minute", mPicker.getMinute());
            } else {
                // The pre-M getters return boxed Integer values, which are stored the same way.
                jsonData.put("hour", mPicker.getCurrentHour());
                jsonData.put("minute", mPicker.getCurrentMinute());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
