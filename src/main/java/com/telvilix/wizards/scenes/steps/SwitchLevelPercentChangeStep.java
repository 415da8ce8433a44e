package com.telvilix.wizards.scenes.steps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step that raises or lowers a dimmer by a percentage, no further than a limit. It writes
 * "direction" ("increase" or "decrease"), "change", and "max" for an increase or "min" for a
 * decrease into the shared wizard JSON, all in percent.
 */
public class SwitchLevelPercentChangeStep extends WizardStep {

    private AlertDialog mAlert;
    private RadioGroup mDirection;
    private NumberPicker mChange;
    private NumberPicker mLimit;
    private TextView mLimitLabel;

    public SwitchLevelPercentChangeStep(Context context) {
        super(context);
    }

    /**
     * Labels for the picker values from to to, one per value.
     */
    private String[] percentValues(int from, int to) {
        String[] values = new String[to - from + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = mContext.getString(R.string.percent_value, from + i);
        }
        return values;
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
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_switch_level_change_input, null, false);
        JSONObject json = Wizard.getJsonData();

        // As in the scene member lists, anything but "decrease" counts as an increase.
        boolean decrease = "decrease".equals(json.optString("direction", "increase"));

        // Displayed values are set before the max so that the array covers every value, and the
        // wheel stops at the ends so a stored value out of range is clamped.
        mChange = view.findViewById(R.id.change);
        mChange.setMinValue(1);
        mChange.setDisplayedValues(percentValues(1, 100));
        mChange.setMaxValue(100);
        mChange.setWrapSelectorWheel(false);
        mChange.setValue(json.optInt("change", 10));

        mLimit = view.findViewById(R.id.limit);
        mLimit.setMinValue(0);
        mLimit.setDisplayedValues(percentValues(0, 100));
        mLimit.setMaxValue(100);
        mLimit.setWrapSelectorWheel(false);
        mLimit.setValue(decrease ? json.optInt("min", 0) : json.optInt("max", 100));

        mLimitLabel = view.findViewById(R.id.limit_label);
        mLimitLabel.setText(decrease ? R.string.level_down_to : R.string.level_up_to);

        mDirection = view.findViewById(R.id.direction);
        mDirection.check(decrease ? R.id.decrease : R.id.increase);
        // The limit is a floor for a decrease and a ceiling for an increase, so it is reset to the
        // far end whenever the direction changes.
        mDirection.setOnCheckedChangeListener((group, checkedId) -> {
            boolean down = checkedId == R.id.decrease;
            mLimitLabel.setText(down ? R.string.level_down_to : R.string.level_up_to);
            mLimit.setValue(down ? 0 : 100);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_switch_level_change_title);
        builder.setView(view);

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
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
        JSONObject json = Wizard.getJsonData();
        boolean decrease = mDirection.getCheckedRadioButtonId() == R.id.decrease;
        try {
            json.put("direction", decrease ? "decrease" : "increase");
            json.put("change", mChange.getValue());
            // Only the limit of the chosen direction is kept.
            if (decrease) {
                json.put("min", mLimit.getValue());
                json.remove("max");
            } else {
                json.put("max", mLimit.getValue());
                json.remove("min");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
