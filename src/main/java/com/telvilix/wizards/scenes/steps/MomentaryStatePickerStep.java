/*
 * Shows a dialog that cannot be cancelled, with three rows: two RelayMomentary types and a toggle.
 * Each tapped row is written straight into the JSON object from Wizard.getJsonData. Each showStep
 * rebuilds the dialog from the stored keys, marks the matching row, and keeps the positive button
 * disabled until a row is checked. Because the choice is already stored when a row is tapped, the
 * buttons only hand control to mListener.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.enums.helix.RelayMomentary;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for picking what a momentary switch does: turn on briefly, turn off briefly, or
 * briefly change from its current state. The first two are written under "type" as the
 * RelayMomentary JSON string; the toggle sets "startFromCurrentState" instead.
 */
public class MomentaryStatePickerStep extends WizardStep {

    /**
     * Row of the toggle, after the RelayMomentary rows.
     */
    private static final int TOGGLE_ROW = 2;

    /**
     * The open dialog, or null once a button has closed it or destroyStep has run.
     */
    private AlertDialog mAlert;
    private Button mButton;
    /**
     * Index of the checked row, or -1 when none is checked; the show listener reads it to enable
     * the positive button.
     */
    private int mSelectedItem = -1;

    public MomentaryStatePickerStep(Context context) {
        super(context);
    }

    @Override
    public void destroyStep() {
        // mAlert is null when no dialog is open, because every button handler clears it.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        JSONObject json = Wizard.getJsonData();

        final RelayMomentary[] types =
                new RelayMomentary[] {RelayMomentary.LOW_HIGH_LOW, RelayMomentary.HIGH_LOW_HIGH};
        final CharSequence[] stateNames = new CharSequence[] {
                mContext.getString(types[0].getStringResourceId()),
                mContext.getString(types[1].getStringResourceId()),
                mContext.getString(R.string.relay_momentary_toggle)};
        // Read again on every show, so a row chosen earlier is still marked after Previous.
        mSelectedItem = -1;
        // The toggle takes precedence over a stored type, as in the scene member lists.
        if (json.optBoolean("startFromCurrentState")) {
            mSelectedItem = TOGGLE_ROW;
        } else {
            String stored = json.optString("type");
            // A stored type that matches no row leaves -1, and no row is checked.
            for (int i = 0; i < types.length; i++) {
                if (types[i].getJsonString().equalsIgnoreCase(stored)) {
                    mSelectedItem = i;
                }
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_momentary_title);

        // Tapping row 1, for example, stores HIGH_LOW_HIGH's JSON string under "type" and false
        // under "startFromCurrentState". Tapping row 2 removes "type", so the toggle is stored in
        // only one form.
        builder.setSingleChoiceItems(stateNames, mSelectedItem, (dialog, which) -> {
            try {
                if (which == TOGGLE_ROW) {
                    json.put("startFromCurrentState", true);
                    json.remove("type");
                } else {
                    json.put("startFromCurrentState", false);
                    json.put("type", types[which].getJsonString());
                }
                mSelectedItem = which;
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

        // mAlert is cleared before cancelWizard runs, so a destroyStep call made from it finds no
        // dialog to dismiss.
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
        // An AlertDialog's buttons exist only once it is shown, so the positive button is looked
        // up here.
        mAlert.setOnShowListener(dialog -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
        });
        mAlert.show();
    }
}
