/*
 * Puts "before" and "after" in a single-choice dialog and stores the tapped row's entry of OFFSETS
 * under "offset" in the object from Wizard.getJsonData. Row index and stored string are tied by
 * position in OFFSETS, and the labels follow the same order. showStep checks the row that matches
 * the stored value. It enables the positive button only once a row is chosen, and mListener is
 * told which button was pressed.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for picking whether a sunrise or sunset time lies before or after the event. The
 * choice is written into the shared wizard JSON under "offset" as "before" or "after"; the hours
 * and minutes follow in TimeOffsetPickerStep.
 */
public class SunriseSunsetOffsetPickerStep extends WizardStep {

    /**
     * The stored values, in row order.
     */
    private static final String[] OFFSETS = new String[] {"before", "after"};

    private AlertDialog mAlert;
    private Button mButton;
    /**
     * Checked row, or -1 when none; both the show listener and row taps read or set it.
     */
    private int mSelectedItem = -1;

    public SunriseSunsetOffsetPickerStep(Context context) {
        super(context);
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            // Dismisses a dialog left open when the wizard tears the step down.
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        JSONObject json = Wizard.getJsonData();

        final CharSequence[] offsetNames = new CharSequence[] {
                mContext.getString(R.string.offset_before),
                mContext.getString(R.string.offset_after)};
        // Read again on every show, so a row chosen earlier is still marked after Previous.
        mSelectedItem = -1;
        // The match ignores case, so a stored "After" still checks row 1.
        String stored = json.optString("offset");
        for (int i = 0; i < OFFSETS.length; i++) {
            if (OFFSETS[i].equalsIgnoreCase(stored)) {
                mSelectedItem = i;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_offset_title);

        // Tapping row 0 stores "before"; the value is in the JSON before any button is pressed.
        builder.setSingleChoiceItems(offsetNames, mSelectedItem, (dialog, which) -> {
            try {
                json.put("offset", OFFSETS[which]);
                mSelectedItem = which;
                mButton.setEnabled(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Previous is offered only when a step comes before this one.
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }

        // Cancel clears mAlert before calling cancelWizard, unlike the other buttons, which clear
        // it after their callback.
        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });

        // The last step finishes the wizard; any other step moves on to the next.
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
        // The show listener disables the positive button while no row is checked, for example on a
        // first visit with no stored offset.
        mAlert.setOnShowListener(dialog -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
        });
        mAlert.show();
    }
}
